package com.brasavia.android;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.comscore.analytics.comScore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.UserSettings;
import com.telsavio.gridview.app.R;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class BrasaVia extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener  {

	public String currentIssuePath;


	public String localStorage;


	String alertTitle = "";
	String confirmTitle = "";
	String confirmCallback = "";

	public boolean haltJSConfirm;
	public ProgressDialog _progressDialog;



	RelativeLayout midResView;

	String[] pages = {};
	
	
	int numSlots = 6;
	
	Hashtable<String, Integer> translateId = new Hashtable<>();

	public static WebView myWebView;
	static TextToSpeech textToSpeech = null;
	public Hashtable<String, String> defaultParams = null;
	public Map<String, String> map;
	public UserSettings userSettings;

	public GoogleAnalyticsTracker tracker, trackerTecnavia;
	public String UA = null;
	public String UATecnavia = null;

	public String gaBreakout = null;


	String articleContent;


	void startTextToSpeech(String pageId, String artId, String paper, String issue, String rate){


		Log.d("D", "CHECKING PAGE ID AND ART ID" +pageId + " " + artId);
		SQLiteDatabase db = null;
		Cursor c = null;
		String pathToTraverse = localStorage+"newsmemvol/" + paper + "/" + issue;
		File f = new File(pathToTraverse);
		String topLevelPath = traverseDirectoryAndReturnDatabaseFile(f);
		String query = "SELECT * FROM articles WHERE pageId = ? AND xmlId = ?;";
		try {
			db = SQLiteDatabase.openDatabase(topLevelPath, null, SQLiteDatabase.OPEN_READONLY);
			c = (db.rawQuery(query, new String[] { pageId, artId }));


			if(c.moveToFirst())
			{
				Log.d("D", "checking if cursor has results " + c.getColumnIndex("html"));
				articleContent= c.getString(c.getColumnIndex("html"));
				Log.d("D", "Checking if correctly grabbing HTML " + articleContent);
				Log.d("D", "Checking if correctly grabbing HTML length " + articleContent.length() + " ");
			}
			c.close();
			db.close();

		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			DebugLog.log("D", "Exception in BrasaVia.StartTextToSpeech");
			e.printStackTrace();

		}
		speakText(rate, pageId, artId);

	}


	public String traverseDirectoryAndReturnDatabaseFile(File dir) {
		String pathToReturn = "";
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					traverseDirectoryAndReturnDatabaseFile(file);
				} else {
					if(file.getAbsolutePath().endsWith("db"))
					{
						pathToReturn = file.getAbsolutePath();
						return pathToReturn;
					}
				}
			}
		}
		return pathToReturn;
	}




	public void stopText(){

		if(textToSpeech!=null){
			if(textToSpeech.isSpeaking()){
				textToSpeech.stop();
				Log.d("D", "CHECKING TO SEE IF I STOP INSIDE");

				HashMap<String, String> myHashAlarm = new HashMap();
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
				textToSpeech.speak("", TextToSpeech.QUEUE_FLUSH, null);

			}
		}


	}

	public void speakText(String rate, String pageId, String artId){


		if(articleContent != null)
		{
			Document doc = Jsoup.parse(articleContent);
			if(getResources().getString(R.string.language).equalsIgnoreCase("English"))
			{
				try {
					String country = Locale.getDefault().getDisplayCountry();
					Locale localeToUse;

					if (country.equals("Australia")) {
						localeToUse = new Locale("en", "AU");
					}
					else if (country.equals("United Kingdom")) {
						localeToUse = new Locale("en", "GB");
					}
					else {
						localeToUse = new Locale("en", "US");
					}
					textToSpeech.setLanguage(localeToUse);
				} catch (Exception e) {
					Log.d("D", "Checking Language error");
					textToSpeech.setLanguage(Locale.ENGLISH);
				}




			}
			else if(getResources().getString(R.string.language).equalsIgnoreCase("Italian"))
			{
				textToSpeech.setLanguage(Locale.ITALIAN);
			}
			else if(getResources().getString(R.string.language).equalsIgnoreCase("German"))
			{
				textToSpeech.setLanguage(Locale.GERMAN);
			}
			else if(getResources().getString(R.string.language).equalsIgnoreCase("French"))
			{
				textToSpeech.setLanguage(Locale.FRENCH);
			}
			else if(getResources().getString(R.string.language).equalsIgnoreCase("Dutch"))
			{
				Locale locDutch = new Locale("nl_NL");
				textToSpeech.setLanguage(locDutch);
			}
			else if(getResources().getString(R.string.language).equalsIgnoreCase("Spanish"))
			{
				Locale locSpanish = new Locale("spa","SPA");
				textToSpeech.setLanguage(locSpanish);
			}
			else
			{
				//we need a fall back language if the language is not found so it shouldnt crash
				textToSpeech.setLanguage(Locale.ENGLISH);
			}
			
			
			try {
				textToSpeech.setSpeechRate(Float.parseFloat(rate)*5);	
			} catch (Exception e) {
				textToSpeech.setSpeechRate((float) 1);
			}
			
			String textToSpeak = doc.body().text();

			// the text is queued in chunks of 3000 characters
			StringBuilder lt = new StringBuilder();
			HashMap<String, String> myHashAlarm = new HashMap();
			for(int w = 0; w < textToSpeak.length(); w++)
			{
				if(w%3000==0&&w!=0)
				{
					myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
					textToSpeech.speak(lt.toString(), TextToSpeech.QUEUE_ADD, myHashAlarm);
					lt.delete(0, lt.length());
				}
				lt.append(textToSpeak.charAt(w));
			}
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
			textToSpeech.speak(lt.toString(), TextToSpeech.QUEUE_ADD, myHashAlarm);

			executeJavascript("art_turnTextToSpeechButtonOn();");
		}
	}

	void shareWithFacebook(String url) {
		try {
			Hashtable<String, String> stringParams = BrasaViaUtil.getParamsForEmail(url.substring(url.indexOf("?")+1));
			String title = stringParams.get("subject");
			String shareUrl = stringParams.get("link");
			String facebookUrl = "http://www.facebook.com/sharer/sharer.php?";
			String pageNumber = stringParams.get("label");
			String date = stringParams.get("date");
			String edition = stringParams.get("edition");
			String artId = stringParams.get("article");

			if(shareUrl != null && !shareUrl.equals("") && !shareUrl.equals("undefined")) {
				facebookUrl += "u=" + shareUrl + "&";
			}

			if(title != null && !title.equals("") && !title.equals("undefined")) {
				facebookUrl += "t=" + title + "&";
			}

			if(!facebookUrl.equals("http://www.facebook.com/sharer/sharer.php?")) {

				if(UA != null)
				{
					if(date!=null && !date.equals("") && edition != null && !edition.equals("") && pageNumber != null && !pageNumber.equals("") && artId != null && !artId.equals("")) {
						try {
							String path = "/" + this.gaBreakout + "/shares/facebook/" + date + "/" + edition + "/" + pageNumber + "/" + artId;
							tracker.trackPageView(path);
							if(UATecnavia != null) {
								trackerTecnavia.trackPageView(path);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				boolean facebookAppFound = false;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(shareUrl));

				List<ResolveInfo> matches = this.getPackageManager().queryIntentActivities(intent, 0);
				for (ResolveInfo info : matches) {
					if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook")) {
						intent.setPackage(info.activityInfo.packageName);
						facebookAppFound = true;
						startActivity(intent);
						break;
					}
				}

				if(!facebookAppFound) {
					openBrowser(facebookUrl);
				}

			}
		}
		catch(Exception e) {
			DebugLog.log("D","exception occurred in BrasaVia.shareWithFacebook");
			e.printStackTrace();
		}
	}

	void shareWithTwitter(String url) {
		try {
			Hashtable<String, String> stringParams = BrasaViaUtil.getParamsForEmail(url.substring(url.indexOf("?")+1));
			String text = stringParams.get("text");
			String shareUrl = stringParams.get("link");
			String twitterUrl = "https://twitter.com/intent/tweet?";
			String pageNumber = stringParams.get("label");
			String date = stringParams.get("date");
			String edition = stringParams.get("edition");
			String artId = stringParams.get("article");

			if(shareUrl != null && !shareUrl.equals("") && !shareUrl.equals("undefined")) {
				twitterUrl += "url=" + shareUrl + "&";
			}

			if(text != null && !text.equals("") && !text.equals("undefined")) {
				twitterUrl += "text=" + text + "&";
			}

			if(!twitterUrl.equals("https://twitter.com/intent/tweet?")) {

				if(UA != null)
				{
					if(date!=null && !date.equals("") && edition != null && !edition.equals("") && pageNumber != null && !pageNumber.equals("") && artId != null && !artId.equals("")) {
						try {
							String path = "/" + this.gaBreakout + "/shares/twitter/" + date + "/" + edition + "/" + pageNumber + "/" + artId;
							tracker.trackPageView(path);
							if(UATecnavia != null) {
								trackerTecnavia.trackPageView(path);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));

				List<ResolveInfo> matches = this.getPackageManager().queryIntentActivities(intent, 0);
				for (ResolveInfo info : matches) {
					if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
						intent.setPackage(info.activityInfo.packageName);
					}
				}
				startActivity(intent);
			}
		}
		catch(Exception e) {
			DebugLog.log("D","exception occurred in BrasaVia.shareWithTwitter");
			e.printStackTrace();
		}
	}

	void shareWithReddit(String url) {
		try {
			Hashtable<String, String> stringParams = BrasaViaUtil.getParams(url.substring(url.indexOf("?")+1));
			String text = stringParams.get("content");
			String title = stringParams.get("subject");
			String shareUrl = stringParams.get("link");
			String redditUrl = "http://reddit.com/submit?";
			String pageNumber = stringParams.get("label");
			String date = stringParams.get("date");
			String edition = stringParams.get("edition");
			String artId = stringParams.get("article");

			if(shareUrl != null && !shareUrl.equals("") && !shareUrl.equals("undefined")) {
				redditUrl += "url=" + shareUrl + "&";
			}

			if(text != null && !text.equals("") && !text.equals("undefined")) {
				redditUrl += "text=" + text + "&";
			}

			if(title != null && !title.equals("") && !title.equals("undefined")) {
				redditUrl += "title=" + title + "&";
			}

			if(!redditUrl.equals("http://reddit.com/submit?")) {

				if(UA != null)
				{
					if(date!=null && !date.equals("") && edition != null && !edition.equals("") && pageNumber != null && !pageNumber.equals("") && artId != null && !artId.equals("")) {
						try {
							String path = "/" + this.gaBreakout + "/shares/reddit/" + date + "/" + edition + "/" + pageNumber + "/" + artId;
							tracker.trackPageView(path);
							if(UATecnavia != null) {
								trackerTecnavia.trackPageView(path);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}


				openBrowser(redditUrl);
			}
		}
		catch(Exception e) {
			DebugLog.log("D","Exception when executing BrasaVia.shareWithReddit");
			e.printStackTrace();
		}
	}



	void trackComScore(String fullUrl) {
		try {
			Hashtable<String, String> stringParams = BrasaViaUtil.getParams(fullUrl.substring(fullUrl.indexOf("?")+1));
			String url = stringParams.get("url");
			String lun = stringParams.get("lun");

			if(url != null && !url.equals("")) {
				URI uri = new URI(url);
				url = uri.getPath();
				String pixelUrl = url.substring(url.indexOf("?") + 1, url.indexOf("&"));
				stringParams = BrasaViaUtil.getParams(url.substring(url.indexOf("&") + 1));
				HashMap<String, String> params = new HashMap<String, String>(stringParams);

				comScore.View(pixelUrl, params);

				if(!haltJSConfirm) {
					if(lun != null && !lun.equals("")) {
						String confirm = String.format("javascript: xc_msg_process_finished(%s,false);", lun);
						myWebView.loadUrl(confirm);
					}
				}

			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoading() {
		_progressDialog.setIndeterminate(true);
		_progressDialog.setMessage(Translator.getInstance().loading);
		_progressDialog.show();
	}

	public void hideLoading() {
		_progressDialog.hide();
	}

	private void handlePointer(String url) {
		DebugLog.log("DEBUG", "BrasaVia.handlePointer: " + url);
		String stringParams = url.substring(url.indexOf("?") + 1);
		DebugLog.log("DEBUG", stringParams );
		Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);

		String pageIdString = params.get("pageid");
		String extraLinks = params.get("extralinks");
		DebugLog.log("DEBUG", "extraLinks: "+extraLinks );

		if(pageIdString != null && extraLinks != null) {
			int pageId = translateId.get(pageIdString).intValue();
			if(pageId < pages.length) {
				PageView pageView = (PageView) midResView.findViewById(pageId%numSlots);
				if (pageView != null && pageView.pageId == pageId) {
					pageView.handleExtra(extraLinks.replace("video", "pointer"), currentIssuePath);
				}
			}
		}
		if (!haltJSConfirm) {
			String lun = params.get("lun");

			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			executeJavascript(confirm);
		}
	}

	public String getIssueDateFromPath(String path)
	{
		String[] exploded = path.split("/");
		String toReturn = exploded[exploded.length - 1];
		try {
			String year = toReturn.substring(0,4);
			String month = toReturn.substring(4,6);
			String day = toReturn.substring(6,8);
			Log.d("D", "123546879879546213 returned date =  " + year + "-" + month + "-" + day);
			toReturn = year + "-" + month + "-" + day;
		} catch (Exception e) {
			Log.d("D", "123546879879546213 there was an exception parsing the date " + e.getMessage());
		}

		return toReturn;
	}
	
	public JSONArray getResultsFromFavorites(String path) {

		Log.d("D", "213546879 BEFORE");
		JSONArray output = null;
		try {
			output = getInstance().sqlHandler.executeReturningRows("local://xc_getFavorites?query=" + URLEncoder.encode("SELECT * FROM favorites;", "UTF-8") + "&databaseName=database.db");
		}
		catch(Exception e) {}
		Log.d("D", "213546879 1 OUTPUT AFTER A SELECT Is = " + output);
		OptionPage myOptionPage = (OptionPage) Registry.getInstance().get("com.brasavia.android.OptionPage");
		Log.d("D", "GETPUBRESULTS DEBUG CALLING HERE 1");
		myOptionPage.webView.loadUrl("javascript: try { xcj_getPublicationStoredResults('" + output + "') } catch (e) {  } ");
		return output;
	}

	public String deleteResultFromFavorite(String pSetupToDelete) {

		Log.d("D", "DELETE DEBUG IN DELETE PUB IN NEWSMEM" );

		Log.d("D", "DELETE DEBUG BEFORE EXECUTING QUERY");
		String output = null;
		try {
			output = getInstance().sqlHandler.execute("local://xc_getFavorites?query=" + URLEncoder.encode("DELETE FROM favorites where pSetup= \"" + pSetupToDelete.replace("\"", "\"\"") + "\";", "UTF-8") + "&databaseName=database.db");
		}
		catch(Exception e) {}

		Log.d("D", "DELETE DEBUG AFTER EXECUTING QUERY WITH OUTPUT = " + output);
		getResultsFromFavorites("");
		return output;
	}

	private void getFromKey(String stringParams) {

		Log.d("D", "14588 stringParams = " + stringParams);
		Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);

		String key = params.get("key");

		Log.d("D", "14588 val from default params: " + (key != null ? defaultParams.get(key) : null));

		String script;
		String newScript;
		if (key != null) {

			try {
				String value = userSettings.readSetting(key);

				script = "xcj_getFromKey('" + value + "','" + key + "');";

				Log.d("D", "14588 xcj_getFromKey('" + value + "','" + key + "'); userSettings ");

				newScript = "document.getElementById('indexFrame').contentWindow.xcj_getFromKey('" + value + "','" + key + "');";
				Log.d("D", "14588 newScript  = " + newScript);
				
				executeJavascript(newScript);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			Log.d("D", "KEY IS NULL? key = " + key);
		}
	}

	private void showPage(String url) {
		int pageId = Integer.parseInt((String) BrasaViaUtil.getParams(url.substring(url.indexOf("?")+1)).get("pageid"));
		scrollToPageId(pageId -1);
	}

	private void localexecuteSqlQuery(String url) {
		Log.d("D", "14588 24 localexecuteSqlQuery 1 " + url);
		String output = getInstance().sqlHandler.execute(url);
		
		Log.d("D", "14588 24 output = " + output);
		String newScript;

		String[] outputSplit = output.split("'");
		
		for(int i = 0; i < outputSplit.length; i++)
		{
			Log.d("D", "14588 24 outputSplit[" + i + "] = " + outputSplit[i]);
		}
		
        Log.d("D", "14588 24 TO JS = javascript: xcj_loadTodoItems(" + outputSplit[3] + ");");
        newScript = "document.getElementById('indexFrame').contentWindow.xcj_loadTodoItems(" + outputSplit[3] + ");";
		executeJavascript(newScript);
	}


	private void localAlert(String url) {
		try {
			Hashtable<String, String> params = BrasaViaUtil.getParams(url.substring(url.indexOf("?")+1));
			String message = params.get("message");
			String title = params.get("title");
			String script;

			if(message == null) message = "";
			if(title == null) title = "";

			script = "javascript: alert(" + message + ");";
			alertTitle = title.replaceAll("'","");
			myWebView.loadUrl(script);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}


	private void nativeLocalConfirm(String url) {
		Log.d("D", "123456789 IN LOCAL CONFIRM");
		try {
			Hashtable<String, String> params = BrasaViaUtil.getParams(url.substring(url.indexOf("?")+1));
			String message = params.get("message");
			String title = params.get("title");
			String callback = params.get("callback");
			String cancelLabel = (String)params.get("cancelLabel");

			if(message == null) message = "";
			if(title == null) title = "";
			if(cancelLabel == null) cancelLabel = "";

			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(URLDecoder.decode(message, "UTF-8"))
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			})
			.setNegativeButton(URLDecoder.decode(cancelLabel, "UTF-8"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String script = "javascript: xc_showUserTipOfflineModeAgain();";
					myWebView.loadUrl(script);
				}

			}).show();

		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	private void localConfirm(String url) {
		try {
			Hashtable<String, String> params = BrasaViaUtil.getParams(url.substring(url.indexOf("?")+1));
			String message = params.get("message");
			String title = params.get("title");
			String callback = params.get("callback");
			String script;

			if(message == null) message = "";
			if(title == null) title = "";
			if(callback == null) callback = "";

			script = "javascript: confirm(" + message + ");";
			confirmTitle = title.replaceAll("'","");
			confirmCallback = callback;
			myWebView.loadUrl(script);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
