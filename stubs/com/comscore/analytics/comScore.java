/*
 * Stand-in for comScore's analytics (com.comscore.analytics), which no registry here serves: it
 * sends nothing, and keeps the views it was given so that a run can read them.
 */
package com.comscore.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class comScore {

	/** The views since the start, each as "pixelUrl params". */
	public static final List<String> views = new ArrayList<String>();

	public static void setAppContext(Context context) {
	}

	public static void setAppName(String name) {
	}

	public static void setPixelURL(String url) {
	}

	public static void setPublisherSecret(String secret) {
	}

	public static void Start() {
	}

	public static void View(String pixelUrl, HashMap<String, String> params) {
		views.add(pixelUrl + " " + params);
	}
}
