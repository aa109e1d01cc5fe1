package com.brasavia.android;

import android.view.ScaleGestureDetector;
import java.util.Hashtable;

/**
 * The listener of the activity's ScaleGestureDetector: pinch zoom between minimumScale and
 * maximumScale around the fingers' focus. At its end the activity's setScale tells the page
 * (xc_zoomed) and the high-resolution check, and the slots are drawn for the new position.
 */
public class BrasaViaScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		BrasaVia.getInstance().isScaling = true;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		BrasaVia activity = BrasaVia.getInstance();
		float oldScale = activity.actualScale;
		// Clamped to minimumScale..maximumScale; e.g. old 1.5 times factor 1.2 gives 1.8, held at
		// a maximumScale of 1.6.
		float newScale = Math.max(activity.minimumScale, Math.min(activity.maximumScale, oldScale * detector.getScaleFactor()));
		activity.actualScale = newScale;
		// the point under the fingers stays under them
		Hashtable<String, Float> params = new Hashtable<String, Float>();
		params.put("newScale", newScale);
		// E.g. scrollX 100, focusX 200, scale 1 to 2: content point 300 becomes 600, and (300 * 2)
		// - 200 = 400 keeps it 200 pixels from the left edge.
		params.put("scrollX", (activity.myScrollView.getScrollX() + detector.getFocusX()) * newScale / oldScale - detector.getFocusX());
		params.put("scrollY", (activity.myScrollView.getScrollY() + detector.getFocusY()) * newScale / oldScale - detector.getFocusY());
		activity.performZoomToScale(params);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		BrasaVia activity = BrasaVia.getInstance();
		activity.isScaling = false;
		activity.zoomedFromUser = true;
		// The page and the high-resolution check are told once per gesture, not on every step.
		activity.setScale(activity.actualScale);
		activity.sendMainThreadMessage(BrasaVia.SHOW_SLOTS_AFTER, null);
	}
}
