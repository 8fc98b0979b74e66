package com.quarirex.sunsilkdiary.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quarirex.sunsilkdiary.util.TypeFaceUtil;

/**
 * An edit text drawn in the font named by the customTypeface attribute (an asset path such as
 * "fonts/sunsilk_one.ttf").
 */
public class CustomEditText extends EditText {

    /**
     * The constructor layout inflation calls; it applies the typeface from the XML attributes.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview runs with isInEditMode true, so the typeface lookup is skipped
        // there.
        if (!isInEditMode()) {
            TypeFaceUtil.setTypeface(attrs, this);
        }
    }
}
