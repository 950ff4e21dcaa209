/*
 * Seeds stored tickets and server-side changes for a registered phone, starts the app and checks
 * the session sync. Destroyed and expired tickets are removed, a web ticket arrives as three
 * sequenced tickets, and an old unused ticket is auto-activated. The result is written back to
 * preferences and to the server's listing. A ticket that expires while the app runs is swept later
 * by the periodic checker.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.bravebex.common.Global;
import com.zaltevio.TMT.util.tickets.Ticket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {

	/**
	 * One day in milliseconds.
	 */
	static final long DAY = 86400000L;

	/**
	 * An expiry of 0 marks a ticket that has never been activated, and any other value makes it
	 * activated.
	 */
	public static Ticket ticket(String code, long purchased, long expiry) {
		Ticket t = new Ticket();
		t.setRegion("Northvale");
		t.setZone("Northvale Town");
		t.setType("Day");
		t.setTicketClass("Adult");
		t.setCode(code);
		t.setPurchaseDate(purchased);
		t.setExpiryDate(expiry);
		t.setActivated(expiry != 0);
		return t;
	}

	static Ticket weekly(Ticket t) {
		t.setType("Weekly");
		return t;
	}

	/**
	 * Lists each stored ticket as code/sequence number, in store order.
	 */
	private static List<String> codes(BravebexActivity activity) {
		List<String> codes = new ArrayList<>();
		for (Ticket t : activity.ticketDB.getData())
			codes.add(t.getCode() + "/" + t.getSequenceNumber());
		return codes;
	}

	@Test
	public void registeredStartSyncsTicketsWithTheServerAndSweepsThem() throws Exception {
		long now = System.currentTimeMillis();
		// OLD001 is new and unused, EXP001 expired three days ago, and AUTO01 is a weekly ticket
		// bought four days ago and never activated.
		App.storeTickets(ticket("OLD001", now, 0), ticket("EXP001", now - 5 * DAY, now - 3 * DAY),
				weekly(ticket("AUTO01", now - 4 * DAY, 0)));
		App.registered("07700900111", false);
		// The server is told to destroy OLD001 and to hand over one web ticket on the next
		// session.
		TicketServer.queueDestroy("07700900111", "OLD001");
		TicketServer.queueWebTicket("07700900111", "(3 Day Flexi)Northvale<WEB001><Northvale Town><Adult><0><><variable><><><>");

		BravebexActivity activity = App.start();

		// Straight home with a session; the destroyed and expired tickets are gone, the flexi
		// ticket came as three, and the unused ticket bought four days ago was activated.
		assertEquals(100, Global.app_state);
		assertNotEquals("", activity.currentSessionKey);
		assertEquals(List.of("AUTO01/0", "WEB001/0", "WEB001/1", "WEB001/2"), codes(activity));
		Ticket auto = activity.ticketDB.ticketAt(0);
		assertTrue(auto.getActivated() && auto.getAutoActivated());
		// The activation date must lie within one day of now − DAY.
		assertEquals(now - DAY, auto.getActivationDate(), DAY);
		assertEquals(4, Global.prefs.getInt("arrivasize", 0));
		// The server's listing starts with AUTO01, now activated, and includes the third copy of
		// WEB001, not yet activated.
		assertTrue(TicketServer.listing("07700900111").startsWith("[AUTO01|0|true|"));
		assertTrue(TicketServer.listing("07700900111").contains("[WEB001|2|false|"));

		App.tap(activity.findViewById(R.id.footer), 150);
		App.tap(activity.findViewById(R.id.subnav), 250);
		assertEquals(301, Global.app_state);
		ListView list = (ListView) App.findList(activity);
		assertEquals(4, list.getAdapter().getCount());

		// The persistent checker keeps sweeping while the app runs.
		activity.ticketDB.addTicket(ticket("EXP002", now - 5 * DAY, now - 2 * DAY));
		// 31 s of looper time lets the checker run at least once, so EXP002, which expired two
		// days ago, is removed.
		shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
		assertFalse(codes(activity).contains("EXP002/0"));
		// The list still has 4 entries, so the sweep kept the shown list in step with the store.
		assertEquals(4, list.getAdapter().getCount());
	}
}
