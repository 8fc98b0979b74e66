/*
 * Applies the typeface named by a view's customTypeface attribute, read as an asset path, to a
 * TextView. Each loaded Typeface is cached in a static map under that name, so each font file is
 * read once. If loading throws, a bundled fallback font is used and cached under the requested
 * name, so later lookups of that name get the fallback without trying again.
 */
package com.quarirex.sunsilkdiary.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.R;

import java.util.HashMap;
import java.util.Map;

public class TypeFaceUtil {
    /**
     * Shared by all callers and never cleared by this class, so entries last as long as the class
     * stays loaded.
     */
    public static Map<String, Typeface> typefaceCache = new HashMap<>();

    public static void setTypeface(AttributeSet attrs, View view) {

        Context context = view.getContext();
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.CustomTypeface);
        String typefaceName = values.getString(R.styleable.CustomTypeface_customTypeface);

        if (typefaceCache.containsKey(typefaceName)) {
            // Both branches call the same TextView method, since MultiAutoCompleteTextView extends
            // TextView. A view that is not a TextView throws ClassCastException.
            if (view instanceof MultiAutoCompleteTextView) {
                ((MultiAutoCompleteTextView) view).setTypeface(typefaceCache.get(typefaceName));
            } else {
                ((TextView) view).setTypeface(typefaceCache.get(typefaceName));
            }
        } else {
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
            } catch (Exception ex) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/sunsilk_nine.ttf");
            }
            typefaceCache.put(typefaceName, typeface);
            if (view instanceof MultiAutoCompleteTextView) {
                ((MultiAutoCompleteTextView) view).setTypeface(typeface);
            } else {
                ((TextView) view).setTypeface(typeface);
            }
        }
        // Returns the TypedArray to the system once the name has been read; it must not be used
        // after this.
        values.recycle();
    }

}
