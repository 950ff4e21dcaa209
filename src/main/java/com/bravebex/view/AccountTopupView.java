/*
 * Paints a white screen with a centred three-line notice that top-up is not yet available. It
 * draws in raw pixels and asks to be redrawn on every frame.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravebex.common.Global;

public class AccountTopupView extends View
{

	public AccountTopupView (Context context)
	{
		super( context );
		init();
	}
	
	public AccountTopupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public AccountTopupView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void init()
	{
		
	}
	
	@Override public void onDraw(Canvas c)
	{
		c.drawARGB(255, 255, 255, 255);
		// No canvas scaling is applied here, so y values are raw pixels; c.getWidth()>>1 halves
		// the width, e.g. 720 gives x 360, and the centre-aligned paint centres each line on that
		// x.
		c.drawText("Sorry!", c.getWidth()>>1, 100, Global.black_bold_centre_medium);
		c.drawText("This feature is coming soon, please go", c.getWidth()>>1, 130, Global.black_plain_centre_small);
		c.drawText("to a Paypoint outlet to top up your account.", c.getWidth()>>1, 150, Global.black_plain_centre_small);
		
		// Requesting another draw from inside onDraw makes the view repaint continuously.
		this.invalidate();
	}

}
