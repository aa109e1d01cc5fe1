package com.brasavia.android.database;

import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The SQLite databases that the web app reaches through the bridge: files in one folder of the
 * app's storage, each named by its path in that folder (database.db, an issue's own database).
 */
public class JavascriptDatabases {

	private final File folder;
	// database.db until the page sets another
	private String defaultDb = "database.db";

	public JavascriptDatabases(File folder) {
		this.folder = folder;
	}

	/**
	 * @param name the database for requests that name none, URL-encoded as the request gave it
	 */
	public void setDefaultDb(String name) {
		// Decoded once here as UTF-8; open expects names that are already decoded.
		defaultDb = URLDecoder.decode(name, StandardCharsets.UTF_8);
	}

	/**
	 * Opens the named database, or the default one when name is null, creating it when missing.
	 * The caller closes it.
	 */
	SQLiteDatabase open(String name) {
		// name is a path in folder, so "issue/x.db" opens a file in a subfolder. A name that
		// doesn't exist creates a new empty database instead of failing.
		return SQLiteDatabase.openOrCreateDatabase(new File(folder, name == null ? defaultDb : name), null);
	}
}
