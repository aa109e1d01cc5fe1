package com.brasavia.android;

import android.graphics.Color;

/**
 * The colour of the page highlights: the one that the params' "highlight" gives, or a
 * translucent yellow.
 */
public class HighlightColor {

	public final int color;

	public HighlightColor(int alpha, int red, int green, int blue) {
		color = Color.argb(alpha, red, green, blue);
	}

	public HighlightColor() {
		// Alpha 80 of 255 is about a third opaque, so the page shows through.
		this(80, 255, 255, 0);
	}
}
