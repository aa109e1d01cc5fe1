package com.brasavia.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The text layer of a page drawn as an image: the text of the first page of its pagetext.pdf,
 * read with iText and drawn in black on a transparent bitmap, one pixel per PDF point.
 */
public class BitmapUtil {

	/** The page's text layer as a bitmap, also written as a PNG to pngFile; null when the PDF can't be read. */
	public static Bitmap extractPngFromPdf(int pageId, String pngFile, String pdfFile) {
		try {
			PdfReader reader = new PdfReader(pdfFile);
			// Only page 1 is drawn; iText counts pages from 1.
			final Rectangle size = reader.getPageSize(1);
			// One pixel per point: a 595×842 pt page gives a 595×842 px bitmap.
			Bitmap bitmap = Bitmap.createBitmap(Math.round(size.getWidth()), Math.round(size.getHeight()), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			new PdfReaderContentParser(reader).processContent(1, new RenderListener() {
				public void renderText(TextRenderInfo info) {
					String text = info.getText();
					Vector base = info.getBaseline().getStartPoint();
					// The glyph height is the ascent line's y minus the descent line's y.
					float height = info.getAscentLine().getStartPoint().get(Vector.I2)
							- info.getDescentLine().getStartPoint().get(Vector.I2);
					// Blank runs draw nothing and would measure zero width in the scale below, so
					// they are skipped, as are runs with no height.
					if (text.trim().isEmpty() || height <= 0) {
						return;
					}
					// Reset before measuring, or the previous run's stretch would skew this
					// measurement.
					paint.setTextScaleX(1f);
					paint.setTextSize(height);
					// Stretches the run so its drawn width matches the PDF baseline: a 100 pt
					// baseline over text measuring 80 px gives 1.25.
					paint.setTextScaleX(info.getBaseline().getLength() / paint.measureText(text));
					// PDF y grows upward and bitmap y grows downward, so y is measured from the
					// page top; x is shifted by the page's left edge.
					canvas.drawText(text, base.get(Vector.I1) - size.getLeft(), size.getTop() - base.get(Vector.I2), paint);
				}

				public void beginTextBlock() {
				}

				public void endTextBlock() {
				}

				public void renderImage(ImageRenderInfo info) {
				}
			});
			reader.close();
			FileOutputStream out = new FileOutputStream(pngFile);
			try {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			DebugLog.log("D", "extractPngFromPdf page " + pageId + ": " + pngFile);
			return bitmap;
		} catch (IOException e) {
			DebugLog.logError("D", "extractPngFromPdf page " + pageId + " failed: " + e);
			return null;
		}
	}
}
