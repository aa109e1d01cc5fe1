package com.brasavia.android;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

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
import com.brasavia.pressplus.BrasaViaPressPlus;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import org.json.JSONArray;

public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	
	float border;
	public ProgressDialog _progressDialog = null;
	
	int midResWidth;
	int midResHeight;
	TwoDScrollView myScrollView;
	SeekBarViewController mySeekBarViewController;
	StartupViewControllerPortrait myStartupViewControllerPortrait;
	StartupViewControllerLandscape myStartupViewControllerLandscape;
	WebViewScrollHandler myWebViewScrollHandler;
	IssueProgressBarViewController myIssueProgressBarViewController;
	ProgressBarViewController myAppProgressBarViewController;
	RelativeLayout midResView;
	BitmapFactory.Options myBitmapOptions;
	public boolean[] doubleTrucks;
	MotionEvent lastEvent;
	public WebView splashWebview;
	ImageView splashImg;
	ProgressBar splashProgress;
	
	public Context myAppContext;
	public static Context myAppContext2;
	
	GestureDetector myGestureDetector;
	ScaleGestureDetector myScaleGestureDetector;
	ImageButton scrollBackPageButton;
	ImageButton scrollForwardPageButton;
	ImageButton scrollForwardSectionButton;
	static ImageButton scrollBackSectionButton;

	boolean didSplashShow = false;
	boolean comingFromShowPointer = false;
	
	RelativeLayout adsView;

	boolean TTSInitializedCorrectly = false;
	
	public static WebView myWebView;
	private static BrasaVia instance = null;
	
	public static String userAgent = null; 
	
	static final int BUFFER = 1024;
	File localTempFolder;
	
	
	private static final BigInteger INTERNAL_MEMORY_300mB_THRESHOLD = new BigInteger("307201");
	
	static TextToSpeech textToSpeech = null;
	public static final String BUILD_VERSION = String.valueOf(android.os.Build.VERSION.SDK_INT);
	static String localDirectoryForPages;
	AQuery aq;
	String articleContent;
	
	public static boolean hasPageTextPDF = false;
	
	public DownloadFileTask downloadFile;
	public String localStorage;
	public String currentIssuePath;
	
	
	public static boolean useMBitmapCorrection = false;
	public static boolean onButtonHideRefresh = true; 
	
	public static String issueDbPath = "";
	
	
	static HashMap<Integer, Integer> pageNumbers;
	static HashMap<Integer, String> pageNames;
	
	static boolean didJustFinishPinching = false;
	public int pageShowed = 0;  //current page showed on screen, page != slot, page refers to actual content
	int lastPageShowed = 0;

	static int numOfPagesInDb = -1;

	SqlHandler sqlHandler;

	static View popupLayout = null;
	static View searchPopupLayout = null;
	static String lastLoadedUrlForSearch = "";
	static boolean popupIsShowing = false;
	public String statusOfPopup = "gone";
	public String whichButtonClicked = "gone";
	
	public String dataStorage;
	
	public String UA = null;
	public String UATecnavia = null;
	public GoogleAnalyticsTracker trackerTecnavia;
	public String gaBreakout = null;
	String remp = null;
	

	// These variables are for Comscore.
	Boolean comScoreEnabled = false;
	
	private float startX;
	private float startY;
	
	static float screenDensity = 0.0f;
	static float downX = 0.0f;
	static float downY = 0.0f;
	
	private String[] visited = { "", "", "" };

	public boolean connectionSlow = true; // set to slow by default.
	private JavascriptDatabases database;
	private String behaviour;
	
	public boolean forceHighResLoad = false; // this is to force high res pages laod
	public int holdCounter =2000;
	public String lastExtraURL = "";
	public GoogleAnalyticsTracker tracker;
	
	boolean loadFullPageOnce = true; // only load full page once.
	
	public HashMap<String, String> pItemsId = new HashMap<String, String>();
	
	int positionOnScrollbar = 0;
	boolean sliderEnabled = false;
	String colorForSlider = "";
	boolean comingFromBackSectionButton = false;
	boolean comingFromForwardSectionButton = false;
	String version = "";
	String alertTitle = "";
	String confirmTitle = "";
	String confirmCallback = "";
	

	

	String[] pages = {};
	Calendar dateOnPause;
	
	
	public boolean hideBackButtons = false;
	
	boolean searchPopupIsShowing = false;
	public static boolean isUserCurrentlyTouchingTheScreen = false;
	public static String dbToLoadFrom = "";
	public static boolean reloadFromOption = true;
	public static boolean javascriptExecDead = false;
	

  float scale = 1.0f;
  public float actualScale = 1.0f;
  float minimumScale = 0.6f;
  float maximumScale = 15.0f;

	// Device-specific variables
	final float resize = 0.8f;
  public String applicationId = "";

  int numSlots = 6;
  public int pageWidth = 40;
  int slotWidth = pageWidth;
  public int pageHeight = 60;
  int pageViewed = 0;
  int numberPagesToShow = 1;
  float textGraph = 1.0f;
  float zoomForHR = 2.0f;
  boolean isScaling = false;
  boolean pagingEnabled = true;
  boolean fitPage = false;
  boolean indexLoaded = false;
  boolean appStarted = false;
  public boolean online = true;
  int network = -1;
  float oldscale = 1.0f;
  Hashtable<String, Integer> translateId = new Hashtable<String, Integer>();
  boolean twoFingerTap = false;

  //Global params, base params to be passed to any action.
  public Hashtable<String, String> defaultParams = null;

  StartupViewController myStartupViewController = null;
  static final int NETWORK_GPRS = 0;
  static final int NETWORK_3G = 1;
  static final int NETWORK_WIFI = 2;
  static final int NETWORK_UNKNOWN = -1;
  
  static final int SLOT_NUMBER = 6;
  static final int ZOOMED_MODE_SLOT_NUMBER = 3;
  TaskQueue[] myTaskQueue = { new TaskQueue(), new TaskQueue() };
  TaskQueue hrQueue = new TaskQueue();
  PageRenderTaskQueue midQueue = new PageRenderTaskQueue();
  PageRenderTaskQueue lowQueue = new PageRenderTaskQueue();
  TaskQueue backgroundQueue = new TaskQueue();
  
  int x_focus = 0;
  int y_focus = 0;
  
  public int screenHeight = 0;
  public int screenWidth = 0;
  
  Object token = null;
  
  int screenSize = 0;

  Boolean disableScrollButtons = false;
  public Boolean atOtherSide = false;
  private Boolean disableSplash = false;
  public Boolean killFromOptionPage = true;
  
  Boolean iabEnabled = false;
  String iabPublicKey = "";
  public Boolean wegenerMediaApp = false;
  
  BroadcastReceiver networkListener = null;
  
  public boolean haltJSConfirm = false;
  String webAppUrl;
  String serverName;
  String pSetup;
  SharedPreferences prefs;
  Intent optionPageIntent;
  
  HighlightColor highlightColor = null;
  SplashAd mySplashAd = null;
  public static boolean splashAdShown = false;
  
  public SharedPreferences brasaViaSharedPreferences = null;
  
  public boolean startingActivity = false;
  
  public LinkedList<String> zippedImagesDownloadQueue = null;
  public LinkedList<String> multiZippedImagesDownloadQueue = null;
  Thread downloadQueueThread = null;
  public boolean shareDialogOpen = false;
  
  final Handler mainViewThreadHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		// Each case runs on the thread that owns this handler, so callers from other threads post
		// a message code here instead of touching views directly.
		switch(msg.what) {
		case 1:
			checkFullPage();
			break;
		case 2:
			performZoomToScale((Hashtable<String, Float>) msg.obj);
			break;
		case 3:
			showSlotsAt(getActualPageId(myScrollView.getScrollX()));
			checkFullPage();
			setMidResBorder();
			break;
		case 4:
			// progress text
			if (!msg.obj.equals("") && !msg.obj.equals("100%") && !msg.obj.equals("0%") && !msg.obj.equals("hideBar")) {
				Log.d("D", "update text to $('#OfflineActionDownloadText').html('" + msg.obj + "');");
				executeJavascript("$('#OfflineActionDownloadText').html('" + msg.obj + "');");
			}
			break;
		case 5:
			myScrollView.mScroller.abortAnimation();
			// Marks the addon request as started by the app rather than by a user tap.
			String addon = (String)msg.obj + "&programmatically=true";
			showAddon(addon);
			break;
		case 6:
			myScrollView.mScroller.abortAnimation();
			showAddon((String)msg.obj);
			break;
		case 8:
			clearPageViewsOnLowMemory(Integer.valueOf(msg.obj.toString()));
			break;
		case 9: {
			
			String lastUrl = getBrasaViaPreferences().getString("lastOptionPageUrl", "");
			// The last option page URL is rebuilt with any .php segment renamed to
			// ipad_subscribe.php, keeping its query string. For example, a/b/x.php?q=1 becomes
			// a/b/ipad_subscribe.php?q=1.
			String[] urlSplit = lastUrl.split("/");
			String lastUrlFinal = "";
			for (int i = 0; i < urlSplit.length; i++) {
				if (urlSplit[i].contains(".php")) {
					// A .php segment must contain '?'. Otherwise indexOf returns -1 and
					// substring(-1) throws StringIndexOutOfBoundsException.
					urlSplit[i] = "ipad_subscribe.php" + urlSplit[i].substring(urlSplit[i].indexOf("?"));
				}
				lastUrlFinal += urlSplit[i];
				if (i < (urlSplit.length - 1)) {
					lastUrlFinal += "/";
				}
			}
			
			DebugLog.log("D", "DownloadDebug NEWSMEM_RELAUNCH_SUBSCRIBE_PAGE launching "
					+ lastUrlFinal);
			// Set before launching, so that closing the option page this time also closes the app.
			killFromOptionPage = true;
			intentOptionPage(lastUrlFinal);
			}
			break;
		case 10: {
			DebugLog.log("D", "OptionPageDebug NEWSMEM_CLOSED_OPTION_PAGE reached");
			// JavaScript execution is marked dead before the heartbeat is requested. The death
			// timer fires one second later, giving the page that long to answer.
			javascriptExecDead = true;
			executeJavascript("xc_send_heartbeat()");
			DebugLog.log("D", "OptionPageDebug NEWSMEM_CLOSED_OPTION_PAGE after requesting heartbeat, scheduling death timer task");
			// run the death callback after 1 second.
			Timer deathTimer = new Timer();
			DeathTimerTask deathTimerTask = new DeathTimerTask();
			deathTimer.schedule(deathTimerTask, 1000);
			DebugLog.log("D", "OptionPageDebug NEWSMEM_CLOSED_OPTION_PAGE after requesting heartbeat, after scheduling death timer task");
			break;
		}
		case 11:
			try  {
				// The dialog is shown and not kept. Any failure to show it, for example when the
				// context is gone, is swallowed.
				ProgressDialog pd = new ProgressDialog(myAppContext);
				pd.setIndeterminate(true);
				pd.setMessage(Translator.getInstance().loading);
				pd.show();
			} catch (Exception e) {
			}
			break;
		case 25:  //DISMISS_ALERT
			BrasaViaPressPlus.getInstance().dismissAlert();
			break;
		case 26:  //RETRY_TICK
			BrasaViaPressPlus.getInstance().retryTick();
			break;
		case 27:  //SHOW_PRESSPLUS_ERROR
			BrasaViaPressPlus.getInstance().showPressPlusError();
			break;
		case 28: {
			Hashtable<String, String> params = BrasaViaUtil.getParams((String)msg.obj);
			String issue = params.get("issue");
			// Integer.parseInt throws if pageid is missing or not numeric, and then no script is
			// run.
			int pageId = Integer.parseInt(params.get("pageid"));
			String filename = params.get("filename");
			String xmlid = params.get("xmlid");
			String searchterm = params.get("search");
			// the search term goes into a quoted javascript string
			if (searchterm != null) {
				// The search term is placed inside a single-quoted JavaScript string. Backslashes
				// are doubled before quotes are escaped; reversing the order would double the
				// backslash just added before each quote. For example, O'Neil becomes O\'Neil.
				searchterm = searchterm.replace("\\", "\\\\").replace("'", "\\'");
			}
			issue = escapeForQuotedScript(issue);
			filename = escapeForQuotedScript(filename);
			// A purely numeric xmlid such as 42 or -7 is passed as a bare number literal. Any
			// other value is escaped and wrapped in quotes so it reaches the script as a string.
			if (xmlid != null && !xmlid.matches("-?\\d+")) {
				xmlid = "'" + escapeForQuotedScript(xmlid) + "'";
			}
			// A null issue, filename or search term is concatenated as the text null, so the
			// script receives 'null' rather than an empty string.
			String script = "javascript: xc_showArticleFromSearch('" + issue + "'," + pageId + ",'" + filename + "'," + xmlid + ",'" + searchterm + "');";
			executeJavascript(script);
			break;
		}
		case 29:
			Log.d("D", "GETPUBRESULTS DEBUG CALLING HERE 987");
			finish();
			break;
		case 31: {
			Hashtable<String, String> params2 = BrasaViaUtil.getParams((String)msg.obj);
			String pageId2 = params2.get("pageId");
			String x = params2.get("x");
			String y = params2.get("y");
			String w = params2.get("w");
			String h = params2.get("h");
			String s = params2.get("scale");
			String s1 = params2.get("originalX");
			String s2 = params2.get("originalY");
			String href = params2.get("href");
			String wref = params2.get("wref");
			String icon = params2.get("icon");
			// The empty '' fills a fixed position in the extralinks list, between href and icon.
			String extraURL = "local://xc_showExtra?pageid=" + pageId2 + "&extralinks=pointer," + x + "," + y + "," + w + "," + h + "," + wref + "," + href + ",'',"+ icon;
			// Kept so the last pointer extra can be shown again later.
			lastExtraURL = extraURL;
			Log.d("D", "HandleExtra2 extraURL = " + extraURL);
					handleExtra2(extraURL);
			}
			break;
		case 33:
			// run the death callback after 1 second.
			try  {
				// Same one-second death callback as code 10, but without the heartbeat request.
				Timer deathTimer = new Timer();
				DeathTimerTask deathTimerTask = new DeathTimerTask();
				deathTimer.schedule(deathTimerTask, 1000);
			} catch (Exception e) {
			}
			break;
		case 34:
			Log.d("D", "123654 ON CONFIG, SEARCH POPUP SHOWING = " + searchPopupIsShowing);
			// The flag is cleared before reopening because openSearchPopup works from the closed
			// state. The popup is rebuilt from the last URL after a configuration change.
			if (searchPopupIsShowing) {
				searchPopupIsShowing = false;
				openSearchPopup(lastLoadedUrlForSearch);
			}
			break;
		case 35:
			// The orientation is wrapped in double quotes so that the reported width, height and
			// orientation form a valid JavaScript call.
			String toExec = "xc_configurationChanged(" + myWebView.getMeasuredWidth() + ", " + myWebView.getMeasuredHeight() + ", \"" + BrasaViaUtil.getOrientation() + "\");";
			DebugLog.log("D", toExec);
			executeJavascript(toExec);
			break;
		}
	}
  };  
  
  boolean isScrolling = false;
  
  private int numPages = SLOT_NUMBER;
  private boolean debugMode = false;
  
  
  String addon = null;
  
  public Map<String, String> map;
  
  boolean zoomedFromUser = false;
  private int loadImgPointer = 0;
  public UserSettings userSettings = null;
  public UserSettings optionPageUserSettings = null;
  public boolean offline = false;
  String selectedItem = "";
  ArrayList<String> items = new ArrayList<String>();
  int itemIndex = 0;
  JSONArray savedIssues = null;
  
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
	  executeJavascript("optionPageAction('conn')");
	  return true;
  }
  
  public boolean twoFingerTap (int xPositionTouched, int yPositionTouched) {
	  
	  DebugLog.log("D", "touch twoFingerTap");
	  // Getting the coordinates of the click pointer not the page itself(We are basically subtracting the width of the layout that has been scrolled from the user's click in relation to the boundaries of the screen, and then dividing that by the actualScale) .
	  int pageId = (int)((myScrollView.getScrollX() + xPositionTouched) / (slotWidth * actualScale));
	  // Offset of the touch inside its slot, converted back to unscaled page units by dividing by
	  // actualScale.
	  int x_ = (int) ((xPositionTouched % ((slotWidth * actualScale))) / actualScale);
	  int y_ = (int)((myScrollView.getScrollY() + yPositionTouched)/ actualScale);
	  // Local copies shadow the fields so that doubling them for a double truck does not change
	  // the stored page size.
	  int pageWidth = slotWidth;
	  int pageHeight = this.pageHeight;
	  
	  // Update for doubling trucking
	 
	  
	  if(pages.length > pageId) {
		  // if this is a double truck page. Html sets the right side as '-1'.
		  
		  if (pages[pageId].equals("-1")) {
			  // The user has clicked on the right side of the double truck page. So we take the left ID.
			  pageId -= 1;
			  x_ += slotWidth;
			  
			  pageWidth *= 2;
		  
		  // the user has clicked on a normal page. This is either a left side double truck page, or a single double truck page.
		  } else  {
			  // this is a left side double truck page
			  if (doubleTrucks[pageId]) {
				  pageWidth *= 2;
			  }
			  
		  }
		  
		  // Page views reuse a fixed set of slot ids, so the view for a page is found at pageId
		  // modulo numSlots. For example, page 8 with 6 slots is view id 2. When that view exists,
		  // its own size replaces the computed width and height.
		  PageView clickedPage = (PageView) findViewById(pageId % numSlots);
		  if (null != clickedPage) {
			  pageWidth = clickedPage.pageWidth;
			  pageHeight = clickedPage.pageHeight;
		  }
		  Log.d("D", "TWOFINGERCLICKEDXY DEBUG 1 CALLING WITH  pages[pageId] = " + pages[pageId]);
		  String clicked = "xc_twoFingerClickedXY(" + pages[pageId] + "," + x_ + "," + y_ + "," + pageWidth + "," + pageHeight + ",0)";
		  executeJavascript(clicked);
	  }
	  
	  return true;
  }

  public void checkFullPage() {
	  // The loop starts one index past the last child. getChildAt returns null there, so the
	  // instanceof check skips that index.
	  for(int x=midResView.getChildCount(); x >= 0; x--) {
	    	
	    	if (midResView.getChildAt(x) instanceof PageView) { 
			    	PageView pageView = (PageView) midResView.getChildAt(x);
			    	if(null != pageView) {
			    		// At or above zoomForHR, each page switches to full-page mode. A page
			    		// already in full-page mode is asked to handle it again so it can refresh
			    		// for the new position. Below the threshold, full-page mode is turned off.
			    		if(actualScale >= zoomForHR) {
			    			if(!pageView.isFullPage) {
			    				pageView.setFullPage(true);
			    			} else {
			    				pageView.handleFullPage(null);
			    			}
			    		} else {
			    			if(pageView.isFullPage) {
			    				pageView.setFullPage(false);
			    			}
			    		}
			    	}
	    	}
	    }
		    
	 sendMainThreadMessageDelayed(0,500, null);
		    
  }
  
  
  // Set the scale of the slots and tell javascript the resulting zoom.
  public void setScale(float scaleToSet) {
	  DebugLog.log("D", "myScrollView.getWidth()e " + myScrollView.getWidth());
	  DebugLog.log("D", "myScrollView scaleToSet " + scaleToSet);
	  
	  setMidResBorder();
	  
	  // Set the final width of the parent layout
	  DebugLog.log("D", "slotWidth: " + slotWidth);
	  // The container is sized for every page at the requested scale. For example, 20 pages with
	  // slotWidth 40 at scale 2 gives a width of 1600, and pageHeight 60 at scale 2 gives a height
	  // of 120.
	  midResView.setLayoutParams(new FrameLayout.LayoutParams((int)(pages.length * slotWidth * scaleToSet), (int)(pageHeight*scaleToSet)));

	    for(int x=midResView.getChildCount(); x >= 0; x--) {
	    	
	    	PageView pageView = (PageView) midResView.getChildAt(x);
	    	
	    	if(null != pageView) {
	    			pageView.setScale(scaleToSet);
	    	}
	    }
	    
		// Paging stays on only while the scale is within 0.1 of the minimum. With a minimum of
		// 0.6, a scale of 0.65 keeps paging on and a scale of 0.7 turns it off.
		if (minimumScale > scaleToSet - 0.1) {
		    pagingEnabled = true;
		} else {
		    pagingEnabled = false;
		}
		
		// call javaScript to show user what the effect of their input was and what the resultant zooming is.
		
		String script = "xc_zoomed(" + actualScale + "," + minimumScale + ",false,false)";
		executeJavascript(script);
		
		checkFullPage();
  }
  
  public void fling(int finalX, long duration) {
	  DebugLog.log("D", "finalX: " + finalX);
	  // The page is picked from the centre of the viewport at the fling's end position, not from
	  // its left edge.
	  int pageId = getActualPageId(finalX);
	  showSlotsAt(pageId);
	  pageShowed(finalX + (myScrollView.getWidth()/2));
	  // Code 1 runs checkFullPage after the fling animation's duration, so high-resolution loading
	  // waits until scrolling has settled.
	  sendMainThreadMessageDelayed(1, (int) duration, null);
  }
  
  private int getActualPageId(int finalX) {
	  // Adding half the view width selects the page under the screen centre. For example, finalX 0
	  // and a width of 480 give 240 / (40 * 1.0) = page 6.
	  int pageId = (int)((finalX + (myScrollView.getWidth()/2) ) / (slotWidth * actualScale));
	  
	  return pageId;
  }
  
  private static String escapeForQuotedScript(String value) {
	  // A null value passes through unchanged, and the caller's string concatenation then writes
	  // it as null.
	  if (value == null) {
		  return null;
	  }
	  // Backslashes must be escaped before quotes, for the same reason as the search term above.
	  return value.replace("\\", "\\\\").replace("'", "\\'");
  }
  
  public static float Zoom_For_HR_Final = 1.0f;
  public static boolean onButtonHideRefresh2 = true;
}
