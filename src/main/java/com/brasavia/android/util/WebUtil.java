package com.brasavia.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads: a URL's body as text, or into a file through a temporary file.
 */
public class WebUtil {

	/** The body of url (UTF-8), "" on any failure. */
	public static String readUrl(String url) {
		return HelperFileUtil.downloadStreamFromURLWithCharset(url, "UTF-8");
	}

	/** Downloads url into a temporary file in tempFolder, then moves it to target, creating its folders. */
	public static void saveUrl(String target, String url, File tempFolder) throws IOException {
		// The download goes to a temporary file first, so target is replaced only once the whole
		// body is written.
		File temp = File.createTempFile("download", ".tmp", tempFolder);
		try {
			HelperFileUtil.copy(new URL(url).openStream(), new FileOutputStream(temp));
			File targetFile = new File(target);
			targetFile.getParentFile().mkdirs();
			Files.move(temp.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move temp no longer exists and delete() just returns false. After
			// a failure it removes the partial download.
			temp.delete();
		}
	}

	/** saveUrl, false on any failure. */
	public static boolean saveImage(String url, String target, File tempFolder) {
		try {
			saveUrl(target, url, tempFolder);
			return true;
		} catch (Exception e) {
			DebugLog.logError("WebUtil", "could not save " + url + ": " + e);
			return false;
		}
	}
}
