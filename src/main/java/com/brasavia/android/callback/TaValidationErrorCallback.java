package com.brasavia.android.callback;

import com.brasavia.android.BrasaVia;

/**
 * Run when the server refused a download because the reader's subscription did not validate:
 * relaunches the subscription page through the activity's message 9.
 */
public class TaValidationErrorCallback implements Callback {

	@Override
	public void call(boolean error) {
		// The error flag is not read: every call relaunches the subscription page.
		BrasaVia.getInstance().sendMainThreadMessage(9, null);
	}
}
