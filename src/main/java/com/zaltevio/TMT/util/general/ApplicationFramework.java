/*
 * Static state and popup helpers shared by the framework and the app class that extends it.
 * hostActivity must be set before any popup, because every popup is posted through it. The three
 * public showPopup overloads all lead to one private form with restart, cancelable and nextState,
 * where -1 means stay on the current screen. Closing any popup re-enables the activity's
 * buttonEnabled flag, and setLoading keeps the loading flag and the loading bar in step.
 */
package com.zaltevio.TMT.util.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.tickets.Ticket;

/**
 * The state the framework's classes share: the host activity, the screen, the ticket on show and
 * the popups.
 */
public class ApplicationFramework {

	public static TMTActivity hostActivity;
	public static SharedPreferences prefs;
	/**
	 * scaler stays 1 until the app's init replaces it.
	 */
	public static float scaler = 1;
	public static int width, height, TICKET_ITEM_HEIGHT, app_state, ticket_database_size;
	public static Ticket activeTicket, ticketBox;
	public static String activeticket_period = "", activeticket_region = "", activeticket_traveller = "",
			activeticket_ticketID = "", activeticket_expiry = "", activeticket_date = "", currentPrice = "";
	public static boolean activeticket_isPreview, activeticket_BEFORE, activeticket_KILLED, activeticket_EXPIRED,
			SilentMode;
	/** A ticket table to use instead of the bundled one; null for the bundled one. */
	public static String alternateTicketsFile = null;
	/** The card codes sent to the server, lined up with Global.creditcards. */
	public static String[] cardcodes = { "VISA", "MC", "MAES", "DELTA" };
	public static Paint grey, green_bold_centre_medium, black_bold_left_small;
	public static Bitmap button_use, button_preview;

	/**
	 * The flag is protected so that the subclass can report it.
	 */
	protected static boolean loading = false;

	public static void showPopup(String title, String message, boolean restart) {
		showPopup(title, message, restart, true, -1);
	}

	public static void showPopup(String title, String message, boolean restart, boolean cancelable) {
		showPopup(title, message, restart, cancelable, -1);
	}

	public static void showPopup(String title, String message, boolean restart, int nextState) {
		showPopup(title, message, restart, true, nextState);
	}

	private static void showPopup(final String title, final String message, final boolean restart,
			final boolean cancelable, final int nextState) {
		// Posting to the UI thread lets background tasks raise popups.
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
				builder.setTitle(title).setMessage(message).setCancelable(cancelable)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Only a non-negative nextState calls the activity's switchState
								// hook when OK is pressed.
								if (nextState >= 0)
									hostActivity.switchState(nextState, false);
							}
						});
				// With restart set, a second button restarts the app with no wait.
				if (restart) {
					builder.setNegativeButton("Restart", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							hostActivity.restartApp(0);
						}
					});
				}
				// Dismissal follows OK, Restart or Back alike, so buttonEnabled is reset however
				// the popup closes.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						hostActivity.buttonEnabled = true;
					}
				});
				builder.show();
			}
		});
	}

	/** The loading flag; the loading bar shows while it is set. */
	public static void setLoading(boolean on) {
		loading = on;
		if (on)
			LoadingDooDad.show("Loading", "Please wait");
		else
			LoadingDooDad.hide();
	}
}
