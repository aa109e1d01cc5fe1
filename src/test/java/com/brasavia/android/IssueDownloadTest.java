/*
 * Drives the app's issue download command end to end: each test seeds files under content,
 * launches, sends a database load command and waits for the JavaScript answers the app loads. A
 * good download must leave the issue database under the app's files directory and report the first
 * page's low image as an insert row. A local path leaving the files directory, a damaged database
 * or a remote name the server does not serve must each end with the error flag true. Such a
 * refusal must also relaunch the option page as the subscription page.
 */
package com.brasavia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class IssueDownloadTest extends AppTestBase {

	static final String ISSUE = "newsmemvol/paper/20260101/";

	/**
	 * Builds the database load command with the remote name URL-encoded onto the test host; the
	 * lun comes back as the first argument of the finished call, so each load in a test uses its
	 * own.
	 */
	void load(String localUrl, String remote, int lun) {
		local("local://xcj_loadDatabase?localUrl=" + localUrl + "&toLoad=http%3A%2F%2Fbrasavia.test%2F" + remote
				+ "&lun=" + lun);
	}

	@Test
	public void issueZipIsDownloadedUnzippedCheckedAndConfirmedWithItsFirstPages() throws Exception {
		new File(content, "issue/p1").mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(content, "issue/issue.db"), null);
		db.execSQL("CREATE TABLE pages (page INTEGER, edition TEXT, filename TEXT)");
		// Rows go in out of page order, yet the expected image row is page 1, sized 30 by 40 like
		// the PNG written below.
		db.execSQL("INSERT INTO pages VALUES (2, 'A', 'p2'), (1, 'A', 'p1')");
		db.close();
		try (FileOutputStream out = new FileOutputStream(new File(content, "issue/p1/p1low.jpg"))) {
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		launch();
		load("./" + ISSUE + "issue.zip", "issue.zip", 7);

		assertNotNull(awaitUrl("xc_msg_process_finished(7,false)"));
		assertTrue(new File(app.getFilesDir(), ISSUE + "issue.db").isFile());
		assertNotNull(awaitUrl("xc_insertImage(\"INSERT INTO images (pageId, type, base64image, sizeX, sizeY) VALUES "
				+ "(\\'1\\', \\'LL\\', \\'./" + ISSUE + "p1/p1low.jpg\\', \\'30\\', \\'40\\')\", '7');"));
	}

	@Test
	public void parentPathIsRefusedDamagedDatabaseFlaggedAndRefusedDownloadRelaunchesSubscription() throws Exception {
		write("bad/issue.db", "this is no database, only a damaged download");
		launch();

		// The encoded localUrl is ./../outside.zip, one level above the files directory; the check
		// after it proves nothing was written there.
		load(".%2F..%2Foutside.zip", "bad.zip", 8);
		assertNotNull(awaitUrl("xc_msg_process_finished(8,true)"));
		assertFalse(new File(app.getFilesDir(), "../outside.zip").exists());

		load("./" + ISSUE + "issue.zip", "bad.zip", 9);
		assertNotNull(awaitUrl("xc_msg_process_finished(9,true)"));

		// An option page with query a=1 is opened first, so the relaunch below can be checked for
		// keeping that query while switching to the subscription page.
		local("local://xc_openOptionPage?url=1.0%2Flogin.php%3Fa%3D1&lun=10");
		load("./" + ISSUE + "other.zip", "missing.zip", 11);
		waitFor(() -> app.optionPageIntent.getStringExtra("url").contains("ipad_subscribe"));
		String relaunched = app.optionPageIntent.getStringExtra("url");
		assertTrue(relaunched, relaunched.contains("/1.0/ipad_subscribe.php?a=1&"));
		assertTrue(app.killFromOptionPage);
	}

	@Test
	public void refusedDownloadAnswersItsLunAndLaterCommandsAreConfirmedAgain() {
		launch();
		load("./" + ISSUE + "other.zip", "missing.zip", 12);
		assertNotNull(awaitUrl("xc_msg_process_finished(12,true)"));
		local("local://xc_setDefaultDb?db=issue.db&lun=13");
		assertNotNull(awaitUrl("xc_msg_process_finished(13,false)"));
	}
}
