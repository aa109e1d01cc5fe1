package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.telsavio.gridview.app.SplashActivity;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BridgeTest extends AppTestBase {

	@Test
	public void commandsAreAcknowledgedAndCarriedOut() throws Exception {
		launch();
		// A command the app does not know still gets its lun acknowledged, here 7.
		local("local://noSuchCommand?lun=7");
		assertNotNull(awaitUrl("xc_msg_process_finished(7,false);"));
		local("local://xc_execJavascriptInMainApplication?js=" + URLEncoder.encode("f('a b');", "UTF-8"));
		assertNotNull(awaitUrl("try { f('a b'); }"));
		local("local://showArticle?issue=20200101&pageid=3&filename=a.xml&xmlid=42&search=O'Neil&lun=8");
		// The apostrophe in the search text comes back escaped, so the quoted JavaScript string
		// stays whole.
		assertNotNull(awaitUrl("xc_showArticleFromSearch('20200101',3,'a.xml',42,'O\\'Neil');"));
		// The flag is set first so that the heartbeat can be seen clearing it.
		BrasaVia.javascriptExecDead = true;
		local("local://xc_heartbeat?lun=9");
		assertFalse(BrasaVia.javascriptExecDead);
		assertNotNull(awaitUrl("xc_msg_process_finished(9,false);"));
		local("local://xc_indexLoaded?lun=10");
		assertTrue(app.indexLoaded);
		assertNotNull(awaitUrl("xc_configurationChanged("));
		assertNotNull(awaitUrl("xc_msg_process_finished(10,false);"));

		write("develop.android.12/webapp/ipad.php", "var online = 0; // updated");
		// Clearing the record means the awaited ipadstart.php can only come from the reload after
		// the update, not from the first launch.
		RecordingWebView.loaded.clear();
		local("local://update_application?lun=11");
		assertNotNull(awaitUrl("ipadstart.php"));
		File ipad = new File(app.getFilesDir(), "exec/ipad.php");
		assertTrue(new String(Files.readAllBytes(ipad.toPath())).contains("updated"));

		local("local://closeBrasaVia?lun=12");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		// the launcher, started by the reader, closes instead of opening it again
		assertNull(shadowOf(Robolectric.buildActivity(SplashActivity.class, next).setup().get()).getNextStartedActivity());
		assertTrue(app.isFinishing());
	}
}
