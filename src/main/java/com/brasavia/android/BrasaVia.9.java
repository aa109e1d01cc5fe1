package com.brasavia.android;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.comscore.analytics.comScore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.HelperFileUtil;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.StorageUtils;
import com.brasavia.android.util.UserSettings;
import com.brasavia.pressplus.BrasaViaPressPlus;
import com.telsavio.gridview.app.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Brasavia Android NativeApp Main Activity 
 */
public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener{

	SharedPreferences prefs;
	public static WebView myWebView;
	
	//TextToSpeech instance
	static TextToSpeech textToSpeech = null;
	
	public static boolean splashAdShown = false;
	
	AQuery aq;
	
	//Application name displayed on Google Analytics
	public String UA = null; 
	
	//Application name displayed on Tecnavia Analytics
	public String UATecnavia = null; 
	
	//Google Analytics object. Call it anytime you need
	public GoogleAnalyticsTracker tracker; 
	
	//Tecnavia Analytics object. Call it anytime you need
	public GoogleAnalyticsTracker trackerTecnavia; 
	
	Boolean comScoreEnabled = false;
	
	//Set to true once the application has started
	boolean appStarted=false;
	
	//Boolean that remembers current network status. 
	public boolean online = true;
	
	int network = -1;
	
	public Hashtable<String, String> defaultParams = null;
	
	//Screen height and width
	public int screenHeight = 0, screenWidth = 0;
	
	//Technical screen Size
	int screenSize = 0;
	
	//Data storage folder
	public String dataStorage;
	
	//localStorage : app data. Contains ipad source code
	public String localStorage;
	
	//The server url
	String serverName;
	
	//The server version
	String version = "";
	
	String webAppUrl;
	
	String pSetup;
	
	//Extra values copied into defaultParams on start
	public Map<String,String> map = null;
	
	//The main behaviour (brasavia or paginegialle)
	private String behaviour;
	
	Calendar dateOnPause;
	
	WebViewScrollHandler myWebViewScrollHandler;
	
	Boolean disableScrollButtons;
	
	Boolean iabEnabled;
	
	String iabPublicKey;
	
	public Boolean wegenerMediaApp;
	
	public boolean haltJSConfirm;
	
	HighlightColor highlightColor;
	
	public SharedPreferences brasaViaSharedPreferences;
	
	public boolean startingActivity;
	
	public boolean shareDialogOpen;
	
	public UserSettings userSettings;
	
	// Show a splash ad built from the urlImage and urlTap parameters of the url
	protected boolean intentShowAd (String aURL){
		int paramPos = aURL.indexOf("?");

		String stringParams = aURL.substring(paramPos+1);
		DebugLog.log("D", "stringParams" + stringParams);
		Hashtable<String,String> params = BrasaViaUtil.getParams(stringParams);

		String advUrl = (String)params.get("urlTap");
		String urlImage = (String)params.get("urlImage");
		SplashAd splashAd = new SplashAd(urlImage, advUrl, 0);
		splashAd.show();
		return true;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Log.d("D", "123654789 post create");
		super.onPostCreate(savedInstanceState);
	}
	
	public void onBackPressed() {
		if(behaviour.equals("paginegialle"))
			this.executeJavascript("buttonBack_onclick();");
		else {
		DebugLog.log("State","onBackPressed");

		if(shareDialogOpen) {

			DebugLog.log("D", "ShareDebug BrasaVia.onBackPressed() closing share dialog");
			try {
				myWebView.loadUrl("javascript: closeShareWin();");
				shareDialogOpen = false;
			} catch (Exception e) {
				DebugLog.log("D", "ShareDebug BrasaVia.onBackPressed() exception when calling closeShareWin()");
			}
		} else {
			DebugLog.log("D", "ShareDebug BrasaVia.onBackPressed() showing exit dialog");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(Translator.getInstance().exit)
			.setCancelable(false)
				.setPositiveButton(Translator.getInstance().confirmOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					   
						dialog.dismiss();
						dialog.cancel();
						executeJavascript("cp_flush();");
						//clear the webview cache
						BrasaVia.myWebView.clearCache(true);

						//set a flag with BrasaViaSharedPreferences so that the application is restarted the next time
						SharedPreferences.Editor editor = BrasaVia.this.brasaViaSharedPreferences.edit();
						editor.putBoolean("closedFromBackButton", true);
						editor.commit();									
						
						Log.d("D","GETPUBRESULTS DEBUG CALLING HERE 92342352352387");
							//finally, finish the activity						
							BrasaVia.this.finish();
					}
			   })
			   .setNegativeButton(Translator.getInstance().confirmCancel, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   
				   }
			   });
			   AlertDialog alert = builder.create();
			   
			   alert.show();
		}
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("D","123654789 pause");
		stopText();
		DebugLog.log("State","onPause");
		
		unregisterReceiver(this.networkListener);
		this.dateOnPause =  Calendar.getInstance();
		
		overridePendingTransition( 0, 0);
		
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("D", "123654789 START");
	}
	
	@Override
	public void onResume() {
		super.onResume();


		Log.d("D","123654789 RESUME");
		DebugLog.log("State","onResume");
		
		readDefaultParams();

		if(this.isFinishing() == false) {
			/*
			 * Call System.gc() if the app isn't closing
			 */
			System.gc();


			IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		    registerReceiver(this.networkListener, intentFilter);
		    

		    executeJavascript("if(document.getElementById(\"Phodir\")){setTimeout(function(){if(document.getElementById(\"Phodir\"){thumbsAction();}},2000);}");

		    DebugLog.log("D","2189 on Resume network setting = "+this.userSettings.readSetting("network"));
		    
				try {
					changeNetwork();
				} catch (Exception e) {
				}

		    if(this.dateOnPause != null) {
				Calendar newDate =  Calendar.getInstance();
				long difference = (newDate.getTimeInMillis() - this.dateOnPause.getTimeInMillis())/(60*1000);

				if(difference > 120) {
					DebugLog.log("State","onResume after 120 minutes");
					reloadMainActivity();
					
				}
			}
		    
		    if (this.brasaViaSharedPreferences.getBoolean("closedFromBackButton", false) || 
		            this.brasaViaSharedPreferences.getBoolean("closedFromHomeButton", false)) {
		    	//restart the application
		    	restartApplication();
		    	SharedPreferences.Editor editor = this.brasaViaSharedPreferences.edit();
		    	//reset the flag
				editor.putBoolean("closedFromBackButton", false);
				editor.putBoolean("closedFromHomeButton", false);
				editor.commit();
		    }
		}
		
		android.util.Log.d("D", "123654789 firstTimeForPSetup = " + prefs.getString("firstTimeForPSeetup", "null"));
		
		if(prefs.getString("firstTimeForPSeetup", "null").equals("true")){
			android.util.Log.d("D", "123654789 in if statement");
			prefs.edit().putString("firstTimeForPSeetup", "false").commit();
		}else {

		aq.ajax(prefs.getString("defaultAndroidUrl", "www.google.com"), String.class, new AjaxCallback<String>() {

	        @Override
	        public void callback(String url, String html, final AjaxStatus status) {
	        	android.util.Log.d("D", "1236547891 in on resume callback with status code = " + status.getCode());
	        	
				if (url.equals("www.google.com")) {
					return;
				}

				if(status.getCode() != 200)
					return;



				Hashtable<String,String> params = BrasaViaUtil.fetchParams(html);

				if (Integer.parseInt(params.get("pSetupTime")) > Integer.parseInt(prefs.getString("pSetupTime", "0"))) {
					prefs.edit().putString("pSetupTime", params.get("pSetupTime")).commit();
					reloadMainActivity();
				}
				
			}
		});
		}
	}
	
	@Override
	public void onRestart() {
	        super.onRestart();
	        this.brasaViaSharedPreferences = this.getBrasaViaPreferences();
	}
	@Override
	protected void onDestroy() {	
		
		if(this.UA != null)
			tracker.stop();
		if(this.UATecnavia != null)
			trackerTecnavia.stop();
		//clean up and release the resources
		try{
			Log.d("D", "123654789 TTS DESTROY");
			 textToSpeech.stop();
			 textToSpeech.shutdown();
			 textToSpeech = null;
		 }catch(Exception e){
		 }
			 	
		Log.d("D","GETPUBRESULTS DEBUG CALLING HERE BRASAVIA IS NOW DED TOOOO@@@@@22222");
		super.onDestroy();
	}
	
	@Override
    public void onUserLeaveHint()
	{
	    super.onUserLeaveHint();
	    if(startingActivity == true) {
	    	//do nothing
	    	startingActivity=false;
	    } else {
			SharedPreferences.Editor editor = this.brasaViaSharedPreferences.edit();
			editor.putBoolean("closedFromHomeButton", true);
			editor.commit();
	    } 
	    
	}
	
	public void startActivity(Intent i) {
		this.startingActivity=true;
		 super.startActivity(i);
	}
	
	 public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		 this.startingActivity=true;
		 return super.startActivityIfNeeded(intent, requestCode);
	 }
	
	//This listener is used for checking the network when it's changed and disconnected
	BroadcastReceiver networkListener ;
	
	// Restart this activity with the same intent and no animation
	private void reloadMainActivity() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		Log.d("D", "GETPUBRESULTS DEBUG CALLING HERE 11111111111111111987");
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
	
	/**
	 * Start the application
	 * it will download PHONE data set (see localStorage folder)
	 */
	public void startApplication() {
		
		DebugLog.log("DEBUG","startApplication");
		String list[] = this.fileList();
		for(int x = 0; x < list.length; x++) {
			DebugLog.log("D",list[x]);
		}
		
		String ipadstart = HelperFileUtil.readFile(this.webAppUrl + "ipad.php");
		DebugLog.log("Dj","ipadstart is " + ipadstart.length() + " bytes");
		
		myWebViewScrollHandler.enableWebViewScroll();
		
		if(defaultParams.get("pressPlusAccount") != null && defaultParams.get("pressPlusZoneUUID") != null) {
			BrasaViaPressPlus.getInstance().setupPressPlus();
		
		}							
		
		if(defaultParams.get("comScoreBaseUrl") != null && defaultParams.get("comScorePublisherSecret") != null) {
			comScoreEnabled = true;
			comScore.setAppContext(this.getApplicationContext());
			String app_id = defaultParams.get("comScoreAppName");
			if (app_id != null) {
			  //strip new lines from the app name
			  app_id = app_id.replaceAll("\n","");
			  comScore.setAppName(app_id);
			}
			comScore.setPixelURL(defaultParams.get("comScoreBaseUrl"));
			comScore.setPublisherSecret(defaultParams.get("comScorePublisherSecret"));
			comScore.Start();
		}
		
		if(defaultParams.get("IABEnabled") != null) {
			if(defaultParams.get("IABEnabled").equals("1")) {
				iabEnabled = true;
				String iabKeyEncoded;
				try {
					iabKeyEncoded = defaultParams.get("IABAppId")==null?"":defaultParams.get("IABAppId");
					iabPublicKey = URLDecoder.decode(iabKeyEncoded, "UTF-8");	
				} catch (Exception e) {
					iabPublicKey = "";
				    e.printStackTrace();
				}
			}
		}
		
		String wegenerTest = defaultParams.get("wegener");
		if(wegenerTest != null && wegenerTest.replaceAll("[^0-9]","").equals("1")) {
			DebugLog.log("D","Brasavia Wegener detected from pSetup, setting wegenerMediaApp=true defaultParams wegener="+defaultParams.get("wegener")+" equals test="+wegenerTest.equals("1")); 
			wegenerMediaApp = true;
		} else {
			DebugLog.log("D","BrasaVia Wegener not detected from pSetup, wegenerMediaApp=false defaultParams wegener="+defaultParams.get("wegener"));
		}
		
		int width = getWidth();
		int height = getHeight();
		Float mips = 1000.0f;
		int rotation = BrasaViaUtil.getOrientation();
		DebugLog.log("DEBUG", "orientation detection width: " + width);
		DebugLog.log("DEBUG", "orientation detection height: " + height);

		if(this.dataStorage.contains("mnt") || !StorageUtils.SDCardMounted() ||
				!StorageUtils.checkSdAvailableSpace()) {
			DebugLog.log("D","datastorage location: "+this.userSettings.readSetting("datastorage").equalsIgnoreCase("SD"));
			defaultParams.put("disableButtonMoveToSd", URLEncoder.encode(String.valueOf(true)));
		}

		/*
		 * Copy the map values into defaultParams and download the
		 * application zip again when pSetup has changed
		 */
		try {
			Iterator<Map.Entry<String, String>> mapIter = this.map.entrySet().iterator();
		
		Log.d("D", "UPDATE DEBUG 9 " + this.map.entrySet().size());
		
		while (mapIter.hasNext()) {
			
			Map.Entry pairedInfo = (Map.Entry)mapIter.next();
			DebugLog.log("D"  ,"19588 -4 checking values " + pairedInfo.getKey().toString() + " = " +pairedInfo.getValue().toString());
			defaultParams.put(pairedInfo.getKey().toString(), URLEncoder.encode(String.valueOf(pairedInfo.getValue().toString())));

			
			if(pairedInfo.getKey().toString().equals("pSetup")) {
			
				if(!pSetup.equals(pairedInfo.getValue().toString())) {

					try {
						String pSetupMeta = this.getString( R.string.pSetup);	    
						
						String newsLetPSetup = pairedInfo.getValue().toString();
				     	String oldPSetup = this.brasaViaSharedPreferences.getString("pSetup", pSetup);
				     	SharedPreferences.Editor editor = this.brasaViaSharedPreferences.edit();
				     	editor.putString("pSetup", newsLetPSetup);
				     	editor.commit();

			     		pSetup = this.brasaViaSharedPreferences.getString("pSetup", pSetup);
			     		String pSetup2 = this.brasaViaSharedPreferences.getString("pSetup", "hello");



					} catch (Exception e) {
						DebugLog.log("D","5544 Error in Build");
					}
					
			Log.d("D", "UPDATE DEBUG 5");
					ApplicationUpdate.getInstance().downloadApplicationZip(
							serverName, version);
					
				}
				
			}
			
			
		}
		
		} catch (Exception e) {
			DebugLog.log("D","19588 Couldn't add Token in Start Application");
		}
		
		defaultParams.put("width", URLEncoder.encode(String.valueOf(width)));
		defaultParams.put("androidApplicationVersion", URLEncoder.encode(String.valueOf(ApplicationUpdate.getInstance().getAndroidVersion())));
		defaultParams.put("height", URLEncoder.encode(String.valueOf(height)));
		defaultParams.put("orientation", URLEncoder.encode(String.valueOf(rotation)));
		defaultParams.put("androidServerName", URLEncoder.encode(serverName + "/" + version + "/"));
		defaultParams.put("androidVersion", URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
		defaultParams.put("online", URLEncoder.encode(String.valueOf(online?1:0)));
		defaultParams.put("network", URLEncoder.encode(String.valueOf(network)));
		defaultParams.put("machineId", URLEncoder.encode(BrasaViaUtil.getMachineId()));
		defaultParams.put("mips", URLEncoder.encode(String.valueOf(mips)));
		defaultParams.put("isAndroidTablet", URLEncoder.encode(String.valueOf(BrasaViaUtil.isTablet()?1:0)));
		defaultParams.put("screenDensity", URLEncoder.encode(String.valueOf(this.getResources().getDisplayMetrics().densityDpi)));
		defaultParams.put("screenSize", URLEncoder.encode(String.valueOf(this.screenSize)));
		defaultParams.put("manufacturer", URLEncoder.encode(String.valueOf(Build.MANUFACTURER)));
		defaultParams.put("model", URLEncoder.encode(String.valueOf(Build.MODEL)));
		
				
		for (Map.Entry<String, String> param : defaultParams.entrySet()) {
		    try {
				DebugLog.log("DEBUG","DEFAULT_PARAMS " + param.getKey() + " = " + param.getValue());
				if(param.getKey().equalsIgnoreCase("online") || param.getKey().equalsIgnoreCase("network") || param.getKey().equalsIgnoreCase("isAndroidTablet") || param.getKey().equalsIgnoreCase("screenDensity") || param.getKey().equalsIgnoreCase("screenSize"))
				{
						ipadstart = ipadstart.replaceFirst("var " + param.getKey() + " = ", "var " + param.getKey() + " = " + URLDecoder.decode(param.getValue()) + "; //");
				} else {
				 	ipadstart = ipadstart.replaceFirst("var " + param.getKey() + " = ", "var " + param.getKey() + " = '" + URLDecoder.decode(param.getValue()) + "'; //");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		
		if(this.defaultParams.get("pagesNavigationButtons") != null) {
			if (!this.defaultParams.get("pagesNavigationButtons").equalsIgnoreCase("1") ) {
				disableScrollButtons = true;
			}
		}
		
		if(this.defaultParams.get("highlight") != null) {
			String[] highlights = this.defaultParams.get("highlight").replaceAll("%2C", ",").split(",");
			try {
				highlightColor = new HighlightColor(Integer.parseInt(highlights[3].replaceAll("[^0-9]", "")),Integer.parseInt(highlights[0].replaceAll("[^0-9]", "")),Integer.parseInt(highlights[1].replaceAll("[^0-9]", "")),Integer.parseInt(highlights[2].replaceAll("[^0-9]", "")));
			} catch (Exception e) {
				e.printStackTrace();
				highlightColor = new HighlightColor();
			}
		} else {
			highlightColor = new HighlightColor();
		}
		
		try {

			HelperFileUtil.writeFile(new ByteArrayInputStream(ipadstart.getBytes()), new FileOutputStream(this.localStorage + "/ipadstart.php"));
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		myWebView.post(new Runnable() {
            @Override
            public void run() {
				loadUrl("file://" + localStorage + "/ipadstart.php");
            }
		});
		
		DebugLog.log("D","startApplication: loading  file://" + this.localStorage + "/ipadstart.php");
		appStarted = true;

		
	}
	
	public void restartApplication() {
		executeJavascript("xc_applicationRestarted()");
		this.splashAdShown = false;
		showSplashAdv();
		
		
	}
	
	private int getHeight() {
		return Build.VERSION.SDK_INT < 11 ? myWebView.getMeasuredHeight() : this.screenHeight;
	}

	private int getWidth() {
		return Build.VERSION.SDK_INT < 11 ? myWebView.getMeasuredWidth() : this.screenWidth;
	}
	
	/**
	 * Delete one downloaded issue
	 * @param url
	 */
	public void deleteIssue(String url) {
		
		int paramPos = url.indexOf("?");

		String stringParams = url.substring(paramPos+1);
		DebugLog.log("stringParams", "deleteIssue " + stringParams);
		Hashtable<String,String> params = BrasaViaUtil.getParams(stringParams);
		String issue = (String)params.get("issue");
		String newspaper = (String)params.get("newspaper");
		
		String _localFolderToDelete = this.localStorage+"newsmemvol/" + newspaper +"/" + issue;
		String _dataFolderToDelete = this.dataStorage+"newsmemvol/" + newspaper +"/" + issue;
		
		ArrayList<String> folders = new ArrayList<String>();
		if(isInsideFolder(this.localStorage+"newsmemvol", _localFolderToDelete))
			folders.add(_localFolderToDelete);
		if(isInsideFolder(this.dataStorage+"newsmemvol", _dataFolderToDelete))
			folders.add(_dataFolderToDelete);
		StorageUtils.deleteFolders(folders);
		
		if(this.haltJSConfirm == false) {
			String lun=(String)params.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			DebugLog.log("confirm deleteIssue",confirm);
			executeJavascript(confirm);
		}
		
	}
	
	
	// Returns true when path resolves to a location below the base folder
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Delete all downloaded issues
	 * @param url
	 */
	public void deleteAllIssues(String url) {
		
		int paramPos = url.indexOf("?");

		String stringParams = url.substring(paramPos+1);
		DebugLog.log("stringParams", "deleteAllIssues " + stringParams);
		Hashtable<String,String> params = BrasaViaUtil.getParams(stringParams);

		String _localFolderToDelete = this.localStorage+"newsmemvol";
		String _dataFolderToDelete = this.dataStorage+"newsmemvol";
		
		ArrayList<String> folders = new ArrayList<String>();
		folders.add(_localFolderToDelete);
		folders.add(_dataFolderToDelete);
		StorageUtils.deleteFolders(folders);
		
		if(this.haltJSConfirm == false) {
			String lun=(String)params.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			DebugLog.log("confirm deleteAllIssues",confirm);
			executeJavascript(confirm);
		}

		//execute javascript function in OptionPage
		android.util.Log.d("D", "123546879 in delete all issues");
		OptionPage myOptionPage = (OptionPage)Registry.getInstance().get("com.brasavia.android.OptionPage");
		if(myOptionPage!=null){
		android.util.Log.d("D", "123546879 optionpage is not null");
			myOptionPage.loadUrlFromBrasaVia("deleteLocalStorage");
		}
		
	}
	
}
