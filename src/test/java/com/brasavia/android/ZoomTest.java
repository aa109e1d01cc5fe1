package com.brasavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import org.junit.Test;
import org.robolectric.shadows.ShadowScaleGestureDetector;

public class ZoomTest extends PageTestBase {

	/** Two fingers together around 170,80, lifted one after the other. */
	private void twoFingerTap() {
		touch(MotionEvent.ACTION_DOWN, 0, 150, 60);
		// Shifting 1 left by 8 puts pointer index 1 into the action's pointer-index bits. The
		// second finger is at 190,100.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 10, 150, 60, 190, 100);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 20, 150, 60, 190, 100);
		touch(MotionEvent.ACTION_UP, 30, 150, 60);
	}

	@Test
	public void tapPinchAndZoomToAnAreaShowTheHighResolutionPagePastZoomForHR() throws Exception {
		pages();
		// two fingers together on the right half of the double truck 12
		local("local://xc_scrollToPage?pageId=12");
		twoFingerTap();
		assertNotNull(loadedUrl("xc_twoFingerClickedXY(12,85,40,160,120,0)"));
		// scrolled 40 into the slot: the x inside the page counts the scroll, for two fingers and a tap
		app.myScrollView.scrollTo(200, 0);
		twoFingerTap();
		assertNotNull(loadedUrl("xc_twoFingerClickedXY(12,105,40,160,120,0)"));
		app.myScrollView.scrollTo(200, 0);
		// A single-finger tap is reported through the same xc_twoFingerClickedXY call.
		touch(MotionEvent.ACTION_DOWN, 0, 30, 150);
		touch(MotionEvent.ACTION_UP, 10, 30, 150);
		assertNotNull(loadedUrl("xc_twoFingerClickedXY(12,35,75,80,120,0)"));

		local("local://xc_resetZoomForHR?ZOOM_FOR_HR=3");
		ScaleGestureDetector detector = app.myScaleGestureDetector;
		ShadowScaleGestureDetector pinch = shadowOf(detector);
		// A 1.25 factor focused at 80,120. The reported scale of 2.5 is 2.0 × 1.25.
		pinch.setScaleFactor(1.25f);
		pinch.setFocusXY(80, 120);
		pinch.getListener().onScaleBegin(detector);
		pinch.getListener().onScale(detector);
		pinch.getListener().onScaleEnd(detector);
		idle();
		assertNotNull(loadedUrl("xc_zoomed(2.5,2.0,false,false)"));
		assertEquals(200, slot(0).getWidth());
		assertFalse(slot(0).isFullPage);

		// the area 10,20 40x30 of page 13 fills the 320x240 window
		local("local://xc_setZoom?pageId=13&x=10&y=20&w=40&h=30&lun=5");
		later(1000);
		// 320/40 and 240/30 both give 8.
		assertEquals(8.0f, app.actualScale, 0);
		assertNotNull(loadedUrl("xc_msg_process_finished(5,false)"));
		assertNotNull(loadedUrl("xc_zoomed(8.0,2.0,"));
		// The Rect is left, top, right, bottom: 10+40=50 and 20+30=50.
		assertEquals(new Rect(10, 20, 50, 50), slot(3).clickedArea);
		assertEquals(640, slot(3).getWidth());
		// The area's top, at y 20, is scrolled to at scale 8, giving 160.
		assertEquals(20 * 8, app.myScrollView.getScrollY());
		local("local://xcj_loadFullpage?pageId=13&type=HR&base64image=" + image("13/hr.png") + "&lun=6");
		assertTrue(waitFor(() -> drawn(slot(3)).contains("newsmemvol/p/13/hr.png")));

		// With ZOOM_FOR_HR at 10, the scale of 8 is no longer past it, so the high-resolution
		// image is dropped.
		local("local://xc_resetZoomForHR?ZOOM_FOR_HR=10");
		later(5000);
		assertFalse(drawn(slot(3)).contains("hr.png"));
	}
}
