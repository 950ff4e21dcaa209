package com.zaltevio.TMT.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zaltevio.TMT.util.general.ApplicationFramework;

public class LoadingDooDad extends ApplicationFramework {

	static final int DESTROY = 1;
	private static int barSize;
	/** Boolean controlling if the window has been initialised. */
	static boolean initialised = false;
	/** Bool controlling if the notifier window is currently visible. */
	static boolean shown;
	
	// Paint objects for the loading bar.
	static Paint loadingBackground;
	static Paint loadingText;
	static Paint smallerLoadingText;
	
	/** Handler used to schedule the text cycling and the hiding of the bar. */
	static Handler mHandler;
	
	static long elapsedTime = 0;
	static long lastTime = 0;
	static long currentTime = 1;
	static long waitDelay = 0;
	static int waiterIterator = 0;
	static float deltaTime;
	
	static int movement = 0;
	static int direction = 0;
	
	static int currentAction = 0;
	
	/** String concatenation for loading text */
	static String loadingString = "ERROR";
	static String supplamentaryString = "";
	static String currentMessage = "ERROR";
	
	/**
	 * Basic handle for the cycling ... text where applicable.
	 */
	static final Runnable Waiter = new Runnable()
    {
        public void run() 
        {
        	waiterIterator++;
        	
        	if(currentAction == DESTROY)
        	{
        		incrementText();
                // A hide waits 1200 ms plus any delay passed to hide(long).
                mHandler.postDelayed(Destroy, 1200+waitDelay);
        	}
        	else
        	{
        		incrementText();
                mHandler.postDelayed(Waiter, 1200);
        	}
        }
    };
    
    /**
	 * Starts sliding the bar out once a hide has been requested and the bar
	 * is at rest, otherwise goes back to cycling the text.
	 */
	static final Runnable Destroy = new Runnable()
    {
        public void run() 
        {
        	if(currentAction == DESTROY)
        	{
        		// The slide-out only starts once the slide-in has finished. Otherwise this retries
        		// every 1200 ms.
        		if(direction == 0)
            	{
                    // Both callbacks are removed so that the text stops cycling once the bar
                    // leaves.
                    mHandler.removeCallbacks(Waiter);
                    mHandler.removeCallbacks(Destroy);
            		
            		currentAction = 0;
            		loadingString = "Loading";
            		// Slide-out counts the full bar height back down to 0 in Draw.
            		movement = barSize;
                	direction = -1;
            	}
            	else
            	{
                    mHandler.postDelayed(Destroy, 1200);
            	}
        	}
        	else
        	{
        		// A show() call after hide() reset currentAction, so the hide is abandoned and the
        		// text goes back to cycling.
        		mHandler.removeCallbacks(Destroy);
        		
                waiterIterator++;
                incrementText();
                mHandler.postDelayed(Waiter, 1200);
        	}
        }
    };
    
	static final void incrementText()
	{
		supplamentaryString = " ";
		
		// This adds 0 to 3 dots. For example, waiterIterator 6 gives " . . ".
		for(int i = 0; i < waiterIterator%4; i++)
		{
			supplamentaryString += ". ";
		}
	}
    
	/**
	 * Initialise all the loading dialog Paint objects,
	 */
	public static void initialise() 
	{
		barSize = (int)(126*scaler);
		
		mHandler = new Handler(Looper.getMainLooper());
		
		// Initialise loading bar paintbrushes.
		loadingBackground = new Paint();
		loadingBackground.setARGB(220, 15, 40, 49);
		loadingBackground.setAntiAlias(true);
		
		loadingText = new Paint();
		loadingText.setAntiAlias(true);
		loadingText.setARGB(219, 225, 255, 245);
		loadingText.setTypeface(Typeface.DEFAULT_BOLD);
		loadingText.setTextSize(12*scaler);
		loadingText.setTextAlign(Paint.Align.LEFT);
		
		smallerLoadingText = new Paint();
		smallerLoadingText.setAntiAlias(true);
		smallerLoadingText.setARGB(219, 225, 255, 245);
		smallerLoadingText.setTypeface(Typeface.DEFAULT_BOLD);
		smallerLoadingText.setTextSize(9*scaler);
		smallerLoadingText.setTextAlign(Paint.Align.LEFT);
		
		initialised = true;
	}
	
