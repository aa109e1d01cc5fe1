/*
 * Checks the commands that download page images and text layers, unpack zips into the files
 * directory and answer the page with xc_insertImage rows and xcj_loadImage_loaded calls. Fixtures
 * are real PNG and PDF files written under content; row() rebuilds the exact expected insert call,
 * and textLayer() runs the two-step flow of a zip load followed by a text layer request. Failing
 * downloads must answer with the error flag, and a local path leaving the files directory must
 * report size 0 by 0 and leave nothing there.
 */
package com.brasavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.telsavio.gridview.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class PageImagesTest extends AppTestBase {

	/**
	 * Expected local paths are built from this prefix; row() puts a dot before it.
	 */
	static final String PAGES = "/newsmemvol/p/1/";

	void png(String path) throws Exception {
		File file = new File(content, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 30 by 40 is the size every non-LT row expects.
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	void pdf(String path, boolean rotated) throws Exception {
		File file = new File(content, path);
		file.getParentFile().mkdirs();
		// A 200 by 100 page; rotate() gives it a rotation, which the rotated-layer test checks is
		// gone in pagetext_rotated.pdf.
		Rectangle size = new Rectangle(200, 100);
		Document doc = new Document(rotated ? size.rotate() : size);
		PdfWriter.getInstance(doc, new FileOutputStream(file));
		doc.open();
		doc.add(new Paragraph("Page one text"));
		doc.close();
	}

	static String row(String pageId, String type, String path, String lun) {
		return "xc_insertImage(\"INSERT INTO images (pageId, type, base64image, sizeX, sizeY) VALUES (\\'" + pageId
				+ "\\', \\'" + type + "\\', \\'." + PAGES + path + "\\', \\'" + (type.equals("LT") ? "100\\', \\'100" : "30\\', \\'40")
				+ "\\')\", '" + lun + "');";
	}

	/** Brings page p's zipped images, then asks for its text layer, which the server does not have. */
	String textLayer(String p, String zip) {
		local("local://xcj_loadZippedImages?toLoad=http%3A%2F%2Fbrasavia.test%2F" + zip + "&localUrl=" + PAGES + p
				+ "/&pageId=1&lun=3");
		// Waits for the row ending with lun 3, so the zip is unpacked before the text layer is
		// asked for.
		awaitUrl("'3');");
		local("local://xcj_loadImage?toLoad=http%3A%2F%2Fbrasavia.test%2Ftext.gif&localUrl=.%2Fnewsmemvol%2Fp%2F1%2F" + p
				+ "%2Ftext.gif&lun=4&obj=o&pageId=1&imgtype=LT&issue=i&filename=f");
		return awaitUrl("xcj_loadImage_loaded('4'");
	}

	@Test
	public void pageImagesAreDownloadedUnzippedAndHandedToThePageAsRows() throws Exception {
		pdf("z/pagetext.pdf", false);
		png("m/p2/p2low.jpg");
		png("m/p3/p3graph.jpg");
		png("f/p4graph.jpg");
		png("e/p9graph.jpg");
		launch();

		String loaded = textLayer("p1", "z.zip");
		assertNotNull(loadedUrl(row("1", "LT", "p1/pagetext.pdf", "3")));
		// The answer points at the local text.gif path but reports 200 by 100, the size of the PDF
		// page.
		assertEquals("javascript: try { xcj_loadImage_loaded('4','http://brasavia.test/text.gif','./newsmemvol/p/1/p1/text.gif','o',1,'LT','i','f',1,"
				+ "'{\"base64image\":\"./newsmemvol/p/1/p1/text.gif\",\"sizeX\":200,\"sizeY\":100}',1000); } catch (e) {  } ", loaded);

		local("local://xcj_loadMultiZippedImages?toLoad=http%3A%2F%2Fbrasavia.test%2Fm.zip&baseLocalUrl=" + PAGES
				+ "&filenamesPlusPageId=p2pageID2,p3pageID3&lun=5");
		// Of the two rows only the last carries lun 5; the first has it empty.
		assertNotNull(awaitUrl(row("2", "LL", "p2/p2low.jpg", "")));
		assertNotNull(awaitUrl(row("3", "LG", "p3/p3graph.jpg", "5")));

		local("local://xcj_loadFullPage?toLoad=http%3A%2F%2Fbrasavia.test%2Ff.zip&localUrl=%2Fnewsmemvol%2Fp%2F1%2Fp4%2F&pageId=4&lun=6");
		assertNotNull(awaitUrl(row("4", "LG", "p4/p4graph.jpg", "6")));

		// localUrl without the leading dot still yields rows with ./ before the path, since row()
		// adds it.
		local("local://xcj_loadZippedImages?toLoad=http%3A%2F%2Fbrasavia.test%2Fe.zip&localUrl=%2Fnewsmemvol%2Fp%2F1%2Fp9%2F&pageId=9&lun=11");
		assertNotNull(awaitUrl(row("9", "LG", "p9/p9graph.jpg", "11")));
	}

	@Test
	public void rotatedTextLayerIsFlippedBeforeItIsRead() throws Exception {
		pdf("r/pagetext.pdf", true);
		launch();
		String loaded = textLayer("p5", "r.zip");
		File flipped = new File(app.getFilesDir(), PAGES + "p5/pagetext_rotated.pdf");
		// Rotation 0 in the flipped copy, while the reported size stays 200 by 100.
		assertEquals(0, new PdfReader(flipped.getPath()).getPageRotation(1));
		assertEquals(loaded, true, loaded.contains("\"sizeX\":200,\"sizeY\":100}"));
	}

	@Test
	public void missingZipsAndPathsOutsideStorageAnswerWithTheErrorFlag() throws Exception {
		launch();
		local("local://xcj_loadZippedImages?toLoad=http%3A%2F%2Fbrasavia.test%2Fnone.zip&localUrl=" + PAGES + "p6/&pageId=6&lun=7");
		assertNotNull(awaitUrl("xc_msg_process_finished('7',true); xc_ajax_process_finished('7',true);"));
		local("local://xcj_loadFullPage?toLoad=http%3A%2F%2Fbrasavia.test%2Fnone.zip&localUrl=%2Fp7%2F&pageId=7&lun=8");
		assertNotNull(awaitUrl("xc_msg_process_finished('8',true); xc_ajax_process_finished('8',true);"));
		local("local://xcj_loadMultiZippedImages?toLoad=http%3A%2F%2F" + app.getString(R.string.serverName)
				+ "%2Fnone.zip&baseLocalUrl=" + PAGES + "&filenamesPlusPageId=p6pageID6&lun=10");
		assertNotNull(awaitUrl("xc_msg_process_finished('10',true); xc_ajax_process_finished('10',true);"));
		write("low.jpg", "x");
		// localUrl decodes to ./../out/low.jpg, outside the files directory.
		local("local://xcj_loadImage?toLoad=http%3A%2F%2Fbrasavia.test%2Flow.jpg&localUrl=.%2F..%2Fout%2Flow.jpg&lun=9&pageId=9");
		String loaded = awaitUrl("xcj_loadImage_loaded('9'");
		assertEquals(loaded, true, loaded.contains("',1,'{\"base64image\":\"./../out/low.jpg\",\"sizeX\":0,\"sizeY\":0}'"));
		assertEquals(false, new File(app.getFilesDir(), "../out/low.jpg").exists());
	}
}
