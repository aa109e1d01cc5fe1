/*
 * Checks reading an article aloud. A page call names paper, issue, page and article. The app finds
 * the issue database in the issue folder or a subfolder, turns the article's HTML into text and
 * queues it on the shared TextToSpeech with the app's language and rate. A stop call flushes the
 * engine and turns the page's button back on. Engine replaces Robolectric's TextToSpeech shadow,
 * so isSpeaking follows speak and stop.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = SpeechTest.Engine.class)
public class SpeechTest extends AppTestBase {

	/** The host's engine: it is speaking from a speak until a stop. */
	@Implements(TextToSpeech.class)
	public static class Engine extends ShadowTextToSpeech {
		@Implementation
		protected boolean isSpeaking() {
			// Speaking means not stopped and a non-empty last text. So a stop, or flushing with an
			// empty string, ends speaking.
			return !isStopped() && getLastSpokenText() != null && !getLastSpokenText().isEmpty();
		}
	}

	/** An issue database holding one article, in the issue's folder or a subfolder of it; the engine is up. */
	private Engine issueWith(String subfolder, String html) {
		File dir = new File(app.getFilesDir(), "newsmemvol/paper/20240102" + subfolder);
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "issue.db"), null);
		db.execSQL("CREATE TABLE articles (pageId TEXT, xmlId TEXT, html TEXT)");
		db.execSQL("INSERT INTO articles VALUES ('3', 'a7', ?)", new Object[] { html });
		db.close();
		// The shadow never calls the init listener itself, so onInit(SUCCESS) is fired here to
		// bring the engine up.
		Engine tts = Shadow.extract(BrasaVia.textToSpeech);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	/** Hands a URL to the app's WebViewClient without letting the engine finish. */
	private void send(String url) {
		shadowOf(BrasaVia.myWebView).getWebViewClient().shouldOverrideUrlLoading(BrasaVia.myWebView, url);
	}

	/**
	 * paper, issue and pageId match the database issueWith builds; the article id is appended per
	 * test.
	 */
	private static final String START = "local://xc_startTextToSpeech?paper=paper&issue=20240102&pageId=3&lun=4&rate=0.4&artId=";

	@Test
	public void speaksTheArticleInTheAppsLanguageAndRateAndStops() throws Exception {
		launch();
		Engine tts = issueWith("", "<html><body><h1>Rain</h1><p>Rain &amp; sun today.</p></body></html>");
		send(START + "a7");
		// The heading and paragraph are joined with a space and "&amp;" becomes "&".
		assertEquals(Arrays.asList("Rain Rain & sun today."), tts.getSpokenTextList());
		assertEquals(new Locale("en", "US"), tts.getCurrentLanguage());
		Bundle params = ReflectionHelpers.getField(BrasaVia.textToSpeech, "mParams");
		// The requested rate 0.4 ends up as 200 in the engine's rate parameter.
		assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

		send("local://xc_stopTextToSpeech?lun=5");
		// The stop leaves an empty last text flushed with QUEUE_FLUSH.
		assertEquals("", tts.getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
		assertNotNull(awaitUrl("art_turnTextToSpeechButtonOn();"));
		assertNotNull(awaitUrl("xc_msg_process_finished(5,false)"));
	}

	@Test
	public void longArticlesFromADatabaseInASubfolderAreQueuedInChunksAndTheEndTurnsTheButtonOff() throws Exception {
		launch();
		// 3005 characters with no break split into a 3000-character chunk and a 5-character one.
		char[] words = new char[3005];
		Arrays.fill(words, 'x');
		Engine tts = issueWith("/pages", "<p>" + new String(words) + "</p>");
		// Uses local here, unlike send, so the queued text is allowed to finish and the page gets
		// the button-off call.
		local(START + "a7");
		assertEquals(3000, tts.getSpokenTextList().get(0).length());
		assertEquals("xxxxx", tts.getSpokenTextList().get(1));
		assertNotNull(awaitUrl("art_turnTextToSpeechButtonOff();"));
	}
}