	/**
	 * This is called by the main control loop at the 
	 * appropriate point of the rendering pipeline.
	 * @param canvas - Drawing canvas
	 */
	public static void Draw(Canvas canvas) 
	{
		if(shown)
		{	
			// Calculate delta time
			currentTime = SystemClock.uptimeMillis();
			elapsedTime = (currentTime-lastTime);

			lastTime = currentTime;
			
			// Converts milliseconds into pixels at 0.7 px per ms. For example, a 100 ms frame
			// moves the bar 70 px, so a 126 px bar takes about 180 ms to slide fully.
			deltaTime = elapsedTime * 0.7f;
			
			if(movement > 0)
			{
				// The int cast truncates fractions. The clamp below keeps movement from going past
				// 0.
				movement = (int) (movement - (deltaTime));
				
				if(movement < 0)
				{
					movement = 0;
				}
			}
			
			// Sliding in (direction 1), the offset equals movement, so it shrinks to 0 as the bar
			// rises into view.
			int slideOffset = movement;
			
			if(direction == 1)
			{
				if(movement == 0)
				{
					direction = 0;
				}
			}
			else if(direction == -1)
			{
				// Sliding out, the offset grows from 0 to barSize, so the bar sinks out of view.
				slideOffset = barSize-movement;
				
				if(movement == 0)
				{
					direction = 0;
					// Clearing shown stops all drawing, so the bar is gone once the slide-out
					// ends.
					shown = false;
				}
			}
			
			// The bottom edge stays fixed 39*scaler above the screen bottom. The top edge moves by
			// barSize-slideOffset.
			int y = height - (int)((39*scaler)) - (barSize-slideOffset);
			canvas.drawRect(new Rect(0, y, width, height - (int)((39*scaler))), loadingBackground);
			canvas.drawText(loadingString+supplamentaryString, 14, y + (int)(scaler*14), loadingText);
			canvas.drawText(currentMessage, 14, y + (int)(26*scaler), smallerLoadingText);
		}
	}
	
	/**
	 * Show the loading bar.
	 */
	public static void show(String header, String message)
	{
		if(!initialised)
		{
			initialise();
		}
		// A new show drops the delay of any earlier delayed hide.
		waitDelay = 0;
		
		// A bar that is sliding out starts again as a new one.
		if(shown && direction != -1)
		{
			// Cancels any pending hide while the bar stays up.
			currentAction = 0;
			LoadingDooDad.changeHeader(header);
			LoadingDooDad.changeMessage(message);
		}
		else
		{
			movement = barSize;
			direction = 1;
			LoadingDooDad.loadingString = header;
			LoadingDooDad.currentMessage = message;
			currentAction = 0;
			
			mHandler.postDelayed(Waiter, 1600);
			shown = true;
			
			// Starts the clock here so the first frame's delta does not cover the time since the
			// last show.
			LoadingDooDad.lastTime = SystemClock.uptimeMillis();
		}
	}
	
	/**
	 * Hide the loading bar.
	 */
	public static void hide()
	{
		currentAction = DESTROY;
	}
	
	/**
	 * Hide the loading bar after changing the header text.
	 */
	public static void hide(String messageText)
	{
		currentAction = DESTROY;
		loadingString = messageText;
	}
	
	/**
	 * Delay the hiding of the loading bar, and change the message text.
	 */
	public static void hide(String messageText, long delay)
	{
		// Only the first hide sets the delay, so later calls cannot extend it.
		if(currentAction != DESTROY)
		{
			currentAction = DESTROY;
			waitDelay = delay;
		}
		loadingString = messageText;
	}
	
	/**
	 * Delay the hiding of the loading bar.
	 */
	public static void hide(long delay)
	{
		if(currentAction != DESTROY)
		{
			currentAction = DESTROY;
			waitDelay = delay;
		}
	}
	
	/**
	 * Change the First line of text on the loading bar.
	 */
	public static void changeHeader(String messageText)
	{
		loadingString = messageText;
	}
	
	/**
	 * Change the Second line of text on the loading bar.
	 */
	public static void changeMessage(String messageText)
	{
		currentMessage = messageText;
	}
	
	/**
	 * Change the Background Colour
	 */
	public static void changeBackgroundColour(int A, int R, int G, int B)
	{
		loadingBackground.setARGB(A, R, G, B);
	}
	
	/**
	 * Change the Title Text Colour
	 */
	public static void changeTitleColour(int A, int R, int G, int B)
	{
		loadingText.setARGB(A, R, G, B);
	}
	
	/**
	 * Change the Message Text Colour.
	 */
	public static void changeMessageColour(int A, int R, int G, int B)
	{
		smallerLoadingText.setARGB(A, R, G, B);
	}
}
