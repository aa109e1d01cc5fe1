package com.brasavia.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The listener of the activity's GestureDetector: while paging is on, a fling turns to the next
 * or the previous page (or pair of pages), which the scroll view turns to.
 */
public class BrasaViaTouchListener extends GestureDetector.SimpleOnGestureListener {

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		BrasaVia activity = BrasaVia.getInstance();
		// With no pages, the clamp below would still give page 0, which doesn't exist.
		if (!activity.pagingEnabled || activity.pages.length == 0) {
			return false;
		}
		TwoDScrollView scrollView = activity.myScrollView;
		float pageSize = activity.slotWidth * activity.actualScale;
		// Scroll position in pages, fractional.
		float position = scrollView.getScrollX() / pageSize;
		// the page that the drag left, then one step in the fling's direction
		int pageId;
		if (velocityX < 0) {
			// E.g. position 2.4 with numberPagesToShow 2: a leftward fling gives floor 2 + 2 = 4,
			// a rightward one gives ceil 3 - 2 = 1.
			pageId = (int) Math.floor(position) + activity.numberPagesToShow;
		} else {
			pageId = (int) Math.ceil(position) - activity.numberPagesToShow;
		}
		// Kept a valid index of pages.
		pageId = Math.max(0, Math.min(pageId, activity.pages.length - 1));
		// turned by the scroll view on ACTION_UP, after the activity's onTouch
		scrollView.flingPageId = pageId;
		return true;
	}
}
