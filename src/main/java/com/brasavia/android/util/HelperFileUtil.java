package com.brasavia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reading, copying and linking files, and reading a URL's body in a given charset.
 */
public class HelperFileUtil {

	/** The file's text (UTF-8), "" when it can't be read. */
	public static String readFile(String path) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// copy() closes the FileInputStream even when reading fails. A missing file throws
			// FileNotFoundException, which is an IOException, so the caller gets "".
			copy(new FileInputStream(path), out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			DebugLog.logError("HelperFileUtil", "could not read " + path + ": " + e);
			return "";
		}
	}

	/** Copies in to out and closes both. */
	public static void writeFile(InputStream in, OutputStream out) {
		// A failure is only logged, so the caller can't tell a partial copy from a full one.
		try {
			copy(in, out);
		} catch (IOException e) {
			DebugLog.logError("HelperFileUtil", "copy failed: " + e);
		}
	}

	/** Copies in to out and closes both, reporting a failure. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Nested finally: out is closed even when closing in throws.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/** Makes link a symbolic link to target, creating the link's folders. */
	public static void makeSymLink(String target, String link) {
		try {
			new File(link).getParentFile().mkdirs();
			// Files.createSymbolicLink throws when link already exists, so an existing link is
			// left as it is and the failure is only logged.
			Files.createSymbolicLink(Paths.get(link), Paths.get(target));
		} catch (Exception e) {
			DebugLog.logError("HelperFileUtil", "could not link " + link + " to " + target + ": " + e);
		}
	}

	/** The body of url read in charset, "" when it can't be read. */
	public static String downloadStreamFromURLWithCharset(String url, String charset) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is buffered before decoding, so a multi-byte character split across
			// two reads still decodes whole.
			copy(new URL(url).openStream(), out);
			return out.toString(charset);
		} catch (IOException e) {
			DebugLog.logError("HelperFileUtil", "could not download " + url + ": " + e);
			return "";
		}
	}
}
