/*
 * Builds a full-screen dialog that holds the ad image with a close mark over it, shows the dialog
 * and, for a positive duration, posts a delayed dismiss on the main looper.
 */
package com.brasavia.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.androidquery.AQuery;
import com.brasavia.android.util.DebugLog;
import java.net.URLDecoder;

/**
 * A splash ad: the image over the whole app; a tap opens tapUrl in the browser. It closes after
 * durationMs, or, with 0, when the reader closes it (its close mark or Back). The URLs come as the
 * params hold them, URL-encoded.
 */
public class SplashAd {

	private final String imageUrl;
	private final String tapUrl;
	/**
	 * Milliseconds before the dialog dismisses itself; 0 or a negative value posts no timer.
	 */
	private final int durationMs;

	public SplashAd(String imageUrl, String tapUrl, int durationMs) {
		this.imageUrl = imageUrl;
		this.tapUrl = tapUrl;
		this.durationMs = durationMs;
	}

	public void show() {
		final BrasaVia activity = BrasaVia.getInstance();
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout layout = new FrameLayout(activity);
		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null or empty tapUrl turns the image tap into a plain close.
				if (tapUrl != null && !tapUrl.equals("")) {
					// The stored URL is decoded first, so %3F becomes ? and + becomes a space; the
					// decoded URL is then handed to whichever activity views it.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(tapUrl))));
				}
				dialog.dismiss();
			}
		});
		layout.addView(image);
		TextView close = new TextView(activity);
		close.setText("X");
		close.setTextColor(Color.WHITE);
		close.setTextSize(24);
		close.setPadding(30, 20, 30, 20);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Added after the image, so the FrameLayout draws it on top, pinned to the top right
		// corner.
		layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		dialog.setContentView(layout);
		// AQuery fetches the decoded image into the view in the background, so the dialog may show
		// before the picture appears.
		new AQuery(activity).id(image).image(URLDecoder.decode(imageUrl));
		DebugLog.log("D", "SplashAd showing " + imageUrl + " for " + durationMs + " ms");
		dialog.show();
		if (durationMs > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			}, durationMs);
		}
	}
}
