/*
 * A ProgressBar subclass with no behaviour of its own; its constructors pass straight to the
 * superclass, so it can be built in code or inflated from XML with or without a default style
 * attribute.
 */
package com.telrinia.ooredoo.android.eztoken.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The OTP dialog's progress bar, declared in its layout.
 */
public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context) {
		super(context);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
