package com.brasavia.pressplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import com.brasavia.android.BrasaVia;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.pressplus.paywall.PaywallService;

/**
 * The Press+ paywall: asks the paywall service whether the reader may read the params'
 * pressPlusAccount and pressPlusZoneUUID. While not, the activity shows an alert (message 27)
 * and the question is asked again every RETRY_MS (message 26); once allowed, the alert is
 * dismissed (message 25).
 */
public class BrasaViaPressPlus {

	static final int RETRY_MS = 10000;
	static final String NOT_ALLOWED = "A subscription is needed to read this edition.";

	private static BrasaViaPressPlus instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Runs on the main looper. It asks for message 26 instead of calling retryTick directly, and
	 * does nothing once the alert's activity is finishing.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			if (!alert.getOwnerActivity().isFinishing()) {
				BrasaVia.getInstance().sendMainThreadMessage(26, null);
			}
		}
	};
	private String account;
	private String zoneUUID;
	private AlertDialog alert = null;

	/**
	 * Synchronized, so concurrent first calls still make a single instance.
	 */
	public static synchronized BrasaViaPressPlus getInstance() {
		if (instance == null) {
			instance = new BrasaViaPressPlus();
		}
		return instance;
	}

	public void setupPressPlus() {
		BrasaVia activity = BrasaVia.getInstance();
		account = activity.defaultParams.get("pressPlusAccount");
		zoneUUID = activity.defaultParams.get("pressPlusZoneUUID");
		retryTick();
	}

	/** Asks the service once: allowed dismisses the alert; not allowed shows it and asks again later. */
	public void retryTick() {
		BrasaVia activity = BrasaVia.getInstance();
		boolean allowed = PaywallService.mayRead(account, zoneUUID);
		DebugLog.log("D", "PressPlus account=" + account + " zone=" + zoneUUID + " allowed=" + allowed);
		// Any pending tick is dropped first, so repeated calls leave at most one retry scheduled.
		handler.removeCallbacks(tick);
		if (allowed) {
			activity.sendMainThreadMessage(25, null);
		} else {
			activity.sendMainThreadMessage(27, null);
			handler.postDelayed(tick, RETRY_MS);
		}
	}

	public void showPressPlusError() {
		// Keeps the alert already showing on this activity. A new BrasaVia instance gets an alert
		// of its own.
		if (alert != null && alert.isShowing() && alert.getOwnerActivity() == BrasaVia.getInstance()) {
			return;
		}
		final BrasaVia activity = BrasaVia.getInstance();
		// Not cancelable, so back doesn't close it. Only the button, which finishes the activity,
		// or dismissAlert() removes it.
		alert = new AlertDialog.Builder(activity)
			.setMessage(NOT_ALLOWED)
			.setCancelable(false)
			.setPositiveButton(Translator.getInstance().confirmExit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stops the retries, so no message 26 is sent after the activity finishes.
					handler.removeCallbacks(tick);
					activity.finish();
				}
			}).create();
		alert.setOwnerActivity(activity);
		alert.show();
	}

	public void dismissAlert() {
		if (alert != null) {
			alert.dismiss();
			alert = null;
		}
	}
}
