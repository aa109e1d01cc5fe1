package com.telsavio.gridview.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.brasavia.android.BrasaVia;
import com.telsavio.SharedVariables;

/**
 * The launcher: opens the reader, or closes when the reader came back to it.
 */
public class SplashActivity extends Activity {

	/** The newspaper's own name; the page slider shows page names that differ from it. */
	public static String paperName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset here so the next start of the launcher opens the reader again.
		if (SharedVariables.comingFromBrasaVia) {
			SharedVariables.comingFromBrasaVia = false;
		} else {
			// the publisher's landing page: a new one shows once, then the reader's choice decides
			SharedPreferences prefs = getSharedPreferences("enter2", 0);
			// Only a change of the landing-page URL resource rewrites the stored URL and sets
			// landingPageVersionIncreased.
			if (!getString(R.string.landingPageURL).equals(prefs.getString("landingPageURL", ""))) {
				prefs.edit().putString("landingPageURL", getString(R.string.landingPageURL))
						.putString("landingPageVersionIncreased", "yes").apply();
			}
			paperName = getString(R.string.app_name);
			NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// offline is true when there is no active network or it isn't connected.
			startActivity(new Intent(this, BrasaVia.class).putExtra("offline", network == null || !network.isConnected()));
		}
		// The launcher finishes on both branches and never stays on screen.
		finish();
	}
}
