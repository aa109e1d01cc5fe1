package com.brasavia.android;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

/**
 * The JavaScript interface "IssueProgressBar" over a progress bar drawn with the given drawable.
 * The page sets the progress in percent; the activity's message 4 shows it as text ("45%").
 */
public class ProgressBarViewController {

	public ProgressBar myProgressBarView;

	public ProgressBarViewController(ProgressBar progressBar, Drawable drawable) {
		myProgressBarView = progressBar;
		myProgressBarView.setIndeterminate(false);
		myProgressBarView.setProgressDrawable(drawable);
		// A maximum of 100 lets the page's percent go to the bar unchanged.
		myProgressBarView.setMax(100);
	}

	@JavascriptInterface
	public void showBar() {
		// JavaScript interface calls run on a WebView background thread, so the view is changed
		// through post.
		myProgressBarView.post(new Runnable() {
			public void run() {
				myProgressBarView.setVisibility(View.VISIBLE);
			}
		});
	}

	@JavascriptInterface
	public void hideBar() {
		myProgressBarView.post(new Runnable() {
			public void run() {
				myProgressBarView.setVisibility(View.GONE);
			}
		});
	}

	@JavascriptInterface
	public void setProgress(final int percent) {
		myProgressBarView.post(new Runnable() {
			public void run() {
				myProgressBarView.setProgress(percent);
			}
		});
		// Sent at once, not inside the post; e.g. 45 is shown as "45%".
		BrasaVia.getInstance().sendMainThreadMessage(4, percent + "%");
	}
}
