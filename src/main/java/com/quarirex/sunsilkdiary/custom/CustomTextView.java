package com.quarirex.sunsilkdiary.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.util.TypeFaceUtil;

/**
 * A text view drawn in the font named by the customTypeface attribute (an asset path such as
 * "fonts/sunsilk_one.ttf").
 */
public class CustomTextView extends TextView {

    /**
     * The constructor layout inflation calls; it applies the typeface from the XML attributes.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview runs with isInEditMode true, so the typeface lookup is skipped
        // there.
        if (!isInEditMode()) {
            TypeFaceUtil.setTypeface(attrs, this);
        }
    }
}
