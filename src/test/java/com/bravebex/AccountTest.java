/*
 * Drives a registered phone through the info and terms screens, the back key and the account
 * screens, then a PIN change. A wrong old PIN and a reply that cannot be decrypted both leave the
 * server's PIN unchanged and schedule no restart. A correct change stores the new PIN on the
 * server, schedules a restart and makes later sessions accept only the new PIN. The restart
 * handler is swapped for one that records the delay, which the assertions then read.
 */
package com.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bravebex.common.Global;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.server.PMHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transitserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Holds the delay of the scheduled restart in milliseconds. It stays -1 until the replacement
	 * handler receives a message, which lets the stale-key step check that no restart was queued.
	 */
	private long restartAt = -1;

	@Test
	public void infoTermsBackTopupAndAPinChangeTheServerHonours() throws Exception {
		App.registered("07700900777", false);
		BravebexActivity activity = App.start();
		String pin = TicketServer.pin("07700900777");

		// A footer tap at 300 units opens the info screen, state 500, whose text must include the
		// app's version string.
		App.tap(activity.findViewById(R.id.footer), 300);
		assertEquals(500, Global.app_state);
		String info = ((TextView) activity.findViewById(R.id.qgrp1_txt)).getText().toString();
		assertTrue(info.contains("Bravebex to travel") && info.contains(activity.versionString));
		App.tap(activity.findViewById(R.id.subnav), 200);
		assertEquals(activity.getString(R.string.conditionsofcarry),
				((TextView) activity.findViewById(R.id.qgrp1_txt)).getText().toString());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.settle();
		assertEquals(500, Global.app_state);

		App.tap(activity.findViewById(R.id.footer), 220);
		assertEquals(401, Global.app_state);
		App.tap(activity.findViewById(R.id.subnav), 100);
		assertEquals(402, Global.app_state);

		// Picks a PIN that is certain to differ from the one the server issued, so that the check
		// cannot pass by chance.
		String wrong = pin.equals("1111") ? "2222" : "1111";
		App.text(activity, R.id.oldpin, wrong);
		App.text(activity, R.id.newpin, "4321");
		App.click(activity, R.id.pinchange_button);
		assertEquals("The PIN you have entered is not your current PIN.", App.alertMessage());
		App.ok();

		// The restart is only recorded here: running it would end the process.
		activity.restartHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Keeps the delay relative to the current uptime instead of the absolute time, so
				// the expected 2200 ms can be compared directly.
				restartAt = uptimeMillis - SystemClock.uptimeMillis();
				return true;
			}
		};
		String newPin = pin.equals("4321") ? "1234" : "4321";
		// A reply the phone can't decrypt (its session key is stale) is an error, not a change.
		String session = activity.currentSessionKey;
		// Replaces the session key with the hex of a value encrypted under a key that the phone
		// also derives. The server's reply then fails to decrypt, and the real key is restored
		// afterwards.
		activity.currentSessionKey = new String(Hex.encode(Encryption.AESEncodeMe("stale", pin + activity.PKDecrypt + activity.MSISDN)));
		App.text(activity, R.id.oldpin, pin);
		App.text(activity, R.id.newpin, newPin);
		App.click(activity, R.id.pinchange_button);
		App.waitFor(() -> App.alert().isShowing() && "Error".equals(App.alertTitle()));
		assertEquals(-1, restartAt);
		assertEquals(pin, TicketServer.pin("07700900777"));
		App.ok();
		activity.currentSessionKey = session;

		App.text(activity, R.id.oldpin, pin);
		App.text(activity, R.id.newpin, newPin);
		App.click(activity, R.id.pinchange_button);
		App.waitFor(() -> restartAt >= 0 && "Success".equals(App.alertTitle()));
		// The restart is queued 2200 ms after the success alert.
		assertEquals(2200, restartAt);
		assertEquals("Your PIN has been changed.  The app will now restart.", App.alertMessage());
		assertEquals(newPin, TicketServer.pin("07700900777"));

		// The next session answers to the new PIN only.
		PMHandler.runAction(0);
		App.settle();
		activity.myPIN = pin;
		assertEquals(1, activity.validatePIN());
		activity.myPIN = newPin;
		assertEquals(0, activity.validatePIN());
	}
}
