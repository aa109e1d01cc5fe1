package com.brasavia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.telsavio.gridview.app.R;

/**
 * A startup screen of main.xml, shown until the index has loaded: placeholder art, the app's
 * name centred on the background that the activity sets.
 */
public class StartupViewController extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StartupViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The size is set at each draw, so it follows the current width: a view 1080 px wide draws
		// text 108 px high.
		paint.setTextSize(getWidth() / 10f);
		// Align.CENTER centres the text on x; y is the baseline, so the text sits just above the
		// middle.
		canvas.drawText(getContext().getString(R.string.app_name), getWidth() / 2f, getHeight() / 2f, paint);
	}
}
