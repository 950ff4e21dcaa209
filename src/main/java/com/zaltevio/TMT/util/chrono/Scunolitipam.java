/*
 * Produces a current time by anchoring the monotonic elapsedRealtime clock to a server time.
 * setServerTime records serverDelta (server time minus elapsed) and clockDelta (wall clock minus
 * elapsed) and persists both. getDateTime then returns elapsed plus serverDelta, but only after
 * comparing the current difference between the two clocks with clockDelta. All state is static and
 * shared: prepareClocks fills tmpClock and tmpElapsed, which performTimeAnalysis reads, so the two
 * calls must stay paired. init must run first, because loadOffsets and saveOffsets use the
 * preferences it sets.
 */
package com.zaltevio.TMT.util.chrono;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zaltevio.TMT.util.general.TextSub;

import java.util.Calendar;

/**
 * This class is designed to minimise possible time hacking by measuring elapsed system time.
 * 
 * Use init method to pass an activity so that preferences can be loaded to calculate deltas.<br>
 * 
 * Time can then be read with method getDateTime().<br>
 * 
 * If the time can no longer be proven to have increased from the last time it was read it is
 * necessary to call setServerTime() to reset the clock with accurate network time data.
 * 
 * The most secure time will always be network time.
 *
 */
public final class Scunolitipam {
	static final long deltaThreshold = 5000;
	/**
	 * Server time minus elapsedRealtime at the last setServerTime, so elapsed plus this value
	 * gives the server-based time.
	 */
	private static long serverDelta = 0;
	/**
	 * Reference gap between the clocks that performTimeAnalysis compares the fresh readings
	 * against; persisted under "clockDelta".
	 */
	private static long clockDelta = 0;
	private static long tmpClock = 0;
	private static long tmpElapsed = 0;
	/**
	 * Set to true by any passing check or by setServerTime, and never set back to false in this
	 * class. Once true, a failed check makes getDateTime re-anchor instead of throwing.
	 */
	private static boolean safe = false;
	/**
	 * Stays false when reading clockDelta throws, so a later loadOffsets tries again.
	 */
	private static boolean offsetsLoaded = false;;
	static SharedPreferences preferences;
	
	/**Call this method earlier than anything else in this class so the settings can be loaded from the activity preferences.
	 * It passes an active activity in.
	 */
	public final static void init(Activity activity) { 
		Scunolitipam.preferences = activity.getPreferences(0);
		Scunolitipam.loadOffsets(); 
	}	
	
	/**Gets elapsed system for a realism check then if the elapsed time has grown and if the 
	 * offsets are fixed within threshold range the time is deemed safe.<br>
	 * <br>
	 * If the time can be deemed safe it is added onto the latest saved server delta and returned.
	 *
	 * @return  If the system can be deemed safe then the server delta will be added on to the 
	 * elapsed time and returned.  If the system cannot be deemed safe it throws a PhoneTimeOutOfSyncException
	 */
	public final static long getDateTime() throws PhoneTimeOutOfSyncException {
		long dateTime = 0;
		
		// Both clocks are read fresh first, so the check and the returned value use the same
		// readings.
		prepareClocks();
		
		if (performTimeAnalysis()) {
	        dateTime = tmpElapsed + serverDelta;
		} else {
			// The check failed, but an earlier check or server sync passed: the current gap
			// becomes the new clockDelta, it is saved, and the time is still returned.
			if (safe) {
				clockDelta = tmpElapsed - tmpClock;
				saveOffsets();
				dateTime = tmpElapsed + serverDelta;
			} else {
				// Nothing has been accepted since the process started, so there is no base to
				// trust and the caller must handle the exception.
				throw new PhoneTimeOutOfSyncException();
			}
		}
		
		return dateTime;
	}

	/**Records currentTimeMillis then elapsedRealtime.  Used to capture more accurate values for later comparison
	 */
	private final static void prepareClocks() {
		tmpClock = System.currentTimeMillis();
        tmpElapsed = SystemClock.elapsedRealtime();
	}
	
	/**Checks the system time against the saved clock offset.  Once the time has been deemed safe
	 * this returns true without checking again.
	 */
	public final static boolean isInSync() {
		boolean result = false;
		
		if (safe) {
			result = true;
		} else {
			prepareClocks();
			result = performTimeAnalysis();
		}		
		
		return result;
	}
	
	/**Compares the system time with the server normalised time.
	 */
	private final static boolean performTimeAnalysis() {
		boolean result = false;		        
		// Example: with a clockDelta of 100, a tmpElapsed minus tmpClock of 4000 gives 3900 and
		// passes, while 5200 gives 5100 and fails. A pass also sets safe.
		if (Math.abs((tmpElapsed - tmpClock) - clockDelta) < deltaThreshold) {
			result = true; 
			safe = true;
		}
		
		return result;
	}
	
	/**Takes the dash separated date time string described below to reset the clock offsets giving fixed and safe time back. 
	 * @param serverDateTime date time formatted as 2012-02-13-17-05-36 (year-month-day-hour-minute-second).
	 */	
	public final static void setServerTime(String serverDateTime) {
		// Only six fields are set, so the milliseconds of the current time stay in serverTime.
		Calendar serverTime = Calendar.getInstance();				
		serverTime.set(Calendar.YEAR, Integer.parseInt(TextSub.getPieceElement(serverDateTime,'-',1)));
		serverTime.set(Calendar.MONTH, Integer.parseInt(TextSub.getPieceElement(serverDateTime,'-',2))-1);
		serverTime.set(Calendar.DATE, Integer.parseInt(TextSub.getPieceElement(serverDateTime,'-',3)));
		serverTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(TextSub.getPieceElement(serverDateTime,'-',4)));
		serverTime.set(Calendar.MINUTE, Integer.parseInt(TextSub.getPieceElement(serverDateTime,'-',5)));
		serverTime.set(Calendar.SECOND, Integer.parseInt(TextSub.getPieceElement(serverDateTime,'-',6)));
		// Each delta takes its own elapsedRealtime reading, so the two can differ by the
		// milliseconds between the calls.
		serverDelta = serverTime.getTime().getTime() - SystemClock.elapsedRealtime();		
		clockDelta = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		// Persisted so the offsets survive a restart and come back through init.
		saveOffsets();
		safe = true;
	}
	
	/**
	 * Needs preferences from init; the boolean result of commit is ignored.
	 */
	private final static void saveOffsets() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("serverDelta", serverDelta);
		editor.putLong("clockDelta", clockDelta);
		editor.commit();
	}
	private final static void loadOffsets() {
		// Loads only once per process; a value whose read throws falls back to 0.
		if (offsetsLoaded == false) {
			try {
				Scunolitipam.serverDelta = Scunolitipam.preferences.getLong("serverDelta", 0);
			} catch (Throwable t) {
				Scunolitipam.serverDelta = 0;
			}
			try {				
				Scunolitipam.clockDelta = Scunolitipam.preferences.getLong("clockDelta", 0);
				Scunolitipam.offsetsLoaded = true;
			} catch (Throwable t) {				
				Scunolitipam.clockDelta = 0;
			}
		}
	}
}
