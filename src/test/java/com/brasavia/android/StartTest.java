/*
 * Checks how the reader starts online and offline. Online it downloads the params and web app,
 * caches default_params.txt and exec/ipad.php in the files folder and loads a generated
 * ipadstart.php. Offline it uses those cached files, alerts the reader and offers saved issues. A
 * served subPath different from the installed one replaces the web app. read, files and put work
 * on the files folder for setup and checks.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import com.brasavia.android.translate.Translator;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static File files(String path) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
	}

	static void put(String path, String text) throws Exception {
		files(path).getParentFile().mkdirs();
		Files.write(files(path).toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void onlineStartDownloadsTheWebAppAndLoadsItWithTheServedParams() throws Exception {
		launch();
		String page = read(new File(loadedUrl("ipadstart.php").substring("file://".length())));
		// The server name is the test host followed by the served subPath.
		assertTrue(page, page.contains("var androidServerName = 'http://brasavia.test/develop.android.12/'"));
		assertTrue(page, page.contains("var online = 1;"));
		assertTrue(files("default_params.txt").isFile());
		assertTrue(files("exec/ipad.php").isFile());
	}

	@Test
	public void offlineStartUsesTheCachedParamsAndTheUnpackedWebApp() throws Exception {
		// Stopping the server and clearing the network forces the offline path; the cached params
		// give subPath 2.0.
		server.stop();
		server = null;
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		put("default_params.txt", "subPath=2.0&pSetupTime=1");
		put("exec/ipad.php", "var online = 9;\nvar androidServerName = '';");
		launchFromSplash();
		String page = read(new File(loadedUrl("ipadstart.php").substring("file://".length())));
		// The cached ipad.php says online = 9, yet the page says 0, so the start page sets it from
		// the network state.
		assertTrue(page, page.contains("var online = 0;"));
		assertTrue(page, page.contains("'http://brasavia.test/2.0/'"));
		assertNotNull(loadedUrl("alert('" + Translator.getInstance().offline + "')"));
		assertEquals(Translator.getInstance().offlineNoIssues,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// with an issue saved, the login button offers it
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.localStorage + "database.db", null);
		db.execSQL("CREATE TABLE databases (db_edition, db_issue, db_paper)");
		db.execSQL("INSERT INTO databases VALUES ('Main','20200101','p')");
		db.close();
		local("local://xc_openLogin?login.php&lun=3");
		assertEquals(Translator.getInstance().offlineIssues,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void offlineStartWithoutWebAppSaysDownloadNotPossible() throws Exception {
		server.stop();
		server = null;
		// Built directly without cached files or a server. No start page is loaded and no params
		// are cached, only the two alerts.
		Robolectric.buildActivity(BrasaVia.class).setup();
		assertNotNull(awaitUrl("alert('Download not possible')"));
		assertNotNull(loadedUrl("alert('" + Translator.getInstance().limitedConnectivity + "')"));
		assertNull(loadedUrl("ipadstart.php"));
		assertFalse(files("default_params.txt").exists());
	}

	@Test
	public void installedWebAppIsReplacedOnlyForAnotherServedVersion() throws Exception {
		launch();
		write("develop.android.12/webapp/ipad.php", "var online = 0; // changed");
		// Cleared so loadedUrl sees only the next launch.
		RecordingWebView.loaded.clear();
		launch();
		// The served web app changed but its subPath did not, so the installed copy is kept.
		assertFalse(read(files("exec/ipad.php")).contains("changed"));
		write("default_android.php", "subPath=develop.android.13&pSetupTime=1");
		write("develop.android.13/webapp/ipad.php", "var online = 0; // v1.1");
		RecordingWebView.loaded.clear();
		launch();
		assertTrue(read(files("exec/ipad.php")).contains("v1.1"));
		// A new subPath replaces exec/ipad.php and is recorded as javascriptVersion.
		assertEquals("develop.android.13", app.brasaViaSharedPreferences.getString("javascriptVersion", ""));
	}
}
