/*
 * Draws a ticket's barcode screen on a SurfaceView. Construction puts the shared static utils into
 * barcode mode and generates a new QR code. surfaceCreated starts a PaintThread that repaints
 * through draw, and surfaceDestroyed stops it. Each frame draws the border colour, the background
 * panel and the static layer, then the QR image, whose size pulses with the frame count.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravebex.common.Global;

public class TicketsShowViewBarcodeSurface extends SurfaceView implements
						SurfaceHolder.Callback {

	private static PaintThread _thread;
	static TicketsShowViewUtils utils;
	private static int numberOfSpinnerFrames;
	static Bitmap[] spinnerFrames;
	
	public TicketsShowViewBarcodeSurface(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TicketsShowViewBarcodeSurface(Context context) {
		super(context);
		init();
	}

	public TicketsShowViewBarcodeSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		utils.barcodeOn = true;
		utils.init();
		utils.generateNewQRCode();

		getHolder().addCallback(this);	
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		utils.onSizeChanged(w, h, oldw, oldh);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	// Handle touch event to exit view.
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean consumed = false;
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			// The paint thread is stopped and joined before the state changes, so it cannot draw
			// meanwhile. A later surfaceDestroyed call joins a thread that has already ended,
			// which returns at once.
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
			// borderColour is a packed int. For example 0xFF336699 gives red 0x33, green 0x66 and
			// blue 0x99, and the alpha byte is dropped.
			int myRed = (TicketsShowViewUtils.borderColour >> 16) & 0xff;	
			int myGreen = (TicketsShowViewUtils.borderColour >> 8) & 0xff;	
			int myBlue = TicketsShowViewUtils.borderColour & 0xff;
			c.drawRGB(myRed, myGreen, myBlue);
			
			c.drawRect(utils.X[1] + utils.F, utils.Y[1] + utils.F, utils.X[15] - utils.F, utils.Y[20] - (utils.F >> 1), utils.backGroundPaint);
			
			c.drawBitmap(utils.staticData, 0, 0, utils.antiAliasPaint);
			// Pulse the QR code size with the frame count
			float myScale = (float) (14 * Math.cos(0.037 * utils.getFrame() + 1));
			// myScale swings between -14 and 14, one cycle about every 170 frames. At frame 0 it
			// is 14·cos(1) ≈ 7.6, so the 200-pixel square spans about 215 pixels around a fixed
			// centre.
			c.drawBitmap(utils.QRimage, null,
						 new RectF(utils.X[2] + (utils.F >> 1) - myScale, utils.Y[3] + (utils.F >> 1) - myScale, utils.X[2] + (utils.F >> 1)+200 + myScale, utils.Y[3] + (utils.F >> 1)+200 + myScale), Global.antialias);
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
		_thread.setRunning(false);
		// Join is retried after each interrupt, so this method does not return while the thread is
		// still running.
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
