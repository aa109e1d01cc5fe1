package com.brasavia.android.util;

import android.content.res.Configuration;

import com.brasavia.android.BrasaVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers of the activity: the parameters of the web app's commands, the screen, the
 * install's id, the move of the issues to the SD card and the extraction of the page zips.
 */
public class BrasaViaUtil {

	/** "a=1&b=2" split at each '&' and at the first '=' of a pair; values stay URL-encoded, a pair without '=' gets "". */
	public static Hashtable<String, String> getParams(String query) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Later duplicate keys overwrite earlier ones.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// A pair without '=': "a=1&b" maps b to "".
			if (eq < 0) {
				params.put(pair, "");
			} else {
				// Only the first '=' splits the pair: "q=a=b" maps q to "a=b".
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	/** The parameters after the first '?' of url, or of the whole text when it has none. */
	public static Hashtable<String, String> fetchParams(String url) {
		// With no '?', indexOf gives -1, so +1 takes the whole text.
		return getParams(url.substring(url.indexOf('?') + 1));
	}

	/**
	 * As getParams, but a piece between '&'s starts a new parameter only when it reads "name=…"
	 * with a plain name (letters, digits, '_'); any other piece, such as the rest of an "&amp;" in
	 * HTML content or of a link, stays in the value before it, '&' included.
	 */
	public static Hashtable<String, String> getParamsForEmail(String query) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		String key = null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// "body=x&amp;y&to=z" gives body → "x&amp;y" and to → "z". eq > 0 rejects a piece that
			// starts with '='.
			if (eq > 0 && pair.substring(0, eq).matches("\\w+")) {
				key = pair.substring(0, eq);
				params.put(key, pair.substring(eq + 1));
			} else if (key != null) {
				params.put(key, params.get(key) + "&" + pair);
			} else {
				// Pieces before the first named parameter become keys with the value "".
				params.put(pair, "");
			}
		}
		return params;
	}

	/** The lun parameter of a command URL. */
	public static String getLun(String url) {
		// Null when the URL has no lun.
		return fetchParams(url).get("lun");
	}

	/** A large or extra-large screen. */
	public static boolean isTablet() {
		int size = BrasaVia.getInstance().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra-large are the sizes at or above SCREENLAYOUT_SIZE_LARGE.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 0 in portrait, 1 in landscape. */
	public static int getOrientation() {
		return BrasaVia.getInstance().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}

	/** A random id made on first use and kept in the app's settings as "machineId". */
	public static String getMachineId() {
		UserSettings settings = new UserSettings(BrasaVia.getInstance());
		String id = settings.readSetting("machineId");
		// Empty counts as unset: a new id is made and saved once, and later calls read it back.
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			settings.saveSetting("machineId", id);
		}
		return id;
	}

	/**
	 * When the SD card is mounted with space, switches the activity's dataStorage and the setting
	 * datastorage to the card and moves files/newsmemvol/ there; then hides its progress dialog.
	 */
	public static void moveToSd() {
		final BrasaVia activity = BrasaVia.getInstance();
		File from = new File(activity.getFilesDir(), "newsmemvol");
		if (StorageUtils.SDCardMounted() && StorageUtils.checkSdAvailableSpace()) {
			// dataStorage ends in a separator, as the other paths built from it expect.
			activity.dataStorage = StorageUtils.getExternalStoragePath(activity.applicationId) + File.separator;
			activity.userSettings.saveSetting("datastorage", "SD");
			File to = new File(activity.dataStorage, "newsmemvol");
			// Nothing is moved when the folder is missing or already lies on the card.
			if (from.exists() && !from.equals(to)) {
				moveFolder(from, to);
			}
			DebugLog.log("D", "moveToSd moved " + from + " to " + to);
		}
		// Posted to the WebView so the hide runs on the UI thread, whether or not the card was
		// used.
		BrasaVia.myWebView.post(new Runnable() {
			public void run() {
				activity._progressDialog.hide();
			}
		});
	}

	private static void moveFolder(File from, File to) {
		to.mkdirs();
		for (File child : from.listFiles()) {
			File target = new File(to, child.getName());
			if (child.isDirectory()) {
				moveFolder(child, target);
			} else {
				try {
					// Each file is copied, then deleted. A file that fails to copy stays behind,
					// and so does its folder, since delete leaves a non-empty folder in place.
					HelperFileUtil.writeFile(new FileInputStream(child), new FileOutputStream(target));
					child.delete();
				} catch (IOException e) {
					DebugLog.logError("D", "moveToSd could not move " + child + ": " + e);
				}
			}
		}
		from.delete();
	}

	/**
	 * Extracts every entry of the zip into the zip's folder and returns the names of the files;
	 * an entry that would leave the folder is refused. A low.jpg is also linked under
	 * localStorage when it differs from dataStorage. Null when the zip can't be read.
	 */
	public static ArrayList<String> getFileListAndExtractAll(String zipFile, String dataStorage, String localStorage) {
		ArrayList<String> names = new ArrayList<String>();
		File folder = new File(zipFile).getParentFile();
		try {
			ZipFile zip = new ZipFile(zipFile);
			// Canonical, with a trailing separator, so "/a/b" doesn't also admit "/a/bc/x".
			String base = folder.getCanonicalPath() + File.separator;
			String dataBase = new File(dataStorage).getCanonicalPath() + File.separator;
			// The folder's path relative to dataStorage, used for the links under localStorage. It
			// is null when the zip lies outside dataStorage, and then no link is made.
			String relFolder = base.startsWith(dataBase) ? base.substring(dataBase.length()) : null;
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					File out = new File(folder, name);
					// An entry such as "../x" that resolves outside the folder is skipped and not
					// listed.
					if (!out.getCanonicalPath().startsWith(base)) {
						DebugLog.logError("D", "getFileListAndExtractAll refused entry " + name);
						continue;
					}
					if (entry.isDirectory()) {
						// Directories are made but not listed.
						out.mkdirs();
						continue;
					}
					// Parent folders are made here, since an entry can come without its directory
					// entry or before it.
					out.getParentFile().mkdirs();
					HelperFileUtil.writeFile(zip.getInputStream(entry), new FileOutputStream(out));
					names.add(name);
					// With relFolder "issue/" and name "p3/1low.jpg", the link is
					// localStorage/issue/p3/1low.jpg.
					if (name.endsWith("low.jpg") && !dataStorage.equals(localStorage) && relFolder != null) {
						HelperFileUtil.makeSymLink(out.getPath(), localStorage + File.separator + relFolder + name);
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			DebugLog.logError("D", "getFileListAndExtractAll could not read " + zipFile + ": " + e);
			// An unreadable zip or a failed write returns null; files extracted before the failure
			// stay on disk.
			return null;
		}
		return names;
	}
}
