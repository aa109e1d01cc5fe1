/*
 * Checks that sharing, mail, browser, video, gallery and print page calls start the expected
 * activities with the expected data. next waits for a started activity and takes it off
 * Robolectric's queue, so each call is checked against the intent it started. The second test
 * turns on the in-app browser through the served params and builds the started activities to see
 * what they show.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.brasavia.android.extra.ExtraGallery;
import com.brasavia.android.util.PrintDialogActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SharingTest extends AppTestBase {

	/**
	 * Takes the intent off the queue, so a later next sees only what the following call started.
	 */
	private Intent next() {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void sharesAndMailsOpenTheirIntents() throws Exception {
		launch();
		local("local://xc_shareWithFacebook?subject=Title&link=http%3A%2F%2Fx.org%2Fa&lun=1");
		// Share URLs are built from the encoded link and text as query parameters, each followed
		// by "&".
		assertEquals("http://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fx.org%2Fa&t=Title&", next().getDataString());
		local("local://xc_shareWithTwitter?text=Hi&link=http%3A%2F%2Fx.org%2Fa&lun=2");
		assertEquals("https://twitter.com/intent/tweet?url=http%3A%2F%2Fx.org%2Fa&text=Hi&", next().getDataString());
		local("local://xc_shareWithReddit?subject=T&content=C&link=http%3A%2F%2Fx.org%2Fa&lun=3");
		Intent reddit = next();
		assertEquals(Intent.ACTION_VIEW, reddit.getAction());
		assertEquals("http://reddit.com/submit?url=http%3A%2F%2Fx.org%2Fa&text=C&title=T&", reddit.getDataString());
		local("local://xc_openBrowser?url=http%3A%2F%2Fy.org%2Fb&lun=4");
		assertEquals("http://y.org/b", next().getDataString());
		assertNotNull(awaitUrl("xc_msg_process_finished(4,false)"));

		// with the Facebook app installed the link goes to it
		ResolveInfo fb = new ResolveInfo();
		fb.activityInfo = new android.content.pm.ActivityInfo();
		fb.activityInfo.packageName = "com.facebook.katana";
		fb.activityInfo.name = "Share";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, fb);
		local("local://xc_shareWithFacebook?link=http%3A%2F%2Fx.org%2Fa&lun=5");
		Intent toApp = next();
		assertEquals("com.facebook.katana", toApp.getPackage());
		assertEquals("http://x.org/a", toApp.getStringExtra(Intent.EXTRA_TEXT));

		// an "&amp;" of the HTML content stays in the content
		local("local://xc_WithContent?email=a@b.c&subject=Hi%20there&content=%3Cb%3EA%3C%2Fb%3E &amp; B&lun=6");
		// The mail intent arrives wrapped as EXTRA_INTENT of the started intent. The HTML body is
		// turned into text, so "<b>A</b> &amp; B" reads "A & B".
		Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A & B", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertNotNull(awaitUrl("xc_msg_process_finished(6,false)"));
		local("local://openEmail?to=x@y.z&lun=7");
		mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"x@y.z"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// With moving=1 neither the mail nor the browser call starts an activity. The last call
		// still reports finished and the queue stays empty.
		local("local://xc_writeEmail?to=x@y.z&moving=1&lun=8");
		local("local://xc_openBrowser?url=http%3A%2F%2Fy.org%2Fb&moving=1&lun=9");
		assertNotNull(awaitUrl("xc_msg_process_finished(9,false)"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void linksInTheAppVideoGalleryAndPrint() throws Exception {
		// openLinksInAppBrowser=1 in the served params sends xc_openBrowser to InAppBrowser
		// instead of an outside browser.
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1&openLinksInAppBrowser=1");
		write("g.json", "[{\"image\":\"a.jpg\",\"caption\":\"A\"}]");
		launch();
		local("local://xc_openBrowser?url=http%3A%2F%2Fy.org%2Fb&lun=1");
		Intent browser = next();
		assertEquals(InAppBrowser.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://y.org/b", browser.getStringExtra("URLTOLOAD"));
		Robolectric.buildActivity(InAppBrowser.class, browser).setup();
		// RecordingWebView keeps every URL loaded; the last one is what InAppBrowser loaded.
		assertEquals("http://y.org/b", RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1));
		local("local://xc_playVideo?video=v.org%2Fa.mp4&lun=2");
		Intent video = next();
		assertEquals("http://v.org/a.mp4", video.getDataString());
		assertEquals("video/mp4", video.getType());
		// The gallery JSON is fetched from the test server, where g.json was written. The first
		// caption shows as the second child of the gallery's root view.
		local("local://xc_showGallery?jsonGallery=http%3A%2F%2Fbrasavia.test%2Fg.json&lun=3");
		Intent gallery = next();
		assertEquals(ExtraGallery.class.getName(), gallery.getComponent().getClassName());
		ViewGroup shown = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(ExtraGallery.class, gallery).setup().get()
				.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("A", ((TextView) shown.getChildAt(1)).getText().toString());
		local("local://xc_printContent?html=%3Cp%3EHi%3C%2Fp%3E&title=My%20Title&lun=4");
		Intent print = next();
		assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
		assertEquals("My Title", print.getStringExtra("title"));
		PrintDialogActivity printer = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
		WebView page = (WebView) ((ViewGroup) printer.findViewById(android.R.id.content)).getChildAt(0);
		// The print activity loads the decoded HTML with loadDataWithBaseURL, and the title
		// travels as the "title" extra.
		assertEquals("<p>Hi</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertNotNull(awaitUrl("xc_msg_process_finished(4,false)"));
	}
}
