package com.brasavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the HTML file of its intent's Uri and, once the page is loaded, hands it to the
 * platform's PrintManager under the intent's "title".
 */
public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String title = getIntent().getStringExtra("title");
		WebView webView = new WebView(this);
		// The client is set before anything is loaded, so onPageFinished can't be missed. Printing
		// starts only once the page is there.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
				printManager.print(title, view.createPrintDocumentAdapter(title), new PrintAttributes.Builder().build());
			}
		});
		setContentView(webView);
		// readFile gives "" on failure, so an unreadable file still reaches the print dialog, as
		// an empty page.
		String html = HelperFileUtil.readFile(getIntent().getData().getPath());
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
