package com.brasavia.android;

import android.content.Context;
import android.util.AttributeSet;

/** The startup screen of main.xml shown in portrait. */
public class StartupViewControllerPortrait extends StartupViewController {

	/**
	 * Draws exactly as StartupViewController; only the class name differs, for main.xml.
	 */
	public StartupViewControllerPortrait(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
