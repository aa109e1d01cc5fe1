package com.brasavia.android;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript interface "WebViewScrollHandler": the page turns the WebView's own scrolling on
 * and off; while it is off the activity keeps the WebView's touches to one axis.
 */
public class WebViewScrollHandler {

	/**
	 * Off until the page enables it. volatile, since the bridge calls arrive on a thread other
	 * than the one that reads the flag.
	 */
	private volatile boolean scrollEnabled = false;

	@JavascriptInterface
	public void enableWebViewScroll() {
		scrollEnabled = true;
	}

	@JavascriptInterface
	public void disableWebViewScroll() {
		scrollEnabled = false;
	}

	public boolean webViewScrollEnabled() {
		return scrollEnabled;
	}
}
