/*
 * Checks the extras laid over a page: links from xc_showExtra, a highlight box, an add-on web view
 * and a pointer that first zooms the page. Page coordinates from commands reach the views
 * multiplied by the current page scale, 2 until the pointer zooms in, and clicks on extras start a
 * VIEW intent that opened() reads back as one string.
 */
package com.brasavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.net.URLEncoder;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

public class PageExtrasTest extends PageTestBase {

	private String opened(View extra) {
		extra.performClick();
		idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Joined as action, data and type; a link without a type shows null.
		return intent.getAction() + " " + intent.getData() + " " + intent.getType();
	}

	@Test
	public void extrasPointersHighlightsAndAddonsShowOnTheirPage() throws Exception {
		pages();
		local("local://xc_showExtra?pageid=13&extralinks="
				+ URLEncoder.encode("video,10,20,30,40,,www.v.com/a.mp4,,;pointer,50,60,10,10,,http://b.com/x,,", "UTF-8")
				+ "&label=3&date=d&edition=e&lun=5");
		assertNotNull(loadedUrl("xc_msg_process_finished(5,false)"));
		// Page 13 sits in slot 3.
		PageView page = slot(3);
		assertEquals(2, page.getChildCount());
		View video = page.getChildAt(0);
		// Each value doubled: 10,20,30,40 becomes left 20, top 40, 60 by 80.
		assertEquals("20,40 60x80", video.getLeft() + "," + video.getTop() + " " + video.getWidth() + "x" + video.getHeight());
		assertEquals("android.intent.action.VIEW http://www.v.com/a.mp4 video/mp4", opened(video));
		assertEquals("android.intent.action.VIEW http://b.com/x null", opened(page.getChildAt(1)));

		local("local://xc_highlight?pageId=13&x=5&y=6&w=7&h=8&lun=6");
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		page.draw(canvas);
		ShadowCanvas.RectPaintHistoryEvent box = ((ShadowCanvas) shadowOf(canvas)).getDrawnRect(0);
		// x=5, y=6, w=7, h=8 at scale 2 give left 10, top 12, right (5 + 7) * 2 = 24, bottom (6 +
		// 8) * 2 = 28.
		assertEquals("10.0,12.0,24.0,28.0", box.left + "," + box.top + "," + box.right + "," + box.bottom);
		assertEquals(Color.argb(80, 255, 255, 0), box.paint.getColor());
		assertNotNull(loadedUrl("xc_msg_process_finished(6,false)"));

		local("local://xc_showAddon?pageId=14&url=" + URLEncoder.encode("http://brasavia.test/addon.html", "UTF-8")
				+ "&x=1&y=2&w=30&h=40&lun=7");
		later(2000);
		// The add-on's page 14 is slot 4, so the view scrolls to 4 * 160.
		assertEquals(4 * 160, app.myScrollView.getScrollX());
		View addon = slot(4).getChildAt(0);
		FrameLayout.LayoutParams area = (FrameLayout.LayoutParams) addon.getLayoutParams();
		// x=1, y=2, w=30, h=40, each doubled.
		assertEquals("2,4 60x80", area.leftMargin + "," + area.topMargin + " " + area.width + "x" + area.height);
		assertEquals("http://brasavia.test/addon.html", shadowOf((WebView) addon).getLastLoadedUrl());
		assertNotNull(loadedUrl("xc_msg_process_finished(7,false)"));
		local("local://xc_closeAddon?lun=8");
		assertEquals(0, slot(4).getChildCount());
		assertNotNull(loadedUrl("xc_msg_process_finished(8,false)"));

		// a pointer zooms to its area, then shows on it
		local("local://xc_showPointer?pageId=13&x=50&y=60&w=10&h=10&href=" + URLEncoder.encode("http://c.com", "UTF-8") + "&wref=&icon=");
		later(3100);
		// The zoom changes the scale to 15, so the new pointer's left edge is its x of 50 times
		// 15.
		assertEquals(15.0f, app.actualScale, 0);
		assertEquals(3, page.getChildCount());
		View pointer = page.getChildAt(2);
		assertEquals(50 * 15, pointer.getLeft());
		assertEquals("android.intent.action.VIEW http://c.com null", opened(pointer));
	}
}
