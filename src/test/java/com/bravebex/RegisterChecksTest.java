/*
 * Walks the registration checks in the order the app applies them: required fields, postcode,
 * phone, e-mail, terms, card for an adult, then the age rules. Each failure shows its message and
 * stays on state 200. Then a number the server already holds, and after that an unreachable
 * server, both end in the Connection Error popup and leave the phone unregistered.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravebex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterChecksTest {

	/**
	 * Submits, compares the alert with the given string resource, dismisses it and checks the form
	 * is still shown.
	 */
	private static void expect(BravebexActivity activity, int message) {
		App.click(activity, R.id.register);
		assertEquals(activity.getString(message), App.alertMessage());
		App.ok();
		assertEquals(200, Global.app_state);
	}

	@Test
	public void eachCheckStopsRegistrationWithItsMessageThenServerFailuresLeaveThePhoneUnregistered() throws Exception {
		BravebexActivity activity = App.start();
		App.click(activity, R.id.b2);
		App.ok();

		// An empty form fails the required-fields check first.
		expect(activity, R.string.fill_all_required);
		App.fillDetails(activity, "07700900789", 1990);
		App.text(activity, R.id.e4, "XYZ");
		expect(activity, R.string.invalid_postcode);
		App.text(activity, R.id.e4, "AB1 2CD");
		App.text(activity, R.id.e5, "01234567890");
		expect(activity, R.string.invalid_phonenum);
		App.text(activity, R.id.e5, "07700900789");
		App.text(activity, R.id.e6, "ann.example.com");
		expect(activity, R.string.invalid_email);
		App.text(activity, R.id.e6, "ann@example.com");
		((android.widget.CheckBox) activity.findViewById(R.id.c0)).setChecked(false);
		expect(activity, R.string.terms_agree);
		((android.widget.CheckBox) activity.findViewById(R.id.c0)).setChecked(true);
		// With every field valid, an adult still needs a card.
		expect(activity, R.string.addpaymentcard);

		// A 2015 birth year is too young for an adult.
		App.fillDetails(activity, "07700900789", 2015);
		expect(activity, R.string.must_be_16_orover);
		// Setting ChildReg directly switches the same form to the child rules, which refuse 1990
		// as too old and 2030 as a date in the future.
		Global.ChildReg = true;
		App.fillDetails(activity, "07700900789", 1990);
		expect(activity, R.string.must_be_under_16);
		App.fillDetails(activity, "07700900789", 2030);
		expect(activity, R.string.invalid_dob);

		// A number the server already holds is refused: the task's failure popup, still unregistered.
		App.register("07700900789", true);
		App.fillDetails(activity, "07700900789", 2015);
		App.click(activity, R.id.register);
		App.waitFor(() -> "Connection Error".equals(App.alertTitle()));
		assertTrue(App.alertMessage().contains("connection was lost"));
		App.ok();
		assertTrue(activity.forceRegistration);
		// The refused attempt leaves MSISDN empty.
		assertEquals("", activity.MSISDN);

		// An unreachable server: the same popup with its own advice.
		TicketServer.stop();
		// A new number makes sure the failure comes from the stopped server and not from a
		// duplicate.
		App.text(activity, R.id.e5, "07700900790");
		App.click(activity, R.id.register);
		App.waitFor(() -> App.alertMessage().contains("connected to the internet"));
		assertTrue(activity.forceRegistration);
		assertEquals("", Global.prefs.getString("mLink1", ""));
	}
}
