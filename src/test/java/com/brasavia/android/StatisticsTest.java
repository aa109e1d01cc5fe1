package com.brasavia.android;

import static org.junit.Assert.*;

import com.comscore.analytics.comScore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import java.util.List;
import org.junit.Test;

public class StatisticsTest extends AppTestBase {

	/**
	 * This is the singleton's own list, so the app's calls show up here without any copying.
	 */
	private final List<String> paths = GoogleAnalyticsTracker.getInstance().trackedPaths;

	private void launchWith(String accounts) throws Exception {
		// The fixed settings and the accounts under test are joined into one query string with
		// "&".
		write("default_android.php", "subPath=develop.android.12&ipadFrameWidth=40&ipadFrameHeight=60&pSetupTime=1&" + accounts);
		// Both lists are static and outlive a test, so they are cleared before the launch that
		// will fill them.
		paths.clear();
		comScore.views.clear();
		launch();
	}

	/**
	 * The query ends with "label=", so each call only appends its label. lun=5 comes back in
	 * xc_msg_process_finished(5,false).
	 */
	private static final String PAGE = "local://xc_sendPathToGoogleAnalytics?date=2024-01-02&edition=Main&lun=5&label=";

	@Test
	public void pathsGoToTheAccountsOfTheParams() throws Exception {
		launchWith("googleAnalyticsAccount=UA-1&rempAccount=R-1&rempAccountUserAgentIPad=&rempAccountUserAgentIPhone=Metrix"
				+ "&comScoreBaseUrl=http%3A%2F%2Fcs&comScorePublisherSecret=s");
		local(PAGE + "A3");
		assertNotNull(awaitUrl("xc_msg_process_finished(5,false)"));
		// A scroll statistic has an empty article.
		assertNotNull(awaitUrl("xc_statistics('scrolled','2024-01-02','Main','A3','');"));
		// The tracked read path is the URL-encoded form of
		// "/AndroidPhone/2024-01-02/Main/read/A3/a7:Rain", with the title trimmed, followed by an
		// unencoded "/m".
		local(PAGE + "A3&article=a7&title=%20Rain%20&mode=m");
		assertNotNull(awaitUrl("xc_statistics('read','2024-01-02','Main','A3','a7');"));
		// The iPad user agent is empty, so the web view takes the iPhone one.
		assertEquals("Metrix", BrasaVia.myWebView.getSettings().getUserAgentString());
		assertEquals("[UA-1 /AndroidPhone/2024-01-02/Main/scrolled/A3, "
				+ "UA-1 %2FAndroidPhone%2F2024-01-02%2FMain%2Fread%2FA3%2Fa7%3ARain/m]", paths.toString());

		local("local://pageloader_init?pageIds=11,12,13&frameWidth=400&frameHeight=600&doubleTruck=0,0,0&lun=1");
		local("local://xc_scrollToPage?pageId=12&lun=2");
		assertNotNull(awaitUrl("xc_sendPathToGoogleAnalytics('12',false);"));

		local("local://xc_shareWithTwitter?link=http%3A%2F%2Fx&date=d&edition=e&label=4&article=a9");
		assertEquals("UA-1 /AndroidPhone/shares/twitter/d/e/4/a9", paths.get(paths.size() - 1));

		local("local://xc_trackComScore?lun=6&url=cs%3Fhttp%3A%2F%2Fcs%2Fp%26c1%3D2%26c2%3D9");
		assertEquals("[http://cs/p {c1=2, c2=9}]", comScore.views.toString());
		assertNotNull(awaitUrl("xc_msg_process_finished(6,false)"));
	}

	@Test
	public void repeatedLabelsAreNotCountedAgainAndZoomsAreTracked() throws Exception {
		launchWith("googleAnalyticsAccount=UA-2&rempAccount=");
		// Six labels give only five scrolled paths, 1,2,3,4,1: the second "1" is skipped, but the
		// last one is tracked.
		for (String label : new String[] { "1", "2", "1", "3", "4", "1" }) {
			local(PAGE + label);
		}
		// fromZoom=1 adds "/zoom" to the tracked path.
		local(PAGE + "5&fromZoom=1");
		// Tracking can trail the local calls, so the test waits for six entries before comparing.
		waitFor(() -> paths.size() >= 6);
		assertEquals("[UA-2 /AndroidPhone/2024-01-02/Main/scrolled/1, UA-2 /AndroidPhone/2024-01-02/Main/scrolled/2, "
				+ "UA-2 /AndroidPhone/2024-01-02/Main/scrolled/3, UA-2 /AndroidPhone/2024-01-02/Main/scrolled/4, "
				+ "UA-2 /AndroidPhone/2024-01-02/Main/scrolled/1, UA-2 /AndroidPhone/2024-01-02/Main/scrolled/5/zoom]",
				paths.toString());
	}
}
