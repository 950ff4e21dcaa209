/*
 * Walks one ticket through preview, activation, the QR code screen and expiry, checking app state,
 * the ticket's stored copy and the pixels that are actually drawn. The surface helper brings up
 * the main SurfaceView and returns one drawn frame, touch sends a single down event, and row binds
 * a fresh view for the first list entry. Native graphics mode is needed because the test reads
 * real pixels back: a border pixel and a QR code that ZXing must decode.
 */
package com.bravebex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.bravebex.App;
import com.bravebex.BravebexActivity;
import com.bravebex.R;
import com.bravebex.SessionSyncTest;
import com.bravebex.common.Global;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.tickets.Ticket;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketShowTest {

	/** The surface as the system brings it up: its callbacks, then one frame of its paint thread. */
	private static Bitmap surface(BravebexActivity activity) {
		// Calls surfaceCreated on every callback the view registered with its fake holder. It then
		// draws the view into a bitmap of its laid-out size and runs pending main-looper work.
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.mainview);
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(view.getHolder());
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		shadowOf(Looper.getMainLooper()).idle();
		return picture;
	}

	private static void touch(BravebexActivity activity) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, at (100, 100); the test below shows that this alone returns
		// the preview to the list.
		activity.findViewById(R.id.mainview).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(BravebexActivity activity) {
		ListView list = (ListView) App.findList(activity);
		// A null convertView builds a fresh row on each call, bound to the ticket's current state.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void previewThenActivateShowsTheClippedTicketAndItsQrCodeUntilItExpires() throws Exception {
		App.storeTickets(SessionSyncTest.ticket("T00001", System.currentTimeMillis(), 0));
		App.registered("07700900666", false);
		BravebexActivity activity = App.start();
		App.tap(activity.findViewById(R.id.footer), 150);
		App.tap(activity.findViewById(R.id.subnav), 250);
		assertEquals(301, Global.app_state);
		// The same Ticket object is checked again after activation and after expiry below.
		Ticket ticket = activity.ticketDB.ticketAt(0);

		// Preview shows the ticket without activating it; a tap goes back to the list.
		row(activity).findViewById(R.id.button_preview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(302, Global.app_state);
		assertTrue(Global.activeticket_isPreview);
		// The frame is not checked here; the call brings the preview surface up before it is
		// touched.
		surface(activity);
		touch(activity);
		assertEquals(301, Global.app_state);
		assertNull(Global.activeTicket);
		// A cleared activeTicket and a false getActivated show the preview left no trace.
		assertFalse(ticket.getActivated());

		// Use asks first; Yes activates, stores and opens the ticket, which the server clips.
		row(activity).findViewById(R.id.button_use).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Are you sure you want to activate your ticket?", App.alertMessage());
		App.ok();
		assertEquals(302, Global.app_state);
		// Waits until the server's clip has arrived and ticketBox has returned to null.
		App.waitFor(() -> ticket.clipped && Global.ticketBox == null);
		Ticket stored = new Ticket();
		// Reads the persisted copy from the prefs key arrivaticket0, so the asserts check what was
		// stored rather than the in-memory ticket.
		stored.setHEX(Global.prefs.getString("arrivaticket0", ""));
		assertTrue(stored.getActivated() && stored.clipped);
		// Activation must fall within 60000 ms, one minute, of now. In the stored copy expiry
		// equals activation, and the clip date is today's by Time.getCurrentDate.
		assertEquals(System.currentTimeMillis(), stored.getActivationDate(), 60000);
		assertEquals(stored.getActivationDate(), stored.getExpiryDate());
		assertEquals(Time.getCurrentDate(), stored.ticketClippedDate);

		Bitmap picture = surface(activity);
		assertNotEquals("No Signal", TicketsShowViewUtils.day_text);
		assertNotEquals(0xFFFFFF, TicketsShowViewUtils.borderColour);
		// getPixel returns ARGB while borderColour is compared as RGB, so OR-ing in 0xFF000000
		// makes it opaque: for example, 0x123456 is expected as 0xFF123456 at pixel (1, 1), on the
		// frame's edge.
		assertEquals(0xFF000000 | TicketsShowViewUtils.borderColour, picture.getPixel(1, 1));

		// The QR code screen holds a real code of the ticket's fields.
		App.tap(activity.findViewById(R.id.subnav), 150);
		assertEquals(303, Global.app_state);
		Bitmap qr = TicketsShowViewUtils.QRimage;
		// Copies the QR bitmap into a width × height ARGB array for ZXing's RGBLuminanceSource;
		// decode throws if it finds no readable code, which fails the test.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		// The decoded text joins six fields with '~': 0, the region, the QR expiry date, the type,
		// the activity's Token and the registered phone number.
		assertEquals("0~Northvale~" + Time.getQRExpiryDate(ticket.getExpiryDate()) + "~Adult~" + activity.Token
				+ "~07700900666", text);

		// Back on the ticket, an expiry found by the checker closes it.
		App.tap(activity.findViewById(R.id.subnav), 50);
		assertEquals(302, Global.app_state);
		// 3 × 86400000 ms puts the expiry three days in the past.
		ticket.setExpiryDate(System.currentTimeMillis() - 3 * 86400000L);
		// Advances the paused main looper by 31 seconds, running the delayed tasks due in that
		// span, the expiry check among them.
		shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
		surface(activity);
		assertEquals("Ticket Expired", App.alertTitle());
		assertEquals(301, Global.app_state);
		// The expired ticket is removed, leaving ticketDB empty.
		assertTrue(activity.ticketDB.isEmpty());
	}
}
