package com.brasavia.android;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brasavia.android.database.JavascriptDatabases;
import com.brasavia.android.database.SqlHandler;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.PageRenderTaskQueue;
import com.brasavia.android.util.TaskQueue;
import com.brasavia.android.util.UserSettings;
import com.telsavio.gridview.app.R;
import com.telsavio.gridview.app.SplashActivity;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Main activity: sets up the page WebView, the splash/landing views, the touch locking and, when
 * the slider is enabled, the page-slider popups on the section buttons.
 */
public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	private static BrasaVia instance = null;
	boolean didSplashShow = false;
	/**
	 * Stays -1 until getPageNumbersInDb() sets it; while it is not above 0, neither section button
	 * opens the page slider.
	 */
	static int numOfPagesInDb=-1;

	public String dataStorage;
	public String localStorage;
	public String UA = null;
	public String UATecnavia = null;
	public Context myAppContext;
	public WebView splashWebview;
	public static String userAgent;
	public static Context myAppContext2;
	ImageButton scrollForwardPageButton;
	ImageButton scrollForwardSectionButton;
	ImageButton scrollBackPageButton;
	static ImageButton scrollBackSectionButton;
	public GoogleAnalyticsTracker tracker;
	public GoogleAnalyticsTracker trackerTecnavia;	
	 static HashMap<Integer, String> pageNames ;
	 static HashMap<Integer, Integer> pageNumbers ;
	 static String localDirectoryForPages;
	
	WebViewScrollHandler myWebViewScrollHandler;
	ScaleGestureDetector myScaleGestureDetector;	
	GestureDetector myGestureDetector;
	TwoDScrollView myScrollView;
	RelativeLayout midResView;
	StartupViewControllerLandscape myStartupViewControllerLandscape;
	StartupViewControllerPortrait myStartupViewControllerPortrait;
	StartupViewController myStartupViewController = null;;
	ProgressBar splashProgress;
	BitmapFactory.Options myBitmapOptions;
	ProgressBarViewController myAppProgressBarViewController;
	IssueProgressBarViewController myIssueProgressBarViewController;
	SeekBarViewController mySeekBarViewController;
	SharedPreferences prefs;
	int positionOnScrollbar = 0;
	public boolean offline;
	boolean sliderEnabled=false;
	String colorForSlider="";
	
	String pSetup;
	private String behaviour;

	public Hashtable<String, String> defaultParams = null;
	public static  WebView myWebView;

	/**
	 * Two general task queues, both started in onCreate before any other setup uses them.
	 */
	TaskQueue myTaskQueue[] = { new TaskQueue(), new TaskQueue() };
	public int screenHeight = 0;
	public int screenWidth = 0;
	/**
	 * Coordinates of the last ACTION_DOWN on the WebView, used to pin one axis of later moves.
	 */
	static float downX = 0;
	static float downY = 0;
	int screenSize = 0;

	public String applicationId;
	String serverName;
	String webAppUrl;

	File localTempFolder;

	static float screenDensity = 0;

	TaskQueue hrQueue = new TaskQueue();

	PageRenderTaskQueue midQueue = new PageRenderTaskQueue();
	PageRenderTaskQueue lowQueue = new PageRenderTaskQueue();
	TaskQueue backgroundQueue = new TaskQueue();
	
	public LinkedList<String> zippedImagesDownloadQueue;

	public LinkedList<String> multiZippedImagesDownloadQueue ;
	
	private boolean debugMode;
	private Boolean disableSplash;
	AQuery aq;
	
	BroadcastReceiver networkListener;

	/*
	 * BrasaVia settings
	 */
	public SharedPreferences brasaViaSharedPreferences;
	public UserSettings userSettings;
	public UserSettings optionPageUserSettings;
	private JavascriptDatabases database;
	SqlHandler sqlHandler;

	public ProgressDialog _progressDialog;
	public boolean online=true;

	/**
	 * Entry point of BrasaVia.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("D", "123654789 create");
		
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar =
				getSupportActionBar();
				actionbar.setDisplayShowHomeEnabled(false);
				actionbar.setDisplayShowTitleEnabled(false);
				actionbar.setDisplayShowCustomEnabled(true);
				if(getIntent().hasExtra("offline")){
					this.offline=getIntent().getBooleanExtra("offline", false);
				}
				boolean enableActionBar = false;
				if(enableActionBar){
				actionbar.setCustomView(
				  R.layout.actionbar_custom_view_home
				
				);
				}
				else{
					actionbar.hide();
				}

		instance = this;
		// Allows disk and network work on the main thread for the rest of the activity, so later
		// main-thread calls are not stopped by StrictMode.
		StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		prefs = getBaseContext().getSharedPreferences(
				"enter2", 0);
		initTTS();
		aq = new AQuery(this);
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0){ 
			DebugLog.setDebugEnabled(true);
		}
		else{
			DebugLog.setDebugEnabled(false);
		}
		myAppContext = this;
		myAppContext2=this;

		// The filter is created but not kept or registered, so it has no effect.
		new IntentFilter("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
		
		_progressDialog = new ProgressDialog(myAppContext);

		// Set the task queue to ready.
		for (int x = 0; x < myTaskQueue.length; x++) {
			myTaskQueue[x].start();
		}

		hrQueue.start();
		midQueue.start();
		lowQueue.start();
		backgroundQueue.start();
		zippedImagesDownloadQueue = new LinkedList<String>();
		multiZippedImagesDownloadQueue=new LinkedList<String>();
		checkIfMultiZipDownloadQueueIsEmpty();
		checkIfZippedImagesDownloadQueueIsEmpty();
		brasaViaSharedPreferences = getBrasaViaPreferences();
		pageNames=new HashMap<Integer, String>();
		pageNumbers=new HashMap<Integer, Integer>();

		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(),
					0);
			applicationId = info.packageName;
		} catch (Exception e) {
			System.out.println(" Exception in onCreate() : e = " + e);
		}

		localStorage = getFilesDir().getAbsolutePath() + File.separator;
		localDirectoryForPages= getFilesDir().getAbsolutePath() + File.separator;
		// Any failure here is swallowed, which leaves numOfPagesInDb at -1 and the slider popups
		// disabled.
		try{
			getPageNumbersInDb();	
		}
		catch(Exception ex){
			
		}
		database = new JavascriptDatabases(new File(localStorage));
		sqlHandler = new SqlHandler(database);
		userSettings = new UserSettings(myAppContext);
		optionPageUserSettings = new UserSettings(myAppContext,
				"optionpagesettings.txt");
		DebugLog.log("D","5544 debugMode 1 = "+debugMode);
		String lastBuildTimeStorage = this.brasaViaSharedPreferences
				.getString("lastBuildTime", "");
		boolean isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		// debugMode is true only on a debuggable build whose lastBuildTime string differs from the
		// stored one. The new value is then saved, so the next launch of the same build gets
		// false.
		if(!lastBuildTimeStorage.equals(this.getString(R.string.lastBuildTime)) && isDebuggable){
			debugMode = true;
			try {
				String updateBuildTime = this.getString(R.string.lastBuildTime);
				SharedPreferences.Editor editor = brasaViaSharedPreferences.edit();
				editor.putString("lastBuildTime", updateBuildTime);
				editor.commit();
			} catch (Exception e) {
				DebugLog.log("D","5544 Error in Build");
			}
		}
		else{
			debugMode=false;
		}
				
		/* Get the screen dimensions. */
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenDensity = dm.density;

		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

		screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		myBitmapOptions = new BitmapFactory.Options();

		/*
		* Sets the bitmap options to disable dithering and scaling.
		*/
		myBitmapOptions.inScaled = false;
		myBitmapOptions.inDither = false;
		myBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		/*
		 * Set the window pixel format explicitly to PixelFormat.RGBA_8888.
		 */
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.format = PixelFormat.RGBA_8888;
		getWindow().setAttributes(wlp);
		setContentView(R.layout.main);
		pSetup=brasaViaSharedPreferences.getString("pSetup", getString(R.string.pSetup));
		behaviour=getString(R.string.behaviour);
		serverName = getString(R.string.serverName);
		if(!serverName.startsWith("http://")){
			serverName = "http://" + serverName;
		}
		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.invalidate();

		myWebViewScrollHandler = new WebViewScrollHandler();

		myWebView.addJavascriptInterface(myWebViewScrollHandler,
				"WebViewScrollHandler");
		
		splashProgress=(ProgressBar)findViewById(R.id.splashProgress);
		
		Log.d("D","456987 CHECKING URL TO LOAD "+prefs.getString("landingPageURL", " yeah it's null"));
		splashWebview = (WebView) findViewById(R.id.splashWebview);
		boolean displaySplash=false;
		Log.d("D","456987 in on create of brasavia "+prefs.getString("landingPageVersionIncreased", "no")+" "+prefs.getString("landingPageURL", ""));
		// landingPageVersionIncreased is a one-shot flag. It shows the landing page once and is
		// reset to "no" at once, so later launches fall to the showLandingPageAnymore rule below.
		if(prefs.getString("landingPageVersionIncreased", "no").equals("yes") && !prefs.getString("landingPageURL", "").equals("")){
			displaySplash=true;
			prefs.edit().putString("landingPageVersionIncreased", "no").apply();
		}
		else if(!prefs.getString("landingPageURL", "").equals("") && !prefs.getString("showLandingPageAnymore", "").equals("") && !prefs.getString("showLandingPageAnymore", "").equals("no")){
			displaySplash=true;
		}
		Log.d("D","456987 in on create of brasavia part 2  "+prefs.getString("showLandingPageAnymore","null"));
		if(displaySplash){
			
			// Load the landing page in the splash web view
			this.splashWebview.setWebViewClient(new SplashPageWebViewClient());
			this.splashWebview.setWebChromeClient(new BrasaViaWebChromeClient());
			WebSettings webViewSettings = this.splashWebview.getSettings();

			webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			
			webViewSettings.setJavaScriptEnabled(true);
			webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			/* Enable database. */
			webViewSettings.setDatabaseEnabled(true);
			webViewSettings.setDomStorageEnabled(true);

			webViewSettings.setAllowFileAccess(true);
			webViewSettings.setAppCacheEnabled(true);
			webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

			splashWebview.setVerticalScrollBarEnabled(false);
			splashWebview.setHorizontalScrollBarEnabled(false);

				String urlToLoad =prefs.getString("landingPageURL", "");
				splashWebview.setVisibility(View.VISIBLE);
				Log.d("D","987654123 LOADING SPLASH PAGE "+urlToLoad);
				// didSplashShow and the spinner are set only when a URL is actually loaded.
				if(!urlToLoad.equals("")){
					didSplashShow=true;
					splashWebview.loadUrl(urlToLoad);
					splashProgress.setVisibility(View.VISIBLE);
				}
		}

		// noSplashScreen is also one-shot: it is cleared before the views are hidden, so only this
		// launch skips the startup screens.
		if (brasaViaSharedPreferences.getBoolean("noSplashScreen", false)) {
			DebugLog.log("D",
					"OptionPageDebug NO_SPLASH_SCREEN true, setting all startup views to GONE");
			SharedPreferences.Editor e = brasaViaSharedPreferences.edit();
			e.putBoolean("noSplashScreen", false);
			e.commit();
			disableSplash=true;
			myStartupViewControllerLandscape = (StartupViewControllerLandscape) findViewById(R.id.startup_view_controller_landscape);
			myStartupViewControllerLandscape.setVisibility(View.GONE);
			myStartupViewControllerLandscape = (StartupViewControllerLandscape) findViewById(R.id.startup_view_controller_landscape_stretch);
			myStartupViewControllerLandscape.setVisibility(View.GONE);

			myStartupViewControllerPortrait = (StartupViewControllerPortrait) findViewById(R.id.startup_view_controller_portrait);
			myStartupViewControllerPortrait.setVisibility(View.GONE);
			myStartupViewControllerPortrait = (StartupViewControllerPortrait) findViewById(R.id.startup_view_controller_portrait_stretch);
			myStartupViewControllerPortrait.setVisibility(View.GONE);

		} else {
			// "fill" keeps the stretch variants and hides the plain ones; any other value does the
			// reverse. The fields end up pointing at the kept pair.
			if (this.getString(R.string.splash).equalsIgnoreCase("fill")) {
				myStartupViewControllerLandscape = (StartupViewControllerLandscape) findViewById(R.id.startup_view_controller_landscape);
				myStartupViewControllerLandscape.setVisibility(View.GONE);

				myStartupViewControllerLandscape = (StartupViewControllerLandscape) findViewById(R.id.startup_view_controller_landscape_stretch);
				
				myStartupViewControllerPortrait = (StartupViewControllerPortrait) findViewById(R.id.startup_view_controller_portrait);
				myStartupViewControllerPortrait.setVisibility(View.GONE);

				myStartupViewControllerPortrait = (StartupViewControllerPortrait) findViewById(R.id.startup_view_controller_portrait_stretch);
				
			} else {
				myStartupViewControllerLandscape = (StartupViewControllerLandscape) findViewById(R.id.startup_view_controller_landscape_stretch);
				myStartupViewControllerLandscape.setVisibility(View.GONE);

				myStartupViewControllerLandscape = (StartupViewControllerLandscape) findViewById(R.id.startup_view_controller_landscape);
				
				myStartupViewControllerPortrait = (StartupViewControllerPortrait) findViewById(R.id.startup_view_controller_portrait_stretch);
				myStartupViewControllerPortrait.setVisibility(View.GONE);

				myStartupViewControllerPortrait = (StartupViewControllerPortrait) findViewById(R.id.startup_view_controller_portrait);
			}
			myStartupViewControllerLandscape.setBackgroundColor(Color.BLACK);
			// Both kept views start INVISIBLE, and only the one matching the current orientation
			// is then shown and stored in myStartupViewController.
			myStartupViewControllerLandscape.setVisibility(View.INVISIBLE);
			myStartupViewControllerPortrait.setBackgroundColor(Color.BLACK);
			myStartupViewControllerPortrait.setVisibility(View.INVISIBLE);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				myStartupViewControllerLandscape.setVisibility(View.VISIBLE);
				myStartupViewController = myStartupViewControllerLandscape;
			} else {
				myStartupViewControllerPortrait.setVisibility(View.VISIBLE);
				myStartupViewController = myStartupViewControllerPortrait;
			}
		}

		mySeekBarViewController = new SeekBarViewController();
		myWebView.addJavascriptInterface(mySeekBarViewController, "SeekBar");
        
		midResView = (RelativeLayout) findViewById(R.id.scene_container);

		midResView.setBackgroundColor(Color.WHITE);

		setLocalePathUponStorageConfiguration();
		localTempFolder = getFilesDir();
		DebugLog.log("DEBUG", "dataStorage: " + dataStorage);
		myAppProgressBarViewController = new ProgressBarViewController(
				(ProgressBar) findViewById(R.id.app_progress_bar), getResources().getDrawable(R.drawable.progress_bar));
		// The same JavaScript name "IssueProgressBar" is bound in both branches: the spinner
		// controller on tablets, the app progress bar elsewhere. Page scripts see one interface
		// either way.
		if (BrasaViaUtil.isTablet()) {
			myIssueProgressBarViewController = new IssueProgressBarViewController(
					(ProgressBar) findViewById(R.id.issue_progress_spinner),getResources().getDrawable(R.drawable.progress_bar));
			myWebView.addJavascriptInterface(myIssueProgressBarViewController,
					"IssueProgressBar");
		} else {
			myWebView.addJavascriptInterface(myAppProgressBarViewController,
					"IssueProgressBar");
		}

		myScaleGestureDetector = new ScaleGestureDetector(this,
				new BrasaViaScaleListener());
		myGestureDetector = new GestureDetector(this,
				new BrasaViaTouchListener());

		WebSettings webViewSettings = myWebView.getSettings();

		webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		/* Enable database. */
		webViewSettings.setDatabaseEnabled(true);
		webViewSettings.setDomStorageEnabled(true);

		String databasePath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webViewSettings.setDatabasePath(databasePath);

		String cachePath = getApplicationContext().getDir("cache",
				Context.MODE_PRIVATE).getPath();
		webViewSettings.setAppCachePath(cachePath);

		webViewSettings.setAllowFileAccess(true);
		webViewSettings.setAppCacheEnabled(true);
		webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Wide viewport lets the page's viewport meta tag set the layout width instead of the
		// screen width.
		webViewSettings.setUseWideViewPort(true);

		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		
		webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	 
		DebugLog.log("USER_AGENT", webViewSettings.getUserAgentString());
		userAgent =  webViewSettings.getUserAgentString();
	
		myScrollView = (TwoDScrollView) findViewById(R.id.scene_scroller);
		myScrollView.setOnTouchListener(this);

		// localStorage already ends with a separator, so this path holds a doubled separator
		// before "exec/".
		webAppUrl = localStorage + File.separator + "exec/";

		scrollForwardPageButton=(ImageButton) findViewById(R.id.scroll_forward_page_button);
		scrollForwardPageButton.setAlpha(0);
		scrollForwardPageButton.setVisibility(View.INVISIBLE);
		scrollBackPageButton=(ImageButton) findViewById(R.id.scroll_back_page_button);
		scrollBackPageButton.setAlpha(0);
		scrollBackPageButton.setVisibility(View.INVISIBLE);
		scrollForwardSectionButton=(ImageButton) findViewById(R.id.scroll_forward_section_button);
		scrollForwardSectionButton.setAlpha(0);
		scrollForwardSectionButton.setVisibility(View.INVISIBLE);
