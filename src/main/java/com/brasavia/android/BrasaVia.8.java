package com.brasavia.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.brasavia.android.callback.ConfirmToJavascriptCallback;
import com.brasavia.android.callback.TaValidationErrorCallback;
import com.brasavia.android.database.ConfirmJsAfterDbIntegrity;
import com.brasavia.android.extra.ExtraGallery;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.HelperFileUtil;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.PageRenderTaskQueue;
import com.brasavia.android.util.TaskQueue;
import com.brasavia.android.util.UserSettings;
import com.telsavio.SharedVariables;
import com.telsavio.gridview.app.R;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	TwoDScrollView myScrollView;
	RelativeLayout midResView;
	public int pageShowed = 0;
	public static WebView myWebView;
	public Context myAppContext;

	String serverName;
	public Map<String, String> map;

	String[] pages = {};

	ProgressBarViewController myAppProgressBarViewController;

	public float actualScale = 1;
	int numSlots = 6, slotWidth = this.pageWidth;
	boolean indexLoaded = false;

	public String currentIssuePath;

	public DownloadFileTask downloadFile;

	public String localStorage;

	Hashtable<String, Integer> translateId = new Hashtable<String, Integer>();

	StartupViewController myStartupViewController = null;

	Boolean iabEnabled;
	String iabPublicKey;
	public String applicationId;

	Boolean comScoreEnabled = false;
	String version = "";

	TaskQueue myTaskQueue[] = { new TaskQueue(), new TaskQueue() };
	TaskQueue hrQueue = new TaskQueue();
	PageRenderTaskQueue midQueue = new PageRenderTaskQueue();
	PageRenderTaskQueue lowQueue = new PageRenderTaskQueue();
	TaskQueue backgroundQueue = new TaskQueue();

	public SharedPreferences brasaViaSharedPreferences;
	String addon;

	protected boolean intentOptionPage(String aURL) {
		int fIndex = 0;
		Log.d("D", "987654123 IN INTENT OPTION PAGE");
		Intent myIntent = new Intent(this, OptionPage.class);
		DebugLog.log("D", "intentOptionPage " + aURL);
		
		String url = null;
		try {
			url = "http://" + URLDecoder.decode(aURL, Charset.defaultCharset().displayName());
			// relative path: prefix the server name
			if (!url.contains("brasavia")) {
				url = serverName + "/" + URLDecoder.decode(aURL, Charset.defaultCharset().displayName());
				Log.d("D", "Relative Path fix url = " + url);
			}
			// Interpose settings for network, limit and connectivity

			optionPageUserSettings = new UserSettings(myAppContext, "optionpagesettings.txt");
			// pass network
			if (!optionPageUserSettings.readSetting("network").equalsIgnoreCase("")) {
				url += "&network=" + optionPageUserSettings.readSetting("network");
				userSettings.saveSetting("network",
						optionPageUserSettings.readSetting("network"));
			}

			// pass limit
			if (!optionPageUserSettings.readSetting("limit").equalsIgnoreCase(""))
				url += "&limit=" + optionPageUserSettings.readSetting("limit");

			// pass connectivity
			if (!optionPageUserSettings.readSetting("connectivity")
					.equalsIgnoreCase(""))
				url += "&connectivity="
						+ optionPageUserSettings.readSetting("connectivity");

			// END Interpose settings for network, limit and connectivity

			try {
				// put the stored token in place of a missing one
				if (map.containsKey("token")) {
					if (url.contains("TOKEN=null") && url.contains("TAUID=null")) {
						String tok = map.get("token");
						String tok2 = "TOKEN=" + tok;
						url = url.replace("TOKEN=null", tok2);
					}
				}
			} catch (Exception e) {
				DebugLog.log("D", "15557 Setting to Token BROKE for some reason");
			}

			// get and send javascript build number. it will be located in the
			// version string itself.
			String jsVer;
			jsVer = version.substring(version.indexOf("develop.android.")
					+ "develop.android.".length());

			int verCode;
			try {
				verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (Exception e) {
				verCode = 0;
			}

			String verName;
			try {
				verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				verName = "0.0";
			}
			String verString = "Ver. " + jsVer 
							+ " (An " + verCode + " - " + verName + ")";
			url += "&ver=" + URLEncoder.encode(verString);
			
			// pass the last issue opened before the option page
			if (iabEnabled && !brasaViaSharedPreferences.getString("iabLastIssue", "").equals("")) {
				DebugLog.log("D", "IABDebug intentOptionPage putting last issue opened into option page url");
				url += "&issue=" + URLEncoder.encode(brasaViaSharedPreferences.getString("iabLastIssue", ""));
			}

			DebugLog.log("D", "intentOptionPage final url=" + url.replaceAll("TOKEN=[^&]*", "TOKEN=***"));
			myIntent.putExtra("url", url);
			myIntent.putExtra("OK", Translator.getInstance().confirmOK);
			myIntent.putExtra("Cancel", Translator.getInstance().confirmCancel);
			myIntent.putExtra("comScoreEnabled", comScoreEnabled);
			myIntent.putExtra("iabEnabled", iabEnabled);
			myIntent.putExtra("iabPublicKey", iabPublicKey);
			myIntent.putExtra("applicationId", applicationId);
			myIntent.putExtra("localStorage", localStorage);
			
			// remember the last option page url
			SharedPreferences.Editor editor = brasaViaSharedPreferences
					.edit();
			editor.putString("lastOptionPageUrl", url.replace("http://", ""));				
			
			editor.commit();


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		optionPageIntent = myIntent;

		return ((!didSplashShow) ? startActivityIfNeeded(myIntent, fIndex)
				: false);
	}

	Intent optionPageIntent;
	public UserSettings userSettings;

	public UserSettings optionPageUserSettings;

	private void hideStartupView() {
		if (!disableSplash) {
			ViewGroup.LayoutParams lp = myStartupViewController
					.getLayoutParams();
			lp.height = 0;
			lp.width = 0;
			myStartupViewController.invalidate();
			myAppProgressBarViewController.hideBar();
			disableSplash = true;
		}
	}

	void showStartupView() {
		if (!disableSplash) {
			ViewGroup.LayoutParams lp = myStartupViewController
					.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			myStartupViewController.invalidate();
		}
	}

	private Boolean disableSplash;

	boolean didSplashShow = false;


	private static int getPageIdFromUrl(String url) {
		int pageId = 0;
		Pattern pat = Pattern.compile("pageid=([0-9]+)", Pattern.CASE_INSENSITIVE);
		Matcher mat = pat.matcher(url);
		if (mat.find()) {
			String someNumberStr = mat.group(1);
			pageId = Integer.parseInt(someNumberStr);
		}
		return pageId;
	}

	public static String dbToLoadFrom = "";

	private void closeAddon(String url) {
		addon = null;
		DebugLog.log("DEBUG", "BrasaVia.handleExtra: " + url);
		String params_string = url.substring(url.indexOf("?") + 1);
		DebugLog.log("DEBUG", params_string);
		Hashtable<String, String> p = BrasaViaUtil.getParams(params_string);
		for (int page = midResView.getChildCount(); page >= 0; page--) {
			PageView v = (PageView) midResView.getChildAt(page);
			if (v != null) {
				v.closeAddon();
			}
		}
		if (!haltJSConfirm) {
			String lun = p.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			executeJavascript(confirm);
		}
	}

	private void showAddon(String url) {
		DebugLog.log("DEBUG", "BrasaVia.handleExtra: " + url);
		String params_string = url.substring(url.indexOf("?") + 1);
		DebugLog.log("DEBUG", params_string);
		Hashtable<String, String> p = BrasaViaUtil.getParams(params_string);
		String pageid = p.get("pageId");
		if (pageid != null) {
			int intPageId = translateId.get(pageid).intValue();
			if (intPageId < pages.length) {
				int x = (int) (slotWidth * intPageId * actualScale);
				DebugLog.log("D", "myScrollView.scrollTo: " + x + " " + myScrollView.getScrollY());
				myScrollView.scrollTo(x, 0);
				showSlotsAt(intPageId);
				pageShowed(myScrollView.mScroller.getFinalX() + myScrollView.getWidth() / 2);
				// only the matching page shows the addon, the others close it
				for (int page = midResView.getChildCount(); page >= 0; page--) {
					PageView v = (PageView) midResView.getChildAt(page);
					if (v != null) {
						if (v.pageId == intPageId) {
							v.showAddon(p);
						} else {
							v.showAddon(null);
						}
					}
				}
			}
		}
		if (p.get("programmatically") == null) {
			addon = url;
			if (!haltJSConfirm) {
				String lun = p.get("lun");
				String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
				executeJavascript(confirm);
			}
		} else {
			DebugLog.log("D", "showAddon programmatically");
		}
	}

	private void showGallery(String url) {
		handleDefault(url);
		String jsonGallery = BrasaViaUtil.fetchParams(url).get("jsonGallery");
		String decodedUrl = URLDecoder.decode(jsonGallery);
		String charset = "UTF-8";
		String data = HelperFileUtil.downloadStreamFromURLWithCharset(decodedUrl, charset);
		DebugLog.log("D", "json:" + data);
		Intent intent = new Intent(myAppContext, ExtraGallery.class);
		intent.putExtra("json", data);
		intent.putExtra("localStoragePath", currentIssuePath);
		startActivity(intent);
	}

	private void playVideo(String url) {
		handleDefault(url);
		String videoUrl = BrasaViaUtil.fetchParams(url).get("video");
		String video = URLDecoder.decode(videoUrl);
		if (!video.startsWith("http://")) {
			video = "http://" + video;
		}
		DebugLog.log("D", "playVideo: " + video);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(video), "video/mp4");
		startActivity(intent);
	}

	private void setIssuePath(String url) {
		Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
		String path = params.get("path");
		currentIssuePath = localStorage + path + File.separator;
		Log.d("D", "123546879 in setissuepath with path = " + currentIssuePath);
		if (!haltJSConfirm) {
			String lun = params.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			executeJavascript(confirm);
		}
	}

	public boolean haltJSConfirm;


	public void downloadDatabase(String strU) {
		haltJSConfirm = true;
		DebugLog.log("D",
				"123654789 19 downloadDatabase set haltJSConfirm to true and dumped all tasks from queues url = "
						+ strU);
		DebugLog.log("D",
				"123654789 20 downloadDatabase dumping all tasks from queues");
		backgroundQueue.dumpAllTasksAndRestart();
		hrQueue.dumpAllTasksAndRestart();
		lowQueue.dumpAllTasksAndRestart();
		midQueue.dumpAllTasksAndRestart();
		for (TaskQueue tq : myTaskQueue) {
			tq.dumpAllTasksAndRestart();
		}
		DebugLog.log("D",
				"downloadDatabase after dumping all tasks from queues");

		Hashtable<String, String> params = BrasaViaUtil.fetchParams(strU);
		boolean zipped = params.get("localUrl").endsWith(".zip");
		String fileToLoad = null;
		String decodedUrl = null;
		
		try {
			fileToLoad = params.get("toLoad");
			decodedUrl = URLDecoder.decode(fileToLoad, "UTF-8");
			
			Log.d("D",
					"123654789 20 CHECKING adtype toLoad "
							+ fileToLoad);
			Log.d("D",
					"123654789 20 CHECKING adtype decodedToLoad "
							+ decodedUrl);
			
			Hashtable<String, String> params2 = BrasaViaUtil.fetchParams(decodedUrl);
			fileToLoad = params2.get("adtype");
			Log.d("D",
					"123654789 20 CHECKING adtype toLoad 2 "
							+ params2.get("adtype"));
			
			SharedVariables.toLoad = fileToLoad;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		

		boolean toFirstPages = params.get("appendFirstPages") != null;

		DebugLog.log("D", "123654789 params " + params);
		try {
			String url = URLDecoder.decode(params.get("toLoad"), Charset.defaultCharset().displayName());
			String localRelative = URLDecoder.decode(params.get("localUrl").replace("./", "/"),
							Charset.defaultCharset().displayName());
			if (hasParentSegment(localRelative)) {
				confirmToJavascript(BrasaViaUtil.getLun(strU), true);
				return;
			}
			String localFile = localStorage
					+ localRelative;

			Log.d("D",
					"123654789 20 CHECKING LOCAL FILE "
							+ localFile);

			dbToLoadFrom = localFile;

			boolean uAVCC = checkUserValidationForASubscription();
			if (uAVCC) {
				url = url + "&uAVCC=1";
			}
			
			if ((url.contains("&TAUID=-1")) && (!prefs.getString("TAUID", "-1").equals("-1")))
			{
				Log.d("D", "TAUID DEBUG REMOTE URL HAD A TAUID SO WE ARE REPLACING IT WITH TAUID IN SHARED PREF. NEW REMOTE URL =  " + url);
			}
			
			Log.d("D",
					"123456789 CHECKING REMOTE URL FOR DB DOWNLOAD "
							+ url);

			Log.d("D",
					"123654789 21 4 page downloadDatabase remoteUrl = "
							+ url);
			Log.d("D",
					"123654789 22 4 page downloadDatabase localFile = "
							+ localFile);
			Log.d("D",
					"123654789 23 4 page downloadDatabase isZip = " + zipped);

			Log.d("D",
					"123654789 24 4 page downloadDatabase params.get(\"localUrl\").replace(\"./\", \"/\") = "
							+ params.get("localUrl").replace("./", "/"));

			String localFileHolder = localFile.replace("_pages", "_pagesZip");
			Log.d("D",
					"123654789 25 4 page downloadDatabase localFileHolder = "
							+ localFileHolder);
			localFile = localFileHolder;

			DownloadFileParams mDownloadFileParams = new DownloadFileParams(
					url, localFile, zipped ? "1" : "0");
			downloadFile = new DownloadFileTask(Translator
					.getInstance().loading);
			if (zipped)
				downloadFile.registerProgressBar(new ProgressDialog(this));

			downloadFile
					.registerCallback(new ConfirmJsAfterDbIntegrity(
							localFile,
							new ConfirmToJavascriptCallback(BrasaViaUtil.getLun(strU))));

			downloadFile.registerCallback(new addFirstPagesToDatabase(
					localFile, localFile,
					BrasaViaUtil.getLun(strU)));
			downloadFile
					.registerErrorCallback(new TaValidationErrorCallback());

			downloadFile.execute(mDownloadFileParams);
			

		} catch (UnsupportedEncodingException e) {
			confirmToJavascript(BrasaViaUtil.getLun(strU), true);
		}
	}
	
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	private void handleExtra(String url) {
		DebugLog.log("DEBUG", "BrasaVia.handleExtra: " + url);
		String params_string = url.substring(url.indexOf("?") + 1);
		DebugLog.log("DEBUG", params_string);
		Hashtable<String, String> p = BrasaViaUtil.getParams(params_string);
		try {
			String pageid = p.get("pageid");
			String extralinks = p.get("extralinks");
			String pageNumber = p.get("label");
			String date = p.get("date");
			String editionName = p.get("edition");
			DebugLog.log("DEBUG", "extraLinks: " + extralinks);

			if (pageid != null && extralinks != null) {
				int intPageId = translateId.get(pageid).intValue();
				if (intPageId < pages.length) {
					PageView v = (PageView) midResView
							.findViewById(intPageId % numSlots);
					if (v != null)
						if (v.pageId == intPageId) {
							v.handleExtra(extralinks, currentIssuePath,pageNumber,date,editionName);
						}
				}
			}
		} catch (Exception e) {
			DebugLog.log("D", "Exception in BrasaVia.handleExtra");
			e.printStackTrace();
		}
		if (!haltJSConfirm) {
			String lun = p.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			executeJavascript(confirm);
		}
	}

	@SuppressLint("NewApi")
	private void handleExtra2(String url) {
		Log.d("D", "handleExtra2 2 url = " + url);
		String params_string = url.substring(url.indexOf("?") + 1);
		Log.d("D", "handleExtra2 2 stringParams = " + params_string);
		Hashtable<String, String> p = BrasaViaUtil.getParams(params_string);
		try {
			String pageid = p.get("pageid");
			String extralinks = p.get("extralinks");
			Log.d("D", "handleExtra2 2 extralinks = " + extralinks);
			DebugLog.log("DEBUG", "extraLinks: " + extralinks);

			if (pageid != null && extralinks != null) {
				Log.d("D", "handleExtra2 3");
				int intPageId = translateId.get(pageid).intValue();
				Log.d("D", "handleExtra2 4 pageId = " + intPageId);
				if (intPageId < pages.length) {
					Log.d("D", "handleExtra2 5");
					PageView v = (PageView) midResView
							.findViewById(intPageId % numSlots);
					Log.d("D", "handleExtra2 6 pageView = " + v.pageId);
					if (v != null && v.pageId == intPageId) {
						Log.d("D", "handleExtra2 7");
						Log.d("D",
								"handleExtra2 2 calling pageView.handleExtra");
						v.handleExtra2(extralinks, currentIssuePath,
								pageid, "","");
					} else {
						Log.d("D",
								"handleExtra2 6 pageView != pageId");
					}
				}
			}
		} catch (Exception e) {
			Log.d("D", "handleExtra2 2 error e = " + e);
			DebugLog.log("D", "Exception in BrasaVia.handleExtra");
			e.printStackTrace();
		}
		if (!haltJSConfirm) {
			String lun = p.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			executeJavascript(confirm);
		}

	}

	SharedPreferences prefs;

	private void indexLoaded() {

		indexLoaded = true;
		DebugLog.log("Network", "indexLoaded = true");
		if (!disableSplash) {
			hideStartupView();
			myStartupViewController.requestLayout();

			hideMidResView();
		}
		myWebView.invalidate();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		getWidth();
		getHeight();

		Log.d("D", "Looking at action bar width indexLoaded getWidth() = "
				+ getWidth() + " getHeight() = " + getHeight());

		Log.d("D",
				"Looking at action bar width indexLoaded myDisplayMetrics.widthPixels = "
						+ metrics.widthPixels + " myDisplayMetrics.heightPixels = "
						+ metrics.heightPixels);

		Log.d("D",
				"Looking at action bar width indexLoaded myWebView.getWidth() = "
						+ myWebView.getWidth() + " myWebView.getHeight() = "
						+ myWebView.getHeight());

		Log.d("D",
				"Looking at action bar width indexLoaded myWebView.getMeasuredWidth() = "
						+ myWebView.getMeasuredWidth()
						+ " myWebView.getMeasuredHeight() = "
						+ myWebView.getMeasuredHeight());

		String js = "xc_configurationChanged(" +myWebView.getMeasuredWidth() + ", " + myWebView.getMeasuredHeight() + ", \"" + BrasaViaUtil.getOrientation() + "\");";

		DebugLog.log("D", js);
		executeJavascript(js);

		myWebView.requestLayout();

		if (!disableSplash) {
			showSplashAdv();
		}
	}

	private void hideMidResView() {
		View midResView = findViewById(R.id.scene_layout);
		RelativeLayout.LayoutParams midResViewLayoutParams = (RelativeLayout.LayoutParams) midResView
				.getLayoutParams();
		midResViewLayoutParams.width = 0;
		midResViewLayoutParams.height = 0;
		midResViewLayoutParams.leftMargin = 0;
		midResViewLayoutParams.topMargin = 0;
	}

}
