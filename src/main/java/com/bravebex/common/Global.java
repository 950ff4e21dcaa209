/*
 * Holds the app-wide static state and moves the app between screens. init must run first with the
 * activity, because it fills in the context, the screen size, the scaler, the paints and the
 * bitmaps that every other method and the forms read. switchState maps a numeric state to a form's
 * executeProc, or to a plain layout through switchView, and records the state being left so that
 * previousState can return to it. The registration forms stage their input in the s_* fields, and
 * submitRegistration packs those fields into name-value pairs for a background task. Popups, the
 * PIN dialog and the expired-ticket sweep all run on the UI thread.
 */
package com.bravebex.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravebex.BravebexActivity;
import com.bravebex.R;
import com.bravebex.forms.SetupForm_Home;
import com.bravebex.forms.SetupForm_PinChange;
import com.bravebex.forms.SetupForm_PostRegister;
import com.bravebex.forms.SetupForm_PreRegister;
import com.bravebex.forms.SetupForm_Register;
import com.bravebex.forms.SetupForm_RegisterCard;
import com.bravebex.forms.SetupForm_TicketPrices;
import com.bravebex.forms.SetupForm_TicketPurchase;
import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.tickets.TicketCosmos;
import com.zaltevio.TMT.util.tickets.TicketDatabase;
import com.zaltevio.TMT.util.tickets.TicketFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The app's shared state, its images and paints, and the way between its screens.
 */
public class Global extends ApplicationFramework {

	public static BravebexActivity activity;
	public static Context context;

	/**
	 * These paints are built in init from the scaler, so they stay null until init has run; grey,
	 * green_bold_centre_medium and black_bold_left_small are inherited fields that init also
	 * fills.
	 */
	public static Paint antialias, black_bold_centre_large, black_bold_centre_medium, black_bold_centre_small,
			black_plain_centre_small, green_bold_centre_large, green_bold_left_medium, red_bold_centre_huge,
			red_bold_centre_large, red_bold_left_medium, white_bold_centre_small, white_bold_left_medium;
	public static Matrix matrix = new Matrix();
	public static int rotation_index;

	/** Footer tab backs: normal, selected, pressed. */
	public static Bitmap[] image_tab_left, image_tab_middle, image_tab_right;
	public static Bitmap[] image_tab_buttons, image_grey_tab_buttons;
	/** Subnav pieces: normal, selected. */
	public static Bitmap[] image_subnav_left, image_subnav_middle, image_subnav_right;
	public static Bitmap image_splash, image_headerBg, image_logo;

	/**
	 * app_previous_state starts at -1, and previousState treats anything under 100 as having
	 * nowhere to go back to, so it falls back to home or pre-registration until some screen has
	 * been left.
	 */
	public static int selected, selected_tab, selected_subnav, app_previous_state = -1, regionSpinner_selected,
			zoneSpinner_selected, typeSpinner_selected, periodSpinner_selected, registration_title_selected,
			registration_cardtype_selected, registration_cardmonth_selected, registration_cardyear_selected, i_title;
	public static boolean ChildReg, inRegistration, markettingOptIn, terms, registration_creditcard;
	public static String DOBall = "", s_title = "", s_forename = "", s_surname = "", s_postcode = "", s_phonenum = "",
			s_email = "", s_card = "", s_cardname = "", s_cardnumber = "", s_cardmonth = "", s_cardyear = "",
			registration_forename_string = "", registration_surname_string = "", registration_email_string = "",
			registration_postcode_string = "";
	public static String[] creditcards = { "Visa", "MasterCard", "Maestro", "Visa Debit" };
	public static String[] months = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
	/**
	 * The static block fills this array with thirty consecutive year strings, in ascending order.
	 */
	public static String[] years = new String[30];
	public static ArrayAdapter<String> zoneAdapter;

	/**
	 * tickerStarted makes repeat calls to startPersistentTicketChecker return at once, so only one
	 * sweep loop is scheduled; purchaseError is written only through setPurchaseError.
	 */
	private static boolean purchaseError, tickerStarted;

	static {
		for (int i = 0; i < years.length; i++)
			years[i] = String.valueOf(2010 + i);
	}

