package com.brasavia.android;

import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.WebUtil;
import java.io.File;
import java.io.IOException;

/**
 * Installs and updates the web app: its zip is `<serverName>/<version>/webapp.zip` on the
 * server, unpacked into the activity's webAppUrl (files/exec/); the installed version is kept in
 * the activity's preferences under "javascriptVersion".
 */
public class ApplicationUpdate {

	private static final String ZIP_NAME = "webapp.zip";
	private static ApplicationUpdate instance = null;

	/**
	 * Created on first use; synchronized so that two threads can't each create one.
	 */
	public static synchronized ApplicationUpdate getInstance() {
		if (instance == null)
			instance = new ApplicationUpdate();
		return instance;
	}

	/**
	 * Downloads and unpacks the web app of that version in the background, then runs
	 * startApplication() on the main thread.
	 */
	public void downloadApplicationZip(final String serverName, final String version) {
		final BrasaVia activity = BrasaVia.getInstance();
		new Thread() {
			@Override
			public void run() {
				String zipFile = activity.webAppUrl + ZIP_NAME;
				String url = serverName + "/" + version + "/" + ZIP_NAME;
				DebugLog.log("ApplicationUpdate", "downloading " + url);
				try {
					WebUtil.saveUrl(zipFile, url, activity.localTempFolder);
					// The version is stored only after a successful extract, so a failed one keeps
					// the old version and the next checkAndroidUpdate downloads it again.
					if (BrasaViaUtil.getFileListAndExtractAll(zipFile, activity.localStorage, activity.localStorage) != null)
						activity.brasaViaSharedPreferences.edit().putString("javascriptVersion", version).commit();
					else
						DebugLog.logError("ApplicationUpdate", "can't unpack " + zipFile);
					// The zip is only needed for the extraction and is removed whether or not it
					// unpacked.
					new File(zipFile).delete();
				} catch (IOException e) {
					DebugLog.logError("ApplicationUpdate", "download of " + url + " failed: " + e);
				}
				// The application starts even after a failed download, with whatever web app is
				// installed.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.startApplication();
					}
				});
			}
		}.start();
	}

	/**
	 * Downloads the server's version of the web app when the installed one differs; otherwise
	 * starts the application.
	 */
	public void checkAndroidUpdate() {
		BrasaVia activity = BrasaVia.getInstance();
		// An equality test, not a newer-than test: any other version, an older one too, and ""
		// before the first install, is downloaded.
		if (!getJavascriptVersion().equals(activity.version))
			downloadApplicationZip(activity.serverName, activity.version);
		else
			activity.startApplication();
	}

	public int getAndroidVersion() {
		return BrasaVia.getAppVersion(BrasaVia.getInstance());
	}

	/** The installed web app's version, "" before there is one. */
	public String getJavascriptVersion() {
		return BrasaVia.getInstance().brasaViaSharedPreferences.getString("javascriptVersion", "");
	}
}
