/*
 * Shows Global.image_splash on black, scaled by Global.scaler, and keeps redrawing itself by
 * invalidating from onDraw. In each frame drawn more than 3000 ms after
 * BravebexActivity.LAUNCH_TIME, it switches to state 199 when registration is forced, otherwise to
 * 100, and starts the persistent ticket checker.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravebex.BravebexActivity;
import com.bravebex.common.Global;

public class SplashView extends View
{

	public SplashView(Context context)
	{
		super(context);
		init();
	}

	public SplashView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SplashView(Context context, AttributeSet attrs, int defStyle)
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
		// This is the draw loop, so we change state from here..
		if( System.currentTimeMillis() > BravebexActivity.LAUNCH_TIME + 3000L )
		{
			Global.switchState( (Global.activity.forceRegistration ? 199 : 100), false);
			Global.startPersistentTicketChecker();
		}

		c.scale(Global.scaler, Global.scaler);
		c.drawARGB(255, 0, 0, 0);

		c.drawBitmap(Global.image_splash, 0, 0, Global.antialias);

		// The time check runs only inside onDraw, so this repeated redraw is what lets the check
		// run again after the 3000 ms mark.
		invalidate(); // Invalidate immediately
	}

}
