package com.brasavia.android.extra;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.androidquery.AQuery;
import com.brasavia.android.util.DebugLog;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A gallery of a page, started by xc_showGallery: its images one at a time with their captions;
 * a tap on the image shows the next one (after the last, the first).
 * The "json" extra is a JSON array of {"image": url, "caption": text}; an image that is not an
 * http URL is a path under the "localStoragePath" extra (the folder).
 */
public class ExtraGallery extends Activity {

	private JSONArray gallery;
	private String localStoragePath;
	private int current = 0;
	private ImageView image;
	private TextView caption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localStoragePath = getIntent().getStringExtra("localStoragePath");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showImage((current + 1) % gallery.length());
			}
		});
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		caption = new TextView(this);
		caption.setTextColor(Color.WHITE);
		caption.setPadding(20, 20, 20, 20);
		layout.addView(caption);
		setContentView(layout);
		try {
			gallery = new JSONArray(getIntent().getStringExtra("json"));
			showImage(0);
		} catch (JSONException e) {
			DebugLog.logError("D", "ExtraGallery: the gallery can't be read: " + e.getMessage());
			finish();
		}
	}

	private void showImage(int index) {
		current = index;
		String src = gallery.optJSONObject(index).optString("image");
		caption.setText(gallery.optJSONObject(index).optString("caption"));
		AQuery aq = new AQuery(this);
		if (src.startsWith("http")) {
			aq.id(image).image(src);
		} else {
			aq.id(image).image(new File(localStoragePath, src), 0);
		}
	}
}
