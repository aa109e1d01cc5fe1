package com.brasavia.android;

import com.brasavia.android.util.BrasaViaUtil;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * xcj_loadFullPage: downloads the zipped full page that toLoad names to archive.zip in the page's
 * folder localUrl in dataStorage (the activity's downloadZippedImages), extracts it, and hands its
 * images to the page as xc_insertImage rows for pageId, the last one carrying the lun; an error
 * answers the lun with the error flag.
 */
public class LoadZippedFullPageThread extends Thread {

	private final String url;

	public LoadZippedFullPageThread(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		BrasaVia activity = BrasaVia.getInstance();
		Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
		String lun = params.get("lun");
		try {
			// The decoded folder goes into the image rows; downloadZippedImages gets it still
			// encoded.
			String localUrl = URLDecoder.decode(params.get("localUrl"), StandardCharsets.UTF_8);
			String zipFile = activity.downloadZippedImages(params.get("toLoad"), params.get("localUrl"));
			ArrayList<String> files = BrasaViaUtil.getFileListAndExtractAll(zipFile, activity.dataStorage, activity.localStorage);
			// Turned into an exception so that the catch answers the lun.
			if (files == null)
				throw new IOException("can't extract " + zipFile);
			ArrayList<String> rows = new ArrayList<String>();
			for (String fileName : files) {
				String row = addPagesToDatabase.imageRow(params.get("pageId"), activity.dataStorage, localUrl, fileName);
				// Files that imageRow gives no row for are left out.
				if (row != null)
					rows.add(row);
			}
			addPagesToDatabase.insertRows(rows, lun);
		} catch (Exception e) {
			// Both calls get the error flag true; lun goes through jsText before it goes into the
			// quoted script.
			BrasaVia.executeJavascript(String.format("xc_msg_process_finished('%s',true); xc_ajax_process_finished('%s',true);",
					BrasaVia.jsText(lun), BrasaVia.jsText(lun)));
		}
	}
}
