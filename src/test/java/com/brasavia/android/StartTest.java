package com.brasavia.android;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void onlineStartDownloadsTheWebAppAndLoadsItWithTheServedParams() throws Exception {
		launch();
		String url = loadedUrl("ipadstart.php");
		File start = new File(url.substring("file://".length()));
		String page = new String(Files.readAllBytes(start.toPath()), "UTF-8");
		assertTrue(page, page.contains("var androidServerName = 'http://localhost/1.0/'"));
		assertTrue(page, page.contains("var online = 1;"));
		assertTrue(new File(app.getFilesDir(), "default_params.txt").isFile());
		assertTrue(new File(app.getFilesDir(), "exec/ipad.php").isFile());
	}
}
