/*
 * Stand-in for the Press+ paywall (billing) service, which is not rebuilt here: it answers that
 * the reader may not read ("unpaid") unless a test's own call to setAllowed says otherwise.
 */
package com.pressplus.paywall;

public class PaywallService {

	private static boolean allowed = false;

	/** Whether the reader may read the zone of that account. */
	public static synchronized boolean mayRead(String account, String zoneUUID) {
		return allowed;
	}

	/** For tests only. */
	public static synchronized void setAllowed(boolean mayRead) {
		allowed = mayRead;
	}
}
