/*
 * Checks settings and environment changes that reach the page or move storage. It covers reading a
 * key, losing the network, a saved network setting and fetching served params into page storage.
 * It also covers a newer setup time restarting the activity and moving issue folders from internal
 * storage to a mounted external card.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import com.brasavia.android.util.StorageUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsAndNetworkReachThePage() throws Exception {
		launch();
		local("local://getFromKey?key=network&lun=1");
		assertNotNull(awaitUrl("contentWindow.xcj_getFromKey('1','network');"));

		// With no active network, the connectivity broadcast sets online to 0 in the page and
		// app.online to false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(awaitUrl("try { online = 0; }"));
		assertFalse(app.online);

		// A saved network setting of 2 is pushed to the page on the next resume.
		app.optionPageUserSettings.saveSetting("networkSaved", "2");
		controller.pause().resume();
		assertNotNull(awaitUrl("xc_refreshNetworkSetting(2)"));

		write("default_android.php", "subPath=develop.android.12&pSetupTime=1&tag='x'");
		local("local://xc_fetchNewspaperData?pSetup=9&machine=localhost&lun=2");
		// The served params are URL-encoded before being stored under store_pSetup, e.g. "=" as
		// %3D, "&" as %26 and "'" as %27, under key store_9.
		assertNotNull(awaitUrl("xc_localStorageX_setItem('store_9', 'subPath%3Ddevelop.android.12%26pSetupTime%3D1%26tag%3D%27x%27');"));
		assertNotNull(awaitUrl("xc_msg_process_finished(2,false);"));
	}

	@Test
	public void newerSetupTimeOnTheServerRestartsTheActivity() throws Exception {
		launch();
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=5");
		controller.pause().resume();
		// The served pSetupTime 5 is newer than the launched 1, so resume finishes the activity,
		// starts a new BrasaVia and stores "5" in enter2.
		assertTrue(app.isFinishing());
		assertEquals(BrasaVia.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("5", app.getSharedPreferences("enter2", 0).getString("pSetupTime", ""));
		controller.pause().stop().destroy();
	}

	@Test
	public void moveToSdMovesTheIssuesToTheCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Writing datastorage=SD before launch makes the app start with dataStorage on the card,
		// apart from localStorage.
		Files.write(new File(files, "usersettings.txt").toPath(), "datastorage=SD\n".getBytes());
		launch();
		assertNotEquals(app.localStorage, app.dataStorage);
		File issue = new File(files, "newsmemvol/p/1/a.db");
		issue.getParentFile().mkdirs();
		Files.write(issue.toPath(), "db".getBytes());
		local("local://xc_moveToSd?lun=3");
		File moved = new File(app.dataStorage, "newsmemvol/p/1/a.db");
		assertTrue(waitFor(() -> moved.isFile() && !issue.exists()));
		assertEquals("db", new String(Files.readAllBytes(moved.toPath())));
	}

	/**
	 * Requests the move, queues a task on app.backgroundQueue behind it and waits up to ten
	 * seconds for it. Then idles the main looper so results posted back are handled.
	 */
	void moveToSd() throws Exception {
		local("local://xc_moveToSd?lun=4");
		CountDownLatch moved = new CountDownLatch(1);
		app.backgroundQueue.addTask(moved::countDown);
		assertTrue(moved.await(10, TimeUnit.SECONDS));
		idle();
	}

	@Test
	public void moveToSdSwitchesToTheCardOnlyWhenOneIsMounted() throws Exception {
		launch();
		File issue = new File(app.getFilesDir(), "newsmemvol/p/1/a.db");
		issue.getParentFile().mkdirs();
		Files.write(issue.toPath(), "db".getBytes());
		// With no card mounted the move leaves the file where it is and the progress dialog is not
		// left showing.
		moveToSd();
		assertEquals("db", new String(Files.readAllBytes(issue.toPath())));
		assertFalse(app._progressDialog.isShowing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering free blocks for the external directory gives the move room on the card.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		moveToSd();
		// After the move dataStorage is the external path with a trailing separator, and the
		// choice is saved as "SD".
		assertEquals(StorageUtils.getExternalStoragePath(app.applicationId) + File.separator, app.dataStorage);
		assertEquals("SD", app.userSettings.readSetting("datastorage"));
		assertEquals("db", new String(Files.readAllBytes(new File(app.dataStorage, "newsmemvol/p/1/a.db").toPath())));
		assertFalse(issue.exists());
	}
}
