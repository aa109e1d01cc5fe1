package com.brasavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.robolectric.annotation.GraphicsMode;

/** The web app's page part: pages laid out, images written where an issue keeps them, touches. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public abstract class PageTestBase extends AppTestBase {

	/** Pages (frame 100x150: 80x120 slots) in a 320x240 window at 10,20, one page shown: scale 2. */
	protected void pages(String ids, String doubleTrucks) {
		// The slot size of 80x120 and the window height of 240 give the stated scale: 240 / 120 =
		// 2.
		local("local://pageloader_init?pageIds=" + ids + "&doubleTruck=" + doubleTrucks + "&frameWidth=100&frameHeight=150&lun=1");
		// The coordinates are x 10, y 20, width 320, height 240, then the one shown page the class
		// comment gives.
		local("local://pageloader_window?coordinates=10,20,320,240,1&lun=2");
	}

	/** Pages 11..17, 12 a double truck: slots 11, 12, -1, 13 … 17. */
	protected void pages() {
		launch();
		pages("11,12,13,14,15,16,17", "0,1,0,0,0,0,0");
	}

	protected PageView slot(int id) {
		return (PageView) app.midResView.findViewById(id);
	}

	/** Writes an image into the issue folder; returns its name as the page gives it. */
	protected String image(String name) throws Exception {
		File file = new File(app.dataStorage + "newsmemvol/p/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 2x3 PNG, so the page has a decodable image whose size shows up in drawn().
			Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// This is the same relative path with each slash encoded as %2F, the form the page passes
		// back.
		return ".%2Fnewsmemvol%2Fp%2F" + name;
	}

	/** What the view draws: the images drawn and their places. */
	protected static String drawn(View view) {
		// createBitmap rejects a zero size, so a view not yet laid out still gets a 1x1 bitmap.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// The description lists the bitmaps drawn into the shot, which depends on the LEGACY
		// graphics mode set on the class.
		return shadowOf(shot).getDescription();
	}

	protected static void later(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private long downTime;

	/** A touch on the pages' scroll view, time ms after the first finger went down, one x, y pair per finger. */
	protected void touch(int action, long time, float... xy) {
		if (action == MotionEvent.ACTION_DOWN) {
			// Only a DOWN sets the time, so later MOVE and UP events share it; a gesture not begun
			// with DOWN reuses the last one.
			downTime = SystemClock.uptimeMillis();
		}
		// An odd trailing value has no pair and is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The action goes through as given, so a second finger's POINTER_DOWN must carry its index
		// bits from the caller.
		app.myScrollView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Idling runs whatever the scroll view posted before the test asserts.
		idle();
	}
}
