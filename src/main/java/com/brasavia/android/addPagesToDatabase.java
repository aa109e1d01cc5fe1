package com.brasavia.android;

import android.graphics.BitmapFactory;
import com.brasavia.android.callback.Callback;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * After a multi-zip download, hands the page images that came with it to the page as
 * xc_insertImage rows. filenamesPlusPageId is "<name>pageID<id>,…"; the images of the page
 * <name> are the files of the folder <name> that the zip unpacked into folder, and its page id
 * is the one the activity keeps for that name in pItemsId. A failed download hands none and
 * answers the lun with the error flag, as a failed xcj_loadZippedImages does.
 */
public class addPagesToDatabase implements Callback {

	private final String filenamesPlusPageId;
	private final String folder;
	private final String lun;

	public addPagesToDatabase(String filenamesPlusPageId, String folder, String lun) {
		this.filenamesPlusPageId = filenamesPlusPageId;
		this.folder = folder;
		this.lun = lun;
	}

	@Override
	public void call(boolean error) {
		if (error) {
			// Both finished calls carry the error flag. The lun passes through jsText because it
			// sits inside '…'.
			BrasaVia.executeJavascript(String.format("xc_msg_process_finished('%s',true); xc_ajax_process_finished('%s',true);",
					BrasaVia.jsText(lun), BrasaVia.jsText(lun)));
			return;
		}
		BrasaVia activity = BrasaVia.getInstance();
		ArrayList<String> rows = new ArrayList<String>();
		for (String item : filenamesPlusPageId.split(",")) {
			// Takes the text before the first "pageID": "p3pageID7" gives "p3". The id after it is
			// not used; pItemsId supplies it.
			String name = item.split("pageID")[0];
			addImageRows(rows, activity.pItemsId.get(name), new File(folder, name), activity.getFilesDir());
		}
		insertRows(rows, lun);
	}

	/**
	 * Adds the rows of the images in pageFolder, which lies in storage; the page knows them as
	 * "." + their path under storage.
	 */
	static void addImageRows(List<String> rows, String pageId, File pageFolder, File storage) {
		String[] files = pageFolder.list();
		// A missing or unreadable folder adds no rows.
		if (files == null)
			return;
		// Sorted so a page's rows come in name order; list() gives no set order.
		Arrays.sort(files);
		String storagePath = storage.getAbsolutePath();
		// storage must be a prefix of pageFolder: storage /s with folder /s/issue/p3 gives
		// "/issue/p3/".
		String localUrl = pageFolder.getAbsolutePath().substring(storagePath.length()) + "/";
		for (String fileName : files) {
			String row = imageRow(pageId, storagePath, localUrl, fileName);
			if (row != null)
				rows.add(row);
		}
	}

	/**
	 * The images-table row of one extracted file, typed by its suffix as extractZippedImages
	 * types them, or null when it is no page image.
	 */
	static String imageRow(String pageId, String storage, String localUrl, String fileName) {
		String type = "";
		// The suffix sets the type: the text layer is LT, graph.jpg is LG and low.jpg is LL. Any
		// other file is skipped.
		if (fileName.endsWith("pagetext.pdf") || fileName.endsWith("text.gif"))
			type = "LT";
		else if (fileName.endsWith("graph.jpg"))
			type = "LG";
		else if (fileName.endsWith("low.jpg"))
			type = "LL";
		if (type.equals(""))
			return null;
		// A PDF is not decoded, so its size stays 100×100.
		int outWidth = 100, outHeight = 100;
		if (!fileName.endsWith("pagetext.pdf")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the bounds, with no pixels loaded. A file that can't be decoded reports
			// -1 for both sizes.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(storage + localUrl + fileName, options);
			outWidth = options.outWidth;
			outHeight = options.outHeight;
		}
		return String.format("INSERT INTO images (pageId, type, base64image, sizeX, sizeY) VALUES ('%s', '%s', '%s', '%s', '%s')",
				BrasaVia.sqlText(pageId), type, BrasaVia.sqlText("." + localUrl + fileName), outWidth, outHeight);
	}

	/**
	 * Hands the rows to the page, the last one carrying the lun; with no rows, confirms the lun.
	 */
	static void insertRows(List<String> rows, String lun) {
		// With nothing to insert, the lun is confirmed without the error flag, so the page doesn't
		// wait.
		if (rows.isEmpty()) {
			BrasaVia.getInstance().confirmToJavascript(lun, false);
			return;
		}
		for (int i = 0; i < rows.size(); i++) {
			// Only the last call carries the lun; the others pass "", so the page finishes once,
			// after every row.
			BrasaVia.executeJavascript(String.format("xc_insertImage(\"%s\", '%s');",
					BrasaVia.jsText(rows.get(i)), BrasaVia.jsText(i == rows.size() - 1 ? lun : "")));
		}
	}
}
