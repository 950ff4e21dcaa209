/*
 * Adds no behaviour to ScrollView; its three constructors pass straight through, so it can be
 * built in code or inflated from layout XML with or without a default style.
 */
package com.zaltevio.TMT.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that holds the registration form.
 */
public class StusScrollView extends ScrollView {

	public StusScrollView(Context context) {
		super(context);
	}

	public StusScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StusScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
