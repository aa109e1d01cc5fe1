/*
 * Stand-in for Google's analytics tracker (com.google.android.apps.analytics), which no registry
 * here serves: it sends nothing, and keeps the account and the paths it was given so that a run
 * can read them.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	/** The paths tracked since the start, each as "account path". */
	public final List<String> trackedPaths = new ArrayList<String>();
	private String account;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Ignores dispatchPeriod and context, unlike the real tracker.
	 */
	public void start(String accountId, int dispatchPeriod, Context context) {
		account = accountId;
	}

	public void trackPageView(String path) {
		trackedPaths.add(account + " " + path);
	}

	public void stop() {
		account = null;
	}
}
