package com.quarirex.sunsilkdiary.fragment.text;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.custom.CustomEditText;
import com.quarirex.sunsilkdiary.util.SSK;

/**
 * Text tab of the text tools; what is typed becomes the message of the shared text object, which
 * ApplyText's Done button places on the photo.
 */
public class ApplyTextAdd extends Fragment {

    public static ApplyTextAdd newInstance() {
        ApplyTextAdd fragment = new ApplyTextAdd();
        return fragment;
    }

    public ApplyTextAdd() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_text_add, container, false);

        CustomEditText txtApplyTextAdd = (CustomEditText) view.findViewById(R.id.txtApplyTextAdd);

        // Starts from the message being composed, so coming back from the colour or font tab
        // keeps it.
        txtApplyTextAdd.setText(SSK.getInstance().getCreateTextObject().getMessage());

        txtApplyTextAdd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only the text after the change matters.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the text after the change matters.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Read from SSK each time, since ApplyText may have swapped the shared object.
                SSK.getInstance().getCreateTextObject().setMessage(s.toString());
            }
        });

        txtApplyTextAdd.requestFocus();

        return view;
    }
}