	public static void init(BravebexActivity a) {
		activity = a;
		context = a;
		hostActivity = a;
		// getPreferences gives preferences private to this activity.
		prefs = a.getPreferences(Context.MODE_PRIVATE);

		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		// Layout is done in 320-wide units, so a display 720 pixels wide gives a scaler of 2.25
		// and a TICKET_ITEM_HEIGHT of (int)(52 * 2.25) = 117.
		scaler = width / 320f;
		TICKET_ITEM_HEIGHT = (int) (52 * scaler);

		// The paints are built after the scaler because paint() multiplies each text size by it.
		antialias = new Paint();
		antialias.setAntiAlias(true);
		grey = paint(0xdddddd, false, 14, Paint.Align.LEFT);
		black_bold_left_small = paint(0x000000, true, 14, Paint.Align.LEFT);
		black_bold_centre_small = paint(0x000000, true, 14, Paint.Align.CENTER);
		black_plain_centre_small = paint(0x000000, false, 14, Paint.Align.CENTER);
		black_bold_centre_medium = paint(0x000000, true, 18, Paint.Align.CENTER);
		black_bold_centre_large = paint(0x000000, true, 24, Paint.Align.CENTER);
		green_bold_centre_medium = paint(0x05468a, true, 18, Paint.Align.CENTER);
		green_bold_centre_large = paint(0x05468a, true, 24, Paint.Align.CENTER);
		green_bold_left_medium = paint(0x05468a, true, 18, Paint.Align.LEFT);
		red_bold_left_medium = paint(0xff0000, true, 18, Paint.Align.LEFT);
		red_bold_centre_large = paint(0xff0000, true, 24, Paint.Align.CENTER);
		red_bold_centre_huge = paint(0xff0000, true, 32, Paint.Align.CENTER);
		white_bold_centre_small = paint(0xffffff, true, 14, Paint.Align.CENTER);
		white_bold_left_medium = paint(0xffffff, true, 18, Paint.Align.LEFT);

		// The images are decoded after context is set, because images() reads its resources
		// through it.
		image_tab_left = images(R.drawable.button_l, R.drawable.button_l_s, R.drawable.button_l_d);
		image_tab_middle = images(R.drawable.button_m, R.drawable.button_m_s, R.drawable.button_m_d);
		image_tab_right = images(R.drawable.button_r, R.drawable.button_r_s, R.drawable.button_r_d);
		image_tab_buttons = images(R.drawable.button_1, R.drawable.button_2, R.drawable.button_3, R.drawable.button_4,
				R.drawable.button_5);
		image_grey_tab_buttons = images(R.drawable.button_1_inv, R.drawable.button_3_inv, R.drawable.button_4_inv);
		image_subnav_left = images(R.drawable.button_subnav_l, R.drawable.button_subnav_l_s);
		image_subnav_middle = images(R.drawable.button_subnav_m, R.drawable.button_subnav_m_s);
		image_subnav_right = images(R.drawable.button_subnav_r, R.drawable.button_subnav_r_s);
		image_splash = images(R.drawable.splash)[0];
		image_headerBg = images(R.drawable.headerbackbar)[0];
		image_logo = images(R.drawable.icon)[0];
		button_use = images(R.drawable.button_use)[0];
		button_preview = images(R.drawable.button_preview)[0];
		// This runs after the subnav bitmaps above are decoded.
		SubnavView.generateButtons();

		TicketCosmos.init(context);
		TicketListView.hostActivity = a;
		a.ticketDB = new TicketDatabase();

		// The loading bar is drawn over whatever screen is shown.
		LoadingDooDad.initialise();
		// draw calls invalidateSelf each time, so the overlay asks for another frame after every
		// frame and LoadingDooDad keeps animating without a separate timer.
		Drawable bar = new Drawable() {
			@Override
			public void draw(Canvas canvas) {
				LoadingDooDad.Draw(canvas);
				invalidateSelf();
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public void setColorFilter(ColorFilter colorFilter) {
			}

			@Override
			public int getOpacity() {
				// TRANSLUCENT lets the screen beneath show through around the bar.
				return PixelFormat.TRANSLUCENT;
			}
		};
		// The bounds cover the whole display in pixels, so the bar can draw anywhere on it.
		bar.setBounds(0, 0, width, height);
		a.getWindow().getDecorView().getOverlay().add(bar);

		// The splash is shown through switchView rather than switchState, so app_state and
		// app_previous_state are left unchanged.
		switchView(R.layout.splash);
		((TextView) a.findViewById(R.id.MainText)).setText(a.getString(R.string.app_name));
		((TextView) a.findViewById(R.id.version)).setText(a.versionString);
	}

	private static Paint paint(int rgb, boolean bold, int size, Paint.Align align) {
		Paint p = new Paint();
		// The OR adds full alpha, so callers pass plain 24-bit RGB; with a scaler of 2.25, a size
		// of 18 becomes a text size of 40.5 pixels.
		p.setColor(0xff000000 | rgb);
		p.setAntiAlias(true);
		p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		p.setTextSize(size * scaler);
		p.setTextAlign(align);
		return p;
	}

	/**
	 * Returns one bitmap per id, in argument order; callers that want a single image take element
	 * 0.
	 */
	private static Bitmap[] images(int... ids) {
		Bitmap[] out = new Bitmap[ids.length];
		for (int i = 0; i < ids.length; i++)
			out[i] = BitmapFactory.decodeResource(context.getResources(), ids[i]);
		return out;
	}

	/** Builds the screen of a state; the state left is kept unless it was a ticket screen. */
	public static void switchState(int state, boolean animation) {
		// The state being left is recorded only on a real change and never when leaving 302 or
		// 303. For example, going 301 → 302 → 303 records 301 on the first step and keeps it on
		// the second, so Back skips over the ticket views.
		if (state != app_state && app_state != 302 && app_state != 303)
			app_previous_state = app_state;
		app_state = state;
		// A state with no case still becomes app_state, but no screen is built for it.
		switch (state) {
		case 100:
			SetupForm_Home.executeProc();
			break;
		case 199:
			SetupForm_PreRegister.executeProc();
			break;
		case 200:
			SetupForm_Register.executeProc();
			break;
		case 201:
			SetupForm_RegisterCard.executeProc();
			break;
		case 202:
			SetupForm_PostRegister.executeProc();
			break;
		case 300:
			SetupForm_TicketPrices.executeProc();
			break;
		case 301:
			selected_tab = 2;
			selected_subnav = 2;
			switchView(R.layout.tickets_list);
			break;
		case 302:
			selected_subnav = 0;
			switchView(R.layout.tickets_show);
			break;
		case 303:
			selected_subnav = 1;
			switchView(R.layout.ticket_qrcode);
			break;
		case 400:
			SetupForm_TicketPurchase.executeProc();
			break;
		case 401:
			selected_tab = 3;
			switchView(R.layout.account_topup);
			break;
		case 402:
			SetupForm_PinChange.executeProc();
			break;
		case 500:
		case 501:
			selected_tab = 4;
			// 500 gives subnav 0 (information, showing the name and version) and 501 gives subnav
			// 1 (conditions of carriage text).
			selected_subnav = state - 500;
			switchView(R.layout.information_and_terms);
			((TextView) activity.findViewById(R.id.qgrp1_txt)).setText(state == 500
					? activity.appName + "\n\nVersion " + activity.versionString
					: activity.getString(R.string.conditionsofcarry));
			break;
		}
	}

	/** Puts a layout on the activity and sizes its header, subnav strip and footer in 320-wide units. */
	public static void switchView(int layout) {
		// size() runs after setContentView because it looks its views up in the new layout; a
		// layout that lacks an id is skipped by the null check.
		activity.setContentView(layout);
		size(R.id.header, 40);
		size(R.id.subnav, 30);
		size(R.id.footer, 39);
	}

	private static void size(int id, int units) {
		View v = activity.findViewById(id);
		if (v != null) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// At a scaler of 2.25, the 40-unit header becomes 90 pixels high.
			lp.height = (int) (units * scaler);
			v.setLayoutParams(lp);
		}
	}

