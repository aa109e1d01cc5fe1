package com.brasavia.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings kept as key=value lines (java.util.Properties) in a file of the app's files folder,
 * read and written at each call so that every instance on the same file agrees.
 */
public class UserSettings {

	private final File file;

	public UserSettings(Context context) {
		this(context, "usersettings.txt");
	}

	public UserSettings(Context context, String fileName) {
		file = new File(context.getFilesDir(), fileName);
	}

	/** The value of key, "" when it was never set. */
	public String readSetting(String key) {
		// The lock is the class, not the instance. Two instances on the same file would otherwise
		// interleave load and store and lose a write.
		synchronized (UserSettings.class) {
			return load().getProperty(key, "");
		}
	}

	public void saveSetting(String key, String value) {
		synchronized (UserSettings.class) {
			// The whole file is read, changed and rewritten. If the read fails, the set is empty
			// and the store rewrites the file with this key alone.
			Properties settings = load();
			settings.setProperty(key, value);
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					// Properties.store writes ISO 8859-1 and escapes other characters, and load
					// reverses this.
					settings.store(out, null);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				DebugLog.logError("UserSettings", "could not write " + file + ": " + e);
			}
		}
	}

	private Properties load() {
		Properties settings = new Properties();
		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				DebugLog.logError("UserSettings", "could not read " + file + ": " + e);
			}
		}
		return settings;
	}
}
