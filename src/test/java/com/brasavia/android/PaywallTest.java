/*
 * Checks the paywall alert that the reader shows at launch when the served params carry a
 * PressPlus account and zone. The alert stays up while PaywallService refuses reading and closes
 * once it allows it. Its positive button finishes the app. A newer setup time restarts the
 * activity, which shows the alert again. A reader closed through the page leaves no retry that
 * replaces the alert.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import com.pressplus.paywall.PaywallService;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PaywallTest extends AppTestBase {

	/**
	 * The account and zone in these params are what make the launched reader show the alert; the
	 * restart test rewrites them with a newer pSetupTime.
	 */
	@Before
	public void paywalledParams() throws Exception {
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1&pressPlusAccount=acc&pressPlusZoneUUID=zone");
	}

	/**
	 * setAllowed is static on PaywallService, so it is reset here or the next test would start
	 * already allowed.
	 */
	@After
	public void unpaid() {
		PaywallService.setAllowed(false);
	}

	private static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles the main looper in seconds, so timed retries get their chance to run.
	 */
	private static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void unpaidReaderSeesTheAlertUntilThePaywallAllowsReading() throws Exception {
		launch();
		assertTrue(waitFor(() -> alert() != null && alert().isShowing()));
		AlertDialog shown = alert();
		assertEquals("A subscription is needed to read this edition.", shadowOf(shown).getMessage().toString());
		// Ten seconds later the same dialog is still the latest and still showing, so a refused
		// retry neither replaces nor closes it.
		later(10);
		assertSame(shown, alert());
		assertTrue(shown.isShowing());
		PaywallService.setAllowed(true);
		later(10);
		assertFalse(shown.isShowing());
		assertFalse(app.isFinishing());
	}

	@Test
	public void exitOnTheAlertClosesTheApp() throws Exception {
		launch();
		assertTrue(waitFor(() -> alert() != null && alert().isShowing()));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void restartedReaderShowsThePaywallAgain() throws Exception {
		launch();
		assertTrue(waitFor(() -> alert() != null && alert().isShowing()));
		AlertDialog first = alert();
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=5&pressPlusAccount=acc&pressPlusZoneUUID=zone");
		// pSetupTime rises from 1 to 5, so the resume finishes this activity and starts a new one.
		// The test builds that one from the started intent.
		controller.pause().resume();
		assertTrue(app.isFinishing());
		BrasaVia restarted = Robolectric.buildActivity(BrasaVia.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Waits for a dialog other than the first, that is, the restarted activity's own alert.
		assertTrue(waitFor(() -> alert() != first && alert().isShowing()));
		AlertDialog shown = alert();
		PaywallService.setAllowed(true);
		later(10);
		assertFalse(shown.isShowing());
		assertFalse(restarted.isFinishing());
	}

	@Test
	public void aClosedReadersRetryStopsWithIt() throws Exception {
		launch();
		assertTrue(waitFor(() -> alert() != null && alert().isShowing()));
		AlertDialog first = alert();
		// The page closes the reader before the activity is torn down. The relaunch's params carry
		// no account or zone, so after ten seconds the first dialog must still be the latest.
		local("local://closeBrasaVia?lun=1");
		controller.pause().stop().destroy();
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1");
		launch();
		later(10);
		assertSame(first, alert());
	}
}
