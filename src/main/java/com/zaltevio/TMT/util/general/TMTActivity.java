/*
 * Abstract base activity holding the per-session strings that the framework and the app read and
 * write directly: the phone number, keys, PIN, encrypted card fields, ticket choice and server
 * paths. Every string starts empty rather than null, so length checks such as the registration
 * form's card test work before anything is loaded. Subclasses supply the ticket-list refresh,
 * restart, key saving and PIN popup.
 */
package com.zaltevio.TMT.util.general;

import android.app.Activity;

import com.zaltevio.TMT.util.tickets.TicketDatabase;

/**
 * The framework's activity: the phone's keys and session, the current ticket choice and the
 * hooks the framework calls on the app.
 */
public abstract class TMTActivity extends Activity {

	/** The app's key for its stored values and for the server protocol. */
	public static final String rootKey = "Bx7-Tr4nsit-R00t-K3y";

	public String MSISDN = "";
	public String pKey = "";
	public String PKDecrypt = "";
	public String encMSISDN = "";
	public String myPIN = "";
	public String currentSessionKey = "";
	public String currentDecSessionKey = "";
	public String currentEncParams = "";
	public String encCName = "";
	public String encCNumber = "";
	public String encCExpDate = "";
	public String encCCV = "";
	public String ZoneSelected = "";
	public String RegionSelectedValue = "";
	public String TicketType = "";
	public String Travellers = "";
	public String ServerPath = "";
	public String secureServerPath = "";
	public String versionString = "";
	public String appName = "";
	public String ticketConfirmMess = "";
	public String UUID = "";
	public String Token = "";
	public String balance = "";
	public String serverHandsetVersion = "";

	public boolean forceRegistration = false;
	public boolean isCreditCard = false;
	public boolean gettingSession = false;
	/**
	 * Popups set this back to true when they close.
	 */
	public boolean buttonEnabled = true;
	/** Daily clipping, auto-activation and batch expiry; the registration reply sets clipping. */
	public boolean clipping = true;
	public boolean autoActivation = true;
	public boolean expireOthers = true;
	public int pf = 0;

	public TicketDatabase ticketDB;

	/** The string resource of that name. */
	public String $Get(String name) {
		// getIdentifier returns 0 for an unknown name, and getString then throws
		// Resources.NotFoundException.
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	/** Called after the app has switched to a state: the screen is redrawn, loading bar included. */
	public void switchState(int state, boolean animation) {
		// The base hook only invalidates the decor view, which also redraws its overlay.
		getWindow().getDecorView().invalidate();
	}

	public abstract void refreshTicketList();

	public abstract void restartApp(String mess, long wait);

	public abstract void restartApp(long wait);

	public abstract void saveKeys() throws Throwable;

	public abstract void pinPopup(int action, boolean force, boolean needccv);
}
