/*
 * Seeds a stored ticket and a registered account, then stops the server before launch, so the
 * registered start cannot reach it. The app must show No Service with a Restart button, stay on
 * state 100 and keep the stored ticket.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import com.bravebex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class NoServiceTest {

	@Test
	public void unreachableServerGivesNoServiceWithRestartAndKeepsStoredTickets() throws Exception {
		// Tickets are written first, and registered keeps the key arrivasize because it edits only
		// its own keys.
		App.storeTickets(SessionSyncTest.ticket("KEEP01", System.currentTimeMillis(), 0));
		App.registered("07700900222", false);
		TicketServer.stop();

		// launch leaves the stopped server as it is, unlike start.
		BravebexActivity activity = App.launch();
		App.waitFor(() -> App.alert() != null);

		assertEquals("No Service!", App.alertTitle());
		assertEquals(activity.getString(R.string.no_connection), App.alertMessage());
		assertNotNull(App.alert().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("Restart", App.alert().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(100, Global.app_state);
		assertEquals("KEEP01", activity.ticketDB.ticketAt(0).getCode());
	}
}
