/*
 * Starts the publisher content server on the stubs folder, then launches SplashActivity under
 * Robolectric and builds the BrasaVia activity from the intent the splash starts. It polls until
 * the start page is loaded and prints the WebView's loads, the "var " lines of each loaded file
 * page, any alert calls and the latest dialog's message. The server is stopped whatever happens.
 */
package com.brasavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.telsavio.gridview.app.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import publisher.ContentServer;

/**
 * The start (README): runs the publisher's stand-in, launches SplashActivity under Robolectric as
 * the host would, and prints what the app shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File("stubs/publisher/content"));
		server.start();
		try {
			// Marks the network as Wi-Fi before the splash so the start goes online.
			AppTestBase.onWifi();
			SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
			Intent next = shadowOf(splash).getNextStartedActivity();
			BrasaVia app = Robolectric.buildActivity(BrasaVia.class, next).setup().get();
			// Polls up to 50 times 100 ms, about five seconds, idling the main looper each round
			// so posted work can load the start page.
			for (int i = 0; i < 50 && AppTestBase.loadedUrl("ipadstart.php") == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (String url : AppTestBase.RecordingWebView.loaded) {
				// javascript: calls are left out of the list of loads; those holding an alert( are
				// printed on their own.
				if (!url.startsWith("javascript:")) {
					System.out.println("WebView loads: " + url);
				}
				if (url.startsWith("file://")) {
					for (String line : Files.readAllLines(Paths.get(url.substring("file://".length())))) {
						if (line.startsWith("var ")) {
							System.out.println("  " + line);
						}
					}
				} else if (url.contains("alert(")) {
					System.out.println("Alert: " + url);
				}
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("Dialog: " + shadowOf(dialog).getMessage());
			}
			// Finishes the activity before the finally block stops the server.
			app.finish();
		} finally {
			server.stop();
		}
	}
}
