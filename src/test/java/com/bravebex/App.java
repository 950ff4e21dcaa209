/*
 * Helpers that launch the activity under Robolectric against the in-process ticket server, then
 * drive it by taps, clicks, typing and dialog buttons. They can also seed shared preferences, so
 * the app starts as a registered phone or with stored tickets. Most actions end by idling the main
 * looper so that their handlers have run before the caller asserts. settle and waitFor also wait
 * on work running off the main thread, and every action returns only once its effects can be seen.
 */
package com.bravebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.TMTActivity;
import com.zaltevio.TMT.util.tickets.Ticket;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import transitserver.TicketServer;

/** Starts the app as Android would, with the ticket server replacement in-process, and drives it. */
public class App {

	/**
	 * Starts the in-process server before launching, so the app's first requests have something to
	 * reach.
	 */
	public static BravebexActivity start() throws Exception {
		TicketServer.start();
		return launch();
	}

	/** Starts the app with the server left as it is. */
	public static BravebexActivity launch() throws Exception {
		// setup() takes the activity through create, start, resume and its first layout.
		BravebexActivity activity = Robolectric.buildActivity(BravebexActivity.class).setup().get();
		// The splash switches from its draw loop once 3 s have passed: draw frames as the display would.
		for (int i = 0; i < 60 && com.bravebex.common.Global.app_state == 0; i++) {
			Thread.sleep(100);
			// Advances the looper clock by the same 100 ms that real time moved, so timers based
			// on either clock see 3 s pass.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			frame(activity);
		}
		settle();
		return activity;
	}

	/** Draws the window once, as the display does for each frame. */
	public static Bitmap frame(BravebexActivity activity) {
		View root = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size, so it needs a window that has already
		// been laid out.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		return picture;
	}

