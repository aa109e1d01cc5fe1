package com.brasavia.android;

import android.content.Context;
import android.util.AttributeSet;

/** The startup screen of main.xml shown in landscape. */
public class StartupViewControllerLandscape extends StartupViewController {

	/**
	 * Draws exactly as StartupViewController; only the class name differs, for main.xml.
	 */
	public StartupViewControllerLandscape(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
