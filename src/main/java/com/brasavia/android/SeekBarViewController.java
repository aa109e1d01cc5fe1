package com.brasavia.android;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.SeekBar;
import com.telsavio.gridview.app.R;

/**
 * The JavaScript interface "SeekBar": the page seek bar of main.xml (progress 0..1000), shown and
 * hidden by the page; its moves go to the activity, which listens to it.
 */
public class SeekBarViewController {

	private final View container;
	private final SeekBar seekBar;

	public SeekBarViewController() {
		BrasaVia activity = BrasaVia.getInstance();
		// findViewById finds these views only once main.xml is the activity's content view.
		container = activity.findViewById(R.id.seek_bar_container);
		seekBar = (SeekBar) activity.findViewById(R.id.page_seek_bar);
		// The activity gets the bar's moves.
		seekBar.setOnSeekBarChangeListener(activity);
	}

	@JavascriptInterface
	public void showBar() {
		// JavaScript interface calls run on a WebView background thread, so visibility is changed
		// through post.
		container.post(new Runnable() {
			public void run() {
				container.setVisibility(View.VISIBLE);
			}
		});
	}

	@JavascriptInterface
	public void hideBar() {
		container.post(new Runnable() {
			public void run() {
				container.setVisibility(View.GONE);
			}
		});
	}

	@JavascriptInterface
	public void setProgress(final int progress) {
		// Posted for the same reason; progress ranges 0..1000.
		seekBar.post(new Runnable() {
			public void run() {
				seekBar.setProgress(progress);
			}
		});
	}
}
