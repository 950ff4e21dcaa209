/*
 * Call setRunning(true) before start(). setRunning(false) ends the loop after at most one more
 * frame and sleep, and an interrupt during the sleep ends it at once.
 */
package com.bravebex.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws a surface view over and over while it runs: locks the holder's canvas, has the view draw
 * on it and posts it. A holder that gives no canvas is skipped.
 */
public class PaintThread extends Thread {
	private final SurfaceHolder holder;
	private final SurfaceView view;
	/**
	 * volatile makes a change made by another thread visible to the loop.
	 */
	private volatile boolean running = false;

	public PaintThread(SurfaceHolder holder, SurfaceView view) {
		this.holder = holder;
		this.view = view;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@Override
	public void run() {
		while (running) {
			Canvas c = holder.lockCanvas();
			if (c != null) {
				try {
					synchronized (holder) {
						view.draw(c);
					}
				} finally {
					// Posting happens in finally, so the canvas is released even if draw throws.
					holder.unlockCanvasAndPost(c);
				}
			}
			try {
				// A 40 ms pause caps drawing at about 25 frames a second.
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
