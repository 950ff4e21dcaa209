/*
 * Draws a fixed screen for changing the account PIN: a white fill, the ticketsearch drawable at
 * the top-left and a green title. All three constructors call init, so the bitmap is decoded once
 * per view and onDraw only paints it.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravebex.R;
import com.bravebex.common.Global;

public class AccountPINChangeView extends View
{

	private Bitmap bg;
	
	public AccountPINChangeView (Context context)
	{
		super( context );
		init();
	}
	
	public AccountPINChangeView (Context context, AttributeSet attrs)
	{
		super( context, attrs);
		init();
	}
	
	public AccountPINChangeView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void init()
	{
		// Load the activity background image watermark
		bg =  BitmapFactory.decodeResource(Global.context.getResources(), R.drawable.ticketsearch);	
	}
	
	@Override public void onDraw(Canvas c)
	{
		// Scaling first lets positions be given in unscaled units; with scaler 1.5 the title at
		// 32,36 lands at 48,54 pixels.
		c.scale(Global.scaler, Global.scaler);
		
		// Paint the canvas White
		c.drawARGB(255, 255, 255, 255);
		c.drawBitmap(bg, 0, 0, Global.antialias);
		
		//Paint the title
		c.drawText("Change Account PIN", 32, 36, Global.green_bold_left_medium);
	}


}