	/** Lets queued server actions and the main looper run until both are quiet. */
	public static void settle() throws Exception {
		// Runs eight rounds. In each, a marker is queued on the serial executor, which runs it
		// only after all earlier tasks have finished. Idling the looper afterwards runs any
		// callbacks those tasks posted, and those callbacks may queue more work for the next
		// round.
		for (int i = 0; i < 8; i++) {
			CountDownLatch latch = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
			latch.await(20, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until the condition holds (work on other threads included). */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls at most 400 times at 25 ms, about 10 s, idling the looper each time so that posted
		// results get delivered.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached; latest alert: " + (alert() == null ? null : alertTitle() + " / " + alertMessage()));
	}

	public static void click(BravebexActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a view at x (in 320-wide units), as the touch system delivers it. */
	public static void tap(View v, float units) {
		// Converts 320-wide units to pixels with Global.scaler. For example, 300 units at a scaler
		// of 1.5 gives x = 450. The touch is always at y = 5.
		float x = units * com.bravebex.common.Global.scaler;
		// The down and up events share the same point and time 0, so the view sees a plain tap
		// with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a phone with the server as the registration form does; returns the reply. */
	public static String register(String phone, boolean child) throws Exception {
		// Posts the registration form body straight to the server over HTTP and blocks until the
		// whole reply has been read.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + TicketServer.PORT
				+ "/Web.processAppStoreReg.cls").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("procedure=0&phone=" + phone + "&child=" + (child ? 1 : 0)
				+ "&cardnumber=4111411141114111").getBytes());
		return new String(c.getInputStream().readAllBytes());
	}

	/**
	 * A phone registered earlier: the server holds its account and the app's preferences hold
	 * its keys and card, as saveKeys leaves them. The next start is a registered one.
	 */
	public static void registered(String phone, boolean child) throws Exception {
		TicketServer.start();
		String reply = register(phone, child);
		// Stores the card as upper-case hex of its encryption under rootKey, since the app reads
		// mLink4 in that form.
		String card = new String(Hex.encode(Encryption.AESEncodeMe("4111411141114111", TMTActivity.rootKey))).toUpperCase();
		// mLink2 takes the reply up to its first '~'. A reply without '~' makes indexOf return -1,
		// and substring then throws.
		RuntimeEnvironment.getApplication().getSharedPreferences("BravebexActivity", Context.MODE_PRIVATE).edit()
				.putString("mLink1", phone).putString("mLink2", reply.substring(0, reply.indexOf('~')))
				.putString("mLink4", card).putString("mLink6", "Y").putBoolean("mLink16", child).commit();
	}

	/** Tickets already stored on the phone, as TicketDatabase saves them. */
	public static void storeTickets(Ticket... tickets) {
		SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
				.getSharedPreferences("BravebexActivity", Context.MODE_PRIVATE).edit().putInt("arrivasize", tickets.length);
		for (int i = 0; i < tickets.length; i++)
			edit.putString("arrivaticket" + i, tickets[i].getHEX());
		edit.commit();
	}

	public static View findList(BravebexActivity activity) {
		// The list is taken to be the last child of the parent of listHeader.
		return ((android.view.ViewGroup) activity.findViewById(R.id.listHeader).getParent())
				.getChildAt(((android.view.ViewGroup) activity.findViewById(R.id.listHeader).getParent()).getChildCount() - 1);
	}

	/** Types the personal details of the registration form (state 200) and ticks the terms. */
	public static void fillDetails(BravebexActivity activity, String phone, int bornYear) {
		text(activity, R.id.e1, "Ann");
		text(activity, R.id.e2, "Example");
		click(activity, R.id.e3);
		// The date field opens a DatePickerDialog, which is the latest dialog. Month 4 is May
		// because months count from 0, so 1985 gives 12-05-1985.
		DatePickerDialog picker = (DatePickerDialog) dialog();
		picker.updateDate(bornYear, 4, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		text(activity, R.id.e4, "AB1 2CD");
		text(activity, R.id.e5, phone);
		text(activity, R.id.e6, "ann@example.com");
		((CheckBox) activity.findViewById(R.id.c0)).setChecked(true);
	}

	public static void text(BravebexActivity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Chooses an entry of a spinner as a user would. */
	public static void select(BravebexActivity activity, int id, int position) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		spinner.setSelection(position);
		// Calls the listener directly, with a null view and the position as the id, so the app's
		// selection handling runs now instead of waiting for a later layout pass.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks Bus Co, zone, type and period on the price or purchase form. */
	public static void choose(BravebexActivity activity, int region, int zone, int type, int period) {
		select(activity, R.id.region_spinner, region);
		select(activity, R.id.zone_spinner, zone);
		select(activity, R.id.type_spinner, type);
		select(activity, R.id.period_spinner, period);
	}

	/** On the price and purchase forms: each control on the row of its drawn label (baselines 81, 121, ... units), the button below. */
	public static void assertFormRows(BravebexActivity activity) {
		// The five controls are checked top to bottom, with the promo code field as the fifth row.
		int[] ids = {R.id.region_spinner, R.id.zone_spinner, R.id.type_spinner, R.id.period_spinner, R.id.promo_text};
		int top = activity.findViewById(R.id.mainview).getTop();
		for (int i = 0; i < ids.length; i++) {
			View v = activity.findViewById(ids[i]);
			// Row i's label baseline lies at 81 + 40·i units below the main view's top. Row 2, for
			// example, is at 161 units, which is 241.5 px at a scaler of 1.5. The control must
			// straddle it.
			float baseline = top + (81 + 40 * i) * com.bravebex.common.Global.scaler;
			org.junit.Assert.assertTrue("row " + i, v.getTop() < baseline && baseline < v.getBottom());
		}
		// The purchase button must start at or below the bottom of the promo field.
		org.junit.Assert.assertTrue(activity.findViewById(R.id.purchase_button).getTop() >= activity.findViewById(R.id.promo_text).getBottom());
	}

	public static AlertDialog alert() {
		// Returns the most recent alert dialog, even one already dismissed, or null if none has
		// been shown.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String alertTitle() {
		// String.valueOf turns a missing title into the text "null", so comparisons fail instead
		// of throwing.
		return String.valueOf(shadowOf(alert()).getTitle());
	}

	public static String alertMessage() {
		return String.valueOf(shadowOf(alert()).getMessage());
	}

	/** Presses a button of the latest alert and lets its work run. */
	public static void press(int which) {
		// Throws if no alert has been shown yet, because alert() is then null.
		alert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
