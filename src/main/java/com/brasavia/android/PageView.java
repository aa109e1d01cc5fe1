package com.brasavia.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.brasavia.android.util.BitmapUtil;
import com.brasavia.android.util.DebugLog;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * One page slot in scene_container: the page's low, graph and text images stacked, its
 * high-resolution image over them past zoomForHR, then its highlight, extras and addon, all
 * placed and sized for the activity's scale. Page coordinates (x, y, w, h) are in unscaled slot
 * units, as xc_setZoom and xc_twoFingerClickedXY use them.
 * xc_getImage_draw and xcj_loadFullpage name an image as a row of the images table: pageId,
 * type (LL, LG, LT), base64image (URL-encoded local path "./newsmemvol/…" under dataStorage), sizeX, sizeY.
 */
public class PageView extends FrameLayout {

	private static final String TAG = "PageView";

	private final BrasaVia activity;
	public int pageId = -1;
	public int pageWidth;
	public int pageHeight;
	public boolean isFullPage = false;
	/** Page coordinates of the frame (pageloader_init's frameWidth) per slot unit. */
	public float pageResize;
	/** The area (page coordinates) that the last xc_setZoom past zoomForHR zoomed to. */
	public Rect clickedArea;

	private float scale = 1.0f;
	// low, graph and text images, in drawing order, and the params that named them
	private Bitmap[] images = new Bitmap[3];
	private Hashtable<?, ?>[] imageParams = new Hashtable<?, ?>[3];
	private Bitmap fullPage;
	private String fullPageFile;
	private String fullPageDrawn;
	private RectF highlight;
	private View addonView;
	// the page that clearOnLowMemory let go, drawn again from its params when asked for next
	private int clearedPageId = -1;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public PageView(BrasaVia activity) {
		super(activity);
		this.activity = activity;
		// E.g. a resize of 0.5 gives 2 page coordinates per slot unit.
		pageResize = 1 / activity.resize;
		setWillNotDraw(false);
	}

	/** Shows page pageId (an index of the activity's pages) in this slot. */
	@SuppressWarnings("unchecked")
	public void setPageId(int id) {
		// For the page that clearOnLowMemory let go, the params are kept so its images are drawn
		// again below; any other page starts empty.
		if (id != clearedPageId) {
			images = new Bitmap[3];
			imageParams = new Hashtable<?, ?>[3];
			fullPage = null;
			fullPageFile = null;
			fullPageDrawn = null;
			addonView = null;
			removeAllViews();
		}
		clearedPageId = -1;
		pageId = id;
		// A double truck takes two slot widths.
		pageWidth = activity.doubleTrucks[id] ? activity.slotWidth * 2 : activity.slotWidth;
		pageHeight = activity.pageHeight;
		setScale(activity.actualScale);
		// Only the params kept after clearOnLowMemory are found here; a new page has none.
		for (Hashtable<?, ?> params : imageParams) {
			if (params != null) {
				drawImage((Hashtable<String, String>) params);
			}
		}
	}

	public void setScale(float newScale) {
		scale = newScale;
		// RelativeLayout params, so the parent must be a RelativeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (pageWidth * scale), (int) (pageHeight * scale));
		// Slots sit side by side; e.g. pageId 3, slotWidth 500, scale 1.5 gives a left margin of
		// 2250.
		lp.leftMargin = (int) (pageId * activity.slotWidth * scale);
		setLayoutParams(lp);
		for (int i = 0; i < getChildCount(); i++) {
			placeChild(getChildAt(i));
		}
		invalidate();
	}

