/*
 * Uses the price form to check row layout, a priced fare that opens the purchase form, the
 * fallback for an out-of-range period index, the period check and the reply for a fare that
 * doesn't exist.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.bravebex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceTest {

	@Test
	public void priceIsShownAndLeadsToPurchaseAndAMissingFareSaysSorry() throws Exception {
		BravebexActivity activity;
		App.registered("07700900333", false);
		activity = App.start();
		App.click(activity, R.id.getprice);
		assertEquals(300, Global.app_state);
		App.assertFormRows(activity);

		// The arguments are spinner positions. This choice is priced at £4.50, and its zone and
		// period entries are Northvale Town and Day.
		App.choose(activity, 0, 1, 1, 1);
		App.click(activity, R.id.purchase_button);
		App.waitFor(() -> App.alert() != null);
		assertEquals("Price", App.alertTitle());
		assertEquals("£4.50", App.alertMessage());
		App.ok();
		// Pressing OK on the price moves to the purchase form, state 400, with the same choices
		// kept.
		assertEquals(400, Global.app_state);
		assertEquals("Northvale Town", ((Spinner) activity.findViewById(R.id.zone_spinner)).getSelectedItem());
		assertEquals("Day", ((Spinner) activity.findViewById(R.id.period_spinner)).getSelectedItem());

		// A stored period index one past the period list falls back to the list's first entry.
		Global.periodSpinner_selected = 5;
		App.tap(activity.findViewById(R.id.subnav), 50);
		assertEquals(300, Global.app_state);
		assertEquals(0, ((Spinner) activity.findViewById(R.id.period_spinner)).getSelectedItemPosition());
		App.click(activity, R.id.purchase_button);
		assertEquals("You must select a period of travel.", App.alertMessage());
		App.ok();
		App.choose(activity, 1, 0, 3, 2);
		// The request is repeated to show that a second attempt gets the same refusal and not a
		// stale result.
		for (int i = 0; i < 2; i++) {
			App.click(activity, R.id.purchase_button);
			App.waitFor(() -> App.alert() != null && App.alert().isShowing());
			assertEquals("Sorry", App.alertTitle());
			assertEquals("Sorry, there is no fare for that ticket", App.alertMessage());
			App.ok();
		}
		assertEquals(300, Global.app_state);
	}
}
