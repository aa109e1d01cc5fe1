package com.brasavia.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.brasavia.android.callback.Callback;
import com.brasavia.android.util.DebugLog;
import java.io.File;
import java.util.ArrayList;

/**
 * After an issue database downloads, hands the images of its first pages that came with it to
 * the page as xc_insertImage rows. A page's id is its place, from 1, in the issue's order of
 * pages (pages.edition, pages.page); its images are the files of the folder named by
 * pages.filename beside the download. A failed download hands none.
 */
public class addFirstPagesToDatabase implements Callback {

	private final String database;
	private final String download;
	private final String lun;

	/**
	 * @param database the downloaded database, or the zip that unpacked it beside itself
	 * @param download the downloaded file, whose folder holds the pages' image folders
	 */
	public addFirstPagesToDatabase(String database, String download, String lun) {
		this.database = database;
		this.download = download;
		this.lun = lun;
	}

	@Override
	public void call(boolean error) {
		// A failed download hands no rows and does not answer the lun.
		if (error)
			return;
		BrasaVia activity = BrasaVia.getInstance();
		// This is always the database file itself, also when database names the zip.
		String dbFile = activity.issueDatabaseFile(database);
		File folder = new File(download).getParentFile();
		ArrayList<String> rows = new ArrayList<String>();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
			try {
				// The order defines the ids: the nth row is page n, as the page counts them.
				Cursor cursor = db.rawQuery("SELECT filename FROM pages ORDER BY pages.edition, pages.page", null);
				int pageId = 0;
				while (cursor.moveToNext()) {
					// Ids start at 1, so the first row is page "1".
					pageId++;
					// A page whose folder is missing adds no rows.
					addPagesToDatabase.addImageRows(rows, String.valueOf(pageId), new File(folder, cursor.getString(0)),
							new File(activity.localStorage));
				}
				cursor.close();
			} finally {
				db.close();
			}
		} catch (Exception e) {
			DebugLog.logError("addFirstPagesToDatabase", "can't read the pages of " + dbFile + ": " + e);
			// An unreadable database hands no rows and leaves the lun unanswered.
			return;
		}
		// With no rows, insertRows still confirms the lun.
		addPagesToDatabase.insertRows(rows, lun);
	}
}
