/*
 * Checks the landing page shown in the splash web view, and the splash and tap-through ad dialogs.
 * Landing choices are planted in shared preferences before launch, and commands are fed to the
 * splash web view's client as if its page had navigated. Activity starts that go through the
 * system are caught by the Starts shadow, whose static list each test must clear itself. The
 * landing page must hold back an option page request until it is closed, and its do-not-show
 * choice must take effect on the next start.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityTaskManager;
import android.app.Dialog;
import android.app.IActivityTaskManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.telsavio.gridview.app.R;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@Config(shadows = LandingAdsTest.Starts.class)
public class LandingAdsTest extends AppTestBase {

	/** The system's side of startActivityIfNeeded, which Robolectric does not record. */
	@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
	public static class Starts extends ShadowActivityTaskManager {
		/**
		 * Component of every Intent passed to startActivity, in call order; static, so it outlives
		 * a test unless cleared.
		 */
		static final List<String> started = new ArrayList<String>();

		@Implementation
		protected static IActivityTaskManager getService() {
			// Robolectric's deep proxy answers each call; the outer proxy records the intents and
			// then delegates to it.
			Object deep = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
			return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
					new Class<?>[] { IActivityTaskManager.class }, (proxy, m, args) -> {
						// Only startActivity arguments are scanned; any other method iterates an
						// empty array.
						for (Object a : m.getName().equals("startActivity") ? args : new Object[0]) {
							if (a instanceof Intent) {
								started.add(String.valueOf(((Intent) a).getComponent()));
							}
						}
						return m.invoke(deep, args);
					});
		}
	}

	/** The landing page choices a former run left. */
	private void landing(String... pairs) throws Exception {
		android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("enter2", Context.MODE_PRIVATE).edit();
		// Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
		// the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			e.putString(pairs[i], pairs[i + 1]);
		}
		// commit writes synchronously, so the next launch already reads these values.
		e.commit();
	}

	private void fromLanding(String url) {
		shadowOf(app.splashWebview).getWebViewClient().shouldOverrideUrlLoading(app.splashWebview, url);
		idle();
	}

	private int landingShownOnNextStart() {
		// Starts the activity anew and reports whether the landing page came up: VISIBLE if shown,
		// GONE if not.
		return launchFromSplash().splashWebview.getVisibility();
	}

	@Test
	public void landingPageHoldsTheOptionPageUntilClosedAndCanBeTurnedOff() throws Exception {
		landing("showLandingPageAnymore", "yes");
		launchFromSplash();
		// Cleared after launch so only starts caused by the commands below are counted.
		Starts.started.clear();
		assertEquals(View.VISIBLE, app.splashWebview.getVisibility());
		assertEquals(app.getString(R.string.landingPageURL), shadowOf(app.splashWebview).getLastLoadedUrl());
		local("local://xc_openOptionPage?lun=2&url=login");
		// While the landing page is up the option page request is held, so nothing has been
		// started yet.
		assertEquals("[]", Starts.started.toString());

		fromLanding("local://xc_doNotShowLandingPageAnymore?doNotShow=true&lun=7");
		fromLanding("local://xc_closeLandingPage?lun=8");
		assertEquals(View.GONE, app.splashWebview.getVisibility());
		// Closing the landing page starts the held option page, exactly once.
		assertEquals("[ComponentInfo{com.telsavio.gridview.app/com.brasavia.android.OptionPage}]", Starts.started.toString());
		assertNotNull(awaitUrl("xc_msg_process_finished(8,false)"));
		assertEquals(View.GONE, landingShownOnNextStart());
	}

	@Test
	public void aNewLandingVersionShowsOnceAndShowOnceTurnsItOff() throws Exception {
		landing("showLandingPageAnymore", "no", "showLandingPageOnce", "1");
		launchFromSplash();
		assertEquals(View.VISIBLE, app.splashWebview.getVisibility());
		// closed before the web app asked for any option page
		fromLanding("local://xc_doNotShowLandingPageAnymore?doNotShow=false&lun=7");
		fromLanding("local://xc_closeLandingPage?lun=8");
		assertEquals(View.GONE, app.splashWebview.getVisibility());
		assertEquals(View.GONE, landingShownOnNextStart());
	}

	private static View adImage(Dialog ad) {
		// The tappable image is the first child of the first child of the dialog's content view; a
		// change to the ad layout must be mirrored here.
		return ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void splashAdShowsForItsDurationAfterTheIndexAndShowAdvUntilTapped() throws Exception {
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1"
				+ "&adv=http%3A%2F%2Fbrasavia.test%2Fad.png&advUrl=http%3A%2F%2Fshop&advduration=3000");
		// A static flag, so it is reset for the splash ad to show in this run.
		BrasaVia.splashAdShown = false;
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		local("local://xc_indexLoaded?lun=1");
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Idling 3 s covers advduration=3000 ms, after which the splash ad is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(splash.isShowing());

		local("local://xc_showAdv?urlImage=http%3A%2F%2Fbrasavia.test%2Fad2.png&urlTap=http%3A%2F%2Fshop%2F2");
		Dialog ad = ShadowDialog.getLatestDialog();
		// Unlike the splash ad, this one must outlast 10 s and close only on a tap, which opens
		// urlTap in a viewer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(ad.isShowing());
		adImage(ad).performClick();
		assertFalse(ad.isShowing());
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://shop/2", tap.getDataString());
	}
}
