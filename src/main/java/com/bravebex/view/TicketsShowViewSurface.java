/*
 * Draws a ticket's animated screen on a SurfaceView. Construction takes the shared static utils
 * out of barcode mode, initialises it and builds the logo spinner frames. surfaceCreated starts a
 * PaintThread that repaints through draw until surfaceDestroyed stops it. Outside preview mode
 * each frame adds the border, the panel, the day, code, date and time text, and two rotating
 * spinners; preview mode draws only the static layer.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravebex.common.Global;

public class TicketsShowViewSurface extends SurfaceView implements
						SurfaceHolder.Callback {

	private static PaintThread _thread;
	private static int numberOfSpinnerFrames;
	static Bitmap[] spinnerFrames;
	static TicketsShowViewUtils utils;
	
	public TicketsShowViewSurface(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TicketsShowViewSurface(Context context) {
		super(context);
		init();
	}

	public TicketsShowViewSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		utils.barcodeOn = false;
		utils.init();
		calculateSpinnerAnimation();
		getHolder().addCallback(this);	
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		utils.onSizeChanged(w, h, oldw, oldh);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * The frames are built only on the first call; later calls return at once because
	 * spinnerFrames is then non-null.
	 */
	public static void calculateSpinnerAnimation() {
		if (spinnerFrames == null) {
			int n1 = Global.image_logo.getWidth();
			int n2 = Global.image_logo.getHeight();
			// The scratch bitmap is a quarter larger than the logo in each direction. For example
			// an 80×40 logo gives a 100×50 bitmap, with the logo shifted by 20 and 10.
			Bitmap bm = Bitmap.createBitmap(n1 + (n1 >> 2), n2 + (n2 >> 2), Bitmap.Config.ARGB_4444);
			Matrix matrix = new Matrix();
			Canvas c2 = new Canvas(bm);
			numberOfSpinnerFrames = 60 ;
			spinnerFrames = new Bitmap[numberOfSpinnerFrames];
			// 360 / 60 is integer division giving 6, so frame ii is turned by ii·6 degrees; frame
			// 10 sits at 60 degrees.
			double interval = 360 / numberOfSpinnerFrames;
			for(int ii=0;ii<numberOfSpinnerFrames;ii++) {
				// Reset the matrix, offset the logo and rotate it about its centre
				matrix.reset();
				// With pre-concatenation, the rotation about the logo's own centre is applied to
				// its points first and the quarter offset is applied after it.
				matrix.preTranslate(n1>>2, n2>>2);
				matrix.preRotate((int)Math.floor(ii * interval), n1 >> 1, n2 >> 1);

				// paint our bitmap
				c2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// Only the logo is drawn and the scratch bitmap is reused, so every frame starts
				// from the cleared canvas.
				c2.drawBitmap(Global.image_logo, matrix, utils.antiAliasPaint);

				// copy the data and store it as a frame
				spinnerFrames[ii] = Bitmap.createBitmap(bm);

				// Force the gc periodically to prevent the heap from filling up
				if (ii % 3 == 0) System.gc();
			}
			// Only the copies are kept, so the scratch bitmap's pixel memory is released once all
			// 60 frames exist.
			bm.recycle();
		}
	}
	
	// Handle touch event to exit view.
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean consumed = false;
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			// The thread is stopped and joined first, so no frame is painted while the previous
			// state is restored and the active ticket cleared.
			surfaceDestroyed(getHolder());
			System.gc();
			Global.previousState();
			Global.activeTicket = null;
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void draw(Canvas c) {	
		utils.prepareTicketStatus();

		if (!Global.activeticket_isPreview) {
			int myRed = (TicketsShowViewUtils.borderColour >> 16) & 0xff;	
			int myGreen = (TicketsShowViewUtils.borderColour >> 8) & 0xff;	
			int myBlue = TicketsShowViewUtils.borderColour & 0xff;
			
			c.drawRGB(myRed, myGreen, myBlue);
			c.drawRect(utils.X[1] + utils.F, utils.Y[1] + utils.F, utils.X[15] - utils.F, utils.Y[20] - (utils.F >> 1), utils.backGroundPaint);
		}
		c.drawBitmap(utils.staticData, 0, 0, utils.antiAliasPaint);
		
		if (!Global.activeticket_isPreview) {
			c.drawText(utils.day_text, utils.X[8], utils.Y[1] + (utils.F >> 1), utils.dayTextNormal);
			c.drawText(Global.activity.$Get("otp_code") + Global.activity.Token, utils.X[8], utils.Y[19] - (utils.F >> 1), utils.black_bold_centre_small);
			c.drawText(utils.date, utils.X[8], utils.Y[15] + (utils.F >> 1), utils.green_bold_centre_medium);		
			c.drawText(utils.time, utils.X[8], utils.Y[17], utils.green_bold_centre_medium);
		
			// Both spinners use the same index, the frame count modulo 60, so they turn in step
			// and wrap back to frame 0 every 60 frames.
			c.drawBitmap(spinnerFrames[utils.getFrame() % numberOfSpinnerFrames], utils.X[3],  utils.Y[15] - utils.F, utils.antiAliasPaint);
			c.drawBitmap(spinnerFrames[utils.getFrame() % numberOfSpinnerFrames], utils.X[11], utils.Y[15] - utils.F, utils.antiAliasPaint);
		}
		utils.checkTicketValidity();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Start the paint thread.
		_thread = new PaintThread(getHolder(), this);
		_thread.setRunning(true);
		_thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stop the paint thread.
		boolean retry = true;
		// Join is retried after each interrupt, so this method returns only once the paint thread
		// has ended.
		_thread.setRunning(false);
		while (retry) {
			try {
				_thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}
}
