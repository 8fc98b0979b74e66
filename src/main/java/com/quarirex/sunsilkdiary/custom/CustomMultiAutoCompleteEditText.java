package com.quarirex.sunsilkdiary.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.quarirex.sunsilkdiary.util.TypeFaceUtil;

public class CustomMultiAutoCompleteEditText extends MultiAutoCompleteTextView {

	public CustomMultiAutoCompleteEditText(Context context) {
		super(context);
	}

	/**
	 * The constructor layout inflation calls; like the next one, it applies the custom typeface
	 * from the XML attributes.
	 */
	public CustomMultiAutoCompleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			TypeFaceUtil.setTypeface(attrs, this);
		}
	}

	/**
	 * Applies the custom typeface from the XML attributes.
	 */
	public CustomMultiAutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout editor preview runs with isInEditMode true, so the typeface lookup is skipped
		// there.
		if (!isInEditMode()) {
			TypeFaceUtil.setTypeface(attrs, this);
		}
	}
}
