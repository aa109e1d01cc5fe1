package com.brasavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DatabaseTest extends AppTestBase {

	static String sql(String query, String db, int lun) throws Exception {
		return "local://xc_sqlLite?query=" + URLEncoder.encode(query, "UTF-8")
				+ (db == null ? "" : "&databaseName=" + db) + "&lun=" + lun;
	}

	@Test
	public void pageSqlRunsOnTheNamedOrDefaultDatabaseAndFavoritesAnswerTheOptionPage() throws Exception {
		launch();
		local(sql("CREATE TABLE favorites (pSetup TEXT, name TEXT)", "database.db", 1));
		local(sql("INSERT INTO favorites VALUES ('p1', 'L''Echo du Nord'), ('p2', 'Ann')", "database.db", 2));
		local(sql("SELECT * FROM favorites", "database.db", 3));
		String rows = "[{\"pSetup\":\"p1\",\"name\":\"L\\u0027Echo du Nord\"},{\"pSetup\":\"p2\",\"name\":\"Ann\"}]";
		assertNotNull(awaitUrl("xc_sqlLite_result('3','" + rows + "');"));

		local("local://executeSqlQuery?query=" + URLEncoder.encode("SELECT * FROM favorites", "UTF-8")
				+ "&databaseName=database.db&lun=4");
		assertNotNull(awaitUrl("contentWindow.xcj_loadTodoItems(" + rows + ");"));

		local("local://xc_setDefaultDb?db=issue.db&lun=5");
		assertNotNull(awaitUrl("xc_msg_process_finished(5,false)"));
		local(sql("CREATE TABLE pages (page INTEGER)", null, 6));
		assertTrue(new File(app.getFilesDir(), "issue.db").isFile());

		local("local://xc_openOptionPage?url=1.0%2Fsettings.php&lun=7");
		ActivityController<OptionPage> option = Robolectric.buildActivity(OptionPage.class, app.optionPageIntent).setup();
		OptionPage page = option.get();
		local("local://getResultsFromFavorites?lun=8");
		assertEquals("javascript: try { xcj_getPublicationStoredResults('" + rows + "') } catch (e) {  } ",
				shadowOf(page.webView).getLastLoadedUrl());
		app.deleteResultFromFavorite("p1");
		assertEquals("javascript: try { xcj_getPublicationStoredResults('[{\"pSetup\":\"p2\",\"name\":\"Ann\"}]') } catch (e) {  } ",
				shadowOf(page.webView).getLastLoadedUrl());

		local("local://savedIssueResults?issues=2");
		assertEquals("javascript: try { xcj_loadUrlFromBrasaVia('local://savedIssueResults?issues=2') } catch (e) {  } ",
				shadowOf(page.webView).getLastLoadedUrl());
		option.destroy();
	}
}
