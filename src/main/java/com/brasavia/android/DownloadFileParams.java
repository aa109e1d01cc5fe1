package com.brasavia.android;

/**
 * What a DownloadFileTask fetches: the URL, the local file it goes to, and whether to extract it
 * ("1") or not ("0").
 */
public class DownloadFileParams {

	final String url;
	final String localFile;
	/**
	 * Compared with "1"; any other value means no extraction.
	 */
	final String unzip;

	public DownloadFileParams(String url, String localFile, String unzip) {
		this.url = url;
		this.localFile = localFile;
		this.unzip = unzip;
	}
}
