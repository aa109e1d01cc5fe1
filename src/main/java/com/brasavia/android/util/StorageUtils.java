package com.brasavia.android.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

/**
 * Free space on the internal storage and the SD card, the app's folder on the card, and the
 * deletion of folders.
 */
public class StorageUtils {

	/** The card has room for issues when at least this many KB are free (300 MB, as internally). */
	private static final long SD_MIN_FREE_KB = 307201;

	/** Free internal storage below kiloBytes KB. */
	public static boolean internalMemoryLessThan(BigInteger kiloBytes) {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Bytes are turned into whole KB, rounded down. For example, 1,536,000 bytes free is 1500
		// KB.
		return BigInteger.valueOf(stat.getAvailableBytes() / 1024).compareTo(kiloBytes) < 0;
	}

	public static boolean SDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean checkSdAvailableSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// With exactly 300 MB (307,200 KB) free this is still false; at least one more KB is
		// needed.
		return stat.getAvailableBytes() / 1024 >= SD_MIN_FREE_KB;
	}

	/** The app's folder on external storage: Android/data/applicationId/files. */
	public static String getExternalStoragePath(String applicationId) {
		File folder = new File(Environment.getExternalStorageDirectory(),
				"Android" + File.separator + "data" + File.separator + applicationId + File.separator + "files");
		// The path is returned whether or not mkdirs could create the folder.
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/** Deletes each folder with all it holds. */
	public static void deleteFolders(List<String> folders) {
		for (String folder : folders) {
			delete(new File(folder));
		}
	}

	private static void delete(File file) {
		// listFiles is null for a plain file or an unreadable folder, which ends the recursion.
		// Children go first because delete() removes a folder only once it is empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// A failed delete is ignored, and whatever couldn't be removed stays in place.
		file.delete();
	}
}
