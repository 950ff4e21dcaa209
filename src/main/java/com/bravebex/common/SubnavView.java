/*
 * Draws a sub-navigation strip whose buttons depend on Global.app_state, and maps taps on it to
 * new states. generateButtons must run first. It renders each button once into its own 320x30
 * bitmap from the subnav cap and middle images, with a plain and a selected copy in adjacent slots
 * of the static button array. onDraw scales by Global.scaler and stacks the bitmaps for the
 * current state at (0, 0), choosing the selected copy from Global.selected_subnav. onTouchEvent
 * splits x at 115 and 220 design units, the left edges of the second and third buttons.
 */
package com.bravebex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SubnavView extends ImageView {
	//regular buttons
	private static final int BUTTON_PRICES = 0;
	/**
	 * Each id is even and id + 1 holds the selected copy, so the ids step by two.
	 */
	private static final int BUTTON_PURCHASE = 2;
	private static final int BUTTON_TICKETS = 4;
	private static final int BUTTON_HOME = 6;
	private static final int BUTTON_INFO = 8;
	private static final int BUTTON_TERMS = 10;
	private static final int BUTTON_TICKET = 12;
	private static final int BUTTON_BARCODE = 14;
	/**
	 * Width of the unselected left cap, used to inset the tiled middle in drawButton; set by
	 * generateButtons.
	 */
	private static int endcapWidth;
	/**
	 * Sixteen slots for eight buttons times two looks; BUTTON_HOME gets no selected copy, so slot
	 * 7 stays empty and home is only ever drawn unselected.
	 */
	private static Bitmap[] button = new Bitmap[16];

	public SubnavView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SubnavView(Context context) {
		super(context);
		init();
	}

	public SubnavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any state not listed returns false, so the event is not consumed.
		boolean handled = true;
		invalidate();
		// The switch runs on every touch action, down, move and up alike, not only on release.
		switch (Global.app_state) {
		case 100:
		case 200:
			break;
		case 300:
		case 301:
		case 400:
			// Child registration hides Prices and Purchase, so every tap there goes to 301.
			// Otherwise x below 115 units is Prices (300), below 220 is Purchase (400), and
			// anything else is Tickets (301).
			if (event.getX() < 115.0f * Global.scaler && !Global.ChildReg) {
				Global.switchState(300, false);
			} else if (event.getX() < 220.0f * Global.scaler && !Global.ChildReg) {
				Global.switchState(400, false);
			} else {
				Global.switchState(301, false);
			}
			break;
		case 302:
			// A preview ticket shows only Home, so any tap returns to state 100; for the region
			// "Uno" no buttons are drawn and taps change nothing.
			if (Global.activeticket_isPreview) {
				Global.switchState(100, false);
			} else if (!Global.activeTicket.getRegion().equals("Uno")){
				if (event.getX() < 115.0f * Global.scaler) {
					Global.switchState(302, false);
				} else {
					Global.switchState(303, false);
				}
			}
			break;
		case 303:
			if (event.getX() < 115.0f * Global.scaler) {
				Global.switchState(302, false);
			} else {
				Global.switchState(303, false);
			}
			break;
		case 401:
		case 402:
			// Both 401 and 402 go to 402 wherever the tap lands.
			Global.switchState(402,
					false);
			break;
		case 500:
		case 501:
			// 115 units splits Info (500) from Terms And Conditions (501).
			if (event.getX() < 115.0f * Global.scaler) {
				Global.switchState(500, false);
			} else {
				Global.switchState(501, false);
			}
			break;
		default:
			handled = false;
		}

		return handled;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// super.onDraw draws the ImageView's own drawable before scaling, so the buttons are
		// painted over it.
		super.onDraw(canvas);
		canvas.scale(Global.scaler, Global.scaler);
		switch (Global.app_state) {
		case 300:
		case 301:
		case 400:
			if (!Global.ChildReg) {
				blitButton(canvas, BUTTON_PRICES,
						Global.selected_subnav == 0);
			}
			if (!Global.ChildReg) {
				blitButton(canvas, BUTTON_PURCHASE,
						Global.selected_subnav == 1);
			}
			blitButton(canvas, BUTTON_TICKETS,
					Global.selected_subnav == 2);
			break;
		case 302:
			if (Global.activeticket_isPreview) {
				blitButton(canvas, BUTTON_HOME, false);
			} else if (!Global.activeTicket.getRegion().equals("Uno")){
				blitButton(canvas, BUTTON_TICKET,
						Global.selected_subnav == 0);
				blitButton(canvas, BUTTON_BARCODE,
						Global.selected_subnav == 1);
			}
			break;

		case 303:
			blitButton(canvas, BUTTON_TICKET,
					Global.selected_subnav == 0);
			blitButton(canvas, BUTTON_BARCODE,
					Global.selected_subnav == 1);
			break;
		case 500:
		case 501:
			blitButton(canvas, BUTTON_INFO,
					Global.selected_subnav == 0);
			blitButton(canvas, BUTTON_TERMS,
					Global.selected_subnav == 1);
			break;
		default:
			break;

		}
	}

	/**
	 * Must run after Global's subnav images are loaded and before the first onDraw, since
	 * blitButton reads from button.
	 */
	protected static void generateButtons() {
		endcapWidth = Global.image_subnav_left[0].getWidth();

		button[BUTTON_PRICES] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		// The arguments are label, left x and width in design units: Prices spans 10 to 100,
		// Purchase 115 to 205, and Tickets 220 to 310.
		drawButton(new Canvas(button[BUTTON_PRICES]), "Prices", 10, 90, false);
		button[BUTTON_PRICES + 1] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_PRICES + 1]), "Prices", 10, 90,
				true);
		button[BUTTON_PURCHASE] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_PURCHASE]), "Purchase", 115, 90,
				false);
		button[BUTTON_PURCHASE + 1] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_PURCHASE + 1]), "Purchase", 115,
				90, true);
		button[BUTTON_TICKETS] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_TICKETS]), "Tickets", 220, 90,
				false);
		button[BUTTON_TICKETS + 1] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_TICKETS + 1]), "Tickets", 220, 90,
				true);
		button[BUTTON_HOME] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_HOME]), "Home", 10, 90, false);

		button[BUTTON_INFO] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_INFO]), "Info", 10, 90, false);
		button[BUTTON_INFO + 1] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_INFO + 1]), "Info", 10, 90, true);
		button[BUTTON_TERMS] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		// Terms And Conditions is wider, 190 units from 115 to 305.
		drawButton(new Canvas(button[BUTTON_TERMS]), "Terms And Conditions", 115, 190,
				false);
		button[BUTTON_TERMS + 1] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_TERMS + 1]), "Terms And Conditions", 115, 190, true);

		button[BUTTON_TICKET] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_TICKET]), "Ticket", 10, 90, false);
		button[BUTTON_TICKET + 1] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_TICKET + 1]), "Ticket", 10, 90,
				true);
		button[BUTTON_BARCODE] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_BARCODE]), "QR code", 115, 90,
				false);
		button[BUTTON_BARCODE + 1] = Bitmap.createBitmap(320, 30,
				Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(button[BUTTON_BARCODE + 1]), "QR code", 115, 90,
				true);

	}

	public void blitButton(Canvas canvas, int buttontype, boolean selected) {
		// Adding 1 for selected picks the second copy, e.g. BUTTON_TICKETS (4) selected draws
		// button[5].
		canvas.drawBitmap(button[buttontype + (selected ? 1 : 0)], 0, 0,
				Global.antialias);
	}

	public static void drawButton(Canvas c, String text, int x, int width,
			boolean selected) {
		// Cap images come from index 1 when selected and 0 otherwise; the right cap is placed so
		// its right edge sits at x + width.
		c.drawBitmap(Global.image_subnav_left[selected ? 1 : 0], x, 4,
				Global.antialias);
		c.drawBitmap(
				Global.image_subnav_right[selected ? 1 : 0],
				x + width
						- Global.image_subnav_right[selected ? 1 : 0]
								.getWidth(), 4, Global.antialias);
		// The middle image is drawn once per pixel column between the caps, e.g. from 10 +
		// endcapWidth up to 100 - endcapWidth for Prices; the unselected cap width is used for
		// both looks.
		for (int i = (x + endcapWidth); i < x + width - endcapWidth; i++) {
			c.drawBitmap(Global.image_subnav_middle[selected ? 1 : 0], i, 4,
					null);
		}
		// width >> 1 halves the width, so the label is centred, e.g. Prices at 10 + 45 = 55 with
		// baseline 20; selected buttons use black text, others white.
		c.drawText(text, (width >> 1) + x, 20,
				selected ? Global.black_bold_centre_small
						: Global.white_bold_centre_small);

	}
}
