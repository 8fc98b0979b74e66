/*
 * Offers three fonts for the text being created, each as a radio button. onCreateView loads three
 * font files from the app's assets and shows each button's label in its own font, so the button
 * previews what it picks. Each button's click listener sets the matching SSK.TextFont value on the
 * text object shared through the SSK singleton. The font choice is not kept in this fragment, so
 * the shared text object always holds the latest pick.
 */
package com.quarirex.sunsilkdiary.fragment.text;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.fragment.ApplyText;
import com.quarirex.sunsilkdiary.util.SSK;

public class ApplyTextFont extends Fragment {

    public static ApplyTextFont newInstance() {
        ApplyTextFont fragment = new ApplyTextFont();
        return fragment;
    }

    private FrameLayout fragmentText;
    private RadioButton radioFont1, radioFont2, radioFont3;

    private ApplyText applyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apply_text_font, container, false);

        // This view is looked up in the activity's hierarchy, not in the layout inflated above.
        fragmentText = (FrameLayout) getActivity().findViewById(R.id.fragmentText);

        radioFont1 = (RadioButton) view.findViewById(R.id.radioFont1);
        radioFont2 = (RadioButton) view.findViewById(R.id.radioFont2);
        radioFont3 = (RadioButton) view.findViewById(R.id.radioFont3);

        // createFromAsset reads each font file on every call to onCreateView, so the fonts are
        // loaded again each time the view is rebuilt.
        Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sunsilk_one.ttf");
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sunsilk_nine.ttf");
        Typeface tf3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fortuna.ttf");

        radioFont1.setTypeface(tf1);
        radioFont2.setTypeface(tf2);
        radioFont3.setTypeface(tf3);

        // Each listener sets the font whenever its button is clicked, even if that button was
        // already checked.
        radioFont1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSK.getInstance().getCreateTextObject().setFont(SSK.TextFont.SUNSILK_ONE);
            }
        });

        radioFont2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSK.getInstance().getCreateTextObject().setFont(SSK.TextFont.SUNSILK_NINE);
            }
        });

        radioFont3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSK.getInstance().getCreateTextObject().setFont(SSK.TextFont.FORTUNA);
            }
        });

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

    public void setupTouch(final TextView txtApply){

    }
}
