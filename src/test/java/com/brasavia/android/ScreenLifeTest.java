/*
 * Checks how the activity reacts to screen and lifecycle events. These are rotation, low memory,
 * the options menu, and a resume after a long pause, each seen through calls made to the page or
 * the activity's state.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScreenLifeTest extends AppTestBase {

	@Test
	public void rotationReportsTheNewLayoutToThePage() {
		launch();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		// The new layout is reported after a delay, so the looper is idled three seconds before
		// the call is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull(awaitUrl("xc_configurationChanged("));
		// In landscape the call's last argument is "1".
		assertTrue(loadedUrl("xc_configurationChanged(").contains(", \"1\");"));
	}

	@Test
	public void lowMemoryClearsThePageViews() {
		launch();
		local("local://pageloader_init?pageIds=1,2&frameWidth=100&frameHeight=150&doubleTruck=0,0&lun=1");
		// After pageloader_init, slot view 0 holds page index 0; low memory resets it to -1.
		PageView page = (PageView) app.midResView.findViewById(0);
		assertEquals(0, page.pageId);
		app.onLowMemory();
		assertEquals(-1, page.pageId);
	}

	@Test
	public void optionsMenuAsksThePageForTheOptionPage() {
		launch();
		app.openOptionsMenu();
		assertNotNull(awaitUrl("optionPageAction('conn')"));
	}

	@Test
	public void resumeAfterMoreThan120MinutesRestartsTheActivity() {
		launch();
		controller.pause();
		// A 100-minute gap is under the limit. The app stays open and only refreshes the
		// thumbnails if the page has a Phodir element.
		app.dateOnPause.add(java.util.Calendar.MINUTE, -100);
		controller.resume();
		assertFalse(app.isFinishing());
		assertNotNull(awaitUrl("if(document.getElementById(\"Phodir\")){thumbsAction();}"));
		controller.pause();
		// This gap passes 120 minutes, so the activity finishes and starts a new BrasaVia.
		app.dateOnPause.add(java.util.Calendar.MINUTE, -121);
		controller.resume();
		assertTrue(app.isFinishing());
		assertEquals(BrasaVia.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
