package com.brasavia.android.callback;

/**
 * A step that a DownloadFileTask runs when it ends, on the main thread: error is true when the
 * download failed. The callbacks given to registerCallback run either way, those given to
 * registerErrorCallback only on failure.
 */
public interface Callback {
	/**
	 * error is true when the download failed and false otherwise.
	 */
	void call(boolean error);
}
