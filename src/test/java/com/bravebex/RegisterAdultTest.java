/*
 * Chooses adult registration and fills the personal details, then the card form, whose four blocks
 * join to the card number the server receives. Returning to the form keeps what was typed. A
 * successful submission leads home with registration no longer forced, the phone stored, a session
 * key set and the server's PIN accepted.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.CheckBox;

import com.bravebex.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterAdultTest {

	@Test
	public void adultRegistersWithCardAndLandsHomeWithASession() throws Exception {
		BravebexActivity activity = App.start();
		// b2 opens the adult form, and pressing OK on the alert shows it at state 200.
		App.click(activity, R.id.b2);
		assertEquals("Adult Registration", App.alertTitle());
		App.ok();
		assertEquals(200, Global.app_state);
		assertFalse(Global.ChildReg);

		App.fillDetails(activity, "07700900123", 1990);
		// The card form is state 201.
		App.click(activity, R.id.addcard);
		assertEquals(201, Global.app_state);
		((EditText) activity.findViewById(R.id.e8)).setText("Ann Example");
		// Four blocks of "4111" join to 4111411141114111, which the server is later checked to
		// hold.
		int[] blocks = {R.id.e9_0, R.id.e9_1, R.id.e9_2, R.id.e9_3};
		for (int id : blocks)
			((EditText) activity.findViewById(id)).setText("4111");
		// Saving the card returns to state 200 and raises an alert, which ok() dismisses.
		App.click(activity, R.id.registercard);
		assertEquals(200, Global.app_state);
		App.ok();
		// The typed details come back after the card form.
		assertEquals("Ann", ((EditText) activity.findViewById(R.id.e1)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.c0)).isChecked());

		App.click(activity, R.id.register);
		App.waitFor(() -> App.alert() != null && "Success!".equals(App.alertTitle()));
		App.ok();
		App.settle();

		assertEquals(100, Global.app_state);
		assertFalse(activity.forceRegistration);
		assertTrue(activity.clipping);
		assertEquals("07700900123", Global.prefs.getString("mLink1", ""));
		assertEquals("4111411141114111", TicketServer.detail("07700900123", "cardnumber"));
		assertEquals("Example", TicketServer.detail("07700900123", "surname"));
		assertNotEquals("", activity.currentSessionKey);
		activity.myPIN = TicketServer.pin("07700900123");
		// validatePIN returns 0 when myPIN matches.
		assertEquals(0, activity.validatePIN());
	}
}
