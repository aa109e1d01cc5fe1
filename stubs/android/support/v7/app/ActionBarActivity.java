/*
 * Stand-in for the support library's ActionBarActivity (android.support.v7.app), which no
 * registry here serves: the platform's Activity with its action bar behind getSupportActionBar().
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

	public ActionBar getSupportActionBar() {
		// Never null here, unlike the support library's, which can return null.
		return new ActionBar(getActionBar());
	}
}
