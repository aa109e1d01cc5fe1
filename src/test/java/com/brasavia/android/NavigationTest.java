/*
 * Checks how the paged scroll view turns pages: by commands, the page and section buttons, the
 * bottom seek bar, fast and slow drags, and the section slider popup fed from an issue database.
 * Each page slot is 160 px wide, so page index i sits at scroll x = i * 160, and the page shown is
 * checked through the latest xc_pageShow call. The issue, page count and popup live in static
 * fields of the activity class, which the @After method resets so one test's issue does not leak
 * into the next.
 */
package com.brasavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.telsavio.gridview.app.R;
import java.io.File;
import java.net.URLEncoder;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends PageTestBase {

	@After
	public void forgetTheIssue() {
		// Static fields survive between tests in the same run; without this reset the next test
		// would start with this one's database and page count.
		BrasaVia.dbToLoadFrom = "";
		BrasaVia.numOfPagesInDb = -1;
		BrasaVia.popupIsShowing = false;
	}

	private static String shown() {
		return loadedUrl("xc_pageShow(");
	}

	@Test
	public void pagesTurnByCommandButtonsSeekBarAndFling() {
		launch();
		pages("1,2,3,4,5,6,7", "0,0,0,0,0,0,0");
		local("local://xc_scrollToPage?pageId=5&lun=3");
		assertTrue(shown().contains("xc_pageShow(5,5,false)"));
		// Page 5 is index 4, so scroll x is 4 * 160 = 640.
		assertEquals(4 * 160, app.myScrollView.getScrollX());
		assertNotNull(loadedUrl("xc_msg_process_finished(3,false)"));
		local("local://showPage?pageid=2");
		assertTrue(shown().contains("xc_pageShow(2,2,false)"));
		app.findViewById(R.id.scroll_forward_page_button).performClick();
		idle();
		assertTrue(shown().contains("xc_pageShow(3,3,false)"));
		later(1000);
		app.findViewById(R.id.scroll_back_page_button).performClick();
		idle();
		assertTrue(shown().contains("xc_pageShow(2,2,false)"));
		app.findViewById(R.id.scroll_forward_section_button).performClick();
		idle();
		assertNotNull(loadedUrl("xc_scrollForwardSection(2)"));

		SeekBar bar = app.findViewById(R.id.page_seek_bar);
		// Moving the seek bar only asks the web app for the section label; the page changes only
		// once tracking stops.
		bar.setProgress(500);
		idle();
		assertNotNull(loadedUrl("xcj_getCatLocalSection(4)"));
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertTrue(shown().contains("xc_pageShow(4,4,false)"));

		// a drag to the left, let go fast: the next page
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 20, 60, 100);
		touch(MotionEvent.ACTION_MOVE, 40, 20, 100);
		assertNotNull(loadedUrl("xc_scrollViewWillBeginDragging()"));
		// Page 4 sat at 3 * 160 = 480 and the finger has moved 100 - 20 = 80 px, so the view
		// follows it to 560 before letting go.
		assertEquals(3 * 160 + 80, app.myScrollView.getScrollX());
		touch(MotionEvent.ACTION_UP, 50, 20, 100);
		assertTrue(shown().contains("xc_pageShow(5,5,false)"));
		later(1000);
		// After settling, page 5 rests at 4 * 160.
		assertEquals(4 * 160, app.myScrollView.getScrollX());
	}

	@Test
	public void aSwipeStandsOnThePageItTurnsTo() {
		launch();
		pages("1,2,3,4,5,6,7", "0,0,0,0,0,0,0");
		local("local://showPage?pageid=2");
		touch(MotionEvent.ACTION_DOWN, 0, 140, 100);
		touch(MotionEvent.ACTION_MOVE, 20, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 40, 60, 100);
		touch(MotionEvent.ACTION_UP, 50, 60, 100);
		assertTrue(shown().contains("xc_pageShow(3,3,false)"));
		// pageViewed must follow the swipe, or the next button press would turn from page 2
		// instead of 3.
		assertEquals("3", app.pages[app.pageViewed]);
		later(1000);
		app.findViewById(R.id.scroll_forward_page_button).performClick();
		idle();
		assertTrue(shown().contains("xc_pageShow(4,4,false)"));
	}

	/** A drag to the left by dx that stops before the finger lets go. */
	private void slowDrag(int dx) {
		// Cleared so the checks after a drag see only calls made during it.
		RecordingWebView.loaded.clear();
		touch(MotionEvent.ACTION_DOWN, 0, 150, 100);
		touch(MotionEvent.ACTION_MOVE, 500, 150 - dx, 100);
		touch(MotionEvent.ACTION_MOVE, 1000, 150 - dx, 100);
		touch(MotionEvent.ACTION_UP, 1500, 150 - dx, 100);
		later(1000);
	}

	@Test
	public void aSlowDragSettlesOnTheNearestPageUnlessZoomedIn() {
		launch();
		pages("1,2,3,4,5,6,7", "0,0,0,0,0,0,0");
		local("local://showPage?pageid=2");
		// 53 px is under half of a 160 px slot, so the view falls back to page 2 at 160.
		slowDrag(53);
		assertEquals(160, app.myScrollView.getScrollX());
		assertTrue(shown().contains("xc_pageShow(2,2,false)"));
		// 107 px is over half a slot, so it settles one page on, at 320.
		slowDrag(107);
		assertEquals(320, app.myScrollView.getScrollX());
		assertTrue(shown().contains("xc_pageShow(3,3,false)"));

		local("local://xc_setZoom?pageId=3&x=10&y=20&w=40&h=30&lun=5");
		later(1000);
		int x = app.myScrollView.getScrollX();
		slowDrag(53);
		// Zoomed in, the drag moves the view by exactly its 53 px and no snapping to a page
		// happens.
		assertEquals(x + 53, app.myScrollView.getScrollX());
	}

	@Test
	public void sectionButtonsOpenASliderLabelledFromTheIssueDatabase() throws Exception {
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1&showSlider=1");
		File issue = new File(content, "p.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(issue, null);
		db.execSQL("CREATE TABLE pages (page INTEGER, edition TEXT, filename TEXT)");
		// The labels checked below come from these rows: 2 A at the start and 1 B at slider
		// progress 3.
		for (Object[] row : new Object[][] {{2, "A"}, {1, "B"}, {1, "A"}}) {
			ContentValues values = new ContentValues();
			values.put("page", (Integer) row[0]);
			values.put("edition", (String) row[1]);
			values.put("filename", "x");
			db.insert("pages", null, values);
		}
		db.close();
		launch();
		local("local://xcj_loadDatabase?toLoad=" + URLEncoder.encode("http://brasavia.test/p.db", "UTF-8")
				+ "&localUrl=.%2Fnewsmemvol%2Fp%2Fp.db&lun=9");
		assertNotNull(awaitUrl("xc_msg_process_finished(9,false)"));
		// the app starts again: the slider reads the issue last loaded
		RecordingWebView.loaded.clear();
		launchFromSplash();
		pages("1,2,3", "0,0,0");
		local("local://xc_scrollToPage?pageId=2");

		app.findViewById(R.id.scroll_back_section_button).performClick();
		TextView number = BrasaVia.popupLayout.findViewById(R.id.pageNum);
		TextView name = BrasaVia.popupLayout.findViewById(R.id.pageName);
		assertEquals("2 A", number.getText() + " " + name.getText());
		SeekBar slider = BrasaVia.popupLayout.findViewById(R.id.seekBar);
		assertEquals(3, slider.getMax());
		// Moving the slider relabels at once; the page only changes when tracking stops.
		slider.setProgress(3);
		assertEquals("1 B", number.getText() + " " + name.getText());
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		idle();
		assertTrue(shown().contains("xc_pageShow(3,3,false)"));
		BrasaVia.popupLayout.findViewById(R.id.closeButton).performClick();
		assertFalse(BrasaVia.popupIsShowing);
	}

	@Test
	public void sliderOpensWithTheIssueLoadedInThisSession() throws Exception {
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1&showSlider=1");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(content, "s.db"), null);
		db.execSQL("CREATE TABLE pages (page INTEGER, edition TEXT, filename TEXT)");
		db.execSQL("INSERT INTO pages VALUES (1, 'A', 'x'), (2, 'A', 'x')");
		db.close();
		launch();
		local("local://xcj_loadDatabase?toLoad=http%3A%2F%2F" + app.getString(R.string.serverName)
				+ "%2Fs.db&localUrl=.%2Fnewsmemvol%2Fs%2Fs.db&lun=4");
		assertNotNull(awaitUrl("xc_msg_process_finished(4,false)"));
		pages("1,2", "0,0");
		app.findViewById(R.id.scroll_back_section_button).performClick();
		assertTrue(BrasaVia.popupIsShowing);
		// Max 2 matches the two rows of the database loaded in this session.
		assertEquals(2, ((SeekBar) BrasaVia.popupLayout.findViewById(R.id.seekBar)).getMax());

		// the activity restarts with the slider open: the new one opens it again
		View open = BrasaVia.popupLayout;
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=5&showSlider=1");
		controller.pause().resume();
		// The pause and resume make the app start an activity; that intent builds the second
		// instance.
		BrasaVia again = Robolectric.buildActivity(BrasaVia.class, shadowOf(app).getNextStartedActivity()).setup().get();
		again.findViewById(R.id.scroll_back_section_button).performClick();
		// The reopened popup is a new layout, not the one the first instance left in the static
		// field.
		assertNotSame(open, BrasaVia.popupLayout);
	}
}
