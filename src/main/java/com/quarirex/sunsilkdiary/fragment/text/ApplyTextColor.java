/*
 * Lets the user pick a text colour from a grid of image buttons. onCreate fills a list of colour
 * strings in "#RRGGBB" form. onCreateView ties entry i of that list to the button whose id name is
 * "btnTextColor" + (i + 1), stores the string in the button's tag and routes every button's click
 * to this fragment. onClick reads the tag back and hands it to the text object shared through the
 * SSK singleton.
 */
package com.quarirex.sunsilkdiary.fragment.text;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.ArrayList;
import java.util.List;

public class ApplyTextColor extends Fragment implements View.OnClickListener {

    public static ApplyTextColor newInstance() {
        ApplyTextColor fragment = new ApplyTextColor();
        return fragment;
    }

    /**
     * Holds 20 entries, in button order; its size sets how many buttons onCreateView wires up.
     */
    private List<String> colorList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The double braces create an anonymous ArrayList subclass and fill it in its instance
        // initializer.
        colorList = new ArrayList<String>() {{
            add("#4B4B4B");
            add("#FFFFFF");
            add("#EEB2A9");
            add("#87E799");
            add("#96A5E7");
            add("#FFF937");
            add("#DDF6AB");
            add("#9AEDEC");
            add("#FAC5F1");
            add("#C7A5DF");
            add("#D7A576");
            add("#F8A153");
            add("#FAD1AB");
            add("#CEEEFE");
            add("#FECDEB");

            add("#CFE9CF");
            add("#FEFCB7");
            add("#A7D2DC");
            add("#EAABAB");
            add("#E7E6A4");
        }};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apply_text_color, container, false);

        // Entry 0 goes to "btnTextColor1" and entry 19 to "btnTextColor20", so the layout needs a
        // button for each list entry.
        for (int i = 0 ; i < colorList.size() ; i ++)
        {
            // getIdentifier looks the id up by name at run time and returns 0 for a name that is
            // not found, so findViewById would return null and setTag would throw.
            ImageButton imageButton = (ImageButton) view.findViewById(getResources().getIdentifier("btnTextColor" + (i + 1), "id", getActivity().getPackageName()));
            imageButton.setTag(colorList.get(i));
            imageButton.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // The clicked button's tag holds the colour string that onCreateView set, so no index
        // lookup is needed here.
        SSK.getInstance().getCreateTextObject().setColor((String)v.getTag());
    }
}
