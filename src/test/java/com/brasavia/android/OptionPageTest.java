/*
 * Checks the option page activity the app opens for login, settings, store and subscription, and
 * the heartbeat that follows its closing. started() takes the intent the app recorded and clears
 * it, and open() builds the OptionPage from it, so tests call them in that order. After the page
 * closes the app sends a heartbeat: an answer leaves the main web view alone, a missed one reloads
 * it. A refused download relaunches the subscription page, and closing that page finishes the app.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OptionPageTest extends AppTestBase {

	/** The option page the app started (with startActivityIfNeeded, which Robolectric does not record). */
	private Intent started() {
		Intent intent = app.optionPageIntent;
		// Cleared so a later wait for a non-null intent sees only a newly started page.
		app.optionPageIntent = null;
		assertEquals(OptionPage.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private OptionPage open(Intent intent) {
		return Robolectric.buildActivity(OptionPage.class, intent).setup().get();
	}

	@Test
	public void loginOpensTheOptionPageWhichTalksToTheAppAndOnCloseGetsTheHeartbeat() throws Exception {
		launch();
		local("local://xc_openLogin?login.php?fromButton=1&lun=5");
		assertNotNull(awaitUrl("xc_msg_process_finished(5,false)"));
		Intent intent = started();
		String url = intent.getStringExtra("url");
		// The login path and its lun are kept, and the app's own parameters follow after &.
		assertTrue(url, url.startsWith("http://brasavia.test/login.php?fromButton=1&lun=5&"));
		assertTrue(url, url.contains("&ver=Ver.+12+"));
		assertFalse(app.killFromOptionPage);
		OptionPage page = open(intent);
		assertEquals(url, loadedUrl("login.php"));
		// the page's own commands reach the app
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "local://xc_confirmLoadLatest?lun=6");
		// A command sent from the option page's own web view is answered in the main web view.
		assertNotNull(awaitUrl("xcj_loadUrlFromBrasaVia('confirmLoadLast')"));
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertFalse(app.isFinishing());
		assertNotNull(awaitUrl("xc_send_heartbeat()"));
		// Stays set until the page answers with xc_heartbeat.
		assertTrue(BrasaVia.javascriptExecDead);
		local("local://xc_heartbeat?lun=7");
		assertFalse(BrasaVia.javascriptExecDead);
		// With the heartbeat answered, waiting 1.3 s must not reload the main web view; in the
		// missed-heartbeat test below one reload comes.
		Thread.sleep(1300);
		idle();
		assertEquals(0, shadowOf(BrasaVia.myWebView).getReloadInvocations());
	}

	@Test
	public void optionPageStoreAndLatestIssue() throws Exception {
		launch();
		local("local://xc_openOptionPage?url=settings.php%3Fa%3D1&lun=8");
		assertTrue(started().getStringExtra("url").startsWith("http://brasavia.test/settings.php?a=1&"));
		assertFalse(app.killFromOptionPage);
		// The store query id=3 and lun=9 arrives fully encoded; the lun inside it still reaches
		// the finished call.
		local("local://xc_openStore?store.php%3Fid%3D3%26lun%3D9");
		assertTrue(started().getStringExtra("url").startsWith("http://brasavia.test/store.php?id=3&lun=9&isPhone=1&isTablet=0&"));
		assertNotNull(awaitUrl("xc_msg_process_finished(9,false)"));
		local("local://xc_confirmLatest?lun=10");
		assertNotNull(awaitUrl("DB_checkLocalIssues(7)"));
	}

	@Test
	public void aMissedHeartbeatReloadsAndTheRelaunchedSubscriptionPageClosesTheApp() throws Exception {
		write("sub/ipad_subscribe.php", "subscribe");
		launchFromSplash();
		local("local://xc_openOptionPage?url=sub%2Foptions.php%3Fa%3D1&lun=8");
		OptionPage page = open(started());
		page.onBackPressed();
		assertFalse(app.isFinishing());
		// No xc_heartbeat is sent here, so the main web view is reloaded exactly once.
		assertTrue(waitFor(() -> shadowOf(BrasaVia.myWebView).getReloadInvocations() == 1));
		// a refused issue download relaunches the subscription page
		local("local://xcj_loadDatabase?toLoad=http%3A%2F%2Fbrasavia.test%2Fnone.db&localUrl=.%2Fp%2Fnone.db&lun=11");
		assertTrue(waitFor(() -> app.optionPageIntent != null));
		Intent intent = started();
		String url = intent.getStringExtra("url");
		String subscribe = app.serverName + "/sub/ipad_subscribe.php";
		// The subscription page keeps the option page's folder and its a=1 query.
		assertTrue(url, url.startsWith(subscribe + "?a=1&"));
		// The file written at the start makes the relaunched address answer 200.
		assertEquals(200, ((HttpURLConnection) new URL(subscribe).openConnection()).getResponseCode());
		open(intent).onBackPressed();
		// Closing a relaunched subscription page finishes the app, unlike the plain close above.
		assertTrue(app.isFinishing());
	}

	@Test
	public void aPageWithoutQueryOrBuildNumberOpensAndRelaunchesAsTheSubscriptionPage() throws Exception {
		write("default_android.php", "subPath=release7&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1");
		write("release7/webapp/ipad.php", "<script>\nvar online = 0;\n</script>");
		launch();
		local("local://xc_openOptionPage?url=sub%2Foptions.php&lun=8");
		String url = started().getStringExtra("url");
		// With no query the app's parameters follow a bare &, and the version carries the subPath
		// release7.
		assertTrue(url, url.startsWith("http://brasavia.test/sub/options.php&") && url.contains("&ver=Ver.+release7+"));
		local("local://xcj_loadDatabase?toLoad=http%3A%2F%2Fbrasavia.test%2Fnone.db&localUrl=.%2Fp%2Fnone.db&lun=11");
		assertTrue(waitFor(() -> app.optionPageIntent != null));
		assertTrue(started().getStringExtra("url").startsWith("http://brasavia.test/sub/ipad_subscribe.php&"));
	}
}
