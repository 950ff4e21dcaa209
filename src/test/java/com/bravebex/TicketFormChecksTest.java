/*
 * Drives the price form through each refusal it gives before a purchase, using a ticket table
 * written to a temporary CSV file. It then queries TicketCosmos directly to show that a zone and a
 * type sold only until 2011 are offered for a 2011 date and not for 2020. The expect helper
 * presses purchase, compares the alert text and acknowledges it, so each check starts with the
 * fields fixed by the steps before it.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.Global;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.tickets.TicketCosmos;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketFormChecksTest {

	/**
	 * Each call reaches a new message only because earlier steps made the fields before it valid,
	 * since the form reports one refusal at a time; App.ok clears the alert before the next
	 * change.
	 */
	private static void expect(BravebexActivity activity, String message) throws Exception {
		App.click(activity, R.id.purchase_button);
		assertEquals(message, App.alertMessage());
		App.ok();
	}

	@Test
	public void priceFormChecksItsChoicesBeforeAnythingIsSent() throws Exception {
		// A ticket table whose zone "Harbour" lies in the region of the same name.
		File table = File.createTempFile("tickets", ".csv");
		// Each of the two zones gets three rows, all sold 2010 to 2099 in group Harbour Buses: a
		// placeholder row (type and period both "Please Select...", order 0), an Adult row with a
		// placeholder period, and an Adult Day row.
		StringBuilder csv = new StringBuilder("REGION,ZONE,TYPE,TYPE_ORDER,PERIOD,PERIOD_ORDER,FROM,TO,GROUP,NAME\n");
		for (String zone : new String[] {"Harbour", "Quay"})
			for (String row : new String[] {"Please Select...,0,Please Select...,0", "Adult,1,Please Select...,0", "Adult,1,Day,1"})
				csv.append("Harbour,").append(zone).append(',').append(row).append(",2010-01-01,2099-12-31,Harbour Buses,\n");
		// A type and a zone sold only until 2011.
		for (String row : new String[] {"Quay,Senior,2,Please Select...,0", "Quay,Senior,2,Day,1", "Pier,Adult,1,Please Select...,0", "Pier,Adult,1,Day,1"})
			csv.append("Harbour,").append(row).append(",2010-01-01,2011-12-31,Harbour Buses,\n");
		Files.writeString(table.toPath(), csv);
		// Set before App.start, so the activity started below works from this table.
		ApplicationFramework.alternateTicketsFile = table.getPath();
		App.registered("07700900555", false);
		BravebexActivity activity = App.start();
		App.click(activity, R.id.getprice);

		// The first two choices are equal, which the form refuses as the same place for start and
		// destination; changing the second to 1 below passes that check.
		App.choose(activity, 0, 0, 1, 1);
		expect(activity, "Start-point and destination cannot be the same!");
		App.choose(activity, 0, 1, 1, 1);
		App.text(activity, R.id.promo_text, "AB12");
		expect(activity, "The promotional code you have entered is not valid.");
		// Clearing the field lets the next check be reached, so an empty code counts as none
		// given.
		App.text(activity, R.id.promo_text, "");
		// Position 0 of each spinner is refused as no choice made.
		App.select(activity, R.id.type_spinner, 0);
		expect(activity, "You must select a ticket type.");
		App.select(activity, R.id.type_spinner, 1);
		App.select(activity, R.id.period_spinner, 0);
		expect(activity, "You must select a period of travel.");
		assertEquals(300, Global.app_state);

		// What is offered depends on the date asked for.
		assertTrue(TicketCosmos.getAvailableZones("Harbour Buses", 1, 6, 2011).contains("Pier"));
		// For 2020 the Pier rows, sold only until the end of 2011, drop out and the list holds
		// just the two long-lived zones, in this order.
		assertEquals(List.of("Harbour", "Quay"), TicketCosmos.getAvailableZones("Harbour Buses", 1, 6, 2020));
		assertTrue(TicketCosmos.getAvailableTypes("Quay", 1, 6, 2011).contains("Senior"));
		// Senior is a Quay type only until 2011, so a 2020 date leaves it out.
		assertFalse(TicketCosmos.getAvailableTypes("Quay", 1, 6, 2020).contains("Senior"));
	}
}
