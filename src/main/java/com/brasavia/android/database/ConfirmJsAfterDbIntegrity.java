package com.brasavia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.brasavia.android.BrasaVia;
import com.brasavia.android.callback.Callback;
import com.brasavia.android.callback.ConfirmToJavascriptCallback;
import com.brasavia.android.util.DebugLog;
import java.io.File;

/**
 * After an issue database downloads, checks that it is whole (PRAGMA integrity_check) and
 * confirms the lun with the error flag set when it is not. A downloaded zip holds the database:
 * it is the database file that the zip unpacked beside it. A whole one fills the page slider's
 * numbers (getPageNumbersInDb). A failed download is confirmed with the error flag, unchecked.
 */
public class ConfirmJsAfterDbIntegrity implements Callback {

	private final String localFile;
	private final ConfirmToJavascriptCallback confirm;

	public ConfirmJsAfterDbIntegrity(String localFile, ConfirmToJavascriptCallback confirm) {
		this.localFile = localFile;
		this.confirm = confirm;
	}

	@Override
	public void call(boolean error) {
		if (error) {
			confirm.call(true);
			return;
		}
		String dbFile = BrasaVia.getInstance().issueDatabaseFile(localFile);
		boolean whole = false;
		// A missing file counts as not whole and is confirmed with the error flag.
		if (new File(dbFile).isFile()) {
			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("PRAGMA integrity_check", null);
				// A sound file yields the single row "ok"; otherwise the rows list the problems
				// found.
				whole = cursor.moveToFirst() && "ok".equals(cursor.getString(0));
				cursor.close();
				db.close();
				// Page numbers are read only from a sound database, after it has been closed here.
				if (whole)
					BrasaVia.getInstance().getPageNumbersInDb();
			} catch (Exception e) {
				// A file that can't be opened or checked counts as not whole.
				DebugLog.logError("ConfirmJsAfterDbIntegrity", "can't check " + dbFile + ": " + e);
			}
		}
		DebugLog.log("ConfirmJsAfterDbIntegrity", dbFile + " whole=" + whole);
		// The flag is the inverse: a whole database is confirmed without error.
		confirm.call(!whole);
	}
}