	/** Back to the screen the user came from; home (or registration while forced) when there is none. */
	public static void previousState() {
		// The switch is posted to the UI thread because switchState replaces the activity's views.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int state = app_previous_state;
				if (state < 100)
					state = activity.forceRegistration ? 199 : 100;
				switchState(state, false);
			}
		});
	}

	/** Asks for the PIN, then goes to the state when it is right. */
	public static void switchStatePIN(String reason, final int state) {
		// A fresh Dialog with the pin_popup layout is built on every call.
		final Dialog d = new Dialog(activity);
		View v = LayoutInflater.from(activity).inflate(R.layout.pin_popup, null);
		d.setContentView(v);
		d.setTitle("Enter PIN");
		((TextView) v.findViewById(R.id.text_message)).setText("Please enter your PIN to " + reason);
		final EditText pin = (EditText) v.findViewById(R.id.pin);
		pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		((Button) v.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The typed PIN is written into myPIN before validatePIN reads it. It is cleared
				// on result 1 (wrong) or any other result (no session), so a rejected PIN is not
				// kept.
				activity.myPIN = pin.getText().toString();
				switch (activity.validatePIN()) {
				case 0:
					switchState(state, true);
					break;
				case 1:
					activity.myPIN = "";
					showPopup("Incorrect PIN.", "Sorry, that PIN is incorrect!", false, true);
					break;
				default:
					activity.myPIN = "";
					showPopup("No Session.", "Sorry, we don't have an active session for you, please restart the app.", true, true);
					break;
				}
				// The dialog is dismissed in every branch, after the state switch or after the
				// popup has been queued.
				d.dismiss();
			}
		});
		((Button) v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				d.dismiss();
			}
		});
		d.show();
	}

	/** A one-button dialog over a ticket screen; with leave its OK also leaves the ticket. */
	public static void alertAndContinue(final String title, final String message, final boolean leave) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is not cancelable, so OK is its only way out; with leave set, OK also
				// clears activeTicket so the periodic sweep stops checking that ticket.
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (leave) {
									previousState();
									activeTicket = null;
								}
							}
						}).show();
			}
		});
	}

	/**
	 * Reports the flag that setLoading keeps in ApplicationFramework.
	 */
	public static boolean isLoading() {
		return loading;
	}

	public static void setPurchaseError(boolean b) {
		purchaseError = b;
	}

	/**
	 * Sends the staged details: 0 a new registration, 1 a new payment card, 2 changed personal
	 * details.
	 */
	public static void submitRegistration(int procedure) {
		// A new registration (0) sends the typed phone number, and other procedures send the
		// activity's MSISDN; the expiry is the staged month and year joined with a slash.
		String phone = procedure == 0 ? s_phonenum : activity.MSISDN;
		String expiry = s_cardmonth + "/" + s_cardyear;
		// Every field is sent whatever the procedure, with the opt-in given as "1" or "0".
		List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
		nvp.add(new BasicNameValuePair("procedure", String.valueOf(procedure)));
		nvp.add(new BasicNameValuePair("title", s_title));
		nvp.add(new BasicNameValuePair("forename", s_forename));
		nvp.add(new BasicNameValuePair("surname", s_surname));
		nvp.add(new BasicNameValuePair("dob", DOBall));
		nvp.add(new BasicNameValuePair("postcode", s_postcode));
		nvp.add(new BasicNameValuePair("phone", phone));
		nvp.add(new BasicNameValuePair("email", s_email));
		nvp.add(new BasicNameValuePair("optin", markettingOptIn ? "1" : "0"));
		nvp.add(new BasicNameValuePair("cardtype", s_card));
		nvp.add(new BasicNameValuePair("cardname", s_cardname));
		nvp.add(new BasicNameValuePair("cardnumber", s_cardnumber));
		nvp.add(new BasicNameValuePair("cardexpiry", expiry));
		// The request runs on its own thread so the UI thread is not blocked; the card name,
		// number and expiry are also passed to the task separately.
		new Thread(new StoreRegistrationTask(nvp, phone, procedure, s_cardname, s_cardnumber, expiry)).start();
	}

	/** Once only: sweeps expired tickets every so often while the app runs. */
	public static void startPersistentTicketChecker() {
		if (tickerStarted)
			return;
		tickerStarted = true;
		// The handler uses the main looper, so the sweep runs on the UI thread alongside the
		// screen code that also reads activeTicket.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TicketFunctions.removeExpiredTickets();
				if (activeTicket != null)
					activeTicket.checkTime();
				// The runnable reposts itself 30 seconds after each run, having first run 30
				// seconds after the start; nothing here ever removes it.
				handler.postDelayed(this, 30000L);
			}
		}, 30000L);
	}
}
