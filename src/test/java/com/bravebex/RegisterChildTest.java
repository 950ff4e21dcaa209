/*
 * Registers a child account, which needs no card and whose form hides the card button. Afterwards
 * home hides the price and purchase buttons, the server records the account as a child, and the
 * Tickets tab opens the ticket list.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bravebex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterChildTest {

	@Test
	public void childRegistersWithoutCardAndHomeHidesPricesAndPurchase() throws Exception {
		BravebexActivity activity = App.start();
		// b1 opens the child form and sets ChildReg.
		App.click(activity, R.id.b1);
		assertEquals("Child Registration", App.alertTitle());
		App.ok();
		assertEquals(200, Global.app_state);
		assertTrue(Global.ChildReg);
		assertEquals(View.GONE, activity.findViewById(R.id.addcard).getVisibility());

		// A 2015 birth year meets the under-16 rule.
		App.fillDetails(activity, "07700900456", 2015);
		App.click(activity, R.id.register);
		App.waitFor(() -> App.alert() != null && "Success!".equals(App.alertTitle()));
		// A child's success message mentions e-mail.
		assertTrue(App.alertMessage().contains("e-mail"));
		App.ok();
		App.settle();

		assertEquals(100, Global.app_state);
		assertFalse(activity.forceRegistration);
		assertEquals("1", TicketServer.detail("07700900456", "child"));
		assertEquals(View.GONE, activity.findViewById(R.id.getprice).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buyticket).getVisibility());
		// A child's Tickets tab opens the ticket list, not the price search.
		App.tap(activity.findViewById(R.id.footer), 150);
		assertEquals(301, Global.app_state);
	}
}
