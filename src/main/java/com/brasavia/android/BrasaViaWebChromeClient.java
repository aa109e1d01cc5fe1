package com.brasavia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import com.brasavia.android.translate.Translator;

/**
 * The page's alert and confirm as native dialogs. The titles and the confirm's callback are the
 * ones that the activity's localAlert and localConfirm set just before; each is read once and
 * cleared, so that a later alert or confirm of the page's own does not reuse them.
 */
public class BrasaViaWebChromeClient extends WebChromeClient {

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		BrasaVia activity = BrasaVia.getInstance();
		String title = activity.alertTitle;
		// Cleared before the dialog shows, so only this alert uses the title.
		activity.alertTitle = "";
		// Not cancelable, so the dialog closes only through a button and the JsResult is always
		// answered.
		new AlertDialog.Builder(view.getContext())
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(Translator.getInstance().confirmOK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		BrasaVia activity = BrasaVia.getInstance();
		String title = activity.confirmTitle;
		// Read into a final before it is cleared, for the button's listener.
		final String callback = activity.confirmCallback;
		activity.confirmTitle = "";
		activity.confirmCallback = "";
		new AlertDialog.Builder(view.getContext())
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(Translator.getInstance().confirmOK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
					// An empty callback means there is none to run.
					if (!callback.equals("")) {
						BrasaVia.executeJavascript(callback);
					}
				}
			})
			.setNegativeButton(Translator.getInstance().confirmCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel runs no callback.
					result.cancel();
				}
			}).show();
		return true;
	}
}