Log.d("D","123456789654321 setting invisible forward 3");
		RelativeLayout rssButtonContainer =(RelativeLayout) findViewById(R.id.rssBackButtonContainer);
		rssButtonContainer.setVisibility(View.INVISIBLE);
		Log.d("D","123456789654321 setting invisible back 3");
		scrollBackSectionButton=(ImageButton) findViewById(R.id.scroll_back_section_button);
		scrollBackSectionButton.setAlpha(0);
		scrollBackSectionButton.setVisibility(View.INVISIBLE);
		
		Translator.initInstance(this.getString(R.string.language));
		myWebView.setWebChromeClient(new BrasaViaWebChromeClient());
		myWebView.setWebViewClient(new BrasaViaWebViewClient());
		myWebView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Returning false in every case lets the WebView still handle the event. Only the
				// coordinates are changed.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
					// When WebView scrolling is off, one axis is pinned to the down position: X in
					// portrait, Y in landscape. Motion is then kept to a single direction.
					if (!myWebViewScrollHandler.webViewScrollEnabled()) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							event.setLocation(downX, event.getY());
						} else  if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							event.setLocation(event.getX(), downY);
						}
					} 
					break;
				}
				return false;
			}
			
			
		});
		networkListener = new BroadcastReceiver() { 
				@Override 
				public void onReceive(Context context, Intent intent) { 
					String action = intent.getAction();
					
					// The online field and the page's JavaScript "online" variable both track the
					// active network. "Connecting" already counts as connected, and no active
					// network counts as offline.
					if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) { 
						ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						boolean connected = activeNetwork != null 
								&& activeNetwork.isConnectedOrConnecting();
						
						// On loss of network both progress bars are hidden. Nothing shows them
						// again here when the network returns.
						if (!connected) {
							myAppProgressBarViewController.hideBar();
							mySeekBarViewController.hideBar();
						}
											
						DebugLog.log("D", "BrasaVia connectivity change: connected=" + connected);
						online = connected;
						BrasaVia.executeJavascript("online = " + (connected ? "1" : "0") + ";");
					}
				} 
			}; 
			
			IntentFilter  intentFilter =  new IntentFilter(); 
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE"); 
			registerReceiver(networkListener, intentFilter);
	

		// UA, UATecnavia and defaultParams are read only after this call, so values set during it
		// are the ones used.
		initApplication();

		/* Start BrasaVia tracker */
		tracker = null;
		if (UA != null) {
			tracker = GoogleAnalyticsTracker.getInstance();

			// Both trackers come from the same getInstance(), so starting the second may apply to
			// the same tracker object.
			tracker.start(UA, 10,this);

			DebugLog.log("D","GoogleAnalyticsTracker ON: " + UA);
		}
		
		if (UATecnavia != null) {
			trackerTecnavia = GoogleAnalyticsTracker.getInstance();

			trackerTecnavia.start(UATecnavia, 10, this);

			DebugLog.log("D","GoogleAnalyticsTracker Tecnavia ON: " + UATecnavia);
		}

		if (defaultParams != null) {
			colorForSlider=defaultParams.get("sliderColor");
			String temp = defaultParams.get("showSlider");
		
			DebugLog.log("D","15649 Show Slider is set to "+temp);
			// A missing showSlider is treated as "0". The slider is then off and no click
			// listeners are attached to the section buttons.
			if (temp==null) temp="0";
			if (temp.equals("1")) {
				sliderEnabled = true;
			} else {
				sliderEnabled = false;
			}
			
		}
		if(sliderEnabled){
		scrollBackSectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens at most one popup. popupIsShowing is static and shared by both buttons,
				// and only the close button clears it.
				if (BrasaVia.numOfPagesInDb > 0
						&& !popupIsShowing) {
					// 150 raw pixels, not scaled by screenDensity.
					int heightForPopup = (int) (50 * 3);
					DisplayMetrics dm = getResources()
							.getDisplayMetrics();
					screenDensity = dm.density;

					screenHeight = dm.heightPixels;
					screenWidth = dm.widthPixels;
					int widthForPopup=0;
					// Both branches compute the same width: the scroll view's measured width plus
					// its left offset on each side.
					if (BrasaViaUtil.getOrientation() == 0) {
						widthForPopup = (int) (myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2));
					} else {
						widthForPopup = (int) (myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2));
					}
					LayoutInflater layoutInflater = (LayoutInflater) myAppContext
							.getSystemService(LAYOUT_INFLATER_SERVICE);

					final PopupWindow popup = new PopupWindow(myAppContext);
					 popupLayout=layoutInflater.inflate(R.layout.scrollbar_popup, null);
				
					 try{
						 // sliderColor is read as "r,g,b,a", with alpha last. For example,
						 // "255,0,0,128" gives half-transparent red. Any missing or non-numeric
						 // part only logs, and the layout keeps its default background.
						 String[] rgbColors=colorForSlider.split(",");
						 if(rgbColors!=null){
							 popupLayout.setBackgroundColor(Color.argb(Integer.parseInt(rgbColors[3]), Integer.parseInt(rgbColors[0]), Integer.parseInt(rgbColors[1]), Integer.parseInt(rgbColors[2])));
						 }
					 }
					 catch(Exception ex){
						 DebugLog.log("D","123456789 Error setting the background color");
					 }
					
					final TextView pageNum = (TextView) popupLayout
							.findViewById(R.id.pageNum);
					final TextView pageName = (TextView) popupLayout
							.findViewById(R.id.pageName);
					
					final ImageView closeButton = (ImageView) popupLayout
							.findViewById(R.id.closeButton);
					closeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								popup.dismiss();
								popupIsShowing = false;
				
						}
					});
					SeekBar bar = (SeekBar) popupLayout
							.findViewById(R.id.seekBar);
					// With max = numOfPagesInDb, positions run from 0 to numOfPagesInDb inclusive.
					bar.setMax(numOfPagesInDb);
					
					bar.setProgress(positionOnScrollbar);
					// pageNumbers maps slider position to page number. The name is looked up here
					// by page number, but by position in onProgressChanged below.
					Integer pageToShow = BrasaVia.pageNumbers
									.get(positionOnScrollbar);
							if (pageToShow != null) {
								pageNum.setText(Integer
										.toString(pageToShow));
							}
							String pageNameToShow = BrasaVia.pageNames
									.get(pageToShow);
							
							
							// At position 1 the name falls back to a lookup by position when the
							// lookup by page number finds nothing.
							if(pageNameToShow==null && positionOnScrollbar==1){
								pageNameToShow=BrasaVia.pageNames.get(positionOnScrollbar);
							}
							// A name equal to the paper name, ignoring case, clears both labels.
							// This also applies when no name is found.
							if (pageNameToShow != null
									&& !pageNameToShow
									.equalsIgnoreCase(SplashActivity.paperName)) {
								pageName.setText(pageNameToShow);
							} else {
								pageName.setText("");
								pageNum.setText("");
							}
						
					
					bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						int progress = 0;
						Integer pageToShow=0; 
						String pageNameToShow="";
						public void onProgressChanged(SeekBar seekBar,
								int progresValue, boolean fromUser) {
							
							// Every move stores the position in the shared field, so the next
							// popup from either button opens at the last position.
							positionOnScrollbar=progresValue;
							 pageToShow = BrasaVia.pageNumbers
										
							.get(positionOnScrollbar);
					// When no page number is mapped, pageNum keeps its previous text unless the
					// name check below clears it.
					if (pageToShow != null) {
						pageNum.setText(Integer
								.toString(BrasaVia.pageNumbers
										.get(positionOnScrollbar)));
					}
					pageNameToShow = BrasaVia.pageNames
							.get(positionOnScrollbar);
					if (SplashActivity.paperName != null &&
							pageNameToShow != null
							&& !pageNameToShow
									.equalsIgnoreCase(SplashActivity.paperName)) {
						pageName.setText(pageNameToShow);
					} else {
						pageName.setText("");
						pageNum.setText("");
					}
				
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
							if (positionOnScrollbar <= 0) {
								positionOnScrollbar = 1;
							}
							String thisUrl = "local://xc_scrollToPage?pageId="
									+ positionOnScrollbar;
							scrollToPage(thisUrl);
						}
					});

					popup.setContentView(popupLayout);
					popup.setWidth(widthForPopup);
					popup.setHeight(heightForPopup);
					// Not focusable and not outside-touchable, so touches outside go to the
					// activity and the popup stays open until the close button is pressed.
					popup.setFocusable(false);
					popup.setOutsideTouchable(false);
					// The y value puts the popup's 150 px height flush with the scroll view's
					// bottom edge.
					popup.showAtLocation(popupLayout, Gravity.NO_GRAVITY,
							0,
							myScrollView.getBottom()
									- heightForPopup);
					popupIsShowing = true;
				}				
			}
		});
		
		
		scrollForwardSectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same popup as the back-section button, with the same shared position and the
				// same showing flag.
				if (BrasaVia.numOfPagesInDb > 0
						&& !popupIsShowing) {
					int heightForPopup = (int) (50 * 3);
					DisplayMetrics dm = getResources()
							.getDisplayMetrics();
					screenDensity = dm.density;

					screenHeight = dm.heightPixels;
					screenWidth = dm.widthPixels;
					int widthForPopup=0;
					if (BrasaViaUtil.getOrientation() == 0) {
						widthForPopup = (int) (myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2));
					} else {
						widthForPopup = (int) (myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2));
					}
					LayoutInflater layoutInflater = (LayoutInflater) myAppContext
							.getSystemService(LAYOUT_INFLATER_SERVICE);

					final PopupWindow popup = new PopupWindow(myAppContext);
					 popupLayout=layoutInflater.inflate(R.layout.scrollbar_popup, null);
				
					 try{
						 String[] rgbColors=colorForSlider.split(",");
						 if(rgbColors!=null){
							 
							 popupLayout.setBackgroundColor(Color.argb(Integer.parseInt(rgbColors[3]), Integer.parseInt(rgbColors[0]), Integer.parseInt(rgbColors[1]), Integer.parseInt(rgbColors[2])));
						 }
					 }
					 catch(Exception ex){
						 DebugLog.log("D","123456789 Error setting the background color");
					 }
					final TextView pageNum = (TextView) popupLayout
							.findViewById(R.id.pageNum);
					final TextView pageName = (TextView) popupLayout
							.findViewById(R.id.pageName);
					
					final ImageView closeButton = (ImageView) popupLayout
							.findViewById(R.id.closeButton);
					closeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								popup.dismiss();
								popupIsShowing = false;
				
						}
					});
					SeekBar bar = (SeekBar) popupLayout
							.findViewById(R.id.seekBar);
					// Same 0..numOfPagesInDb range as the other popup.
					bar.setMax(numOfPagesInDb);
					bar.setProgress(positionOnScrollbar);
					Integer pageToShow = BrasaVia.pageNumbers
									.get(positionOnScrollbar);
							if (pageToShow != null) {
								pageNum.setText(Integer
										.toString(pageToShow));
							}
							String pageNameToShow = BrasaVia.pageNames
									.get(pageToShow);
							if(pageNameToShow==null && positionOnScrollbar==1){
								pageNameToShow=BrasaVia.pageNames.get(positionOnScrollbar);
							}
							if (pageNameToShow != null
									&& !pageNameToShow
									.equalsIgnoreCase(SplashActivity.paperName)) {
								pageName.setText(pageNameToShow);
							} else {
								pageName.setText("");
								pageNum.setText("");
							}
					bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						int progress = 0;
						Integer pageToShow=0; 
						String pageNameToShow="";
						public void onProgressChanged(SeekBar seekBar,
								int progresValue, boolean fromUser) {
							
							positionOnScrollbar=progresValue;
							 pageToShow = BrasaVia.pageNumbers
										
							.get(positionOnScrollbar);
					// When no page number is mapped, the earlier label text is left unless the
					// name check clears it.
					if (pageToShow != null) {
						pageNum.setText(Integer
								.toString(BrasaVia.pageNumbers
										.get(positionOnScrollbar)));
					}
				 pageNameToShow = BrasaVia.pageNames
							.get(positionOnScrollbar);
					if (SplashActivity.paperName != null &&
							pageNameToShow != null
							&& !pageNameToShow
									.equalsIgnoreCase(SplashActivity.paperName)) {
						pageName.setText(pageNameToShow);
					} else {
						pageName.setText("");
						pageNum.setText("");
					}
				
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
							// As with the other popup, position 0 is sent as page 1.
							if (positionOnScrollbar <= 0) {
								positionOnScrollbar = 1;
							}
							String thisUrl = "local://xc_scrollToPage?pageId="
									+ positionOnScrollbar;
							scrollToPage(thisUrl);
						}
					});

					popup.setContentView(popupLayout);
					popup.setWidth(widthForPopup);
					popup.setHeight(heightForPopup);
					popup.setFocusable(false);
					popup.setOutsideTouchable(false);
					popup.showAtLocation(popupLayout, Gravity.NO_GRAVITY,
							0,
							myScrollView.getBottom()
									- heightForPopup);
					popupIsShowing = true;
				}				
			}
		});
		}

	}

	/**
	 * Static, so the one-popup rule holds across both buttons and across activity instances.
	 */
	static boolean popupIsShowing = false;
	/**
	 * Holds the most recently inflated popup layout. Each click replaces it.
	 */
	static View popupLayout = null;

	}
