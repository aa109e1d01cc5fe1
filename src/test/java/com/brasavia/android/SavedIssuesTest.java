/*
 * Covers how issues saved for offline reading are recorded, deleted and offered again. Saved
 * issues live in the "enter2" preferences as numbered savedIssueN keys holding "date:path".
 * Deletion goes through page calls that remove issue folders under newsmemvol. The offline menu
 * reads the issue list from the app's database.db and opens the issue picked.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SavedIssuesTest extends AppTestBase {

	@Test
	public void savingAnIssueDropsTheOldestOnlyWhenOlderOnesPassTheLimit() {
		launch();
		SharedPreferences prefs = app.getSharedPreferences("enter2", 0);
		// The first entry is dated today, so it is the newest whatever the real date. The other
		// two are fixed dates in 2020.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		prefs.edit().putString("savedIssue0", today + ":t").putString("savedIssue1", "2020-01-03:c")
				.putString("savedIssue2", "2020-01-01:a").commit();
		// The first save (2020-01-02) keeps all three older entries and lands in the next free
		// key, savedIssue3.
		local("local://xc_setIssuePath?path=newsmemvol/p/20200102&lun=1");
		local("local://saveIssueToLocalStorage?lun=2");
		assertTrue(prefs.contains("savedIssue2") && prefs.contains("savedIssue3"));
		// The second save (2020-01-04) goes to savedIssue4. Only savedIssue2, the oldest date
		// (2020-01-01), is removed.
		local("local://xc_setIssuePath?path=newsmemvol/p/20200104&lun=3");
		local("local://saveIssueToLocalStorage?lun=4");
		assertNotNull(awaitUrl("xc_msg_process_finished(4,false);"));
		// The stored date is taken from the folder name 20200104 as 2020-01-04, followed by the
		// full localStorage path with a trailing slash.
		assertEquals("2020-01-04:" + app.localStorage + "newsmemvol/p/20200104/", prefs.getString("savedIssue4", null));
		assertFalse(prefs.contains("savedIssue2"));
		assertTrue(prefs.contains("savedIssue0") && prefs.contains("savedIssue1") && prefs.contains("savedIssue3"));
	}

	@Test
	public void deletingIssuesRemovesTheirFoldersOnlyInsideNewsmemvol() throws Exception {
		launch();
		File a = new File(app.localStorage, "newsmemvol/p/20200101");
		File b = new File(app.localStorage, "newsmemvol/p/20200102");
		a.mkdirs();
		b.mkdirs();
		local("local://xc_deleteIssue?newspaper=p&issue=20200101&lun=3");
		assertNotNull(awaitUrl("xc_msg_process_finished(3,false);"));
		assertFalse(a.exists());
		assertTrue(b.exists());
		// newspaper ".." with issue "exec" would point at localStorage/exec, the unpacked web app.
		// The assertion shows that folder survives.
		local("local://xc_deleteIssue?newspaper=..&issue=exec&lun=4");
		assertNotNull(awaitUrl("xc_msg_process_finished(4,false);"));
		assertTrue(new File(app.localStorage, "exec/ipad.php").exists());
		local("local://xc_deleteAllIssues?lun=5");
		assertNotNull(awaitUrl("xc_msg_process_finished(5,false);"));
		assertFalse(new File(app.localStorage, "newsmemvol").exists());
	}

	@Test
	public void offlineMenuListsTheSavedIssuesAndOpensTheChosenOne() {
		launch();
		// Builds the tables the offline menu reads: one row per issue in database.db, plus an
		// empty pages database for each issue file.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.localStorage + "database.db", null);
		db.execSQL("CREATE TABLE databases (db_filename, db_edition, db_issue, db_paper)");
		for (String issue : new String[] { "20200101", "20200105" }) {
			db.execSQL("INSERT INTO databases VALUES (?,'Main',?,'p')", new Object[] { issue + ".db", issue });
			SQLiteDatabase page = SQLiteDatabase.openOrCreateDatabase(app.localStorage + issue + ".db", null);
			page.execSQL("CREATE TABLE pages (filename, edition, page)");
			page.close();
		}
		db.close();
		local("local://showOfflineMenu?lun=6");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Entries read "edition - MM/dd/yyyy", newest first, so 20200105 is item 0.
		assertEquals("Main - 01/05/2020", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("Main - 01/01/2020", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Picking item 1 and pressing OK hands the page the machine id, issue 20200101, edition
		// Main and paper p.
		assertNotNull(awaitUrl("xc_setNewspaperAndRead('0','" + com.brasavia.android.util.BrasaViaUtil.getMachineId()
				+ "','20200101','Main','p')"));
	}
}
