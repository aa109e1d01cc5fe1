package com.brasavia.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The bridge from a page to the activity: a URL that starts with "local" goes to
 * BrasaVia.handleLocal and is not loaded; any other loads as usual.
 */
public class BrasaViaWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// true keeps the WebView from loading the URL; false lets it load as usual.
		if (url.startsWith("local")) {
			BrasaVia.getInstance().handleLocal(url);
			return true;
		}
		return false;
	}
}
