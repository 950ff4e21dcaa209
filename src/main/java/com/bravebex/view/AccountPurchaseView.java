/*
 * Draws the fixed part of the ticket purchase screen: a white fill, the ticketsearch watermark, a
 * green title and five bold field labels down the left. The bitmap is decoded in init, which every
 * constructor calls, so onDraw only paints, in space scaled by Global.scaler.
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

public class AccountPurchaseView extends View
{

	private Bitmap bg;
	
	public AccountPurchaseView(Context context)
	{
		super(context);
		init();
	}
	
	public AccountPurchaseView (Context context, AttributeSet attrs)
	{
		super( context, attrs);
		init();
	}
	
	public AccountPurchaseView (Context context, AttributeSet attrs, int defStyle)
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
		c.scale(Global.scaler, Global.scaler);
		
		// Paint the canvas White
		c.drawARGB(255, 255, 255, 255);
		c.drawBitmap(bg, 0,0, Global.antialias);
		
		//Paint the title
		c.drawText("Purchase Ticket", 32, 36, Global.green_bold_left_medium);
		// Labels sit 40 scaled units apart in one column at x 32, running from 81 to 241, so the
		// next label in the pattern would go at 281.
		c.drawText("Bus Co:", 32, 81, Global.black_bold_left_small);
		c.drawText("Zone:",32, 121, Global.black_bold_left_small);
		c.drawText("Type:", 32, 161, Global.black_bold_left_small);
		c.drawText("Period:", 32, 201, Global.black_bold_left_small);
		c.drawText("Promo:", 32, 241, Global.black_bold_left_small);
		
	}

}
