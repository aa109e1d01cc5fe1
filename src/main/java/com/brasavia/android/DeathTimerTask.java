package com.brasavia.android;

import com.brasavia.android.util.DebugLog;
import java.util.TimerTask;

/**
 * Run one second after the activity asked the page for its heartbeat: if the page has not
 * answered (javascriptExecDead is still set), the app's page is reloaded on the UI thread.
 */
public class DeathTimerTask extends TimerTask {

	@Override
	public void run() {
		DebugLog.log("D", "OptionPageDebug DeathTimerTask javascriptExecDead=" + BrasaVia.javascriptExecDead);
		if (BrasaVia.javascriptExecDead) {
			// The task runs on the Timer's thread, and the WebView must be used on the UI thread.
			BrasaVia.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					BrasaVia.myWebView.reload();
				}
			});
		}
	}
}
