/*
 * Opens the details screen of a registered phone, which only works after PIN entry. A wrong PIN
 * raises an alert and leaves the phone on state 202, while the right PIN opens the form at state
 * 200 with the stored phone filled in. A changed surname and birth year are then submitted, and
 * the server and the encrypted preferences must both hold the new values.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.bravebex.common.Global;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.TMTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/**
	 * Types into the PIN popup, which is the latest dialog, confirms it and idles the looper so
	 * the check's result is applied.
	 */
	private static void enterPin(String pin) {
		Dialog d = App.dialog();
		((EditText) d.findViewById(R.id.pin)).setText(pin);
		d.findViewById(R.id.confirm).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void editedDetailsGoToTheServerAndAreStoredAfterThePin() throws Exception {
		App.registered("07700900888", false);
		BravebexActivity activity = App.start();
		String pin = TicketServer.pin("07700900888");
		App.tap(activity.findViewById(R.id.footer), 100);
		assertEquals(202, Global.app_state);

		App.click(activity, R.id.b1);
		enterPin(pin.equals("1111") ? "2222" : "1111");
		assertEquals("Incorrect PIN.", App.alertTitle());
		App.ok();
		assertEquals(202, Global.app_state);

		App.click(activity, R.id.b1);
		enterPin(pin);
		assertEquals(200, Global.app_state);
		assertEquals("07700900888", ((EditText) activity.findViewById(R.id.e5)).getText().toString());
		// fillDetails overwrites every field, and the surname is changed afterwards so that it
		// differs from the stored value.
		App.fillDetails(activity, "07700900888", 1985);
		App.text(activity, R.id.e2, "Changed");
		App.click(activity, R.id.register);
		App.waitFor(() -> App.alert() != null && "Success!".equals(App.alertTitle()));
		assertEquals("Your details have been amended accordingly.", App.alertMessage());
		App.ok();

		assertEquals(202, Global.app_state);
		assertEquals("Changed", TicketServer.detail("07700900888", "surname"));
		// The server holds the date as day-month-year, built from the picker's 12 May 1985.
		assertEquals("12-05-1985", TicketServer.detail("07700900888", "dob"));
		// mLink9 and mLink15 hold the surname and birth year as hex, encrypted under rootKey.
		assertEquals("Changed", Encryption.AESDecodeMe(Hex.decode(Global.prefs.getString("mLink9", "")), TMTActivity.rootKey));
		assertEquals("1985", Encryption.AESDecodeMe(Hex.decode(Global.prefs.getString("mLink15", "")), TMTActivity.rootKey));
	}
}
