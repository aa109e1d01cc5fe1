package com.brasavia.android.util;

import android.util.Log;

/**
 * The app's log: debug lines only while debugging is on, errors always.
 */
public class DebugLog {

	/**
	 * Off until setDebugEnabled(true) is called. While off, log() drops its message and only
	 * logError() writes anything.
	 */
	private static boolean debugEnabled = false;

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void log(String tag, String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
