package com.brasavia.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.brasavia.android.util.DebugLog;

/**
 * The option page (login, subscription, store, settings): a WebView that loads the "url" extra,
 * whose "local" URLs and dialogs go through the activity's own clients. While it is alive it is
 * in the Registry under its class name. Closing it closes the app when the activity's
 * killFromOptionPage is set; otherwise the activity is told through its message 10.
 */
public class OptionPage extends Activity {

	static final String REGISTRY_NAME = "com.brasavia.android.OptionPage";

	public WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// The activity's own clients, so "local" URLs reach handleLocal and dialogs use the titles
		// set by localAlert and localConfirm.
		webView.setWebViewClient(new BrasaViaWebViewClient());
		webView.setWebChromeClient(new BrasaViaWebChromeClient());
		setContentView(webView);
		// Registered before the page loads, so the activity can reach it as soon as the page calls
		// back.
		Registry.getInstance().register(REGISTRY_NAME, this);
		String url = getIntent().getStringExtra("url");
		DebugLog.log("D", "OptionPage loading " + url);
		webView.loadUrl(url);
	}

	/**
	 * Hands the activity's word ("deleteLocalStorage", "confirmLoadLast" or a savedIssueResults
	 * URL) to the page, as xcj_loadUrlFromBrasaVia('word').
	 */
	public void loadUrlFromBrasaVia(String word) {
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash added for a quote and end the string early. E.g. a'b becomes a\'b. The try
		// keeps a page without the function from raising an error.
		final String script = "javascript: try { xcj_loadUrlFromBrasaVia('" + word.replace("\\", "\\\\").replace("'", "\\'") + "') } catch (e) {  } ";
		// post runs the load on the UI thread, whichever thread calls this.
		webView.post(new Runnable() {
			public void run() {
				webView.loadUrl(script);
			}
		});
	}

	@Override
	public void onBackPressed() {
		BrasaVia activity = BrasaVia.getInstance();
		DebugLog.log("D", "OptionPageDebug closing, killFromOptionPage=" + activity.killFromOptionPage);
		if (activity.killFromOptionPage) {
			activity.finish();
		} else {
			activity.sendMainThreadMessage(10, null);
		}
		// The option page closes itself in both cases.
		finish();
	}

	@Override
	protected void onDestroy() {
		// A newer OptionPage may register in its onCreate before this one's onDestroy runs; it
		// stays registered.
		Registry.getInstance().unregister(REGISTRY_NAME, this);
		super.onDestroy();
	}
}
