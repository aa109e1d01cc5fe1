package com.brasavia.android.callback;

import com.brasavia.android.BrasaVia;

/**
 * Confirms a lun to the page with the error flag. downloadDatabase halts the app's confirmations
 * while it downloads, so this turns them on again first.
 */
public class ConfirmToJavascriptCallback implements Callback {

	private final String lun;

	public ConfirmToJavascriptCallback(String lun) {
		this.lun = lun;
	}

	@Override
	public void call(boolean error) {
		BrasaVia activity = BrasaVia.getInstance();
		// Turned back on before confirming, or this confirmation would be held like the ones
		// downloadDatabase halted.
		activity.haltJSConfirm = false;
		activity.confirmToJavascript(lun, error);
	}
}