	// a child's tag is its area in page coordinates
	private void placeChild(View child) {
		// Every child is added through addChild, so its tag is a RectF.
		RectF area = (RectF) child.getTag();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (area.width() * scale), (int) (area.height() * scale));
		lp.leftMargin = (int) (area.left * scale);
		lp.topMargin = (int) (area.top * scale);
		child.setLayoutParams(lp);
	}

	private void addChild(View child, RectF area) {
		child.setTag(area);
		addView(child);
		// Placed after the tag is set, since placeChild reads it.
		placeChild(child);
	}

	private static RectF area(String x, String y, String w, String h) {
		float left = Float.parseFloat(x);
		float top = Float.parseFloat(y);
		return new RectF(left, top, left + Float.parseFloat(w), top + Float.parseFloat(h));
	}

	private String imageFile(Hashtable<String, String> params) {
		// substring(2) drops the leading "./"; e.g. "./newsmemvol/a.jpg" gives dataStorage +
		// "newsmemvol/a.jpg".
		return activity.dataStorage + URLDecoder.decode(params.get("base64image")).substring(2);
	}

	// a text layer named by its pagetext.pdf is drawn from the text.png extracted beside it
	private static Bitmap decode(String file, String webPageId) {
		if (file.endsWith("pagetext.pdf")) {
			String pngFile = file.replace("pagetext.pdf", "text.png");
			// The PNG extracted earlier is reused instead of reading the PDF again.
			if (new File(pngFile).exists()) {
				return BitmapFactory.decodeFile(pngFile);
			}
			// webPageId must be numeric.
			return BitmapUtil.extractPngFromPdf(Integer.parseInt(webPageId), pngFile, file);
		}
		return BitmapFactory.decodeFile(file);
	}

	/** xc_getImage_draw: decodes the named image on a render queue, then shows it on the UI thread. */
	public void drawImage(final Hashtable<String, String> params) {
		// Captured so that a bitmap decoded after the slot turned to another page is dropped.
		final int forPage = pageId;
		final String type = params.get("type");
		// Any type other than LL and LG goes to the text layer.
		final int layer = "LL".equals(type) ? 0 : "LG".equals(type) ? 1 : 2;
		final String file = imageFile(params);
		// Recorded before decoding; a later request for the same layer replaces it, and the check
		// below drops the older bitmap.
		imageParams[layer] = params;
		Runnable render = new Runnable() {
			public void run() {
				final Bitmap bitmap = decode(file, params.get("pageId"));
				DebugLog.log(TAG, "drawImage " + file + " " + (bitmap != null));
				post(new Runnable() {
					public void run() {
						// Shown only when it decoded, the slot still shows the page, and no newer
						// image was asked for that layer.
						if (bitmap != null && pageId == forPage && imageParams[layer] == params) {
							images[layer] = bitmap;
							invalidate();
						}
					}
				});
			}
		};
		// Low images have their own queue; graph and text images share one.
		if (layer == 0) {
			activity.lowQueue.addTask(render);
		} else {
			activity.midQueue.addTask(render);
		}
	}

	public void setFullPage(boolean fullPage) {
		isFullPage = fullPage;
		if (fullPage) {
			handleFullPage(null);
		} else {
			dropFullPage();
		}
	}

	private void dropFullPage() {
		fullPage = null;
		fullPageDrawn = null;
		invalidate();
	}

	/**
	 * xcj_loadFullpage names the page's high-resolution image; null refreshes it: drawn while
	 * zoomed past zoomForHR and on screen, dropped when the page is off screen.
	 */
	public void handleFullPage(Hashtable<String, String> params) {
		if (params != null) {
			// Remembered even when not shown, so a later setFullPage(true) draws it.
			fullPageFile = imageFile(params);
		}
		if (!isFullPage || fullPageFile == null) {
			return;
		}
		// Only a refresh checks visibility; a page off screen lets its image go.
		if (params == null && !getLocalVisibleRect(new Rect())) {
			dropFullPage();
			return;
		}
		// Already drawn or being decoded.
		if (fullPageFile.equals(fullPageDrawn)) {
			return;
		}
		final String file = fullPageFile;
		final int forPage = pageId;
		// Set before decoding, so further refreshes don't queue it again; a drop in between clears
		// it and the decoded bitmap is not shown.
		fullPageDrawn = file;
		activity.hrQueue.addTask(new Runnable() {
			public void run() {
				final Bitmap bitmap = BitmapFactory.decodeFile(file);
				post(new Runnable() {
					public void run() {
						if (bitmap != null && pageId == forPage && file.equals(fullPageDrawn)) {
							fullPage = bitmap;
							invalidate();
						}
					}
				});
			}
		});
	}

	/** xc_highlight: a box in the activity's highlightColor over the area x, y, w, h. */
	public void handleHighlight(Hashtable<String, String> params) {
		highlight = area(params.get("x"), params.get("y"), params.get("w"), params.get("h"));
		invalidate();
	}

	public void deleteHighlight() {
		highlight = null;
		invalidate();
	}

	public void handleExtra(String extralinks, String issuePath) {
		handleExtra(extralinks, issuePath, "", "", "");
	}

	/** xc_showExtra: the page's extras are replaced by those that extralinks lists. */
	public void handleExtra(String extralinks, String issuePath, String label, String date, String edition) {
		// Walked backwards so that a removal doesn't shift the children still to be visited; the
		// addon stays.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) != addonView) {
				removeViewAt(i);
			}
		}
		addExtras(extralinks, issuePath, label, date, edition);
	}

	/**
	 * Adds the extras that extralinks lists to those shown. extralinks (URL-encoded) holds entries
	 * separated by ';', each "type,x,y,w,h,wref,href,unused,icon": a "video" plays href, any
	 * other type (a pointer) opens href in the browser; icon is an image under the issue folder.
	 */
	public void addExtras(String extralinks, final String issuePath, final String label, final String date, final String edition) {
		for (String entry : URLDecoder.decode(extralinks).split(";")) {
			// Limit -1 keeps trailing empty fields, so an empty icon field still gives nine
			// fields.
			final String[] fields = entry.split(",", -1);
			ImageView extra = new ImageView(activity);
			extra.setScaleType(ImageView.ScaleType.FIT_XY);
			// Without an icon the extra is a translucent blue box.
			Bitmap icon = fields[8].isEmpty() ? null : BitmapFactory.decodeFile(issuePath + fields[8]);
			if (icon != null) {
				extra.setImageBitmap(icon);
			} else {
				extra.setBackgroundColor(Color.argb(60, 0, 0, 255));
			}
			extra.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// href is encoded again to go into a query parameter.
					String href = URLEncoder.encode(fields[6]);
					if (fields[0].equals("video")) {
						activity.handleLocal("local://xc_playVideo?video=" + href);
					} else {
						activity.openBrowser("local://xc_openBrowser?url=" + href + "&label=" + label + "&date=" + date + "&edition=" + edition);
					}
				}
			});
			addChild(extra, area(fields[1], fields[2], fields[3], fields[4]));
		}
	}

	/**
	 * xc_showAddon: the addon, a web view that loads url (URL-encoded) over the area x, y, w, h;
	 * null closes it.
	 */
	public void showAddon(Hashtable<String, String> params) {
		// Closed first, so there is at most one addon.
		closeAddon();
		if (params != null) {
			WebView addon = new WebView(activity);
			addon.loadUrl(URLDecoder.decode(params.get("url")));
			addonView = addon;
			addChild(addon, area(params.get("x"), params.get("y"), params.get("w"), params.get("h")));
		}
	}

	public void closeAddon() {
		if (addonView != null) {
			removeView(addonView);
			addonView = null;
		}
	}

	/** Frees the images and lets the page go; the next drawPage for it draws them again. */
	public void clearOnLowMemory() {
		// The params stay, so setPageId can draw the images again.
		images = new Bitmap[3];
		dropFullPage();
		clearedPageId = pageId;
		// -1 makes decodes still running for this page drop their bitmaps.
		pageId = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each layer is stretched over the whole view: low, graph, text, the high-resolution
		// image, then the highlight on top.
		Rect page = new Rect(0, 0, getWidth(), getHeight());
		for (Bitmap image : images) {
			if (image != null) {
				canvas.drawBitmap(image, null, page, paint);
			}
		}
		if (fullPage != null) {
			canvas.drawBitmap(fullPage, null, page, paint);
		}
		if (highlight != null) {
			Paint highlightPaint = new Paint();
			highlightPaint.setColor(activity.highlightColor.color);
			// Page coordinates times the scale; e.g. x 100 at scale 2 is drawn at 200.
			canvas.drawRect(highlight.left * scale, highlight.top * scale, highlight.right * scale, highlight.bottom * scale, highlightPaint);
		}
	}
}
