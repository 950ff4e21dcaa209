/*
 * Takes a registered phone through the purchase form three times. The first attempt uses a wrong
 * PIN, the second is declined because the server's card charge is unpaid, and the third succeeds
 * after the server is set to pay. Only the paid purchase adds tickets, which then appear in the
 * ticket list.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.bravebex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/** Buy: the silent price query, then the PIN and security code popup. */
	private static void buy(BravebexActivity activity, String pin) throws Exception {
		App.click(activity, R.id.purchase_button);
		// Waits for the popup that has a security code field, which the PIN-only popup lacks. The
		// price query runs first, and its result sets the title.
		App.waitFor(() -> App.dialog() != null && App.dialog().isShowing() && App.dialog().findViewById(R.id.ccv) != null);
		Dialog d = App.dialog();
		assertEquals("Price £12.00", String.valueOf(org.robolectric.Shadows.shadowOf(d).getTitle()));
		((EditText) d.findViewById(R.id.pin)).setText(pin);
		((EditText) d.findViewById(R.id.ccv)).setText("123");
		d.findViewById(R.id.confirm).performClick();
		App.waitFor(() -> App.alert() != null && App.alert().isShowing());
	}

	@Test
	public void purchaseIsRefusedForAWrongPinDeclinedUnpaidAndStoredWhenPaid() throws Exception {
		App.registered("07700900444", false);
		BravebexActivity activity = App.start();
		String pin = TicketServer.pin("07700900444");
		App.click(activity, R.id.buyticket);
		assertEquals(400, Global.app_state);
		App.assertFormRows(activity);
		App.choose(activity, 0, 1, 1, 4);

		// Chooses a PIN certain to differ from the server's.
		buy(activity, pin.equals("1111") ? "2222" : "1111");
		assertEquals("Incorrect PIN.", App.alertTitle());
		App.ok();

		buy(activity, pin);
		assertEquals("Error", App.alertTitle());
		assertEquals("Payment declined - your card was not charged", App.alertMessage());
		App.ok();
		// A declined payment leaves the phone's ticket store empty.
		assertTrue(activity.ticketDB.getData().isEmpty());

		// The paid flag is held by the in-process server, and the later call sets it back to
		// false.
		TicketServer.setCardChargePaid(true);
		buy(activity, pin);
		assertEquals("Purchase Confirmation", App.alertTitle());
		assertTrue(App.alertMessage().startsWith("Purchase Successful.\nPrice: £12.00"));
		assertTrue(App.alertMessage().contains("You MUST always activate"));
		App.ok();
		// This purchase yields three tickets with sequence numbers 0 to 2, and the first has type
		// Day.
		assertEquals(3, activity.ticketDB.getData().size());
		assertEquals(2, activity.ticketDB.ticketAt(2).getSequenceNumber());
		assertEquals("Day", activity.ticketDB.ticketAt(0).getType());

		// A subnav tap at 250 units opens the ticket list, state 301.
		App.tap(activity.findViewById(R.id.subnav), 250);
		assertEquals(301, Global.app_state);
		assertEquals(3, ((ListView) App.findList(activity)).getAdapter().getCount());
		TicketServer.setCardChargePaid(false);
	}
}
