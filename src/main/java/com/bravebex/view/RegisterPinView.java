/*
 * Paints nothing but an opaque white background on each draw; every constructor calls init, which
 * is empty.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class RegisterPinView extends View
{

	public RegisterPinView(Context context)
	{
		super(context);
		init();
	}

	public RegisterPinView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RegisterPinView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void init()
	{

	}

	@Override
	public void onDraw(Canvas c)
	{
		// Full opacity covers whatever the canvas held before.
		c.drawARGB(255, 255, 255, 255);

	}

}
