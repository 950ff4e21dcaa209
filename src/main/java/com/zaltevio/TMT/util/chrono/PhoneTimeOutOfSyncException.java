/*
 * Checked exception with a fixed message, used when the handset clock is out of step.
 */
package com.zaltevio.TMT.util.chrono;

public class PhoneTimeOutOfSyncException extends Exception {
	public PhoneTimeOutOfSyncException() {
		super("Handset time is out of sync with server!");
	}
}
