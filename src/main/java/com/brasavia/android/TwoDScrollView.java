package com.brasavia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * The scroll view of the page slots (scene_scroller): a FrameLayout whose one child scrolls both
 * ways, by drag and by fling. A fling happens only while paging is off (the gesture listener pages
 * otherwise) and ends in the activity's fling(finalX, duration).
 */
public class TwoDScrollView extends FrameLayout {

	/**
	 * Drives both smoothScrollTo and flings; the animation runnable steps it forward.
	 */
	public Scroller mScroller;
	private VelocityTracker velocityTracker;
	private float lastX;
	private float lastY;
	private final int touchSlop;
	private final int minimumFlingVelocity;
	/** The page that a fling picked while paging is on (BrasaViaTouchListener), or -1. */
	public int flingPageId = -1;

	/**
	 * Moves one scroller step per frame and reposts itself until computeScrollOffset reports the
	 * scroll done.
	 */
	private final Runnable animation = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	// the content's size: the size the activity gives the child, which counts before the next layout
	private int maxScrollX() {
		View child = getChildAt(0);
		// A fixed width set by the activity wins over the measured one, which stays stale until
		// the next layout; MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
		// measured width.
		int width = child.getLayoutParams().width >= 0 ? child.getLayoutParams().width : child.getWidth();
		// Never negative: content narrower than the view gives 0, so it can't scroll that way.
		return Math.max(0, width - getWidth());
	}

	private int maxScrollY() {
		View child = getChildAt(0);
		int height = child.getLayoutParams().height >= 0 ? child.getLayoutParams().height : child.getHeight();
		return Math.max(0, height - getHeight());
	}

	/** Jumps to x, y, kept inside the content. */
	public void scroll(int x, int y) {
		scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
	}

	public void smoothScrollTo(int x, int y) {
		x = Math.max(0, Math.min(x, maxScrollX()));
		y = Math.max(0, Math.min(y, maxScrollY()));
		// startScroll takes distances, so each is the target minus the current offset.
		mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		postOnAnimation(animation);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// a tap reaches the page's extras, a drag is the scroll view's
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			// A new touch stops a running fling or smooth scroll.
			mScroller.abortAnimation();
			// DOWN is never intercepted, so a tap still reaches the child.
			return false;
		}
		// Intercepts only a move past touchSlop on either axis; from then on the gesture comes to
		// onTouchEvent.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		BrasaVia activity = BrasaVia.getInstance();
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			// a pinch is the scale listener's
			if (!activity.isScaling && ev.getPointerCount() == 1) {
				// The content follows the finger: moving it 30 px left raises scrollX by 30.
				// scroll keeps the result inside the content.
				scroll(getScrollX() + (int) (lastX - ev.getX()), getScrollY() + (int) (lastY - ev.getY()));
			}
			break;
		case MotionEvent.ACTION_UP:
			// Velocities are in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			int velocityY = (int) velocityTracker.getYVelocity();
			if (!activity.pagingEnabled && (Math.abs(velocityX) > minimumFlingVelocity || Math.abs(velocityY) > minimumFlingVelocity)) {
				// Velocities are negated because a finger moving right scrolls toward smaller x.
				// The bounds keep the fling inside the content.
				mScroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, maxScrollX(), 0, maxScrollY());
				postOnAnimation(animation);
				// Reports the final x and duration that the fling has just computed.
				activity.fling(mScroller.getFinalX(), mScroller.getDuration());
			}
			if (activity.pagingEnabled && activity.pages.length > 0) {
				// the page a fling picked, else the nearest page (or pair, which starts at an odd page)
				float position = getScrollX() / (activity.slotWidth * activity.actualScale);
				int pageId = flingPageId >= 0 ? flingPageId : Math.round(position);
				// With two pages shown, an even nearest page moves to the odd page on the side
				// where the scroll lies. Position 3.6 rounds to 4 and becomes 3; position 4.2
				// becomes 5. Page 0 stays alone.
				if (flingPageId < 0 && activity.numberPagesToShow == 2 && pageId > 0 && pageId % 2 == 0) {
					pageId += position < pageId ? -1 : 1;
				}
				smoothScrollTo((int) (pageId * activity.slotWidth * activity.actualScale), getScrollY());
				// a tap leaves the page where it is and turns nothing
				if (mScroller.getFinalX() != mScroller.getStartX()) {
					activity.fling(mScroller.getFinalX(), mScroller.getDuration());
				}
			}
			// Cleared so the next gesture starts without a chosen page.
			flingPageId = -1;
			// Recycled on UP and CANCEL, and obtained again at the next event.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Kept for every event, so each move scrolls by the distance since the previous event.
		lastX = ev.getX();
		lastY = ev.getY();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
