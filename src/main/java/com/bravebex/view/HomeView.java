package com.bravebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bravebex.R;
import com.bravebex.common.Global;

/**
 * A scrolling plane of tickets. A tap is turned into a ticket index from the scroll offset and
 * Global.TICKET_ITEM_HEIGHT.
 */
public class HomeView extends View implements GestureDetector.OnGestureListener
{
	/**
	 * These are static, so all HomeView instances share one scroll position, and each init resets
	 * it to 0.
	 */
	private static float scroll_offset, scroll_velocity;
	private static int scroll_vmax;            // Maximum scroll offset
	private GestureDetector gesture;
	boolean moved = false;
	boolean go = true;

	int SDK_INT=0;

	private Bitmap bg;

	public HomeView (Context context)
	{
		super(context);
		init(); 
	}
	
	public HomeView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public HomeView (Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle );
		init();
	}
	
	public void init()
	{
		SDK_INT = Build.VERSION.SDK_INT;   //get the version of Android that is installed
		
		// Load the activity background image watermark
		bg =  BitmapFactory.decodeResource(Global.context.getResources(), R.drawable.home);
				
		// Build the gesture detection code
		gesture = new GestureDetector(this);
			
		// Reset aspects
		scroll_offset   = 0;
	}
	
	@Override public boolean onTouchEvent(MotionEvent me)
	{
		invalidate();

		// Below API 14, every event goes to the gesture detector and taps are handled in
		// onSingleTapUp.
		if (SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return gesture.onTouchEvent(me);
		
		if (me.getAction() == MotionEvent.ACTION_UP)  /* A 'proper' tap is considered when the finger is lifted */
		{
			if (moved)
			{
				return true;
			}
			
			if (go)
			{
				// Removes the 112 scaled units above the list. With scaler 1.5, a touch at y=300
				// becomes 300-168=132.
				int y = (int)me.getY() - (int)(112 * Global.scaler);
				int x = (int)me.getX();
				
				//Here we calculate which ticket we could of selected, knowing the offest for the scrolled plane, and item height:
				try
				{
					// scroll_offset is never positive, so its absolute value adds the distance
					// scrolled. Any exception leaves selected at -1.
					Global.selected = (int)(y + Math.abs(scroll_offset)) / Global.TICKET_ITEM_HEIGHT;
					
					if (Global.selected > -1)
						if (Global.selected < Global.ticket_database_size)
							Global.activity.ticketDB.ticketAt(Global.selected).touched(x);
				}
				catch(Exception e)
				{
					Global.selected = -1;
				}
				return true;
			}
		}
		else
		{
			// Non-up events re-arm tapping. For moves, onScroll runs after this through the
			// detector and clears it again.
			go = true;
		}
		
		// Back to Android for NORMAL gesture handling..
		return gesture.onTouchEvent(me);
	}
	
	/**
	 * Applies one step of inertia per call. The offset is kept in [-scroll_vmax, 0], and velocity
	 * drops by 1 per call until it is within ±1, then stops.
	 */
	public static void movePlane(int size)
	{
		int max_size = (Global.height > 480) ? 320 : 265;   //depends on the handset
		
		if (!Global.isLoading())
		{
			// Raising size to max_size keeps scroll_vmax from going negative: 0 on tall screens,
			// 265-165=100 otherwise.
			if (size < max_size) size = max_size;
			
			scroll_vmax   = size - ((Global.height > 480) ? 320 : 165);
			
			// Always move
			scroll_offset  += scroll_velocity;
			if (scroll_offset > 0)            scroll_offset = 0;
			if (scroll_offset < -scroll_vmax) scroll_offset = -scroll_vmax;

			// Decelerate
			if (scroll_velocity > 1.0f)       scroll_velocity -= 1.0f;
			else if (scroll_velocity < -1.0f) scroll_velocity += 1.0f;
			else                              scroll_velocity = 0.0f;
		}
	}
	
	@Override public void onDraw(Canvas c)
	{
	}
	
	@Override public boolean onDown(MotionEvent event)
	{
		// Damps any scroll velocity that is present on touch down
		scroll_velocity = (int)scroll_velocity >> 3;
		moved = false;
		return true;
	}
	
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}
	
	@Override public void onLongPress(MotionEvent event){}
	
	// Handles the scrolling plane
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		invalidate();
		
		// Vertical moves under 1.2 px count as no movement, so the tap still selects on lift.
		if (distanceY > -1.2 && distanceY < 1.2)
		{
			moved = false;
			return true;
		}
		
		moved = true;
		go = false;   //help with simulataneous blocking
		
		// The int cast and division truncate, so distanceY 23 adds -4 to the velocity.
		scroll_velocity += -(int)distanceY/5;   // Adds inertia
		return false;
	}
	
	@Override public void onShowPress(MotionEvent event){}
	
    public int GetPixelsFromDips(float dips)
    {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dips to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }
    
    @Override public boolean onSingleTapUp(MotionEvent event)   //This is when a screen is touched to view a ticket, depending on android version
    {
    	if (SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		return false;
    	
    	//Android 4.0 (ICE_CREAM_SANDWICH) and later handle the tap in onTouchEvent instead.
    	
		int y = (int)event.getY() - (int)(159 * Global.scaler);
		int x = (int)event.getX();
		
		//Here we calculate which ticket we could of selected, knowing the offest for the scrolled plane, and item height:
		try
		{
			Global.selected = (int)(y + Math.abs(scroll_offset)) / Global.TICKET_ITEM_HEIGHT;
			
			if (Global.selected > -1)
				if (Global.selected < Global.ticket_database_size)
					Global.activity.ticketDB.ticketAt(Global.selected).touched(x);
		}
		catch(Exception e)
		{
			Global.selected = -1;
		}
    	
    	return true;
    }

}
