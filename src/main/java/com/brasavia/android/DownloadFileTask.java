/*
 * The caller creates the task with the dialog message, optionally registers a progress dialog,
 * registers any callbacks, then executes it with one DownloadFileParams; only params[0] is read.
 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and drive the dialog,
 * while doInBackground streams the body to disk and publishes whole percents. The Boolean result
 * is true only when the status was 200, the copy completed and, when unzip is "1", extraction
 * returned a list.
 */
package com.brasavia.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import com.brasavia.android.callback.Callback;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.DebugLog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file in the background, extracts it into its own folder when asked, shows its
 * progress in the registered dialog, then runs the callbacks with the error flag, and, when it
 * failed, the error callbacks too. The server refuses a download (a subscription that did not
 * validate) by answering anything but 200, which is handled as every failed download is.
 */
public class DownloadFileTask extends AsyncTask<DownloadFileParams, Integer, Boolean> {

	private final String message;
	private ProgressDialog progressDialog = null;
	private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
	private final ArrayList<Callback> errorCallbacks = new ArrayList<Callback>();

	public DownloadFileTask(String message) {
		this.message = message;
	}

	public void registerProgressBar(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void registerCallback(Callback callback) {
		callbacks.add(callback);
	}

	public void registerErrorCallback(Callback callback) {
		errorCallbacks.add(callback);
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(DownloadFileParams... params) {
		DownloadFileParams download = params[0];
		DebugLog.log("DownloadFileTask", "downloading " + download.url + " to " + download.localFile);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(download.url).openConnection();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				DebugLog.logError("DownloadFileTask", "server answered " + code + " for " + download.url);
				connection.disconnect();
				return false;
			}
			int length = connection.getContentLength();
			File file = new File(download.localFile);
			// localFile must name a path with a parent folder; any missing folders on that path
			// are created here.
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// done is a long so that done * 100 cannot overflow on large files.
			long done = 0;
			int percent = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// getContentLength gives -1 when the server sends no length, and then no progress
				// is published. Otherwise progress is published only when the whole percent
				// changes: of 200,000 bytes, 5,000 gives 2 and 6,000 gives 3.
				if (length > 0 && done * 100 / length != percent) {
					percent = (int) (done * 100 / length);
					publishProgress(percent);
				}
			}
			out.close();
			in.close();
			connection.disconnect();
			if (download.unzip.equals("1")) {
				// The archive is extracted into its own folder, passed as both target folders; a
				// null file list counts as a failed download.
				String folder = file.getParent() + File.separator;
				return BrasaViaUtil.getFileListAndExtractAll(download.localFile, folder, folder) != null;
			}
			return true;
		} catch (IOException e) {
			DebugLog.logError("DownloadFileTask", "download of " + download.url + " failed: " + e);
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progressDialog != null) {
			progressDialog.setProgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		for (Callback callback : callbacks) {
			// Callbacks receive the error flag, so true means the download failed.
			callback.call(!downloaded);
		}
		if (!downloaded) {
			// Error callbacks run only on failure, after the ordinary callbacks.
			for (Callback callback : errorCallbacks) {
				callback.call(true);
			}
		}
	}
}
