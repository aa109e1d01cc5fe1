/*
 * Stand-in for the support library's ActionBar (android.support.v7.app), which no registry here
 * serves: hands each call on to the platform's action bar, when the theme gives one.
 */
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		if (bar != null) bar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		if (bar != null) bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		if (bar != null) bar.setDisplayShowCustomEnabled(enabled);
	}

	public void setCustomView(int resId) {
		if (bar != null) bar.setCustomView(resId);
	}

	public void hide() {
		if (bar != null) bar.hide();
	}
}
