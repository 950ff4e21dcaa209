/*
 * Checks the device clock for tampering by comparing the gap between the monotonic elapsedRealtime
 * clock and a purported wall time against a stored snapshot of that gap. timeTamperEvident
 * computes the current gap into the shared storeDelta field. performTimeAnalysis reads that field:
 * when the gap is within deltaThreshold of the snapshot, it adopts the gap as the new snapshot and
 * then checks the purported time against getDateTime. loadOffsets(Activity), reached through init,
 * must run before saveOffsets, because it alone sets the preferences handle that saveOffsets
 * writes through.
 */
package com.zaltevio.TMT.util.chrono;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zaltevio.TMT.util.general.TextSub;

import java.util.Calendar;
import java.util.Date;

public class Analysis {
	/**
	 * Tolerance in milliseconds for both checks; two values that differ by 5000 or more count as
	 * out of step.
	 */
	public static final long deltaThreshold = 5000;
	public static long lastSnapshotKey = 0;
	public final static long getServerDeltaOffset() { return serverDeltaOffset; }
	public final static void setLastSnapshotKey(long val) { lastSnapshotKey = val; };
	static long serverDeltaOffset = 0;
	static long storeDelta;
	static SharedPreferences preferences;
	public static void init(Activity activity) { loadOffsets(activity); }
	/**
	 * Returns true when the current elapsed-minus-purported gap is within deltaThreshold of
	 * lastSnapshotDelta. For example, a snapshot of 1000 and a new gap of 4000 differ by 3000 and
	 * pass, while a gap of 7000 fails. The gap stays in storeDelta for the caller to read.
	 */
	public static boolean timeTamperEvident(long lastSnapshotDelta,long purportedTime) {
		long elapsedTime = SystemClock.elapsedRealtime();
		storeDelta = elapsedTime - purportedTime;
		System.out.println("storeDelta = " + String.valueOf(storeDelta));
		System.out.println("lastSnapshotDelta = " + String.valueOf(lastSnapshotDelta));
		return compare(storeDelta,lastSnapshotDelta);
	}	
	/**
	 * The comparison is strict, so a difference of exactly deltaThreshold returns false.
	 */
	static boolean compare(long first,long second) { 
		return ((Math.abs(first - second)) < deltaThreshold); 
	}
	public static boolean performTimeAnalysis() { return performTimeAnalysis(Analysis.lastSnapshotKey,System.currentTimeMillis()); }
	public static boolean performTimeAnalysis(long SnapshotKey,long purportedTime) {
			boolean result = false;
			boolean safe = false;
			
			safe = timeTamperEvident(SnapshotKey,purportedTime);
			if (safe) {
				// The gap is stored as the new snapshot only after it has matched, so later calls
				// compare against the latest accepted gap; storeDelta must come from the
				// timeTamperEvident call just above.
				setLastSnapshotKey(storeDelta);
		        long dateTime = getDateTime();
		        // Second check: the purported time must also lie within deltaThreshold of the
		        // offset-adjusted elapsed clock. When the first check fails, result stays false.
		        result = ((Math.abs(purportedTime - dateTime)) < deltaThreshold);
			}
			return result;
	}
	
	/**
	 * Until setServerTimeDelta has run, serverDeltaOffset is 0 and this returns plain
	 * elapsedRealtime.
	 */
	public static long getDateTime() {
		long purportedDateTime = 0;
		purportedDateTime = SystemClock.elapsedRealtime() + serverDeltaOffset;
		return purportedDateTime;
	}
	/**
	 * Pieces 1 to 6 of the dash-separated string are read as year, month, day, hour, minute and
	 * second, with month lowered by one for the 0-based Calendar month. A non-numeric piece makes
	 * parseInt throw before the offset changes. Milliseconds are kept from the current time.
	 */
	public static void setServerTimeDelta(String DateTime) {
		Calendar cExpiry = Calendar.getInstance();
		cExpiry.setTime(new Date());
		cExpiry.set(Calendar.YEAR, Integer.parseInt(TextSub.getPieceElement(DateTime,'-',1)));
		cExpiry.set(Calendar.MONTH, Integer.parseInt(TextSub.getPieceElement(DateTime,'-',2))-1);
		cExpiry.set(Calendar.DATE, Integer.parseInt(TextSub.getPieceElement(DateTime,'-',3)));
		cExpiry.set(Calendar.HOUR_OF_DAY, Integer.parseInt(TextSub.getPieceElement(DateTime,'-',4)));
		cExpiry.set(Calendar.MINUTE, Integer.parseInt(TextSub.getPieceElement(DateTime,'-',5)));
		cExpiry.set(Calendar.SECOND, Integer.parseInt(TextSub.getPieceElement(DateTime,'-',6)));
		System.out.println(cExpiry.get(Calendar.DATE) + "-" + cExpiry.get(Calendar.MONTH) + "-" + cExpiry.get(Calendar.YEAR));
		
		long tmpDelta = (SystemClock.uptimeMillis()) - cExpiry.getTime().getTime(); 

		serverDeltaOffset =	tmpDelta;
	}
	/**
	 * Sets the snapshot directly from a given value and does not touch preferences.
	 */
	public static void loadOffsets(long testValue) {
		lastSnapshotKey = testValue; 
	}
	public static void loadOffsets(Activity a) {
		// The handle is kept so saveOffsets can write later; mode 0 is the private mode.
		preferences = a.getPreferences(0);
		try 
		{
			lastSnapshotKey = preferences.getLong("snap", 0);
		}
		catch (Throwable t) 
		{
			lastSnapshotKey = 0;
		}
		
		try 
		{
			lastSnapshotKey = preferences.getLong("offset", 0);
		}
		catch (Throwable t) 
		{
			lastSnapshotKey = 0;
		}
	}
	/**
	 * Persists only the snapshot, under "snap"; commit writes synchronously.
	 */
	public static void saveOffsets() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("snap", lastSnapshotKey);
		editor.commit();
	}
}
