/*
 * Checks the search popup, a PopupWindow holding its own WebView that is opened by an
 * xc_openSearch page call. It covers how the address is completed, links kept inside the popup,
 * minimizing to a 200-pixel non-focusable strip and back, and rebuilding the popup after rotation
 * on the last visited address. It also covers closing and reopening. The layout and last search
 * address are static on BrasaVia.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;
import com.telsavio.gridview.app.R;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SearchPopupTest extends AppTestBase {

	/**
	 * lastLoadedUrlForSearch is static, so it is cleared for each test; otherwise a reopened popup
	 * could load a previous test's address.
	 */
	@Before
	public void newProcess() {
		// no search visited yet
		BrasaVia.lastLoadedUrlForSearch = "";
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void click(int id) {
		BrasaVia.searchPopupLayout.findViewById(id).performClick();
		idle();
	}

	@Test
	public void searchOpensMinimizesExpandsClosesAndReopensAfterRotation() throws Exception {
		launch();
		local("local://xc_openSearch?lun=3&url=search.example%2Fq%3Fs%3Drain");
		assertNotNull(awaitUrl("xc_msg_process_finished(3,false)"));
		WebView results = BrasaVia.searchPopupLayout.findViewById(R.id.popupwebview);
		assertEquals("http://search.example/q?s=rain", shadowOf(results).getLastLoadedUrl());
		PopupWindow first = popup();
		int height = app.getResources().getDisplayMetrics().heightPixels / 2;
		assertTrue(first.isShowing());
		// The popup opens at half the screen height.
		assertEquals(height, first.getHeight());

		// A link followed inside the results loads in the same popup WebView and becomes the
		// address kept for reopening.
		shadowOf(results).getWebViewClient().shouldOverrideUrlLoading(results, "http://search.example/a7");
		assertEquals("http://search.example/a7", shadowOf(results).getLastLoadedUrl());

		click(R.id.minimize);
		assertTrue(first.isShowing());
		assertEquals(200, first.getHeight());
		assertFalse(first.isFocusable());
		// Minimize toggles: the second press restores the half-screen height without reloading the
		// page.
		click(R.id.minimize);
		assertEquals(height, first.getHeight());
		assertEquals("http://search.example/a7", shadowOf(results).getLastLoadedUrl());

		Configuration land = new Configuration(app.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		// The configuration change dismisses the popup at once. A new PopupWindow appears after
		// the delay, loaded with the last visited link.
		assertFalse(first.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotSame(first, popup());
		assertTrue(popup().isShowing());
		WebView again = BrasaVia.searchPopupLayout.findViewById(R.id.popupwebview);
		assertEquals("http://search.example/a7", shadowOf(again).getLastLoadedUrl());

		click(R.id.closebutton);
		assertFalse(popup().isShowing());
		local("local://xc_openSearch?lun=4&url=search.example%2Fother");
		assertTrue(popup().isShowing());
	}

	@Test
	public void aSecureSearchAddressLoadsAsGiven() throws Exception {
		launch();
		local("local://xc_openSearch?lun=3&url=https%3A%2F%2Fsearch.example%2Fq");
		WebView results = BrasaVia.searchPopupLayout.findViewById(R.id.popupwebview);
		assertEquals("https://search.example/q", shadowOf(results).getLastLoadedUrl());
	}
}
