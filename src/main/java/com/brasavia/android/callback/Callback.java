package com.brasavia.android.callback;

/**
 * A step that a DownloadFileTask runs when it ends, on the main thread: error is false for the
 * callbacks given to registerCallback, true for those given to registerErrorCallback.
 */
public interface Callback {
	void call(boolean error);
}
