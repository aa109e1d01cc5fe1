package com.brasavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.telsavio.gridview.app.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import publisher.ContentServer;

/**
 * Runs the app as its launcher does, with the publisher's stand-in serving a content folder that
 * each test fills, and plays the web app's part through the WebViewClient that the app set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

	/** Records every URL a WebView loads, the page's scripts among them. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, because Robolectric makes one shadow per WebView; serve() clears it before each
		 * test.
		 */
		static final List<String> loaded = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File content;
	protected ContentServer server;
	protected ActivityController<BrasaVia> controller;
	protected BrasaVia app;

	@Before
	public void serve() throws Exception {
		RecordingWebView.loaded.clear();
		// a new process: no reader has closed back to the launcher yet
		com.telsavio.SharedVariables.comingFromBrasaVia = false;
		onWifi();
		content = tmp.newFolder("content");
		// The ipad.php written next sits under the subPath named here.
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1");
		write("develop.android.12/webapp/ipad.php", "<script>\nvar online = 0;\nvar width = 0;\nvar androidServerName = '';\n</script>");
		server = new ContentServer(content);
		server.start();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The host's part: a device on a working Wi-Fi network. */
	static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is set by reflection for getTypeName() to report
		// WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	protected void write(String path, String text) throws Exception {
		File file = new File(content, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** Starts BrasaVia and waits until its web app is loaded. */
	protected BrasaVia launch() {
		return launch(null);
	}

	/** Starts the app from its launcher: BrasaVia gets the intent that SplashActivity started. */
	protected BrasaVia launchFromSplash() {
		// setupActivity runs SplashActivity.onCreate, which starts BrasaVia with the offline extra
		// and finishes; that intent is then used to build BrasaVia.
		return launch(shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity());
	}

	private BrasaVia launch(Intent intent) {
		controller = Robolectric.buildActivity(BrasaVia.class, intent).setup();
		app = controller.get();
		// waitFor's result isn't checked: after ten seconds without ipadstart.php, launch returns
		// anyway.
		waitFor(() -> loadedUrl("ipadstart.php") != null);
		return app;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	protected static boolean waitFor(BooleanSupplier condition) {
		// 200 rounds of idling plus a 50 ms sleep, about 10 s in all. idle() runs only the main
		// looper; the sleep gives the app's other threads time.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Hands a URL of the web app to the app's WebViewClient, as the page does. */
	protected void local(String url) {
		WebView view = BrasaVia.myWebView;
		// Calls the WebViewClient directly, as the page's navigation would. idle() then runs
		// whatever the client posted to the main looper.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		idle();
	}

	/** The last loaded URL that holds the given text, or null. */
	protected static String loadedUrl(String part) {
		// Newest first, so a URL loaded in several steps matches its latest load.
		for (int i = RecordingWebView.loaded.size() - 1; i >= 0; i--) {
			if (RecordingWebView.loaded.get(i).contains(part)) {
				return RecordingWebView.loaded.get(i);
			}
		}
		return null;
	}

	/** Waits for a loaded URL that holds the given text. */
	protected static String awaitUrl(String part) {
		waitFor(() -> loadedUrl(part) != null);
		return loadedUrl(part);
	}
}
