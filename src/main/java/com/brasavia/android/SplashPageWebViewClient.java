package com.brasavia.android;

import android.view.View;
import android.webkit.WebView;

/**
 * The landing page's client: its "local" URLs go to the activity as the bridge's do, and the
 * activity's splashProgress hides once the page has loaded.
 */
public class SplashPageWebViewClient extends BrasaViaWebViewClient {

	@Override
	public void onPageFinished(WebView view, String url) {
		// The parent client's handling runs first, then the progress view hides.
		super.onPageFinished(view, url);
		BrasaVia.getInstance().splashProgress.setVisibility(View.GONE);
	}
}
