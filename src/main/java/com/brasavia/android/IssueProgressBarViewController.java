package com.brasavia.android;

import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

/** The "IssueProgressBar" interface on tablets, over the issue progress spinner of main.xml. */
public class IssueProgressBarViewController extends ProgressBarViewController {

	/**
	 * Adds nothing to ProgressBarViewController; it gives the tablet spinner a type of its own.
	 */
	public IssueProgressBarViewController(ProgressBar progressBar, Drawable drawable) {
		super(progressBar, drawable);
	}
}
