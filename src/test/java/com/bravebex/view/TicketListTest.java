/*
 * Checks three things on the ticket list. A row view recycled from one ticket to another must act
 * on its new ticket. The canvas-drawn list must map a touch to the right row at double scale. A
 * clip tried with the test server stopped must leave the ticket unclipped. All three start from
 * two stored tickets and the same two navigation taps, and the server stop comes last because
 * nothing after it could reach the server.
 */
package com.bravebex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bravebex.App;
import com.bravebex.BravebexActivity;
import com.bravebex.R;
import com.bravebex.SessionSyncTest;
import com.bravebex.common.Global;
import com.zaltevio.TMT.util.tickets.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TicketListTest {

	@Test
	public void rowsActOnTheirOwnTicketAndAFailedClipLeavesTheTicketUnclipped() throws Exception {
		long now = System.currentTimeMillis();
		// now + 86400000 lies 24 hours ahead.
		App.storeTickets(SessionSyncTest.ticket("T00002", now, 0), SessionSyncTest.ticket("T00003", now, now + 86400000L));
		App.registered("07700900888", false);
		BravebexActivity activity = App.start();
		// These two taps, the same as in TicketShowTest, bring the app to state 301, where
		// App.findList finds the ticket list.
		App.tap(activity.findViewById(R.id.footer), 150);
		App.tap(activity.findViewById(R.id.subnav), 250);
		assertEquals(301, Global.app_state);

		// A row recycled from the unactivated ticket to the activated one offers no preview.
		ListView list = (ListView) App.findList(activity);
		// Passing the first row as convertView to getView(1, ...) lets the adapter rebind that
		// same view, so any state left over from ticket 0 would show up on the preview button.
		View row = list.getAdapter().getView(0, null, list);
		row = list.getAdapter().getView(1, row, list);
		row.findViewById(R.id.button_preview).performClick();
		// Runs whatever the click posted to the main looper; state 301 unchanged means no preview
		// screen opened.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(301, Global.app_state);

		// The canvas list: a ticket with empty fields draws, and on this double-scale screen a tap
		// on the list scrolled 50 units up selects the row drawn under the finger: the second.
		new Ticket().drawTicket(new Canvas(Bitmap.createBitmap(640, 104, Bitmap.Config.ARGB_8888)), 0, true, false);
		// The xhdpi qualifier in the class's @Config gives a density of 2.0, which Global.scaler
		// must match exactly (delta 0).
		assertEquals(2, Global.scaler, 0);
		TicketsListView canvasList = new TicketsListView(activity);
		canvasList.onScroll(null, null, 0, 250);
		TicketsListView.movePlane(2000);
		canvasList.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		canvasList.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		// Global.selected counts from zero here: 1 is the second row.
		assertEquals(1, Global.selected);

		// With the server gone the clip fails: the ticket stays unclipped and the clip is closed.
		TicketServer.stop();
		// Taken before the click, so the final assert checks the same object the clip worked on.
		Ticket ticket = activity.ticketDB.ticketAt(0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_use).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Answers the activation question with yes; the clip request then finds no server.
		App.ok();
		assertEquals(302, Global.app_state);
		// Waiting for ticketBox to return to null, as TicketShowTest does after a successful clip,
		// lets the failed attempt finish before clipped is read.
		App.waitFor(() -> Global.ticketBox == null);
		App.settle();
		assertFalse(ticket.clipped);
	}
}
