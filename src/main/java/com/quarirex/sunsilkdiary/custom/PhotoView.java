package com.quarirex.sunsilkdiary.custom;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The photo layer of the create screen, made in code and added to R.id.fragmentPhoto. It fills
 * that container, is transparent and takes no touches, so they reach the frame's placeholders
 * below it.
 */
public class PhotoView extends FrameLayout {

    public PhotoView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
