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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.telsavio.gridview.app.R;
import com.telsavio.gridview.app.SplashActivity;
import android.graphics.drawable.ShapeDrawable;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.net.URLDecoder;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.Window;
import com.brasavia.android.util.StorageUtils;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import com.brasavia.android.util.PrintDialogActivity;
import com.telsavio.SharedVariables;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.comscore.analytics.comScore;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import android.view.ViewGroup;
import com.brasavia.android.callback.ConfirmToJavascriptCallback;
import com.brasavia.android.callback.TaValidationErrorCallback;
import com.brasavia.android.database.ConfirmJsAfterDbIntegrity;
import com.brasavia.android.extra.ExtraGallery;
import com.brasavia.android.util.HelperFileUtil;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import com.itextpdf.text.pdf.PdfReader;
import com.brasavia.android.util.BitmapUtil;
import com.brasavia.android.util.WebUtil;
import android.text.Html;
import java.io.FileNotFoundException;
import java.io.InputStream;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfStamper;
import java.text.Format;
import org.json.JSONException;
import org.json.JSONObject;
import android.preference.PreferenceManager;

/**
 * Activity that shows magazine pages in a two-dimensional scroll view, turns touches into calls to
 * page scripts in the web view, and reports page views to analytics.
 *
 * Main activity: sets up the page WebView, the splash/landing views, the touch locking and, when
 * the slider is enabled, the page-slider popups on the section buttons.
 *
 * BrasaVia Class
 * 
 * This is the main Application. The Application uses an HTML5/Javascript App,
 * that runs inside the WebView. We can execute JavaScript code inside this
 * WebView, surfacing JavaScript methods inside the Java code as if they were
 * native methods
 * 
 * Brasavia Android NativeApp Main Activity 
 */
public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	
	/**
	 * Horizontal space in pixels beside the pages at the current scale. setMidResBorder sets it to
	 * midResWidth minus pageWidth times actualScale times numberPagesToShow, and uses 0 when that
	 * is negative or fitPage is set. setZoom adds half of it, divided by the scale, to its scroll
	 * target.
	 */
	float border;
	/**
	 * Shared indeterminate loading dialog created in onCreate. showLoading, the move-to-SD path
	 * and setLocalePathUponStorageConfiguration show it and hideLoading hides it, so it must exist
	 * before any of them runs.
	 */
	public ProgressDialog _progressDialog = null;
	
	/**
	 * Size in pixels of the white page area, taken from the coordinates parameter in
	 * handleWindowResize. getScaleToFit, setMidResBorder, drawFlippingArrows and setZoom size
	 * everything from these two fields, and they stay 0 until the first resize message arrives.
	 */
	int midResWidth;
	int midResHeight;
	// ---------------------------------------------------------------------------------
	// Page Navigation / Scroll related
	// ---------------------------------------------------------------------------------
	// Scroll View is used to host all slots
	TwoDScrollView myScrollView;
	/**
	 * Exposed to page scripts as "SeekBar" in onCreate. showSlotsAt sets its progress on a 0 to
	 * 1000 scale, and zoomToScale and the network listener hide it.
	 */
	SeekBarViewController mySeekBarViewController;
	/**
	 * The portrait and landscape startup views chosen in onCreate from the "splash" string
	 * resource. The unused variant of each is set GONE, and onConfigurationChanged switches
	 * between the two that are kept.
	 */
	StartupViewControllerPortrait myStartupViewControllerPortrait;
	StartupViewControllerLandscape myStartupViewControllerLandscape;
	/**
	 * Exposed to scripts as "WebViewScrollHandler". The web view's touch listener asks it whether
	 * scrolling is enabled, and startApplication enables scrolling.
	 */
	WebViewScrollHandler myWebViewScrollHandler;
	/**
	 * Created only on tablets. There, page scripts drive this spinner under the name
	 * "IssueProgressBar"; on phones the app progress bar is registered under that same name.
	 */
	IssueProgressBarViewController myIssueProgressBarViewController;
	/**
	 * App-wide progress bar. It is hidden when connectivity drops and when the startup view is
	 * hidden.
	 */
	ProgressBarViewController myAppProgressBarViewController;
	// The View for all slots
	/*
	 * Container of the page views
	 */
	RelativeLayout midResView;
	/**
	 * Decode options that onCreate sets to ARGB_8888 with scaling and dithering turned off.
	 * handleLoadImage decodes page images with them only to read the image size.
	 */
	BitmapFactory.Options myBitmapOptions;
 /* by default we don't want this to happen */
	/*
	 * Double truck flag per page slot
	 */
	public boolean[] doubleTrucks;
	MotionEvent lastEvent;
	/**
	 * Web view for the landing page. onCreate loads the stored landingPageURL into it when the
	 * landing page is due, and the xc_closeLandingPage request hides it.
	 */
	public WebView splashWebview;
	ImageView splashImg;
	/**
	 * Spinner shown while the landing page loads.
	 */
	ProgressBar splashProgress;
	// Application Context
	
	public Context myAppContext;
	/**
	 * Static copy of the activity context, set in onCreate, so that the static changeNetwork
	 * methods can build UserSettings objects.
	 */
	public static Context myAppContext2;
	
	/**
	 * onTouch passes every event to both detectors, the scale detector first.
	 */
	GestureDetector myGestureDetector;
	ScaleGestureDetector myScaleGestureDetector;
	ImageButton scrollBackPageButton;
	ImageButton scrollForwardPageButton;
	ImageButton scrollForwardSectionButton;
	/**
	 * Static, unlike the other three buttons. setMidResBorder looks all four up again by id, so
	 * each field points at the view in the current layout.
	 */
	static ImageButton scrollBackSectionButton;

	/**
	 * Set when the landing page starts loading. While it is true, intentOptionPage only stores its
	 * intent, and closing the landing page then starts that stored intent.
	 */
	boolean didSplashShow = false;
	/**
	 * Set by xc_showPointer. The next performZoomToScale then shifts its scroll left and up by 200
	 * times the screen density and clears the flag.
	 */
	boolean comingFromShowPointer = false;
	
	RelativeLayout adsView;

	/**
	 * Set by the text-to-speech init callback when the status is anything other than ERROR.
	 */
	boolean TTSInitializedCorrectly = false;
	/* page elements */

	// Fields
	// HTML5/Javascript app: WebView
	public static WebView myWebView = null;
	/**
	 * The activity from the latest onCreate. getInstance returns it to static helpers and to the
	 * search popup.
	 */
	private static BrasaVia instance = null;
	
	/**
	 * The WebView's default user agent, read in onCreate before sendPathToGoogleAnalytics can
	 * replace it.
	 */
	public static String userAgent = null; 
	
	static final int BUFFER = 1024;
	/**
	 * The app files directory, passed to the WebUtil save calls as their temporary folder.
	 */
	File localTempFolder;
	
	
	/**
	 * Threshold passed to StorageUtils.internalMemoryLessThan. When internal memory is below it,
	 * setLocalePathUponStorageConfiguration moves data to a mounted SD card that has space.
	 */
	private static final BigInteger INTERNAL_MEMORY_300mB_THRESHOLD = new BigInteger("307201");
	//TextToSpeech instance
	
	static TextToSpeech textToSpeech = null;
	/**
	 * SDK level as text, fixed when the class loads.
	 */
	public static final String BUILD_VERSION = String.valueOf(android.os.Build.VERSION.SDK_INT);
	/**
	 * The app files path with a trailing separator, the same value as localStorage, kept in a
	 * static field.
	 */
	static String localDirectoryForPages;
	/**
	 * AQuery helper. onResume uses it to fetch the stored default URL and compare the server's
	 * pSetupTime with the stored one.
	 */
	AQuery aq;
	/**
	 * HTML of the article to read aloud. startTextToSpeech sets it to null before its query, so a
	 * failed lookup leaves speakText with nothing to speak.
	 */
	String articleContent;
	
	public static boolean hasPageTextPDF = false;
	
	/**
	 * The latest database download started by downloadDatabase.
	 */
	public DownloadFileTask downloadFile;
	/*
	 * Storage folders for the issue files
	 */
	//localStorage : app data. Contains ipad source code
	public String localStorage;
	/**
	 * Folder of the open issue: localStorage plus the path sent by xc_setIssuePath, with a
	 * trailing separator. Extras, the gallery and the saved-issue records read it.
	 */
	public String currentIssuePath;
	
	
	public static boolean useMBitmapCorrection = false;
	public static boolean onButtonHideRefresh = true; 
	
	public static String issueDbPath = "";
	
	
	/**
	 * Slider data filled by getPageNumbersInDb. A page's 1-based place in the issue's page order
	 * maps to its printed number here and to its edition name in pageNames. Both maps are static
	 * so the popups and pageShowed share one copy; onCreate replaces both.
	 */
	static HashMap<Integer, Integer> pageNumbers;
	static HashMap<Integer, String> pageNames;
	
	static boolean didJustFinishPinching = false;
	public int pageShowed = 0;  //current page showed on screen, page != slot, page refers to actual content
	/**
	 * Value of pageShowed before showSlotsAt last changed it.
	 */
	int lastPageShowed = 0;

	/**
	 * Page count from getPageNumbersInDb, -1 until that succeeds. The slider popups open only
	 * while it is above 0, and it is the seek bar's maximum.
	 */
	static int numOfPagesInDb = -1;

	/**
	 * Runs xc_sqlLite, executeSqlQuery and favorites requests against the databases that
	 * JavascriptDatabases opens under localStorage.
	 */
	SqlHandler sqlHandler;

	/**
	 * Layout of the slider popup that is showing or was last shown. pageShowed and
	 * onConfigurationChanged look up its views only while popupIsShowing is true.
	 */
	static View popupLayout = null;
	static View searchPopupLayout = null;
	/**
	 * Last page loaded in the search popup. Reopening the popup loads this page instead of the URL
	 * passed in, and because the field is static it survives a new activity.
	 */
	static String lastLoadedUrlForSearch = "";
	/**
	 * Static, so the one-popup rule holds across both buttons; each new activity starts with none
	 * showing.
	 */
	static boolean popupIsShowing = false;
	/**
	 * Search popup state: "expanded", "minimized" or "gone". In onDismiss it is read together with
	 * whichButtonClicked to decide whether the popup closes, shrinks or grows again.
	 */
	public String statusOfPopup = "gone";
	public String whichButtonClicked = "gone";
	//Data storage folder
	
	public String dataStorage;
	//Application name displayed on Google Analytics
	
	public String UA = null;
	//Application name displayed on Tecnavia Analytics
	public String UATecnavia = null;
	//Tecnavia Analytics object. Call it anytime you need
	public GoogleAnalyticsTracker trackerTecnavia;
	/**
	 * First segment of the analytics paths. readDefaultParams picks it from the package name and
	 * from whether the device is a tablet. It stays null when no analytics account is configured.
	 */
	public String gaBreakout = null;
	/**
	 * Account from the rempAccount default parameter. When it is not null, page views are also
	 * passed to the page through xc_statistics.
	 */
	String remp = null;
	

	// These variables are for Comscore.
	Boolean comScoreEnabled = false;
	
	/**
	 * Where the current touch went down. onTouch measures drag distance from this point.
	 */
	private float startX;
	private float startY;
	
	/**
	 * Display density. A two-finger tap must be closer than 200 times this value, and a pointer
	 * zoom is offset by the same amount.
	 */
	static float screenDensity = 0.0f;
	/**
	 * Where a touch on the web view went down. While web view scrolling is disabled, later move
	 * and up events are pinned to this x in portrait or to this y in landscape.
	 */
	static float downX = 0.0f;
	static float downY = 0.0f;
	//Labels of the last three pages visited
	
	private String[] visited = { "", "", "" };

	public boolean connectionSlow = true; // set to slow by default.
	// Databases
	private JavascriptDatabases database;
	//The main behaviour (brasavia or paginegialle)
	private String behaviour;
	//Force high resolution load after hold count
	
	public boolean forceHighResLoad = false; // this is to force high res pages laod
	//The time until forced high res load
	public int holdCounter =2000;
	/**
	 * Last xc_showExtra URL built for a pointer. xc_showPointer skips both the zoom and the add
	 * when the new URL is identical.
	 */
	public String lastExtraURL = "";
	//Google Analytics object. Call it anytime you need
	public GoogleAnalyticsTracker tracker;
	
	boolean loadFullPageOnce = true; // only load full page once.
	
	/**
	 * Maps each file name to its page id, filled from every multi-zip request's
	 * filenamesPlusPageId list. Entries are only added here, never removed.
	 */
	public Hashtable<String, String> pItemsId = new Hashtable<String, String>();
	
	/**
	 * Page id under the slider. pageShowed, scrollToPage and the popups' seek bars keep it
	 * current, and a new popup starts at this position.
	 */
	int positionOnScrollbar = 0;
	/**
	 * Set from the showSlider default parameter, where "1" enables it. Only when it is set do the
	 * section buttons get the popup click listeners.
	 */
	boolean sliderEnabled = false;
	/**
	 * Popup background color from sliderColor, read as red, green, blue and alpha separated by
	 * commas.
	 */
	String colorForSlider = "";
	// Set when the back section button has been clicked.
	boolean comingFromBackSectionButton = false;
	/**
	 * Set when the forward section button is clicked; the back button has its own flag above.
	 */
	boolean comingFromForwardSectionButton = false;
	//The server version
	String version = "";
	/**
	 * Title of the last local alert request, with single quotes removed.
	 */
	String alertTitle = "";
	/**
	 * Title and callback name of the last local confirm request, stored before the page's confirm
	 * runs.
	 */
	String confirmTitle = "";
	String confirmCallback = "";
	// Page ids, one per slot.
	//Pages in the magazine
	

	

	String[] pages = {};
	/**
	 * Time of the last onPause. onResume reloads the activity when more than 120 minutes have
	 * passed since then.
	 */
	Calendar dateOnPause;
	// Whether the buttons can be scrolled to previous will be determined by
	// this variable.
	
	
	public boolean hideBackButtons = false;
	
	/**
	 * True from opening the search popup until its close button dismisses it. Minimizing keeps it
	 * true, and after a configuration change message 34 reopens the popup when it is still true.
	 */
	boolean searchPopupIsShowing = false;
	/**
	 * True between ACTION_DOWN and ACTION_UP in onTouch.
	 */
	public static boolean isUserCurrentlyTouchingTheScreen = false;
	/**
	 * Local file of the last database download. getPageNumbersInDb reads the slider data from it.
	 */
	public static String dbToLoadFrom = "";
	public static boolean reloadFromOption = true;
	public static boolean javascriptExecDead = false;
	

  float scale = 1.0f;
	// Current, minimum and maximum scale.
	/* Drawing */
  public float actualScale = 1.0f;
  /**
   * Zoom bounds. fitPages and handleWindowResize reset minimumScale to the fit scale, so paging is
   * enabled at the fitted zoom.
   */
  float minimumScale = 0.6f;
  float maximumScale = 15.0f;

	// Device-specific variables
	final float resize = 0.8f;
  /**
   * Package name read in onCreate. It is used for external storage paths and in server requests.
   */
  public String applicationId = "";
	/*
	 * Number of page views that are kept as slots and reused
	 * while scrolling through the pages
	 */

  int numSlots = SLOT_NUMBER;
	/*
	 * These are the size in pixels for one slot.
	 */
  public int pageWidth = 40;
	// Width of one slot
  int slotWidth = pageWidth;
  /**
   * Unscaled page size in pixels. readDefaultParams sets it from ipadFrameWidth and
   * ipadFrameHeight; handlePageInit sets it from frameWidth and frameHeight times resize (0.8).
   */
  public int pageHeight = 60;
  /**
   * Index of the page last passed to showSlotsAt. showSlotsAt does its analytics and page
   * bookkeeping only when this value changes.
   */
  int pageViewed = 0;
  /**
   * Pages shown side by side, 1 or 2, taken from the fifth coordinate in handleWindowResize. With
   * 2, navigation moves even indices back to the odd index before them so that spreads stay
   * paired.
   */
  int numberPagesToShow = 1;
  float textGraph = 1.0f;
	// Scale above which the clicked area of the page is set.
  float zoomForHR = 2.0f;
  /**
   * True while a zoom is in progress. showSlotsAt draws no pages while it is set.
   */
  boolean isScaling = false;
	// To determine if the screen can scroll to nearby page.
  boolean pagingEnabled = true;
	/*
	 * Fit to height?
	 */
  boolean fitPage = false;
  /**
   * Set once the page reports that its index has loaded. When offline, initApplication checks it
   * together with appStarted to decide whether to only set online = 0 in the page.
   */
  boolean indexLoaded = false;
	//Set to true once the application has started
  boolean appStarted = false;
	//Boolean that remembers current network status. 
  public boolean online = true;
  /**
   * Network setting, -1 until it is read from the option page or user settings. initApplication
   * falls back to 1.
   */
  int network = -1;
  float oldscale = 1.0f;
	// <pageId, slot index>
	/*
	 * Dictionary for translating between document page IDs to parent folder slots
	 */
  Hashtable<String, Integer> translateId = new Hashtable<String, Integer>();
  /**
   * Set when a second finger lands within 200 times the density of the first, and cleared by any
   * move. If it is still set when a pointer lifts, twoFingerTap fires at the midpoint of the two
   * fingers.
   */
  boolean twoFingerTap = false;

  //Global params, base params to be passed to any action.
  public Hashtable<String, String> defaultParams = null;

  /**
   * Startup view for the current orientation, or null when onCreate disabled the splash.
   */
  StartupViewController myStartupViewController = null;
  /**
   * Network kinds. The code here sets network either to 1 or to a saved value.
   */
  static final int NETWORK_GPRS = 0;
  static final int NETWORK_3G = 1;
  static final int NETWORK_WIFI = 2;
  static final int NETWORK_UNKNOWN = -1;
  
  /**
   * Number of reused PageView slots. A page's slot id is its index modulo numSlots, so with six
   * slots page 7 uses slot 1.
   */
  static final int SLOT_NUMBER = 6;
  static final int ZOOMED_MODE_SLOT_NUMBER = 3;
  /**
   * Two image-load queues used in turn. handleLocal alternates loadImgPointer between them and
   * puts pages that are on screen at the front.
   */
  TaskQueue[] myTaskQueue = { new TaskQueue(), new TaskQueue() };
  /**
   * Queues started in onCreate and emptied by downloadDatabase. The low and mid queues are also
   * emptied when a section button is pressed.
   */
  TaskQueue hrQueue = new TaskQueue();
  PageRenderTaskQueue midQueue = new PageRenderTaskQueue();
  PageRenderTaskQueue lowQueue = new PageRenderTaskQueue();
  /**
   * Runs analytics sends, full-page loads, gallery downloads and the move to SD away from the main
   * thread.
   */
  TaskQueue backgroundQueue = new TaskQueue();
    //Focus point of a two finger tap.
  
  int x_focus = 0;
  int y_focus = 0;
	//Screen height and width
  
  public int screenHeight = 0;
  public int screenWidth = 0;
  
  /**
   * Token from the launch URI. readDefaultParams puts it into the default-parameters request.
   */
  Object token = null;
	//Technical screen Size
  
  int screenSize = 0;

  /**
   * Set when the pagesNavigationButtons parameter is not "1". The arrow buttons then stay hidden
   * and their click handlers return at once.
   */
  Boolean disableScrollButtons = false;
  public Boolean atOtherSide = false;
  /**
   * True once the startup view has been hidden, or when noSplashScreen was set at launch. After
   * that, hideStartupView and showStartupView do nothing.
   */
  private Boolean disableSplash = false;
  /**
   * Cleared when the option page is opened from a button or when saved issues exist, and set again
   * before the subscribe page is relaunched.
   */
  public Boolean killFromOptionPage = true;
  
  /**
   * In-app billing flag from IABEnabled; together with the key decoded from IABAppId it is passed
   * to the option page.
   */
  Boolean iabEnabled = false;
  String iabPublicKey = "";
  public Boolean wegenerMediaApp = false;
	//This listener is used for checking the network when it's changed and disconnected
  
  BroadcastReceiver networkListener = null;
	/**
	 * Whether to halt javascript callback
	 */
  
  public boolean haltJSConfirm = false;
  /**
   * Folder of the web app, localStorage plus "exec/". Whether ipad.php exists there decides
   * between downloading the app and starting it.
   */
  String webAppUrl;
	//The server url
  String serverName;
  /**
   * Publication setup id from preferences. It can be replaced by the launch URI, by the
   * pSetupForce extra, or by a different value in the launch map.
   */
  String pSetup;
  /**
   * Preferences file "enter2": landing page flags, saved issues, pSetupTime and the default URL.
   */
  SharedPreferences prefs;
  /**
   * Last option page intent. While the landing page is showing, the intent is kept here and
   * started when the landing page closes.
   */
  Intent optionPageIntent;
  
  /**
   * Highlight color read from the highlight parameter as red, green, blue and alpha, or the
   * default color when the parameter is missing or malformed.
   */
  HighlightColor highlightColor = null;
  /**
   * Built by readDefaultParams when an adv parameter exists, and shown once per start through
   * showSplashAdv.
   */
  SplashAd mySplashAd = null;
  /**
   * Static, so the ad is shown once until restartApplication clears the flag.
   */
  public static boolean splashAdShown = false;
	/*
	 * BrasaVia settings
	 */
  
  public SharedPreferences brasaViaSharedPreferences = null;
  
  /**
   * Set by the startActivity overrides so that onUserLeaveHint can tell a launch of our own
   * activity apart from the user leaving.
   */
  public boolean startingActivity = false;
  
  /**
   * Pending xcj_loadZippedImages and xcj_loadMultiZippedImages URLs. handleLocal appends to these
   * queues and drains them at once on its own thread.
   */
  public LinkedList<String> zippedImagesDownloadQueue = null;
  public LinkedList<String> multiZippedImagesDownloadQueue = null;
  /**
   * Thread from startDownloadQueueThread, which handles one queued request at a time with a
   * 10-second pause between them.
   */
  Thread downloadQueueThread = null;
  /**
   * Tracks the page's share dialog, so that Back closes the dialog before offering to exit.
   */
  public boolean shareDialogOpen = false;
  
  /**
   * Runs view work on the main thread; other threads post numbered messages through
   * sendMainThreadMessage and sendMainThreadMessageDelayed. Case 1 re-checks full pages, cases 2
   * and 3 finish zooms, 4 shows download text, 5 and 6 show addons, 8 frees memory, 9 reopens the
   * subscribe page, 10 and 33 start the death timer, 28 opens a search result, 31 adds a pointer,
   * 34 reopens search and 35 reports the view size.
   */
  final Handler mainViewThreadHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 1:
			checkFullPage();
			break;
		case PERFORM_ZOOM_TO_SCALE:
			performZoomToScale((Hashtable<String, Float>) msg.obj);
			break;
		case SHOW_SLOTS_AFTER:
			// After a zoom, finds the centred page from the current scroll, redraws the slots
			// around it, re-checks full pages and resets the borders. zoomToScale posts this
			// message at 1 and 5 seconds.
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
			// Stops any fling first, so that the animation does not override the scroll that
			// showAddon sets.
			myScrollView.mScroller.abortAnimation();
			// The programmatically=true flag makes showAddon neither store the addon nor confirm
			// to the page.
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
			
			// Rebuilds the last option page URL with each .php segment renamed to the subscribe
			// page, keeping its query. "host/dir/page.php?a=1" becomes
			// "host/dir/ipad_subscribe.php?a=1".
			String lastUrl = getBrasaViaPreferences().getString("lastOptionPageUrl", "");
			String[] urlSplit = lastUrl.split("/");
			String lastUrlFinal = "";
			for (int i = 0; i < urlSplit.length; i++) {
				if (urlSplit[i].contains(".php")) {
					// A .php segment without '?' has no query string to keep.
					int query = urlSplit[i].indexOf("?");
					urlSplit[i] = "ipad_subscribe.php" + (query < 0 ? "" : urlSplit[i].substring(query));
				}
				// Segments are joined again with "/", with none after the last segment.
				lastUrlFinal += urlSplit[i];
				if (i < (urlSplit.length - 1)) {
					lastUrlFinal += "/";
				}
			}
			
			DebugLog.log("D", "DownloadDebug NEWSMEM_RELAUNCH_SUBSCRIBE_PAGE launching "
					+ lastUrlFinal);
			// Set before relaunching so the relaunched option page starts with killFromOptionPage
			// true.
			killFromOptionPage = true;
			intentOptionPage(lastUrlFinal);
			}
			break;
		case 10: {
			DebugLog.log("D", "OptionPageDebug NEWSMEM_CLOSED_OPTION_PAGE reached");
			// Marks script execution as dead, asks the page for a heartbeat, and schedules a
			// DeathTimerTask one second later. An xc_heartbeat reply in between clears the flag
			// again.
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
				// Creates a new dialog each time without keeping it, shows it with the translated
				// loading text, and ignores any failure.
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
			// Opens a search result. Issue and file name are escaped for single quotes. pageid
			// must parse as an int, otherwise Integer.parseInt throws. xmlid stays bare when it is
			// an integer and is quoted otherwise, so "a1" is sent as 'a1' and 12 as 12.
			Hashtable<String, String> params = BrasaViaUtil.getParams((String)msg.obj);
			String issue = params.get("issue");
			int pageId = Integer.parseInt(params.get("pageid"));
			String filename = params.get("filename");
			String xmlid = params.get("xmlid");
			String searchterm = params.get("search");
			// the search term goes into a quoted javascript string
			if (searchterm != null) {
				// Backslashes are doubled before quotes are escaped, so the backslash added for a
				// quote is not doubled again: a'b becomes a\'b.
				searchterm = searchterm.replace("\\", "\\\\").replace("'", "\\'");
			}
			issue = escapeForQuotedScript(issue);
			filename = escapeForQuotedScript(filename);
			if (xmlid != null && !xmlid.matches("-?\\d+")) {
				xmlid = "'" + escapeForQuotedScript(xmlid) + "'";
			}
			String script = "javascript: xc_showArticleFromSearch('" + issue + "'," + pageId + ",'" + filename + "'," + xmlid + ",'" + searchterm + "');";
			executeJavascript(script);
			break;
		}
		case 29:
			Log.d("D", "GETPUBRESULTS DEBUG CALLING HERE 987");
			// Message 29 finishes the activity from the main thread.
			finish();
			break;
		case 31: {
			// Builds the same xc_showExtra pointer URL as the xc_showPointer branch of handleLocal
			// from the box, link and icon, remembers it as lastExtraURL, and adds it to the page
			// view.
			Hashtable<String, String> params = BrasaViaUtil.getParams((String)msg.obj);
			String pageId = params.get("pageId");
			String x = params.get("x");
			String y = params.get("y");
			String w = params.get("w");
			String h = params.get("h");
			String href = params.get("href");
			String wref = params.get("wref");
			String icon = params.get("icon");
			String extraURL = "local://xc_showExtra?pageid=" + pageId + "&extralinks=pointer," + x + "," + y + "," + w + "," + h + "," + wref + "," + href + ",'',"+ icon;
			lastExtraURL = extraURL;
			Log.d("D", "addExtras extraURL = " + extraURL);
					addExtras(extraURL);
			}
			break;
		case 33:
			// run the death callback after 1 second.
			try  {
				Timer deathTimer = new Timer();
				DeathTimerTask deathTimerTask = new DeathTimerTask();
				// Starts the death timer without the heartbeat request that message 10 sends.
				deathTimer.schedule(deathTimerTask, 1000);
			} catch (Exception e) {
			}
			break;
		case 34:
			Log.d("D", "123654 ON CONFIG, SEARCH POPUP SHOWING = " + searchPopupIsShowing);
			// Reopens the search popup with its last URL after a configuration change. The flag is
			// cleared first because openSearchPopup opens only while it is false.
			if (searchPopupIsShowing) {
				searchPopupIsShowing = false;
				openSearchPopup(lastLoadedUrlForSearch);
			}
			break;
		case 35:
			// Tells the page its measured size and orientation once layout has settled after a
			// rotation.
			String toExec = "xc_configurationChanged(" + myWebView.getMeasuredWidth() + ", " + myWebView.getMeasuredHeight() + ", \"" + BrasaViaUtil.getOrientation() + "\");";
			DebugLog.log("D", toExec);
			executeJavascript(toExec);
			break;
		}
	}
  };  
  
  boolean isScrolling = false;
	//Number of pages drawn around the current one
  
  private int numPages = SLOT_NUMBER;
  private boolean debugMode = false;
  
  
  String addon = null;
	
	//Extra values copied into defaultParams on start
	public Map<String,String> map = null;
  
  boolean zoomedFromUser = false;
  private int loadImgPointer = 0;
  public UserSettings userSettings = null;
  public UserSettings optionPageUserSettings = null;
  public boolean offline = false;
  String selectedItem = "";
  ArrayList<String> items = new ArrayList<String>();
  int itemIndex = 0;
  JSONArray savedIssues = null;
  
  /**
   * Asks the page to open its connection option page each time the menu is about to show, and
   * still lets the menu show.
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
	  executeJavascript("optionPageAction('conn')");
	  return true;
  }
  
  /**
   * Turns a tap at screen point (xPositionTouched, yPositionTouched) into page coordinates for
   * xc_twoFingerClickedXY. With slotWidth 400, scale 0.5, scrollX 300 and x 150, the touch lies at
   * 450 scaled pixels: page 450/200 = 2, and 450 % 200 = 50, which is 50/0.5 = 100 inside that
   * page. Always returns true.
   */
  public boolean twoFingerTap (int xPositionTouched, int yPositionTouched) {
	  
	  DebugLog.log("D", "touch twoFingerTap");
	  // Getting the coordinates of the click pointer not the page itself(We are basically subtracting the width of the layout that has been scrolled from the user's click in relation to the boundaries of the screen, and then dividing that by the actualScale) .
	  int pageId = (int)((myScrollView.getScrollX() + xPositionTouched) / (slotWidth * actualScale));
	  // Offset of the touch inside its slot, counting the horizontal scroll as pageId does,
	  // converted back to unscaled page units by dividing by actualScale.
	  int x_ = (int) (((myScrollView.getScrollX() + xPositionTouched) % ((slotWidth * actualScale))) / actualScale);
	  // The vertical position needs no slot offset because all slots lie in one row.
	  int y_ = (int)((myScrollView.getScrollY() + yPositionTouched)/ actualScale);
	  int pageWidth = slotWidth;
	  int pageHeight = this.pageHeight;
	  
	  // Update for doubling trucking
	 
	  
	  if(pages.length > pageId) {
		  // if this is a double truck page. Html sets the right side as '-1'.
		  
		  if (pages[pageId].equals("-1")) {
			  // The user has clicked on the right side of the double truck page. So we take the left ID.
			  pageId -= 1;
			  // handlePageInit marks the right half of a double truck with "-1" in pages. The tap
			  // is moved to the left page, shifted by one unscaled slot width so it lands in the
			  // right half, and the page is twice as wide.
			  x_ += slotWidth;
			  
			  pageWidth *= 2;
		  
		  // the user has clicked on a normal page. This is either a left side double truck page, or a single double truck page.
		  } else  {
			  // this is a left side double truck page
			  if (doubleTrucks[pageId]) {
				  // doubleTrucks is indexed like pages, so a tap on the left half also reports
				  // double width.
				  pageWidth *= 2;
			  }
			  
		  }
		  
		  // The page's view is looked up by slot id, pageId modulo numSlots. When found, its own
		  // pageWidth and pageHeight replace the computed values.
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

  /**
   * Switches every slot to full-page mode once actualScale reaches zoomForHR, and back when below
   * it; a slot already in full-page mode gets handleFullPage(null) again. The loop starts at
   * getChildCount(), one past the last child; getChildAt returns null there and the instanceof
   * test skips it.
   */
  public void checkFullPage() {
	  for(int x=midResView.getChildCount(); x >= 0; x--) {
	    	
	    	if (midResView.getChildAt(x) instanceof PageView) { 
			    	PageView pageView = (PageView) midResView.getChildAt(x);
			    	if(null != pageView) {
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
	  // Resizes the page row and every slot to scaleToSet, updates the paging flag, reports the
	  // zoom to the page and re-checks full pages.
	  DebugLog.log("D", "myScrollView.getWidth()e " + myScrollView.getWidth());
	  DebugLog.log("D", "myScrollView scaleToSet " + scaleToSet);
	  
	  setMidResBorder();
	  
	  // Set the final width of the parent layout
	  DebugLog.log("D", "slotWidth: " + slotWidth);
	  // midResView is sized to hold every page in one row at the new scale: 20 pages of width 400
	  // at scale 0.5 give a width of 4000.
	  midResView.setLayoutParams(new FrameLayout.LayoutParams((int)(pages.length * slotWidth * scaleToSet), (int)(pageHeight*scaleToSet)));

	    for(int x=midResView.getChildCount(); x >= 0; x--) {
	    	
	    	// The first index is one past the last child and yields null, which the null check
	    	// skips.
	    	PageView pageView = (PageView) midResView.getChildAt(x);
	    	
	    	if(null != pageView) {
	    			pageView.setScale(scaleToSet);
	    	}
	    }
	    
		// Paging snaps to pages only within 0.1 of the minimum scale; with a minimum of 0.6,
		// scales below 0.7 enable it.
		if (minimumScale > scaleToSet - 0.1) {
		    pagingEnabled = true;
		} else {
		    pagingEnabled = false;
		}
		
		// call javaScript to show user what the effect of their input was and what the resultant zooming is.
		
		String script = "xc_zoomed(" + actualScale + "," + minimumScale + ",false,false)";
		// Reports actualScale rather than scaleToSet. Both callers in this class pass actualScale,
		// so the reported and applied scales match.
		executeJavascript(script);
		
		checkFullPage();
  }
  
  /**
   * Called with the scroll x where a fling will stop and with its duration. Slots are drawn for
   * the page centred at that x right away, the shown page is reported to the page, and message 1
   * re-checks full pages once the fling has had time to end.
   */
  public void fling(int finalX, long duration) {
	  DebugLog.log("D", "finalX: " + finalX);
	  int pageId = getActualPageId(finalX);
	  showSlotsAt(pageId);
	  pageShowed(finalX + (myScrollView.getWidth()/2));
	  sendMainThreadMessageDelayed(1, (int) duration, null);
  }
  
  /**
   * Index of the page under the horizontal centre of the view when it is scrolled to finalX. With
   * a view 1000 wide, slots of 400 at scale 0.5 and finalX 700: (700 + 500) / 200 = 6.
   */
  private int getActualPageId(int finalX) {
	  int pageId = (int)((finalX + (myScrollView.getWidth()/2) ) / (slotWidth * actualScale));
	  
	  return pageId;
  }
  
  /**
   * Prepares a value for a single-quoted script string by doubling backslashes and then escaping
   * single quotes. null is returned as null, and the caller's concatenation prints it as the word
   * null.
   */
  private static String escapeForQuotedScript(String value) {
	  if (value == null) {
		  return null;
	  }
	  return value.replace("\\", "\\\\").replace("'", "\\'");
  }
  
  public static float Zoom_For_HR_Final = 1.0f;
  public static boolean onButtonHideRefresh2 = true;
    
    /**
     * Receives every touch on the scroll view. Before release, and while no forced load is
     * pending, it tracks drags and two-finger taps. A release, or a hold longer than holdCounter,
     * takes the else branch: that branch reports a tap at the touch point when no drag happened,
     * redraws the slots and schedules a full-page check. Returns false so the scroll view still
     * handles the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {  
    	
    	lastEvent = event;
    	// The detectors see the event before the state below is updated.
    	myScaleGestureDetector.onTouchEvent(event);
    	myGestureDetector.onTouchEvent(event);
		
		if(event.getAction() == MotionEvent.ACTION_UP){
			isUserCurrentlyTouchingTheScreen = false;
		}
		
		// forceHighResLoad is set below during a long hold, so the next event of the same gesture
		// takes the release branch.
		if(event.getAction() != MotionEvent.ACTION_UP && ! forceHighResLoad){

			if(event.getAction() == MotionEvent.ACTION_MOVE){
				DebugLog.log("D", "getTouchMajor " + event.toString());
				float diffY = Math.abs(startY - event.getY());
				float diffX = Math.abs(startX - event.getX());
				float biggestDiff = Math.max(diffX, diffY);
				
    			// A move under 10 pixels on both axes counts as a still finger, so a jittery tap
    			// is not a drag. The first larger move tells the page a drag has begun, once per
    			// gesture.
    			if(biggestDiff > 10) {
    				
    				if(!isScrolling) {
    					String s = "xc_scrollViewWillBeginDragging()";
    					DebugLog.log("D", s);
    					executeJavascript(s);
    					
    				}
    				isScrolling = true;	                		
    			}
    			
    			// Any move cancels a pending two-finger tap.
    			this.twoFingerTap = false;
    			
    			//Force a high resolution load when the touch is held long enough
        		if(event.getEventTime()- event.getDownTime() > holdCounter){						
    				// Each time a hold passes the limit, the limit grows by 500 ms, so a long hold
    				// forces a load every half second. ACTION_UP resets the limit to 2000.
    				holdCounter += 500;		    				
    				forceHighResLoad = true;
    			}
			} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				startY = event.getY();
				isUserCurrentlyTouchingTheScreen = true;
			} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN && event.getPointerCount() == 2) {
				// getAction() returns the raw action including the pointer index, so this branch
				// matches only the second pointer going down.
				float x_0 = event.getX(0);
				float x_1 = event.getX(1);
				float y_0 = event.getY(0);
				float y_1 = event.getY(1);
				
				float x_diff = Math.abs(x_1-x_0);
				float y_diff = Math.abs(y_1-y_0);
				
				float distance = (float) Math.sqrt(x_diff*x_diff + y_diff*y_diff); 
				
				Log.d("D", "12354687952446 DISTANCE = " + distance + " and 200 * screen density = " + (100 * screenDensity) + " and isScaling = " + isScaling + " and isScrolling = " + isScrolling);
				// Fingers closer than 200 times the density count as a tap; on a density-2 screen
				// that is 400 pixels. The focus is the midpoint, so x values of 100 and 300 give
				// 200.
				if (distance < 200 * screenDensity) {
					twoFingerTap = true;
					if (x_1 > x_0){
						x_focus = (int) (x_1 - 0.5 * x_diff);
					} else {
						x_focus = (int) (x_0 - 0.5 * x_diff);
					}
					if (y_1 > y_0){
						y_focus = (int) (y_1 - 0.5 * y_diff);
					} else {
						y_focus = (int) (y_0 - 0.5 * y_diff);
					}
				}	
			} else if(event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP){
				// The tap fires when a pointer lifts and no move has cleared the flag.
				if (twoFingerTap){
					twoFingerTap(x_focus, y_focus);
					twoFingerTap = false;
				}					
			}
		} else {
			//Fall through to load high res			

			int x = (int)event.getX(0);			
			// Index of the page under the touch, counting the horizontal scroll.
			int pageId  = (int) ((x + myScrollView.getScrollX()) / (slotWidth * actualScale));
			
			// Only a touch that did not drag counts as a tap.
			if(!isScrolling){
	    		int y = (int)event.getY(0);
	    		// Turns the screen x, with the horizontal scroll, into an x inside the touched slot,
	    		// in unscaled page units. With a scaled slot 50 wide, scale 0.5, x 30 and scrollX
	    		// 100, 130 % 50 = 30 and 30 / 0.5 = 60.
	    		x = (int) (((x + myScrollView.getScrollX()) % (slotWidth * actualScale)) / actualScale);
	    		y = (int) ((y + myScrollView.getScrollY()) / actualScale);

                if(pages.length > pageId){
                	Log.d("D", "TWOFINGERCLICKEDXY DEBUG 2 CALLING WITH pages[pageId] = " + pages[pageId]);
                	Log.d("D", "TWOFINGERCLICKEDXY DEBUG 2 CALLING WITH pageId = " + pageId);
			    	// Unlike twoFingerTap, this call uses the plain slot size without the
			    	// double-truck adjustment.
			    	final String s = "xc_twoFingerClickedXY(" + pages[pageId] + "," + x + "," + y + "," + slotWidth + "," + pageHeight + ",0" + ")";
			    	DebugLog.log("D", s);
			    	executeJavascript(s);
			    	try {
			    		Thread.sleep(100);
			    	} catch (Exception e) {
			    		DebugLog.log("D",e.getMessage());
			    	}
			    }

			}
			// Resets the drag state for the next gesture. The slots are drawn for the touched
			// page, and a full-page check follows 500 ms later.
			isScrolling = false;
    		
    		sendMainThreadMessageDelayed(1, 500, null); 
    		showSlotsAt(pageId);
    		    		
    		forceHighResLoad = false;
    		
    		if(event.getAction() == MotionEvent.ACTION_UP){
    			holdCounter = 2000;
    		}
		}

        return false;
    }
        
    /**
     * Posts message type with params to mainViewThreadHandler after delay milliseconds. The
     * handler is a field created during activity construction, so it belongs to the main thread's
     * looper and handleMessage runs there.
     */
    void sendMainThreadMessageDelayed(int type, int delay, Object params){
		Message msg = Message.obtain();
		msg.what = type;
		msg.obj = params;
		
		mainViewThreadHandler.sendMessageDelayed(msg, delay);
	}
    
    /**
     * Same as above with no delay. It can be called from background threads such as the image
     * loader.
     */
    public void sendMainThreadMessage(int type, Object params){
		Message msg = Message.obtain();
		msg.what = type;
		msg.obj = params;
		mainViewThreadHandler.sendMessage(msg);
	}
    /**
     * Shows or hides both back buttons to match the hideBackButtons flag; showBackButtons below
     * does the same.
     */
    public void hideBackButtons() {
    	if (hideBackButtons) {
    		scrollBackSectionButton.setVisibility(ImageButton.INVISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.INVISIBLE);
    		Log.d("D", "123456789654321 setting invisible back 7");
    	} else {
    		scrollBackSectionButton.setVisibility(ImageButton.VISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.VISIBLE);
    		Log.d("D", "123456789654321 setting visible back 7");
    	}
    }
    
    public void showBackButtons() {
    	if (!hideBackButtons) {
    		scrollBackSectionButton.setVisibility(ImageButton.VISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.VISIBLE);
    		Log.d("D", "123456789654321 setting visible back 1");
    	} else {
    		scrollBackSectionButton.setVisibility(ImageButton.INVISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.INVISIBLE);
    		Log.d("D", "123456789654321 setting invisible back 1");
    	}
    }
    
	/**
     * Show the thumbnails starting from a certain page
     * @param pageId the first page
     */
    public void showSlotsAt(final int pageId){
    	Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 1");
    	// Work that depends on a page change runs only when pageId differs from pageViewed: the
    	// full-page check, reading the analytics accounts, queuing the page view and updating
    	// pageShowed.
    	if(pageViewed != pageId){
    		Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 2");
    		pageViewed = pageId;
			checkFullPage();
			// The account ids are read from defaultParams when either of them is empty.
			if(UA == null || UA.equals("") || UATecnavia == null || UATecnavia.equals("")){
    			Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 3");
    			UA = defaultParams.get("googleAnalyticsAccount");
    			UATecnavia = defaultParams.get("googleAnalyticsAccountTecnavia");
			}
			// Analytics are queued only for an index inside pages. The Thread object is handed to
			// backgroundQueue and is not started here.
			if((UA != null || remp != null || comScoreEnabled) && pageId >= 0 && pageId < pages.length){
				Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 4");
				Thread t = new Thread(){
					public void run(){
		    			Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 5");
						sendPathToGoogleAnalytics(pageId);
					}
				};
				backgroundQueue.addTask(t);
			}
			
			lastPageShowed = pageShowed;
			pageShowed = pageViewed;
			
			
			Log.d("D","123456789987654321 in showslotsat setting pageShowed = " + pageShowed + " and lastPageShowed = " + lastPageShowed + " and numPages = " + numPages);
    	}
    	Log.d("D","123456789987654321123 in showslotsat setting pageShowed = " + pageShowed + " and lastPageShowed = " + lastPageShowed + " and numPages = " + numPages + " and hidebackbuttons = " + hideBackButtons);
    	
		// The forward buttons hide on the last page, for example at index 9 of 10 pages.
		if(pageViewed+1 >= pages.length){
			this.scrollForwardPageButton.setVisibility(ImageButton.INVISIBLE);
			this.scrollForwardSectionButton.setVisibility(ImageButton.INVISIBLE);
			Log.d("D", "123456789654321 setting invisible forward 1");
		} else {
			this.scrollForwardPageButton.setVisibility(ImageButton.VISIBLE);
			this.scrollForwardSectionButton.setVisibility(ImageButton.VISIBLE);
			Log.d("D", "123456789654321 setting visible forward 1");
		}
		
		// The back buttons show only past the first page and when hideBackButtons is false.
		if(pageShowed > 0 && !hideBackButtons){
			scrollBackSectionButton.setVisibility(ImageButton.VISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.VISIBLE);
    		Log.d("D", "123456789654321 setting visible back 2");
		} else {
			scrollBackSectionButton.setVisibility(ImageButton.INVISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.INVISIBLE);
    		Log.d("D", "123456789654321 setting invisible back 2");
		}
		
			    	
        // Draws numPages pages around pageId, clamped to the issue. With numPages 6, pageId 1
        // draws pages 0 to 5; with 10 pages, pageId 8 draws pages 5 to 9.
        int start = pageId - (numPages/2);
		
		if(start < 0){
			start = 0;
		}
		
		int end = start+numPages;
		if(pages != null && end >= pages.length){
			end = pages.length;
		}
		
		// Nothing is drawn during a zoom; message SHOW_SLOTS_AFTER redraws afterwards.
		if(!isScaling) {
	        for(int toDraw = start;toDraw < end; toDraw ++){
	        	drawPage(toDraw);
	        }
		}
        
        if(pages.length > 0){
        	// Progress is in thousandths: page 5 of 20 gives 250.
        	mySeekBarViewController.setProgress((pageId*1000)/pages.length);
        }
    }
    /**
     * Queues a task that reports the page or article described by a local URL. An article, once
     * visited[0] is set, is reported as a "read" path; a zoom as "scrolled/.../zoom"; anything
     * else as "scrolled". The last two are reported only for a label not among the last three
     * seen. Each path goes to the trackers when UA is set and to xc_statistics when remp is set.
     */
    private void sendPathToGoogleAnalytics(final String url){
    	Thread t = new Thread(){
    		public void run(){
    			Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 1");

    			// With a remp account configured, the web view's user agent is switched to the
    			// configured tablet or phone string before reporting.
    			if (!defaultParams.get("rempAccount").equals("")) {
    				Log.d("D", "Alex Netmetrix set UA 2");
    				if (BrasaViaUtil.isTablet() && !defaultParams.get("rempAccountUserAgentIPad").equals("")) {
    					Log.d("D", "Alex Netmetrix set UA 2 ipad remp = " + defaultParams.get("rempAccountUserAgentIPad"));
    					myWebView.getSettings().setUserAgentString(defaultParams.get("rempAccountUserAgentIPad"));
    				} else if (!defaultParams.get("rempAccountUserAgentIPhone").equals("")) {
    					Log.d("D", "Alex Netmetrix set UA 2 iphone remp = " + defaultParams.get("rempAccountUserAgentIPhone"));
    					myWebView.getSettings().setUserAgentString(defaultParams.get("rempAccountUserAgentIPhone"));
    				}
    			} else {
    				Log.d("D", "Alex Netmetrix set UA 2 Not");
    			}
    			
    			Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
				if(params != null){
					String label = params.get("label");
					String data = params.get("date");
					String edizione = params.get("edition");
					String articlename = "";
					String title = "";
					String pathForWebGa = "";

					String mode = params.get("mode");
					Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 2");

					// Articles count only after at least one page label has been recorded in
					// visited.
					if (params.get("article") != null && !visited[0].equals("")) {
						Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 3");
						try {
							// Removes one "%20" from each end of the title. A title shorter than
							// three characters makes substring throw, and the catch treats that as
							// no title.
							title = params.get("title").trim();
							
							if (title.substring(0,3).equals("%20")) {
								title = title.substring(3);
							}
							
							if (title.endsWith("%20")) {
								title = title.substring(0, title.length()-3);
							}
							
						} catch (Exception e) {
							Log.d("D", "No Title");
						}
						articlename = params.get("article");
						if(UA != null){
							// The read path is gaBreakout, date, edition, "read", label and
							// article, plus ":title" when present, for example
							// "/Android/d/e/read/L/A:T". The whole path is URL-encoded before mode
							// is appended.
							pathForWebGa = "/" + gaBreakout + "/" + data + "/" + edizione + "/read/" + label + "/" + articlename;
							if(title != null && !title.equals("")){
								try {
									pathForWebGa += ":" + title;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							String tempString = pathForWebGa;
							try {
								pathForWebGa = URLEncoder.encode(tempString,"utf-8");
							} catch (UnsupportedEncodingException e) {
								Log.d("D", "48328 Encoding error.");
								pathForWebGa = tempString;
							}
							
							if (mode != null && !mode.equals("")) {
								pathForWebGa += "/" + mode;
							}
							
							// URLEncoder already turned any "?" in the path into %3F, so this
							// replace only affects the appended mode.
							pathForWebGa = pathForWebGa.replace("?","");
							tracker.trackPageView(pathForWebGa);
							if(UATecnavia != null){
								trackerTecnavia.trackPageView(pathForWebGa);
							}
						}

						if (remp != null) {
							// Each value is escaped with jsString, so quotes in it cannot end the
							// script string.
							executeJavascript("xc_statistics('read','" + jsString(data) + "','" + jsString(edizione) + "','" + jsString(label) + "','" + jsString(articlename) + "');");
							DebugLog.log("D", "pathForRemp1 xc_statistics('read','" + data + "','" + edizione + "','" + label + "','" + articlename + "');");
						}
					} else if(params.get("fromZoom") != null) {
						Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 4");
						
	                	// recentlyVisited records the label as a side effect, so a label is
	                	// counted once until three other labels have been seen.
	                	if(recentlyVisited(label) == 1){
	            			if (UA != null) {
	            				pathForWebGa = "/" + gaBreakout + "/" + data + "/" + edizione + "/scrolled/" + label + "/zoom";
	            				tracker.trackPageView(pathForWebGa);
	            				if (UATecnavia != null) {
	            					trackerTecnavia.trackPageView(pathForWebGa);
	            				}
	            			}
							if (remp != null) {
								executeJavascript("xc_statistics('zoom','" + jsString(data) + "','" + jsString(edizione) + "','" + jsString(label) + "','" + jsString(articlename) + "');");
								DebugLog.log("D", "pathForRemp2=" + label + " data " + data + " edizione " + edizione + " article " + articlename);
							}
						}
					} else {
						Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 5");
						
	                	if(recentlyVisited(label) == 1){
	            			if (UA != null) {
	            				pathForWebGa = "/" + gaBreakout + "/" + data + "/" + edizione + "/scrolled/" + label;
	            				tracker.trackPageView(pathForWebGa);
	            				if (UATecnavia != null) {
	            					trackerTecnavia.trackPageView(pathForWebGa);
	            				}
	            			}
							if (remp != null) {
								executeJavascript("xc_statistics('scrolled','" + jsString(data) + "','" + jsString(edizione) + "','" + jsString(label) + "','" + jsString(articlename) + "');");
								DebugLog.log("D", "pathForRemp3=" + label + " data " + data + " edizione " + edizione + " article " + articlename);
							}
						}
					}
				}
    		}};
    		backgroundQueue.addTask(t);
    }
    /**
     * Escapes quotes, backslash, angle brackets, control characters, DEL and the two line
     * separators as six-character backslash-u escapes, so the result fits inside either quote
     * style. An apostrophe becomes backslash, u, 0027. A null value becomes the text null.
     */
    private static String jsString(String value){
    	if(value == null){
    		return "null";
    	}
    	StringBuilder sb = new StringBuilder(value.length());
    	for(int i = 0; i < value.length(); i++){
    		char c = value.charAt(i);
    		if(c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029'){
    			sb.append(String.format("\\u%04x", (int) c));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    /**
     * Returns 1 and pushes the label onto the front of the three-entry history when it is not
     * already there, dropping the oldest; returns 0 for a label already present. After A, B, C, D
     * the history is D, C, B, so A counts again.
     */
    private int recentlyVisited(String label){
    	if(!Arrays.asList(visited).contains(label)){
    		visited[2] = visited[1];
    		visited[1] = visited[0];
    		visited[0] = label;
    		return 1;
    	} else {
    		return 0;
    	}
    }
    /**
     * Asks the page to report the page at index pageId, with zoom true when actualScale is above
     * the minimum. handleLocal's xc_sendPathToGoogleAnalytics branch passes such reports to the
     * String overload.
     */
    private void sendPathToGoogleAnalytics(int pageId){
    	Log.d("D", "1010101 sendPathToGoogleAnalytics sendPathToGoogleAnalytics(int pageId) pageId = " + pageId);
    	if(UA == null || UA.equals("") || UATecnavia == null || UATecnavia.equals("")) {
			UA = defaultParams.get("googleAnalyticsAccount");
			UATecnavia = defaultParams.get("googleAnalyticsAccountTecnavia");
		}

        try {
        	if(pages.length == 0){
        		return;
        	}

        	// Negative indices become 0. The range check below stops any index that is still
        	// outside pages.
        	if(pageId < 0){
        		pageId = 0;
        	}
        	if(pageId > pages.length){
        		pageId = pages.length-1;
        	}
        	
        	String zoom = "false";
        	
    		if(actualScale > minimumScale) {
    			zoom = "true";
    		}
			
			DebugLog.log("D", "checklenght pageId: " + pageId + " pages.length:  " + pages.length);
    		Log.d("D", "1010101 sendPathToGoogleAnalytics isZoomed 1");
    		
    		if(pageId >= 0 && pageId < pages.length) {	
	    		Log.d("D", "1010101 sendPathToGoogleAnalytics isZoomed 2 = " + zoom);
	    		executeJavascript("xc_sendPathToGoogleAnalytics('" + pages[pageId] + "'," + zoom + ");");
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Entry point of BrasaVia.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Startup order matters: instance, the queues and the preferences must exist before
		// initApplication runs, and the views must be found before the listeners and script
		// objects are attached.
		Log.d("D", "123654789 create");
		
		super.onCreate(savedInstanceState);
		
		// The action bar is hidden. enableActionBar is the constant false, so the custom view is
		// not set.
		ActionBar actionbar =
				getSupportActionBar();
				actionbar.setDisplayShowHomeEnabled(false);
				actionbar.setDisplayShowTitleEnabled(false);
				actionbar.setDisplayShowCustomEnabled(true);
				// The launching intent can force offline mode through the "offline" boolean extra.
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

		// instance must be set before anything calls getInstance. popupIsShowing is reset because
		// it is static and an earlier activity may have left it true.
		instance = this;
		popupIsShowing = false;
		// Permits every operation on the main thread, including the blocking network calls made by
		// initApplication and readDefaultParams.
		StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		prefs = getBaseContext().getSharedPreferences(
				"enter2", 0);
		// Creates the speech engine early; its initialization finishes later in the listener.
		initTTS();
		aq = new AQuery(this);
		// Debug logging follows the debuggable flag of the installed build.
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0){ 
			DebugLog.setDebugEnabled(true);
		}
		else{
			DebugLog.setDebugEnabled(false);
		}
		myAppContext = this;
		myAppContext2=this;

		// Must be created before setLocalePathUponStorageConfiguration, which can show it.
		_progressDialog = new ProgressDialog(myAppContext);

		// Set the task queue to ready.
		for (int x = 0; x < myTaskQueue.length; x++) {
			// Each queue is started here, before handleLocal can add tasks to it.
			myTaskQueue[x].start();
		}

		hrQueue.start();
		midQueue.start();
		lowQueue.start();
		backgroundQueue.start();
		zippedImagesDownloadQueue = new LinkedList<String>();
		multiZippedImagesDownloadQueue=new LinkedList<String>();
		// The download queues were just created empty, so these calls do nothing yet.
		checkIfMultiZipDownloadQueueIsEmpty();
		checkIfZippedImagesDownloadQueueIsEmpty();
		brasaViaSharedPreferences = getBrasaViaPreferences();
		// New slider maps for this activity. getPageNumbersInDb fills them from the last loaded
		// database, and any exception from it is ignored.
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

		// Both paths end with a separator, so a path such as localStorage + "database.db" needs no
		// extra slash.
		localStorage = getFilesDir().getAbsolutePath() + File.separator;
		localDirectoryForPages= getFilesDir().getAbsolutePath() + File.separator;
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
		// On a debuggable build whose lastBuildTime string differs from the stored one, debugMode
		// makes initApplication download the web app again. The new time is saved so this happens
		// once per build.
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
		// Density and pixel size of the display, used for popup sizes and sent to the page as
		// parameters.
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
		// pSetup comes from preferences, with the string resource as the default on first run;
		// readDefaultParams may replace it.
		pSetup=brasaViaSharedPreferences.getString("pSetup", getString(R.string.pSetup));
		behaviour=getString(R.string.behaviour);
		serverName = getString(R.string.serverName);
		if(!serverName.startsWith("http://")){
			serverName = "http://" + serverName;
		}
		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.invalidate();

		myWebViewScrollHandler = new WebViewScrollHandler();

		// Script objects are registered before any page loads, so the first page can reach them.
		myWebView.addJavascriptInterface(myWebViewScrollHandler,
				"WebViewScrollHandler");
		
		splashProgress=(ProgressBar)findViewById(R.id.splashProgress);
		
		Log.d("D","456987 CHECKING URL TO LOAD "+prefs.getString("landingPageURL", " yeah it's null"));
		splashWebview = (WebView) findViewById(R.id.splashWebview);
		boolean displaySplash=false;
		Log.d("D","456987 in on create of brasavia "+prefs.getString("landingPageVersionIncreased", "no")+" "+prefs.getString("landingPageURL", ""));
		// The landing page shows once after a new version set the flag, which is cleared here. It
		// also shows while showLandingPageAnymore holds a value other than "no". Both cases need a
		// stored URL.
		if(prefs.getString("landingPageVersionIncreased", "no").equals("yes") && !prefs.getString("landingPageURL", "").equals("")){
			displaySplash=true;
			prefs.edit().putString("landingPageVersionIncreased", "no").apply();
		}
		else if(!prefs.getString("landingPageURL", "").equals("") && !prefs.getString("showLandingPageAnymore", "").equals("") && !prefs.getString("showLandingPageAnymore", "").equals("no")){
			displaySplash=true;
		}
		Log.d("D","456987 in on create of brasavia part 2  "+prefs.getString("showLandingPageAnymore","null"));
		// The landing page web view gets scripts, DOM storage, databases, file access and the app
		// cache, and no scrollbars.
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
				if(!urlToLoad.equals("")){
					didSplashShow=true;
					splashWebview.loadUrl(urlToLoad);
					splashProgress.setVisibility(View.VISIBLE);
				}
		}

		// noSplashScreen is a one-shot flag: it is cleared here, and every startup view is hidden
		// for this launch.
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
			// For "fill" the stretch variants are kept, otherwise the plain ones; the other pair
			// is set GONE.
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
			myStartupViewControllerLandscape.setVisibility(View.INVISIBLE);
			myStartupViewControllerPortrait.setBackgroundColor(Color.BLACK);
			myStartupViewControllerPortrait.setVisibility(View.INVISIBLE);

			// Only the startup view for the current orientation is made visible.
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
		// On tablets, page scripts drive a spinner; on phones, the app progress bar answers to the
		// same name.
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

		// The main web view keeps its databases and cache in private app folders and uses a wide
		// viewport.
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

		webViewSettings.setUseWideViewPort(true);

		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		
		webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	 
		DebugLog.log("USER_AGENT", webViewSettings.getUserAgentString());
		userAgent =  webViewSettings.getUserAgentString();
	
		// Touches on the scroll view go to onTouch in this activity.
		myScrollView = (TwoDScrollView) findViewById(R.id.scene_scroller);
		myScrollView.setOnTouchListener(this);

		webAppUrl = localStorage + File.separator + "exec/";

		scrollForwardPageButton=(ImageButton) findViewById(R.id.scroll_forward_page_button);
		// The arrow buttons start transparent and hidden. setMidResBorder raises their alpha when
		// the view is not zoomed.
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
		
		// The Translator is set to the configured language here; the loading, offline and dialog
		// texts used later come from it.
		Translator.initInstance(this.getString(R.string.language));
		myWebView.setWebChromeClient(new BrasaViaWebChromeClient());
		myWebView.setWebViewClient(new BrasaViaWebViewClient());
		// While the web view must not scroll, move, up and cancel events are pinned to the down
		// point on one axis: portrait keeps the down x and landscape keeps the down y, so only the
		// other axis moves. Returns false so the web view still receives the event.
		myWebView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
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
		// Connectivity changes update online and the page's online variable, and a lost connection
		// also hides both progress bars. onPause unregisters this receiver and onResume registers
		// it.
		networkListener = new BroadcastReceiver() { 
				@Override 
				public void onReceive(Context context, Intent intent) { 
					String action = intent.getAction();
					
					if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) { 
						ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						boolean connected = activeNetwork != null 
								&& activeNetwork.isConnectedOrConnecting();
						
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
	

		// initApplication can read the default parameters and start the app before the trackers
		// below exist.
		initApplication();

		/* Start BrasaVia tracker */
		tracker = null;
		// Trackers start only for accounts that readDefaultParams found, with a dispatch interval
		// of 10 seconds.
		if (UA != null) {
			tracker = GoogleAnalyticsTracker.getInstance();

			tracker.start(UA, 10,this);

			DebugLog.log("D","GoogleAnalyticsTracker ON: " + UA);
		}
		
		if (UATecnavia != null) {
			// getInstance returns the library's single tracker, so both fields refer to the same
			// object.
			trackerTecnavia = GoogleAnalyticsTracker.getInstance();

			trackerTecnavia.start(UATecnavia, 10, this);

			DebugLog.log("D","GoogleAnalyticsTracker Tecnavia ON: " + UATecnavia);
		}

		if (defaultParams != null) {
			colorForSlider=defaultParams.get("sliderColor");
			String showSlider = defaultParams.get("showSlider");
		
			DebugLog.log("D","15649 Show Slider is set to "+showSlider);
			if (showSlider==null) showSlider="0";
			// Only the exact value "1" enables the slider; a missing value counts as "0".
			if (showSlider.equals("1")) {
				sliderEnabled = true;
			} else {
				sliderEnabled = false;
			}
			
		}
		if(sliderEnabled){
		// With the slider enabled, both section buttons open the same page slider popup, provided
		// the page database was read and no popup is already showing.
		scrollBackSectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (BrasaVia.numOfPagesInDb > 0
						&& !popupIsShowing) {
					// The popup is 150 pixels tall and as wide as the scroll view plus its left
					// margin on both sides, and sits at the scroll view's bottom. Both orientation
					// branches compute the same width.
					int heightForPopup = 50 * 3;
					DisplayMetrics dm = getResources()
							.getDisplayMetrics();
					screenDensity = dm.density;

					screenHeight = dm.heightPixels;
					screenWidth = dm.widthPixels;
					int widthForPopup=0;
					if (BrasaViaUtil.getOrientation() == 0) {
						widthForPopup = myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2);
					} else {
						widthForPopup = myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2);
					}
					LayoutInflater layoutInflater = (LayoutInflater) myAppContext
							.getSystemService(LAYOUT_INFLATER_SERVICE);

					final PopupWindow popup = new PopupWindow(myAppContext);
					 popupLayout=layoutInflater.inflate(R.layout.scrollbar_popup, null);
				
					 try{
						 // sliderColor is "r,g,b,a". A missing or short value throws, and the
						 // popup keeps its layout background.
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
								// Closing clears the shared flag, so either button can open a new
								// popup.
								popup.dismiss();
								popupIsShowing = false;
				
						}
					});
					SeekBar bar = (SeekBar) popupLayout
							.findViewById(R.id.seekBar);
					// The seek bar runs from 0 to the page count and starts at the current slider
					// position.
					bar.setMax(numOfPagesInDb);
					
					bar.setProgress(positionOnScrollbar);
					// pageNumbers and pageNames map slider position to page number and name.
					Integer pageToShow = BrasaVia.pageNumbers
									.get(positionOnScrollbar);
							if (pageToShow != null) {
								pageNum.setText(Integer
										.toString(pageToShow));
							}
							String pageNameToShow = BrasaVia.pageNames
									.get(positionOnScrollbar);
							
							
							// A page whose name equals the paper's name shows neither a number nor
							// a name.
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
							
							// Dragging updates the labels. positionOnScrollbar is shared with
							// pageShowed.
							positionOnScrollbar=progresValue;
							 pageToShow = BrasaVia.pageNumbers
										
							.get(positionOnScrollbar);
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

						// On release, position 0 becomes 1, since page ids in the slider maps
						// start at 1. The scroll then goes through scrollToPage like a request
						// from the page.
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
					// Not focusable, so the popup does not take key focus from the activity.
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
		
		
		// The same popup as for the back section button; the two copies must be changed together.
		scrollForwardSectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (BrasaVia.numOfPagesInDb > 0
						&& !popupIsShowing) {
					int heightForPopup = 50 * 3;
					DisplayMetrics dm = getResources()
							.getDisplayMetrics();
					screenDensity = dm.density;

					screenHeight = dm.heightPixels;
					screenWidth = dm.widthPixels;
					int widthForPopup=0;
					if (BrasaViaUtil.getOrientation() == 0) {
						widthForPopup = myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2);
					} else {
						widthForPopup = myScrollView
								.getMeasuredWidth() + (myScrollView
								.getLeft() * 2);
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
					bar.setMax(numOfPagesInDb);
					bar.setProgress(positionOnScrollbar);
					Integer pageToShow = BrasaVia.pageNumbers
									.get(positionOnScrollbar);
							if (pageToShow != null) {
								pageNum.setText(Integer
										.toString(pageToShow));
							}
							String pageNameToShow = BrasaVia.pageNames
									.get(positionOnScrollbar);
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
	 * Creates the engine; onInit runs later. On success it attaches a listener that, when an
	 * utterance finishes, stops speech and tells the page to turn its speech button off. Devices
	 * before API 15 get the older completion listener and later ones the progress listener.
	 */
	public void initTTS()
	{
		textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				if (status != TextToSpeech.ERROR)
				{
					TTSInitializedCorrectly = true;
					Log.d("D", "123654789 TTS INIT CORRECTLY");


					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					{

						textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener()			// Will be run after the speech is completed
						{
							@Override
							public void onUtteranceCompleted(String s)
							{
								stopText();
								BrasaVia.executeJavascript("art_turnTextToSpeechButtonOff();");
							}

						});
					}
					else
					{
						textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener()
						{

							@Override
							public void onDone(String utteranceId)
							{
								stopText();
								BrasaVia.executeJavascript("art_turnTextToSpeechButtonOff();");

							}

							@Override
							public void onError(String arg0)
							{
							}

							@Override
							public void onStart(String arg0)
							{
							}
						});


					}
				}
				else
				{
					Log.d("D", "123654789 TTS INIT FAILED");
				}
			}
		});


	}

	/**
	 * Opens a web view popup for a search URL unless one is already showing. For orientation 0 it
	 * spans the scroll view and half the screen height. Otherwise it takes the full height, and
	 * either the whole scroll view when that is narrow or half of it when wide. Links starting
	 * with "local" go to handleLocal; other links load in the popup behind a spinner and become
	 * lastLoadedUrlForSearch.
	 */
	public void openSearchPopup(String url)
	{
		if (searchPopupIsShowing == false)
		{
			whichButtonClicked = "neither";
			statusOfPopup = "expanded";

			Log.d("D", "123654 " + myScrollView.getMeasuredWidth() + " " + myScrollView.getLeft() + " " + screenWidth + " " + screenHeight);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			screenDensity = dm.density;

			screenHeight = dm.heightPixels;
			screenWidth = dm.widthPixels;

			Log.d("D", "123654 " + myScrollView.getMeasuredWidth() + " " + myScrollView.getLeft() + " " + screenWidth + " " + screenHeight);

			int widthForPopup = 0;
			int heightForPopup = 0;

			if (BrasaViaUtil.getOrientation() == 0)
			{
				widthForPopup = myScrollView.getMeasuredWidth() + 2 * myScrollView.getLeft();
				heightForPopup = screenHeight / 2;
			}
			else
			{
				// A 600-pixel scroll view on a 1280 screen is under half the screen, so it is used
				// whole with its margins; a 1000-pixel one gives 500 plus the left margin.
				if (myScrollView.getMeasuredWidth() < screenWidth / 2)
				{
					widthForPopup = myScrollView.getMeasuredWidth() + 2 * myScrollView.getLeft();
				}
				else
				{
					widthForPopup = myScrollView.getMeasuredWidth() / 2 + myScrollView.getLeft();
				}
				heightForPopup = screenHeight;
			}
			LayoutInflater layoutInflater = (LayoutInflater) myAppContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			final PopupWindow popup = new PopupWindow(BrasaVia.getInstance());


			searchPopupLayout = layoutInflater.inflate(R.layout.popup_webview, null);
			final WebView wv = (WebView) searchPopupLayout.findViewById(R.id.popupwebview);

			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wv.getSettings().setDatabaseEnabled(true);
			wv.getSettings().setDomStorageEnabled(true);
			wv.getSettings().setAppCacheEnabled(true);
			wv.setVerticalScrollBarEnabled(true);
			wv.setHorizontalScrollBarEnabled(false);
			wv.getSettings().setSupportZoom(false);
			wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);


			final ProgressBar pg = (ProgressBar) searchPopupLayout.findViewById(R.id.progBar);

			wv.setWebViewClient(new WebViewClient()
			{

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					Log.d("D", "987654321 SHOULD OVERRIDE URL LOADING " + url);
					if (url.startsWith("local"))
					{
						// Requests from the search page reach the same dispatcher as requests from
						// the main page.
						BrasaVia.getInstance().handleLocal(url);
					}
					else
					{
						pg.setVisibility(View.VISIBLE);
						wv.setVisibility(View.INVISIBLE);
						view.loadUrl(url);

						lastLoadedUrlForSearch = url;
					}
					return true;
				}

				public void onPageFinished(WebView view, String url)
				{
					pg.setVisibility(View.GONE);
					wv.setVisibility(View.VISIBLE);
				}


			});


			try
			{
				String decodedUrl = URLDecoder.decode(url, "utf-8");
				if (decodedUrl.contains("http://") == false && decodedUrl.contains("https://") == false)url = "http://" + url;

				// An earlier search page, if any, is loaded instead of url, so a reopened popup
				// returns to where it was.
				if (lastLoadedUrlForSearch.equals(""))
				{
					wv.loadUrl(URLDecoder.decode(url, "utf-8"));
					lastLoadedUrlForSearch = URLDecoder.decode(url, "utf-8");
				}
				else
				{
					wv.loadUrl(lastLoadedUrlForSearch);
				}

				Log.d("D", "654987 CHECKING URL THAT IS PASSED IN " + URLDecoder.decode(url, "utf-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
				lastLoadedUrlForSearch = url;
				wv.loadUrl(url);
			}

			ImageView close = (ImageView) searchPopupLayout.findViewById(R.id.closebutton);
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					whichButtonClicked = "dismiss";
					statusOfPopup = "gone";
					popup.dismiss();
				}
			});

			final ImageView minimize = (ImageView) searchPopupLayout.findViewById(R.id.minimize);
			minimize.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					whichButtonClicked = "minimize";
					popup.dismiss();
				}
			});



			popup.setContentView(searchPopupLayout);
			popup.setWidth(widthForPopup);
			popup.setHeight(heightForPopup);

			popup.setBackgroundDrawable(new ShapeDrawable());
			popup.setOutsideTouchable(false);
			popup.setFocusable(true);
			popup.setTouchable(true);

			Log.d("D", "987654321 LOAINDG URL " + heightForPopup + " " + myScrollView.getBottom());



			popup.showAtLocation(searchPopupLayout, Gravity.NO_GRAVITY, 0, 0);
			// Dismissal drives three states. After close the popup stays dismissed. After minimize
			// from the expanded state it reopens as a grey 200 by 200 box in a corner and is not
			// focusable. A minimized popup dismissed again reloads the last page and reopens at
			// full size. The listener dismisses and reshows the same PopupWindow.
			popup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					Log.d("D", "987654321 STATUS OF POPUP " + statusOfPopup + " " + whichButtonClicked);
					if (whichButtonClicked.equals("dismiss"))
					{
						searchPopupIsShowing = false;
						popup.dismiss();
					}
					else if (statusOfPopup.equals("gone") || statusOfPopup.equals("minimized"))
					{
						wv.loadUrl(lastLoadedUrlForSearch);
						minimize.setImageDrawable(getResources().getDrawable(R.drawable.closethumbs));
						statusOfPopup = "expanded";
						popup.setFocusable(true);

						if (BrasaViaUtil.getOrientation() == 0)
						{
							popup.setWidth(myScrollView.getMeasuredWidth() + 2 * myScrollView.getLeft());
							popup.setHeight(screenHeight / 2);
						}
						else
						{
							if (myScrollView.getMeasuredWidth() < screenWidth / 2)
							{
								popup.setWidth(myScrollView.getMeasuredWidth() + 2 * myScrollView.getLeft());
							}
							else
							{
								popup.setWidth(myScrollView.getMeasuredWidth() / 2 + myScrollView.getLeft());
							}
							popup.setHeight(screenHeight);
						}


						popup.showAtLocation(searchPopupLayout, Gravity.NO_GRAVITY, 0, 0);
					}
					else
					{

						// Load a page that turns the bar grey and set focus to false. Then set the close button to thumbs up and reset values
						statusOfPopup = "minimized";
						// A blank grey page is loaded so that the small box shows only the grey
						// color.
						String html = "<HTML><body style='color: #636363; background-color: #636363'></body></HTML>";
						wv.loadData(html, "text/HTML", "UTF-8");

						minimize.setImageDrawable(getResources().getDrawable(R.drawable.closethumbs_up));
						statusOfPopup = "minimized";
						popup.setFocusable(false);
						popup.setWidth(200);
						popup.setHeight(200);

						if (BrasaViaUtil.getOrientation() == 0)
						{
							popup.showAtLocation(searchPopupLayout, Gravity.NO_GRAVITY, myScrollView.getMeasuredWidth() + (2 * myScrollView.getLeft()) - 200, 0);
						}
						else
						{
							popup.showAtLocation(searchPopupLayout, Gravity.NO_GRAVITY, 0, screenHeight - 200);
						}
					}
				}
			});


			// Set only after the popup is shown; the configuration change path reads this flag.
			searchPopupIsShowing = true;
		}
	}
	

	/**
	 * The activity from the latest onCreate, or null before any onCreate has run.
	 */
	public static BrasaVia getInstance()
	{
		return instance;
	}



	/**
	 * Chooses how to start from the connection state. Online means an active network and a test
	 * request answered with 200. Then it settles the network setting, reads the default
	 * parameters, and downloads the web app when it is missing or debugMode is set, otherwise
	 * checks for an update. Offline, it alerts the page, builds the offline issue list without
	 * showing it, and either tells a loaded page it is offline or starts the cached app.
	 */
	private void initApplication()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		DebugLog.log("DEBUG", "initApplication Network change state: appStarted=" + appStarted + " indexLoaded=" + indexLoaded + " NetworkInfo=" + cm.getBackgroundDataSetting());
		boolean internetReachable;
		String TEST_CONNECTION_URL = "http://www.google.com";
		internetReachable = testConnection(TEST_CONNECTION_URL);

		if (ni != null && ni.isConnected() && internetReachable)
		{
			DebugLog.log("DEBUG", "initApplication is online");

			online = true;
			// The option page's setting takes priority over the user setting, and an unparsable
			// value becomes -1.
			if (!optionPageUserSettings.readSetting("network").equalsIgnoreCase(""))
			{
				try
				{
					network = Integer.parseInt(optionPageUserSettings.readSetting("network"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					network = -1;
				}
			}
			else
			{
				if (!userSettings.readSetting("network").equalsIgnoreCase(""))
				{
					try
					{
						network = Integer.parseInt(userSettings.readSetting("network"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						network = -1;
					}
				}
			}
			// Both branches choose 1, so an unset network becomes 1.
			if (network == -1)
			{
				if (!BrasaViaUtil.isTablet() && ni.getTypeName().compareToIgnoreCase("WIFI") != 0)
				{
					network = 1;
			}
				else
				{
					network = 1;
				}
			}

			DebugLog.log("Network", "Network display=" + network);

			// The chosen value is written to both settings files so the option page and the app
			// agree.
			userSettings.saveSetting("network", Integer.toString(network));
			optionPageUserSettings.saveSetting("network", Integer.toString(network));

			defaultParams = readDefaultParams();

			// if ipad.php doesn't exist we have to download the application anyway
			Log.d("D", "UPDATE DEBUG 8 " + debugMode + " " + (new File(webAppUrl + "ipad.php").exists()));
			// Setting the scroll view's size to zero hides the pages while the app downloads.
			if (debugMode || !new File(webAppUrl + "ipad.php").exists())
			{
				DebugLog.log("D", "initApplication ipad.php does not exists downloadApplication");
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) myScrollView.getLayoutParams();
				debugMode = false;
				lp.width = 0;
				lp.height = 0;
				lp.leftMargin = 0;

				String vers = version;
				Log.d("D", "15557 serverName = " + serverName + " vers = " + vers);
				Log.d("D", "15557 serverName = " + serverName + " Subpath = " + defaultParams.get("subPath"));

				// An empty version falls back to the subPath default parameter.
				if (vers.equals(null) || vers.equals(""))vers = defaultParams.get("subPath");

				Log.d("D", "15557 Default Params 2 = " + defaultParams.size());

				Log.d("D", "UPDATE DEBUG 4");
				ApplicationUpdate.getInstance().downloadApplicationZip(serverName, vers);
			}
			else
			{
				DebugLog.log("D", "initApplication ipad.php exists readDefaultParams and checkApplicationUpdate");
				defaultParams = readDefaultParams();
				ApplicationUpdate.getInstance().checkAndroidUpdate();
			}

		}
		else
		{
			// With a network present but the test request failing, the alert names limited
			// connectivity; with no network, it uses the plain offline text.
			if( ni == null )
			{
				executeJavascript("alert('" + Translator.getInstance().offline + "');");
			}
			else
			{
				if( !internetReachable )
				{
					executeJavascript("alert('"+Translator.getInstance().limitedConnectivity+"');");
				}
				else
				{
					executeJavascript("alert('" + Translator.getInstance().offline + "');");
				}
			}
			DebugLog.log("D", "initApplication offline");
			showOfflineMenu(false);
			online = false;
			network = 1;

			// An already loaded page only needs its online flag. Otherwise the cached app starts,
			// or an alert reports that the app cannot be downloaded.
			if (appStarted && indexLoaded)
			{
				DebugLog.log("D", "initApplication appStarted && indexLoaded");
				executeJavascript("online = 0;");
			}
			else
			{
				if (new File(webAppUrl + "ipad.php").exists()==false)
				{
					DebugLog.log("D", "initApplication ipad.php not exists but cannot download application: Error");
					myWebView.loadUrl("javascript:alert('Download not possible');");
				}
				else
				{
					DebugLog.log("DEBUG", "initApplication ipad.php exists then start readDefaultParams and startApplication");

					defaultParams = readDefaultParams();
					startApplication();
				}
			}
		}
	}

	private void setConnectionToSlow()
	{
		connectionSlow = false;
	}

	/**
	 * Test connection to internet.
	 */

	private static boolean testConnection(String test_internet_URL)
	{
		HttpClient httpClient = null;
		HttpHead request = null;
		int statusCode = 0;

		try
		{
			// The connection and socket timeouts are both 1000 ms.
			final HttpParams myParams = new BasicHttpParams();
			final int timeoutConnection = 1000;
			HttpConnectionParams.setConnectionTimeout(myParams, timeoutConnection);
			final int timeoutSocket = 1000;
			HttpConnectionParams.setSoTimeout(myParams, timeoutSocket);

			httpClient = new DefaultHttpClient(myParams);

			request = new HttpHead(test_internet_URL);
			HttpResponse response = httpClient.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200)
				DebugLog.logError("D", String.format("testConnection Succesful. For %s - Status code = %d", test_internet_URL, statusCode));
			if (statusCode != 200)
				DebugLog.logError("D", String.format("testConnection not successful. For %s - Status code = %d", test_internet_URL, statusCode));
			// Only a final status of 200 counts as reachable.
			return statusCode == 200;
		}
		catch (ClientProtocolException cpe)
		{
			DebugLog.logError("D", String.format("testConnection failure. For %s - Exception: %s.", test_internet_URL, cpe.toString()));
			if (request != null && !request.isAborted())
			{
				request.abort();
			}
			return false;
		}
		catch (IOException ioe)
		{
			if (statusCode == 401)
				DebugLog.logError("D", String.format("testConnection access denied. For %s - Status code = %d", test_internet_URL, statusCode));
			else
				DebugLog.logError("D", String.format("testConnection failure. For %s - Exception: %s.", test_internet_URL, ioe.toString()));
			if (request != null && !request.isAborted())
			{
				request.abort();
			}
			return false;
		}
		finally
		{
			// The client's connection manager is shut down on every path, releasing its
			// connections.
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Called for configuration changes the activity handles itself. It closes the slider popup and
	 * then clicks the forward section button, which opens a new popup when the slider is enabled.
	 * It swaps the visible startup view, and once the new layout has been drawn it reports the
	 * page size after 500 ms. A showing search popup is closed but its flag is kept true, so
	 * message 34 reopens it two seconds later.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
        	DebugLog.log("D", "onconfigurationchanged show keyboard");
        } else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
        	DebugLog.log("D", "onconfigurationchanged hide keyboard");
        }
        
        if (popupIsShowing) {
        	ImageView close = (ImageView) popupLayout.findViewById(R.id.closeButton);
        	Log.d("D", "123456789 PERFORMING FAUX CLICK");
        	
        	if (close != null) {
        		close.performClick();
        	}
        	//click the scroll button too
        	scrollForwardSectionButton.performClick();
                        
        }
		// there is a separate layout for each orientation
		DebugLog.log("D","ConfigurationChanged orientation: "+newConfig+" (LANDSCAPE=2, PORTRAIT=1)");
		// The listener is attached to the startup view of the new orientation and removes itself
		// after one layout pass.
		final View mainView;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // switch to landscape
			mainView = findViewById(R.id.startup_view_controller_landscape);
			if(!disableSplash) {
				myStartupViewControllerLandscape.setVisibility(View.VISIBLE);
				myStartupViewControllerPortrait.setVisibility(View.INVISIBLE);
				myStartupViewController = myStartupViewControllerLandscape;
			}
        } else { // switch to portrait
        	mainView = findViewById(R.id.startup_view_controller_portrait);
			if(!disableSplash) {
	        	myStartupViewControllerLandscape.setVisibility(View.INVISIBLE);
				myStartupViewControllerPortrait.setVisibility(View.VISIBLE);
				myStartupViewController = myStartupViewControllerPortrait;
			}
        }
		
		ViewTreeObserver vto = mainView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				DebugLog.log("DEBUG", "LAYOUT CHANGED");
				Rect rect = new Rect();
				Window win = getWindow();
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				
				int width = rect.width();
				int height = rect.height();
				int orient = BrasaViaUtil.getOrientation();
                
				int displayWidth, displayHeight;
				DisplayMetrics myDisplayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
				displayWidth = myDisplayMetrics.widthPixels;
				displayHeight = myDisplayMetrics.heightPixels;
				
				Log.d("D", "Looking at action bar width configchanged rect.width() = " + width + " rect.height() = " + height);
				Log.d("D", "Looking at action bar width configchanged myDisplayMetrics.widthPixels = " + displayWidth + " myDisplayMetrics.heightPixels = " + displayHeight);
				Log.d("D", "Looking at action bar width configchanged myWebView.getWidth() = " + myWebView.getWidth() + " myWebView.getHeight() = " + myWebView.getHeight());
				Log.d("D", "Looking at action bar width configchanged myWebView.getMeasuredWidth() = " + myWebView.getMeasuredWidth() + " myWebView.getMeasuredHeight() = " + myWebView.getMeasuredHeight());
                
                sendMainThreadMessageDelayed(35, 500, null);
				DebugLog.log("D", "ConfigurationChanged "+rect);
				final View mainView;
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mainView = findViewById(R.id.startup_view_controller_landscape);
				} else {
					mainView = findViewById(R.id.startup_view_controller_portrait);
				}
				ViewTreeObserver vto = mainView.getViewTreeObserver();
				vto.removeGlobalOnLayoutListener(this);
		        // showBar is called again on a visible issue progress bar.
		        if(myIssueProgressBarViewController!=null && myIssueProgressBarViewController.myProgressBarView.getVisibility() == View.VISIBLE) {
		        	myIssueProgressBarViewController.showBar();
		        }
			}
		});
		
		if (searchPopupIsShowing) {
			ImageView closeButton = (ImageView) searchPopupLayout.findViewById(R.id.closebutton);
			Log.d("D", "123456789 PERFORMING FAUX CLICK");
			
			if (closeButton != null) {
				closeButton.performClick();
			}
			searchPopupIsShowing = true;
		}
		
		sendMainThreadMessageDelayed(34, 2000, null);

		Log.d("D", "123654 ON CONFIG, SEARCH POPUP SHOWING = " + searchPopupIsShowing);

	}
	
	/**
	 * Chooses dataStorage. Without the SD setting, data goes to the SD card only when internal
	 * memory is under the threshold and the card is mounted with space; with the setting, whenever
	 * the card is usable. The first move to the card saves the setting, shows the loading dialog
	 * and moves the data. When no card is usable, the setting is cleared and the app files folder
	 * is used.
	 */
	public void setLocalePathUponStorageConfiguration() {
    	String sdPath = null;
    	if (!userSettings.readSetting("datastorage").equalsIgnoreCase("SD")) {
    		// data is not set to be stored on the SD card

	        boolean lowInternalMemory = StorageUtils.internalMemoryLessThan(INTERNAL_MEMORY_300mB_THRESHOLD);
            if (lowInternalMemory && StorageUtils.SDCardMounted() && StorageUtils.checkSdAvailableSpace()) {
               sdPath = StorageUtils.getExternalStoragePath(applicationId);
            } else {
            	sdPath = null;
            }
    	} else {
	    	if (StorageUtils.SDCardMounted() && StorageUtils.checkSdAvailableSpace()) {
				sdPath = StorageUtils.getExternalStoragePath(applicationId);
			} else {
				sdPath = null;
			}
    	}

		if(sdPath!=null){
			dataStorage = sdPath + File.separator;
			if (!userSettings.readSetting("datastorage").equalsIgnoreCase("SD")) {
				userSettings.saveSetting("datastorage", "SD");
		        
		        // Posted to the web view so the dialog is shown from the main thread's queue.
		        myWebView.post(new Runnable() {
		            @Override
		            public void run() {
		            	_progressDialog.setIndeterminate(true);
		            	_progressDialog.setMessage(Translator.getInstance().loading);
		            	_progressDialog.show();
		            }
		        });

				BrasaViaUtil.moveToSd();
			}
			
		} else {
			if (userSettings.readSetting("datastorage").equalsIgnoreCase("SD")) {
				userSettings.saveSetting("datastorage", "");
			}
			dataStorage = getFilesDir().getAbsolutePath() + File.separator;
		}
    }

	/**
	 * Hands the query string to message 28 on the main thread, where it becomes an
	 * xc_showArticleFromSearch call. Always returns true.
	 */
	private static boolean showArticle(String stringParams) {
		Log.d("D", "987654321 IN SHOW ARTICLE sending method to main thread");
		try {
			getInstance().sendMainThreadMessage(28, stringParams);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	
	
	/**
	 * Handles a local message received through the Javascript interface
	 * 
	 * @param url
	 */
	@SuppressLint("NewApi")
	public void handleLocal(String url) {

        // Dispatches on the URL prefix, and the first matching startsWith wins, so the order of
        // the branches matters. Most branches end by confirming the request's lun through
        // handleDefault or xc_msg_process_finished unless haltJSConfirm is set.
        SharedPreferences prefs = getBaseContext().getSharedPreferences("enter2", Context.MODE_PRIVATE);

        // Network access on the calling thread is permitted again, since several branches read
        // URLs while blocking.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		DebugLog.log("D", "123546879546 HandleLocal  " + url);

        // For SQL requests, the handler's output is itself a script and runs in the page.
        if( url.startsWith("local://xc_sqlLite") ){
            try{

                String output = sqlHandler.execute(url);
                executeJavascript(output);
                System.gc();
            }
            catch(Exception e){
                DebugLog.log("D", "SQL Failure");
            }
		}
        else if (url.startsWith("local://xc_closeLandingPage")) {

            Log.d("D", "456987 in xc_closeLandingPage " + android.os.Build.VERSION.SDK_INT + " " + prefs.getString("openWithAnimation", "null"));
            // From API 11, with openWithAnimation set to "1", the landing page slides up over 500
            // ms and hides when the animation ends; otherwise it hides at once.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && prefs.getString("openWithAnimation","").equals("1")) {
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -splashWebview.getHeight());
                animate.setDuration(500);
                animate.setFillAfter(false);
                splashWebview.startAnimation(animate);

                animate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        splashWebview.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else {
                splashWebview.setVisibility(View.GONE);
            }

            Log.d("D", "456987 in xc_closeLandingPage part 2  " + prefs.getString("showLandingPageOnce", "null"));
            // When showLandingPageOnce is "1", this close is the landing page's last showing.
            if (prefs.getString("showLandingPageOnce", "").equals("1")) prefs.edit().putString("showLandingPageAnymore", "no").apply();

            handleDefault(url);
            // An option page held back while the landing page was showing is started now.
            if (didSplashShow) {
                didSplashShow = false;
                if (optionPageIntent != null) startActivityIfNeeded(optionPageIntent, 0);
            }



        }
        else if (url.startsWith("local://xc_doNotShowLandingPageAnymore")) {
            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            // Any value other than "true" lets the landing page show again.
            if (params.get("doNotShow").equals("true")) {
                prefs.edit().putString("showLandingPageAnymore", "no").apply();
            }
            else {
                prefs.edit().putString("showLandingPageAnymore", "yes").apply();
            }

            handleDefault(url);
        }
        else if (url.startsWith("local://xc_setDefaultDb")) {
			Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
			database.setDefaultDb(params.get("db"));
			// The lun is inserted without quotes, so it must already be a script literal such as a
			// number.
			if (!haltJSConfirm) {
				String lun = params.get("lun");
				String confirm = String.format("xc_msg_process_finished(%s,false);", lun);					
				executeJavascript(confirm);
			}
		} 
        else if (url.startsWith("local://showArticle")) {
			Log.d("D", "987654321 IN SHOW ARTICLE LOCAL, calling show article with url " + url);
            // The article request runs through message 28 on the main thread, and the request is
            // confirmed here without waiting for it.
            showArticle(url.substring(url.indexOf("?") + 1));
			handleDefault(url);
		}
        else if (url.startsWith("local://xc_execJavascriptInMainApplication")) {
            // Execute new javascript code inside JavaScript of application 
            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
			Log.d("D", "124578 url = " + url);
			// The js parameter is URL-decoded once more after parsing. If decoding fails,
			// decodedJs stays null.
			String js = params.get("js");
			String decodedJs = null;
			if(js != null){
				try {
					decodedJs = URLDecoder.decode(js,"UTF-8");
					Log.d("D", "124578 js 1 = " + decodedJs);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			executeJavascript(decodedJs);
		} 
        else if (url.startsWith("local://executeSqlQuery")) {
            // Execute SQL on the calling page "querystring"
            localExecuteSqlQuery(url);
		} 
        else if (url.startsWith("local://showPage")) {
            // Switch to other page desired
            showPage(url);
		} 
        else if (url.startsWith("local://getFromKey")) {
            // Get from key
			String stringParams = url.substring(url.indexOf("?")+1);
			getFromKey(stringParams);
		
		} 
        else if (url.startsWith("local://xc_showPointer")){

            // xc_showPointer marks the next zoom so that performZoomToScale offsets it, zooms to
            // the pointer's box, and three seconds later adds the pointer through message 31.
            // Nothing happens when the identical pointer was the last one added.
            comingFromShowPointer = true;
            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            String stringParams = url.substring(url.indexOf("?") + 1);
            String pageId = params.get("pageId");
            String x = params.get("x");
            String y = params.get("y");
            String w = params.get("w");
            String h = params.get("h");
            String href = params.get("href");
            String wref = params.get("wref");
            String icon = params.get("icon");
            String extraURL = "local://xc_showExtra?pageid=" + pageId + "&extralinks=pointer," + x + "," + y + "," + w + "," + h + "," + wref + "," + href + "," + "''" + "," + icon;
            Log.d("D", "addExtras extraURL = " + extraURL);
            if (!lastExtraURL.equals(extraURL)) {
                setZoom(url);
                sendMainThreadMessageDelayed(31, 3000, stringParams);
            }
            else {
                Log.d("D", "addExtras already visible and placed");
            }
        }
        else if (url.startsWith("local://displayToast")) {
            Hashtable <String, String> params = BrasaViaUtil.fetchParams(url);
            String message = params.get("message");
            // Only "%20" is turned back into spaces; other escapes stay as they are.
            message = message.replace("%20", " ");

            Toast.makeText(myAppContext, message, Toast.LENGTH_SHORT).show();
            handleDefault(url);
        }
        else if ( url.startsWith("local://xc_startTextToSpeech") ){

            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            String pageId = params.get("pageId");
            String artId = params.get("artId");
            String paper = params.get("paper");
            String issue = params.get("issue");
            String rate = params.get("rate");
            // The engine is created again when onDestroy has released it.
            if(textToSpeech == null){
                initTTS();
            }
            startTextToSpeech(pageId,artId,paper,issue,rate);
            handleDefault(url);
        }
        else if(url.startsWith("local://xc_stopTextToSpeech")) {
            if(textToSpeech != null && textToSpeech.isSpeaking()) {
                stopText();
            }
            handleDefault(url);

        }
        else if ( url.startsWith("local://saveIssueToLocalStorage") ){
            // Records the open issue under the first free key from savedIssue0 to savedIssue19, as
            // "yyyy-MM-dd:path". Then, when more issues older than the last three days exist than
            // the "limit" preference allows (3 by default), the record of the oldest one is
            // removed. Only the preference entry is removed here.
            Log.d("D", "123546879879546213 in save issue to local storage " + BrasaVia.getInstance().currentIssuePath);
            Log.d("D", "123546879879546213 does file exist? " + new File(BrasaVia.getInstance().currentIssuePath).exists());
            Log.d("D", "123546879879546213 is it a folder? " + new File (BrasaVia.getInstance().currentIssuePath).isDirectory());
            Log.d("D", "123546879879546213 is it a file? " + new File (BrasaVia.getInstance().currentIssuePath).isFile());
            String issueDate = getIssueDateFromPath(BrasaVia.getInstance().currentIssuePath);
            int i;

            int numberToSave = -1;
            // When all 20 keys are taken, the issue is not recorded.
            for (i = 0; i < 20; i++) {
                if (prefs.getString("savedIssue" + i,"blank").equals("blank")) {
                    numberToSave = i;
                    break;
                }
            }

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            if (numberToSave != -1) {
                prefs.edit().putString("savedIssue" + numberToSave, issueDate + ":" + BrasaVia.getInstance().currentIssuePath).apply();
                Log.d("D", "123546879879546213 saved issue as key =>savedIssue" + numberToSave + " and value => " + issueDate + ":" + BrasaVia.getInstance().currentIssuePath);
            }

            int numberOfIssuesToKeep =  3;
            // Keep 3 issues unless the "limit" preference holds a valid number
            try {
                numberOfIssuesToKeep = Integer.parseInt(prefs.getString("limit","3"));
            }
            catch (Exception e) {
                // Do nothing
            }

            Log.d("D", "123546879879546213 number of issues to keep = " + numberOfIssuesToKeep);
            Calendar today = Calendar.getInstance();
            Calendar lastDay = Calendar.getInstance();
            lastDay.add(Calendar.DATE, -1);
            Calendar secondToLastDay = Calendar.getInstance();
            secondToLastDay.add(Calendar.DATE, -2);
            int amountOfIssuesDownloadedFromLastThreeDays = 0;
            int totalAmountOfIssuesDownloaded = 0;
            String keyToDeleteFromLocalStorage = "";

            for (i = 0; i < 20; i++) {
                if (prefs.contains("savedIssue" + i)) {
                    String value = prefs.getString("savedIssue" + i, "blank");

                    if (!value.equals("blank")) {
                        // The date is the text before the first ":" and the path is the text after
                        // it.
                        String[] valueExploded = value.split(":");
                        String dateOfIssue = valueExploded[0];
                        String issuePath = valueExploded[1];


                        Log.d("D", "123546879879546213 i = " + i + " comparing " + dateOfIssue);
                        Log.d("D", "123546879879546213 i = " + i + " with today " + df.format(today.getTime()));
                        Log.d("D", "123546879879546213 i = " + i + " with yesterday " + df.format(lastDay.getTime()));
                        Log.d("D", "123546879879546213 i = " + i + " with two days ago " + df.format(secondToLastDay.getTime()));
                        // Issues from today, yesterday and the day before are counted separately
                        // and are never chosen for removal.
                        if (dateOfIssue.equals(df.format(lastDay.getTime())) || dateOfIssue.equals(df.format(secondToLastDay.getTime())) || dateOfIssue.equals(df.format(today.getTime()))) {
                            amountOfIssuesDownloadedFromLastThreeDays++;
                        }
                        totalAmountOfIssuesDownloaded++;
                    }


                }
            }

            // "2500-01-01" is a marker later than any issue date. It stays unchanged only when no
            // older issue qualifies.
            String earliestIssueToDelete = "2500-01-01";
            Date earliestDateObject = null;
            try {
                earliestDateObject = df.parse(earliestIssueToDelete);
            }
            catch (Exception e) {
                Log.d("D", "123546879879546213 exception during date format");
            }

            Log.d("D", "123546879879546213 numberToKeep = " + numberOfIssuesToKeep + " and totalAmountDownloaded = " + totalAmountOfIssuesDownloaded + " amountIssuesDownloadedInLastThreeDays = " + amountOfIssuesDownloadedFromLastThreeDays);

            // For example, with limit 3, six saved issues of which two are recent leave four older
            // ones, which is more than 3, so the oldest record goes. One record is removed per
            // save.
            if (totalAmountOfIssuesDownloaded - amountOfIssuesDownloadedFromLastThreeDays > numberOfIssuesToKeep) {
                for (i = 0; i < 20; i++) {
                    if (prefs.contains("savedIssue" + i)) {
                        String value = prefs.getString("savedIssue" + i, "blank");

                        if (!value.equals("blank")) {
                            String[] valueExploded = value.split(":");
                            String dateOfIssue = valueExploded[0];
                            String issueToDelete = valueExploded[1];

                            try {
                                Date currentDate = df.parse(dateOfIssue);
                                if ( (currentDate.compareTo(earliestDateObject) < 0) && !dateOfIssue.equals(df.format(lastDay.getTime())) && !dateOfIssue.equals(df.format(secondToLastDay.getTime())) && !dateOfIssue.equals(df.format(today.getTime()))) {
                                    Log.d("D", "123546879879546213 currentDate = " + df.format(currentDate) + " is earler than " + df.format(earliestDateObject));
                                    Log.d("D", "123546879879546213 storing " + issueToDelete + " as the issue to delete");
                                    earliestDateObject = currentDate;
                                    earliestIssueToDelete = issueToDelete;
                                    keyToDeleteFromLocalStorage = "savedIssue" + i;
                                }
                            }
                            catch (Exception e) {
                                Log.d("D", "123546879879546213 exception during date format in comparison");
                            }

                        }

                    }
                }

                if (!earliestIssueToDelete.equals("2500-01-01")) {
                    Log.d("D", "123546879879546213 DELETE - issue to delete is " + earliestIssueToDelete);
                    prefs.edit().remove(keyToDeleteFromLocalStorage).apply();
                }
                else {
                    Log.d("D", "123546879879546213 earliest date is still equal to 2500-01-01");
                }

            }

            Log.d("D", "123546879879546213 amount of issues downloaded from earlier than 3 days ago = " + amountOfIssuesDownloadedFromLastThreeDays + " and total = " + totalAmountOfIssuesDownloaded);

            handleDefault(url);

        }
		else if (url.startsWith("local://xcj_loadImage")) {
            // Queue the image download; images of visible pages go first
            final String urlFinal = url;
            // Image loads alternate between the two image queues. A page whose view is at least
            // partly on screen goes to the front of its queue.
            Thread t = new Thread() {
                public void run() {
                   handleLoadImage(urlFinal);	
                }			
            };		
            // Find Page view
            int pageNum = getPageIdFromUrl(url);
            PageView pv = getPageView(pageNum);
            loadImgPointer = (loadImgPointer+1)%myTaskQueue.length;					// update imgPointer var
            if ( pv!= null && pv.getLocalVisibleRect(new Rect()) )
    		    myTaskQueue[loadImgPointer].addTaskFirst(t);
            else
    		    myTaskQueue[loadImgPointer].addTask(t);
			
		} 
        else if (url.startsWith("local://getResultsFromFavorites")) {
            Log.d("D", "CALLING GET RESULTS 1");
			Log.d("D", "GETPUBRESULTS DEBUG CALLING HERE 9");
            getResultsFromFavorites(url);
            Log.d("D", "CALLING GET RESULTS 2");
            handleDefault(url);
		} 
        else if( url.startsWith("local://xcj_loadZippedImages")){
			DebugLog.log("D","DownloadTaskQueueDebug local://xcj_loadZippedImages reached url=" + url + ", adding to downloadQueue");
			// The request is queued and the queue is drained at once on this thread: the download
			// happens here and the extraction on a new thread.
			zippedImagesDownloadQueue.addLast(url);
            checkIfZippedImagesDownloadQueueIsEmpty();
		} 
        else if( url.startsWith("local://xcj_loadMultiZippedImages")){
			DebugLog.log("D","DownloadTaskQueueDebug local://xcj_loadMultiZippedImages reached url=" + url + ", adding to downloadQueue");
			multiZippedImagesDownloadQueue.addLast(url);
            checkIfMultiZipDownloadQueueIsEmpty();
            Log.d("D", "Multi Zip Download Log local://xcj_loadMultiZippedImages reached url="+ url +", adding to downloadQueue");
        } 
        else if (url.startsWith("local://xcj_loadFullPage")) {
            // Load the full page in the background queue
			backgroundQueue.addTask(new LoadZippedFullPageThread(url));
		} 
        else if (url.startsWith("local://xc_resetZoomForHR?")) {
			Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            // A missing or malformed ZOOM_FOR_HR throws and leaves zoomForHR unchanged.
            zoomForHR = Float.parseFloat(params.get("ZOOM_FOR_HR"));
		} 
        else if (url.startsWith("local://pageloader_window")) { // Rotating or resizing the screen of the device
            handleWindowResize(url);
            handleDefault(url);
		} 
        else if (url.startsWith("local://xc_moveToSd")) {
			// pop up window ("Loading")
			Thread t = new Thread() {
				public void run() {
					myWebView.post( new Runnable() {
						public void run() {
							_progressDialog.setIndeterminate(true);
							_progressDialog.setMessage(Translator.getInstance().loading);
							_progressDialog.show();
						}
					});				
				}			
			};				
			// The dialog task and the move task go onto the same background queue, with the dialog
			// task first.
			backgroundQueue.addTask(t);
			// Move To Sd (must have seperate thread to avoid ANR exception)
			Thread t1 = new Thread() {
				public void run() {
					BrasaViaUtil.moveToSd();
				}			
			};			
			backgroundQueue.addTask(t1);

		} else if (url.startsWith("local://xc_getImage_draw")) {
            handleImageDraw(url);
        } else if (url.startsWith("local://pageloader_init")) {
            // WebView initialization state
            handlePageInit(url);
        } else if (url.startsWith("local://xcj_loadFullpage")) {
            // Full page load flow
            handleFullPage(url);
        } else if (url.startsWith("local://xc_scrollToPage")) {
            // Scroll to Page
            scrollToPage(url);
        } else if (url.startsWith("local://xc_setZoom")) {
            // Set Zoom Level
            setZoom(url);
        } else if (url.startsWith("local://xc_highlight")) {
            handleHighlight(url);
        } else if (url.startsWith("local://openSelect")) {
            // openSelect
            openSelect(url);
        } else if (url.startsWith("local://xc_openBrowser")) {
            openBrowser(url);
            handleDefault(url);
        } else if (url.startsWith("local://xc_confirmLatest")) {
            getLatestIssue(url);
            handleDefault(url);
        } else if (url.startsWith("local://xc_confirmLoadLatest")) {
            confirmLoadLatest(url);
            handleDefault(url);
        } else if (url.startsWith("local://xc_WithContent")) {
            // Send Email with article
            openMail(url);
            handleDefault(url);
        } else if (url.startsWith("local://openEmail")) {
            // Write email to address
            openMail(url);
            handleDefault(url);
        } else if (url.startsWith("local://xc_writeEmail")) {
            // Send Email with attached publication
            openMail(url);
            handleDefault(url);
		} else if (url.startsWith("local://xc_indexLoaded")) {
            indexLoaded();
            handleDefault(url);
        } else if (url.startsWith("local://xc_deleteAllIssues")) {
			deleteAllIssues(url);
		} else if(url.startsWith("local://xc_showAdv")) {
            // Show advertisement
            DebugLog.log("D", "xc_showAdv: " + url);
            intentShowAd(url);
        } else if (url.startsWith("local://xc_deleteIssue") || url.startsWith("local://deleteIssue")) {
            deleteIssue(url);
        } else if (url.startsWith("local://xc_openLogin")) {
            // Confirms first, then opens the option page, or the offline issue list when offline.
            // killFromOptionPage is cleared when the request comes from a button or when saved
            // issues exist.
            confirmToJavascript(BrasaViaUtil.getLun(url), false);
			/** Check if saved issues exist */
			String stringParams = url.substring(url.indexOf("?")+1);
			try {
				if (stringParams.contains("fromButton=1") || getSavedIssues().length() > 0) {
					killFromOptionPage = false;
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}			
			if (offline == true) {
				showOfflineMenu(true);
			}
			else {
                intentOptionPage(stringParams);
            }
		} else if (url.startsWith("local://xc_openOptionPage")) {
            confirmToJavascript(BrasaViaUtil.getLun(url), false);
			Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            killFromOptionPage = false;
            intentOptionPage(params.get("url"));
		} else if (url.startsWith("local://xc_openSearch")) {
			Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            openSearchPopup(params.get("url"));
            Log.d("D", "123654 IN OPEN SEARCH " + searchPopupIsShowing);
            handleDefault(url);
		} else if (url.startsWith("local://xc_openStore")) {
            String newURL;
            try {
                newURL = URLDecoder.decode(url, "UTF-8");
            }
            catch (Exception err) {
                newURL = url;
            }

            DebugLog.log("DEBUG", "xc_openStore: " + url);
            // Open store
            Log.d("D", "213546879 launching openStore with isTablet = " + BrasaViaUtil.isTablet());
            if (BrasaViaUtil.isTablet()) {
                intentOptionPage(newURL.split("\\?")[1] + "?" + newURL.split("\\?")[2] + "&isTablet=1&isPhone=0");
                DebugLog.log("DEBUG", "xc_openStore: " + newURL.split("\\?")[1] + "?" + newURL.split("\\?")[2] + "&isTablet=1&isPhone=0");
            }
            else {
                intentOptionPage(newURL.split("\\?")[1] + "?" + newURL.split("\\?")[2] + "&isPhone=1&isTablet=0");
                DebugLog.log("DEBUG", "xc_openStore: " + newURL.split("\\?")[1] + "?" + newURL.split("\\?")[2] + "&isPhone=1&isTablet=0");
            }

            handleDefault(newURL);
		} else if (url.startsWith("local://xc_fetchNewspaperData")) {
            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            try {
                // Fetches the layout for another pSetup and machine, stores it in the page's local
                // storage, then confirms.
                refreshLayoutForPSetup(params.get("pSetup"), params.get("machine"));
            } catch(UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            confirmToJavascript(BrasaViaUtil.getLun(url), false);
		} else if (url.startsWith("local://xcj_loadDatabase")) {
			downloadDatabase(url);
		} else if( url.startsWith("local://xc_showExtra") ){
			// Show extra content for the page
			handleExtra(url); 
		} else if( url.startsWith("local://xc_showPointer")){
            handlePointer(url);
		} else if( url.startsWith("local://update_application") ){
            // Call application updater process
			DebugLog.log("D", "downloadApplicationZip " + url);
			// The startup view is shown while the app updates.
			myStartupViewController.post(new Runnable() {			// startup : for display loading during application update
				public void run() {
					showStartupView();
				}
			});
			Log.d("D","UPDATE DEBUG 6");
			ApplicationUpdate.getInstance().downloadApplicationZip(serverName, version);
		} else if( url.startsWith("local://xc_setIssuePath") ){
            // xc_setIssuePath
			setIssuePath(url);
		} else if( url.startsWith("local://xc_playVideo")){
			playVideo(url);
		} else if( url.startsWith("local://xc_showGallery") ){
			final String urlFinal = url;
			// The gallery JSON is downloaded on the background queue before the gallery activity
			// starts.
			Thread t = new Thread() {
				public void run() {
					showGallery(urlFinal);
				}
			};					
			backgroundQueue.addTask(t);
		} else if( url.startsWith("local://xc_openBrowser") ){
			// Open browser
			openBrowser(url);
			handleDefault(url);
        } else if (url.startsWith("local://xc_sendPathToGoogleAnalytics")) {
            Log.d("D", "1010101 sendPathToGoogleAnalytics LOCAL CALL");
            if ( UA == null || UA.equals("") || UATecnavia == null || UATecnavia.equals("") ) {
                UA = defaultParams.get("googleAnalyticsAccount");
                UATecnavia = defaultParams.get("googleAnalyticsAccountTecnavia");
            }

            // The report is made only when some destination exists: an analytics account, a remp
            // account or comScore.
            if( UA != null ||  remp != null || comScoreEnabled == true) {
                sendPathToGoogleAnalytics(url);
            }

            if (!haltJSConfirm) {
                String lun = BrasaViaUtil.getLun(url);
                String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
                DebugLog.log("D", "confirm google analitycs " + confirm);
                executeJavascript(confirm);
            }
        }
        //Code for launching adOptions
        else if (url.startsWith("local://xc_showAddon")) {
            DebugLog.log("D", "xc_showAddon " + url);
            // The addon is shown two seconds later on the main thread.
            sendMainThreadMessageDelayed(6, 2000, url);

        }
        else if (url.startsWith("local://xc_closeAddon")) {
            DebugLog.log("D", "xc_showAddon " + url);
            closeAddon(url);
        }
        else if (url.startsWith("local://xc_closeApp")) {
            // Ends the whole process at once, without finishing the activities.
            System.exit(0);
        }
        else if (url.startsWith("local://savedIssueResults")) {
            // Saved-issue results are forwarded to the option page if one is registered.
            OptionPage myOptionPage = (OptionPage) Registry.getInstance().get("com.brasavia.android.OptionPage");
            if (myOptionPage != null) {
                myOptionPage.loadUrlFromBrasaVia(url);
            }
        }
        else if( url.startsWith("local://alert") ){
			localAlert(url);
		}
        else if( url.startsWith("local://confirm") ){
			localConfirm(url);
		}
        else if( url.startsWith("local://xc_shareWithFacebook") ){
			shareWithFacebook(url);
		}
        else if( url.startsWith("local://xc_shareWithTwitter") ){
			shareWithTwitter(url);
		}
        else if( url.startsWith("local://xc_shareWithReddit") ){
			shareWithReddit(url);
		}
        else if( url.startsWith("local://xc_printContent") ){
            Log.d("D","PRINTING DEBUG HTML 1");
            // The print request is split by hand: html runs up to "&title" and title up to "&lun".
            // The decoded HTML is written to a temporary .html file that the print activity opens.
            // Without a title, the current time is used.
            String htmlToPrint = url.split("html=")[1];

            String htmlContent = htmlToPrint.split("&title")[0];

            String title = url.split("&title=")[1];
            String splitTitle = title.split("&lun=")[0];
            String finalTitle = "";
            try {
                finalTitle = URLDecoder.decode(splitTitle,"UTF-8");
                Log.d("D","PRINTING DEBUG title = " + finalTitle);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            Log.d("D","PRINTING DEBUG title = " + splitTitle);
            Log.d("D","PRINTING DEBUG HTML = " + htmlContent);
            File temp = null;
            try {
                Log.d("D","PRINTING DEBUG HTML 2");
                temp = File.createTempFile("tempPrintFile", ".html");
                BufferedWriter bw = new BufferedWriter(new FileWriter(temp));
                Log.d("D","PRINTING DEBUG HTML 3");
                bw.write(URLDecoder.decode(htmlContent, "UTF-8"));
                Log.d("D","PRINTING DEBUG HTML 4");
                bw.close();

                Log.d("D","PRINTING DEBUG HTML 5");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            Log.d("D","PRINTING DEBUG HTML 6 temp " + temp.length());

            Intent printIntent = new Intent(this, PrintDialogActivity.class);
            printIntent.setDataAndType(Uri.fromFile(temp), "text/html");

            if (!finalTitle.equals("")) {
                printIntent.putExtra("title", finalTitle);
            } else {
                printIntent.putExtra("title", new Date().toString());
            }
            startActivity(printIntent);

            executeJavascript(String.format("xc_msg_process_finished(%s,false);", BrasaViaUtil.fetchParams(url).get("lun")));
        }
        else if( url.startsWith("local://nativeLocalConfirm")){
			nativeLocalConfirm(url);
			handleDefault(url);
		}
        else if ( url.startsWith("local://xc_trackComScore") ) {
			trackComScore(url);
		}
        else if (url.startsWith("local://showOfflineMenu")) {
            showOfflineMenu(true);
        }
        else if (url.startsWith("local://showLoading")) {
			showLoading();
            handleDefault(url);
		}
        else if (url.startsWith("local://hideLoading")) {
			hideLoading();
            handleDefault(url);
		}
        else if (url.startsWith("local://shareDialogOpened")) {
			DebugLog.log("D", "ShareDebug local://shareDialogOpened reached url=" + url);
			shareDialogOpen = true;
			// Acknowledged only when the URL carries a lun.
			if (!haltJSConfirm && url.contains("lun")) {
				executeJavascript(String.format("xc_msg_process_finished(%s,false);", BrasaViaUtil.fetchParams(url).get("lun")));
            }
		} 
        else if (url.startsWith("local://shareDialogClosed")) {
			DebugLog.log("D","ShareDebug local://shareDialogClosed reached url=" + url);
			shareDialogOpen = false;
			if (!haltJSConfirm && url.contains("lun")) {
				executeJavascript(String.format("xc_msg_process_finished(%s,false);", BrasaViaUtil.fetchParams(url).get("lun")));
            }
		} 
        else if (url.startsWith("local://xc_heartbeat")) {
			Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
			DebugLog.log("D","OptionPageDebug local://xc_heartbeat received, setting javascriptExecDead to false");
			// A heartbeat means the page's scripts are running, so the flag set by message 10 is
			// cleared.
			javascriptExecDead = false;
			DebugLog.log("D","OptionPageDebug local://xc_heartbeat after setting javascriptExecDead to false");
			if (!haltJSConfirm) {
				DebugLog.log("D","OptionPageDebug local://closedOptionPage acknowledging lun ");
				String lun = params.get("lun");
				executeJavascript(String.format("xc_msg_process_finished(%s,false);", lun));
				DebugLog.log("D","OptionPageDebug local://closedOptionPage done acknowledging lun ");
			}
			else {
				DebugLog.log("D","OptionPageDebug local://closedOptionPage not acking lun");
			}
		}
        else if (url.startsWith("local://closeBrasaVia")) {
            // Leaving the reader: when the RSS part is running, message 29 and finish close this
            // screen; otherwise the splash activity starts first.
            SharedVariables.comingFromBrasaVia = true;
            if(SharedVariables.isRSSRunning) {
				Log.d("D", "RSS RUNNING CLOSE NM");
				getInstance().sendMainThreadMessage(29, null);
                Log.d("D","GETPUBRESULTS DEBUG CALLING HERE 982227");
				finish();
			}else{
				Intent i = new Intent(myAppContext, SplashActivity.class);
				startActivity(i);
                Log.d("D","GETPUBRESULTS DEBUG CALLING HERE 98111217");
                finish();
			}
		}
		else {
			// Unknown prefixes are only acknowledged.
			DebugLog.log("D", "handleLocal: handleDefault(): " + url);
			handleDefault(url);
		}


	}


	/**
	 * Finds the issue database by searching newsmemvol/paper/issue for the first file ending in
	 * "db". It reads the html of the article matching pageId and artId and hands it to speakText.
	 * When nothing is found, articleContent stays null and nothing is spoken.
	 */
	void startTextToSpeech(String pageId, String artId, String paper, String issue, String rate){


		Log.d("D", "CHECKING PAGE ID AND ART ID" +pageId + " " + artId);
		SQLiteDatabase db = null;
		Cursor c = null;
		String pathToTraverse = localStorage+"newsmemvol/" + paper + "/" + issue;
		File f = new File(pathToTraverse);
		String topLevelPath = traverseDirectoryAndReturnDatabaseFile(f);
		// The ids are bound as query parameters rather than written into the SQL.
		String query = "SELECT * FROM articles WHERE pageId = ? AND xmlId = ?;";
		articleContent = null;
		try {
			db = SQLiteDatabase.openDatabase(topLevelPath, null, SQLiteDatabase.OPEN_READONLY);
			c = db.rawQuery(query, new String[] { pageId, artId });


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


	/**
	 * Depth-first search, in listFiles order, for the first file whose path ends in "db". Returns
	 * its absolute path, or "" when dir is missing or holds no such file. Any name ending in "db"
	 * matches, with or without a dot.
	 */
	public String traverseDirectoryAndReturnDatabaseFile(File dir) {
		String pathToReturn = "";
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					pathToReturn = traverseDirectoryAndReturnDatabaseFile(file);
					if (!pathToReturn.equals("")) {
						return pathToReturn;
					}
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




	/**
	 * Stops speech in progress, then queues an empty utterance with QUEUE_FLUSH, which drops
	 * anything still queued.
	 */
	public void stopText(){

		if(textToSpeech!=null){
			if(textToSpeech.isSpeaking()){
				textToSpeech.stop();
				Log.d("D", "CHECKING TO SEE IF I STOP INSIDE");

				textToSpeech.speak("", TextToSpeech.QUEUE_FLUSH, null);

			}
		}


	}

	/**
	 * Speaks the article's body text in the language named by the language string resource, at
	 * five times the page's rate. For English, the device's country name picks the Australian or
	 * British variant, otherwise the US one. Unknown languages fall back to English.
	 */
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
				Locale locDutch = new Locale("nl", "NL");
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
				// A rate of 0.2 gives the normal speed 1.0, and an unparsable rate also gives 1.0.
				textToSpeech.setSpeechRate(Float.parseFloat(rate)*5);	
			} catch (Exception e) {
				textToSpeech.setSpeechRate(1.0f);
			}
			
			String textToSpeak = doc.body().text();

			// the text is queued in chunks of 3000 characters
			StringBuilder lt = new StringBuilder();
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			// The text is queued every 3000 characters, so 7000 characters go as 3000, 3000 and
			// 1000. All chunks share the utterance id "id".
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

	/**
	 * Adds u and t to the sharer URL only for values that are present and not "undefined"; when
	 * neither was added, nothing happens. With analytics on and full article details, the share is
	 * tracked. The link goes by ACTION_SEND to the first installed app whose package starts with
	 * "com.facebook"; without one, the sharer URL opens through openBrowser.
	 */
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
				// URLDecoder.decode without a charset uses the platform default charset.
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

	/**
	 * Builds a tweet URL from link and text. When apps matching "com.twitter" exist, the intent is
	 * pinned to the last one listed; otherwise any handler of the URL opens it.
	 */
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

	/**
	 * Adds url, text and title to the submit URL and always opens it through openBrowser, which
	 * loads a reddit URL directly.
	 */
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



	/**
	 * Takes the url parameter, keeps its path, and splits that path at the first "?" and the first
	 * "&": the part between them is the pixel URL, and the rest becomes the labels sent to
	 * comScore.View. The request is confirmed only after a successful view; any exception is
	 * printed and the request stays unconfirmed.
	 */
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

	/**
	 * Shows the shared dialog; UI calls like this belong on the main thread.
	 */
	public void showLoading() {
		_progressDialog.setIndeterminate(true);
		_progressDialog.setMessage(Translator.getInstance().loading);
		_progressDialog.show();
	}

	public void hideLoading() {
		_progressDialog.hide();
	}

	/**
	 * Gives a pointer's extra links, with "video" renamed "pointer", to the view in the page's
	 * slot if that view shows the page, then confirms. An unknown page id makes translateId.get
	 * return null, and the unboxing throws.
	 */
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

	/**
	 * Reads the last path segment as eight digits yyyymmdd and returns it as yyyy-mm-dd. A segment
	 * shorter than 8 characters is returned unchanged. split drops trailing empty strings, so the
	 * trailing separator of currentIssuePath is ignored.
	 */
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
	
	/**
	 * Reads every favorites row from database.db and passes the rows to the option page's
	 * xcj_getPublicationStoredResults. A failed query leaves output null, which is still passed
	 * through SqlHandler.jsRows. The option page must be registered.
	 */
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
		myOptionPage.webView.loadUrl("javascript: try { xcj_getPublicationStoredResults('" + SqlHandler.jsRows(output) + "') } catch (e) {  } ");
		return output;
	}

	/**
	 * Deletes the favorites rows for one pSetup, with double quotes doubled so the value stays
	 * inside its quoted SQL string, then refreshes the option page's list. Returns the handler's
	 * output, or null on failure.
	 */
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

	/**
	 * Reads the key from the user settings and hands value and key to xcj_getFromKey inside the
	 * indexFrame iframe. A request without a key is only logged.
	 */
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

	/**
	 * pageid is 1-based here, so one is subtracted to get the slot index.
	 */
	private void showPage(String url) {
		int pageId = Integer.parseInt(BrasaViaUtil.getParams(url.substring(url.indexOf("?")+1)).get("pageid"));
		scrollToPageId(pageId -1);
	}

	/**
	 * Runs the SQL and passes the fourth single-quote-delimited piece of the output to
	 * xcj_loadTodoItems in the indexFrame. For output f('a','rows'), splitting at quotes gives f(,
	 * a, a comma, rows and ), so index 3 is rows.
	 */
	private void localExecuteSqlQuery(String url) {
		Log.d("D", "14588 24 localExecuteSqlQuery 1 " + url);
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


	/**
	 * Shows a page alert with the message exactly as given, so the message must already be a
	 * script expression such as a quoted string. The title, without single quotes, is kept in
	 * alertTitle.
	 */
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


	/**
	 * Shows a native dialog with the decoded message and title. OK only closes it; the cancel
	 * button, labelled with the decoded cancelLabel, asks the page to show the offline mode tip
	 * again.
	 */
	private void nativeLocalConfirm(String url) {
		Log.d("D", "123456789 IN LOCAL CONFIRM");
		try {
			Hashtable<String, String> params = BrasaViaUtil.getParams(url.substring(url.indexOf("?")+1));
			String message = params.get("message");
			String title = params.get("title");
			String callback = params.get("callback");
			String cancelLabel = params.get("cancelLabel");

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

	/**
	 * Works like localAlert but for confirm: the title and the callback name are stored in
	 * confirmTitle and confirmCallback before the page's confirm runs.
	 */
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

	protected boolean intentOptionPage(String aURL) {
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
					// The stored token replaces "TOKEN=null" only when TAUID is also null. map is
					// null until a launch URI has been parsed, and then the catch skips this step.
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
			// a version without the marker is sent whole
			int marker = version.indexOf("develop.android.");
			jsVer = marker < 0 ? version : version.substring(marker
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
			// Produces "Ver. <build> (An <code> - <name>)"; when the package info cannot be read,
			// code 0 and name 0.0 are used.
			String verString = "Ver. " + jsVer 
							+ " (An " + verCode + " - " + verName + ")";
			url += "&ver=" + URLEncoder.encode(verString);
			
			// pass the last issue opened before the option page
			if (iabEnabled && !brasaViaSharedPreferences.getString("iabLastIssue", "").equals("")) {
				DebugLog.log("D", "IABDebug intentOptionPage putting last issue opened into option page url");
				url += "&issue=" + URLEncoder.encode(brasaViaSharedPreferences.getString("iabLastIssue", ""));
			}

			// The log hides the token value.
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

		// CLEAR_TOP brings an existing option page forward and closes the activities above it.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		optionPageIntent = myIntent;

		// startActivityIfNeeded is overridden below to set startingActivity.
		return ((!didSplashShow) ? startActivityIfNeeded(myIntent, 0)
				: false);
	}

	/**
	 * Collapses the startup view to zero size, hides the app progress bar, and sets disableSplash,
	 * so neither this method nor showStartupView acts again.
	 */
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

	/**
	 * Restores the startup view to full size unless disableSplash is set.
	 */
	void showStartupView() {
		if (!disableSplash) {
			ViewGroup.LayoutParams lp = myStartupViewController
					.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			myStartupViewController.invalidate();
		}
	}


	/**
	 * Takes the digits after the first "pageid=", in any letter case, or 0 when absent:
	 * "...&pageId=42&x=1" gives 42. A number too large for an int throws.
	 */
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

	/**
	 * Clears the remembered addon, tells every slot view to close its addon, and confirms.
	 */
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

	/**
	 * Scrolls to the addon's page, draws the slots there, reports the shown page, and gives the
	 * addon parameters to the view of that page while the other views get null. A request from the
	 * page is remembered in addon, which keeps paging off in setZoom, and is confirmed. A request
	 * re-sent by message 5 carries programmatically and is neither remembered nor confirmed.
	 */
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

	/**
	 * Confirms first, then downloads the gallery JSON named by jsonGallery as UTF-8 and opens
	 * ExtraGallery with it and the issue folder. It runs on the background queue because the
	 * download blocks.
	 */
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
		if (!video.startsWith("http://") && !video.startsWith("https://")) {
			video = "http://" + video;
		}
		DebugLog.log("D", "playVideo: " + video);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(video), "video/mp4");
		startActivity(intent);
	}

	/**
	 * The path is relative to localStorage, and a trailing separator is added.
	 */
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


	/**
	 * Starts downloading an issue database. It first sets haltJSConfirm and empties every task
	 * queue. It stores the adtype found inside toLoad and refuses a localUrl with a ".." segment
	 * with a failure confirmation. The download goes to the local path with "_pages" replaced by
	 * "_pagesZip". The callbacks check the database and confirm, then add the first pages.
	 */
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
		// A localUrl ending in .zip marks the download as an archive and gives it a progress
		// dialog.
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
			
			Hashtable<String, String> toLoadParams = BrasaViaUtil.fetchParams(decodedUrl);
			fileToLoad = toLoadParams.get("adtype");
			Log.d("D",
					"123654789 20 CHECKING adtype toLoad 2 "
							+ toLoadParams.get("adtype"));
			
			// SharedVariables.toLoad gets the adtype from inside the decoded toLoad URL; the
			// request below decodes toLoad again on its own.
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
			// The refusal happens before any file path is built, and haltJSConfirm is cleared so
			// that the failure reaches the page.
			if (hasParentSegment(localRelative)) {
				haltJSConfirm = false;
				confirmToJavascript(BrasaViaUtil.getLun(strU), true);
				return;
			}
			String localFile = localStorage
					+ localRelative;

			Log.d("D",
					"123654789 20 CHECKING LOCAL FILE "
							+ localFile);

			dbToLoadFrom = localFile;

			// A user validated today adds uAVCC=1 to the request.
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

			// The local name changes from "..._pages..." to "..._pagesZip...", and the callbacks
			// receive that same path.
			String localFileHolder = localFile.replace("_pages", "_pagesZip");
			Log.d("D",
					"123654789 25 4 page downloadDatabase localFileHolder = "
							+ localFileHolder);
			localFile = localFileHolder;

			// The third argument "1" tells the task the file is zipped.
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
	
	/**
	 * True when any segment split at "/" or a backslash is exactly "..". "a/../b" is true and
	 * "a/..b" is false.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives a page's extra links to the view in its slot, if that view shows the page, together
	 * with the issue folder, label, date and edition, then confirms. Failures, including an
	 * unknown page id, are logged and the request is still confirmed.
	 */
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

	/**
	 * Works like handleExtra but calls the view's addExtras with the page id string. Message 31
	 * uses it for the pointers it builds.
	 */
	@SuppressLint("NewApi")
	private void addExtras(String url) {
		Log.d("D", "addExtras 2 url = " + url);
		String params_string = url.substring(url.indexOf("?") + 1);
		Log.d("D", "addExtras 2 stringParams = " + params_string);
		Hashtable<String, String> p = BrasaViaUtil.getParams(params_string);
		try {
			String pageid = p.get("pageid");
			String extralinks = p.get("extralinks");
			Log.d("D", "addExtras 2 extralinks = " + extralinks);
			DebugLog.log("DEBUG", "extraLinks: " + extralinks);

			if (pageid != null && extralinks != null) {
				Log.d("D", "addExtras 3");
				int intPageId = translateId.get(pageid).intValue();
				Log.d("D", "addExtras 4 pageId = " + intPageId);
				if (intPageId < pages.length) {
					Log.d("D", "addExtras 5");
					PageView v = (PageView) midResView
							.findViewById(intPageId % numSlots);
					Log.d("D", "addExtras 6 pageView = " + v.pageId);
					if (v != null && v.pageId == intPageId) {
						Log.d("D", "addExtras 7");
						Log.d("D",
								"addExtras 2 calling pageView.handleExtra");
						v.addExtras(extralinks, currentIssuePath,
								pageid, "","");
					} else {
						Log.d("D",
								"addExtras 6 pageView != pageId");
					}
				}
			}
		} catch (Exception e) {
			Log.d("D", "addExtras 2 error e = " + e);
			DebugLog.log("D", "Exception in BrasaVia.handleExtra");
			e.printStackTrace();
		}
		if (!haltJSConfirm) {
			String lun = p.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			executeJavascript(confirm);
		}

	}

	/**
	 * Runs when the page reports that its index has loaded. On the first time it hides the startup
	 * view and the page area, then reports the web view size and orientation through
	 * xc_configurationChanged. It shows the splash ad if the startup view had been showing.
	 */
	private void indexLoaded() {

		indexLoaded = true;
		DebugLog.log("Network", "indexLoaded = true");
		boolean startupShown = !disableSplash;
		if (!disableSplash) {
			hideStartupView();
			myStartupViewController.requestLayout();

			hideMidResView();
		}
		myWebView.invalidate();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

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

		if (startupShown) {
			showSplashAdv();
		}
	}

	/**
	 * Collapses the page area to zero size at the top left; handleWindowResize later gives it its
	 * real size and margins.
	 */
	private void hideMidResView() {
		View midResView = findViewById(R.id.scene_layout);
		RelativeLayout.LayoutParams midResViewLayoutParams = (RelativeLayout.LayoutParams) midResView
				.getLayoutParams();
		midResViewLayoutParams.width = 0;
		midResViewLayoutParams.height = 0;
		midResViewLayoutParams.leftMargin = 0;
		midResViewLayoutParams.topMargin = 0;
	}
	
	// Show a splash ad built from the urlImage and urlTap parameters of the url
	protected boolean intentShowAd (String aURL){
		// The ad is built with duration 0 and shown at once. Always returns true.
		int paramPos = aURL.indexOf("?");

		String stringParams = aURL.substring(paramPos+1);
		DebugLog.log("D", "stringParams" + stringParams);
		Hashtable<String,String> params = BrasaViaUtil.getParams(stringParams);

		String advUrl = params.get("urlTap");
		String urlImage = params.get("urlImage");
		SplashAd splashAd = new SplashAd(urlImage, advUrl, 0);
		splashAd.show();
		return true;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Log.d("D", "123654789 post create");
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * For the one behaviour value checked here, Back goes to the page's buttonBack_onclick.
	 * Otherwise an open share dialog is closed, or the user is asked whether to exit. Confirming
	 * flushes the page, clears the web view cache, flags closedFromBackButton so onResume restarts
	 * the app, and finishes the activity.
	 */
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
	
	/**
	 * Stops speech, unregisters the network receiver that onResume registers again, and records
	 * the pause time.
	 */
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
	
	/**
	 * Reads the default parameters again and registers the network receiver. Unless the activity
	 * is finishing, it calls thumbsAction two seconds later when a Phodir element exists, sends
	 * the network setting again, reloads after a pause of more than 120 minutes, and restarts the
	 * app after Back or Home. Except right after the first setup, it fetches the stored default
	 * URL and reloads when the server's pSetupTime is newer.
	 */
	@Override
	public void onResume() {
		super.onResume();


		Log.d("D","123654789 RESUME");
		DebugLog.log("State","onResume");
		
		readDefaultParams();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(this.networkListener, intentFilter);

		if(this.isFinishing() == false) {
			/*
			 * Call System.gc() if the app isn't closing
			 */
			System.gc();


		    

		    executeJavascript("if(document.getElementById(\"Phodir\")){setTimeout(function(){if(document.getElementById(\"Phodir\")){thumbsAction();}},2000);}");

		    DebugLog.log("D","2189 on Resume network setting = "+this.userSettings.readSetting("network"));
		    
				try {
					changeNetwork();
				} catch (Exception e) {
				}

		    if(this.dateOnPause != null) {
				Calendar newDate =  Calendar.getInstance();
				// Minutes since onPause: 7,260,000 ms is 121 minutes, which triggers a reload.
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
		
		// The first resume after readDefaultParams stored a first setup time only clears that flag
		// and skips the server check.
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

				// A response without pSetupTime, or with a non-numeric one, throws inside the
				// callback.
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
	/**
	 * Stops the trackers that were started and releases the speech engine. textToSpeech is static,
	 * so it is set to null and the next activity creates it again.
	 */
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
	
	/**
	 * Runs when the user leaves, and also when this activity starts another one. startingActivity
	 * tells the two apart, and a real leave flags closedFromHomeButton so that onResume restarts
	 * the app.
	 */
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
	
	/**
	 * Marks the next leave hint as caused by this activity.
	 */
	public void startActivity(Intent i) {
		this.startingActivity=true;
		 super.startActivity(i);
	}
	
	 public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		 this.startingActivity=true;
		 return super.startActivityIfNeeded(intent, requestCode);
	 }
	
	// Restart this activity with the same intent and no animation
	private void reloadMainActivity() {
		// Restarts this screen with its original intent and no transition animation; finish comes
		// before startActivity.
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
		
		// Prepares and loads the web app. It reads ipad.php, sets up optional services from the
		// default parameters, and merges launch values and device facts into defaultParams. It
		// then fills each "var name = " line in the file with its value and writes the result to
		// ipadstart.php, which the web view loads. A changed pSetup in the launch map is saved and
		// the app is downloaded again.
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
		// Only the digits of this parameter count, so " 1 " or a quoted "1" enables it.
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

		// The move-to-SD button is disabled when data already lives under a mount path or when no
		// SD card is usable.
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
			
			Map.Entry<String, String> pairedInfo = mapIter.next();
			DebugLog.log("D"  ,"19588 -4 checking values " + pairedInfo.getKey().toString() + " = " +pairedInfo.getValue().toString());
			// Launch values are URL-encoded here and decoded again when written into the script.
			defaultParams.put(pairedInfo.getKey().toString(), URLEncoder.encode(pairedInfo.getValue().toString()));

			
			if(pairedInfo.getKey().toString().equals("pSetup")) {
			
				if(!pSetup.equals(pairedInfo.getValue().toString())) {

					try {
						String newPSetup = pairedInfo.getValue().toString();
				     	SharedPreferences.Editor editor = this.brasaViaSharedPreferences.edit();
				     	editor.putString("pSetup", newPSetup);
				     	editor.commit();

			     		pSetup = this.brasaViaSharedPreferences.getString("pSetup", pSetup);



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
		
				
		// Each "var key = " is replaced once, and the appended "; //" turns the rest of that line
		// into a comment: for online with value 1, "var online = 0;" becomes "var online = 1;
		// //0;". Numeric keys go in unquoted and the others in single quotes. quoteReplacement
		// keeps any dollar signs and backslashes in values literal.
		for (Map.Entry<String, String> param : defaultParams.entrySet()) {
		    try {
				DebugLog.log("DEBUG","DEFAULT_PARAMS " + param.getKey() + " = " + param.getValue());
				if(param.getKey().equalsIgnoreCase("online") || param.getKey().equalsIgnoreCase("network") || param.getKey().equalsIgnoreCase("isAndroidTablet") || param.getKey().equalsIgnoreCase("screenDensity") || param.getKey().equalsIgnoreCase("screenSize"))
				{
						ipadstart = ipadstart.replaceFirst("var " + param.getKey() + " = ", Matcher.quoteReplacement("var " + param.getKey() + " = " + URLDecoder.decode(param.getValue()) + "; //"));
				} else {
				 	ipadstart = ipadstart.replaceFirst("var " + param.getKey() + " = ", Matcher.quoteReplacement("var " + param.getKey() + " = '" + URLDecoder.decode(param.getValue()) + "'; //"));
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
		
		// highlight is "r,g,b,a", possibly with %2C for the commas. Non-digits are removed from
		// each part, and any parse failure falls back to the default color.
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
		
		// Loaded through the web view's queue so the load runs on the main thread.
		myWebView.post(new Runnable() {
            @Override
            public void run() {
				loadUrl("file://" + localStorage + "/ipadstart.php");
            }
		});
		
		DebugLog.log("D","startApplication: loading  file://" + this.localStorage + "/ipadstart.php");
		appStarted = true;

		
	}
	
	/**
	 * Tells the page the app restarted and shows the splash ad again.
	 */
	public void restartApplication() {
		executeJavascript("xc_applicationRestarted()");
		this.splashAdShown = false;
		showSplashAdv();
		
		
	}
	
	/**
	 * Before API 11 the web view's measured size is used, later the screen size read in onCreate.
	 */
	private int getHeight() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? myWebView.getMeasuredHeight() : this.screenHeight;
	}

	private int getWidth() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? myWebView.getMeasuredWidth() : this.screenWidth;
	}
	
	/**
	 * Delete one downloaded issue
	 * @param url
	 */
	public void deleteIssue(String url) {
		
		// Deletes one issue's folders under newsmemvol in both storage roots. Only folders that
		// resolve inside their newsmemvol root are deleted, so an issue or newspaper value with
		// ".." is left out. Then confirms.
		int paramPos = url.indexOf("?");

		String stringParams = url.substring(paramPos+1);
		DebugLog.log("stringParams", "deleteIssue " + stringParams);
		Hashtable<String,String> params = BrasaViaUtil.getParams(stringParams);
		String issue = params.get("issue");
		String newspaper = params.get("newspaper");
		
		String _localFolderToDelete = this.localStorage+"newsmemvol/" + newspaper +"/" + issue;
		String _dataFolderToDelete = this.dataStorage+"newsmemvol/" + newspaper +"/" + issue;
		
		ArrayList<String> folders = new ArrayList<String>();
		if(isInsideFolder(this.localStorage+"newsmemvol", _localFolderToDelete))
			folders.add(_localFolderToDelete);
		if(isInsideFolder(this.dataStorage+"newsmemvol", _dataFolderToDelete))
			folders.add(_dataFolderToDelete);
		StorageUtils.deleteFolders(folders);
		
		if(this.haltJSConfirm == false) {
			String lun=params.get("lun");
			String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
			DebugLog.log("confirm deleteIssue",confirm);
			executeJavascript(confirm);
		}
		
	}
	
	
	// Returns true when path resolves to a location below the base folder
	/**
	 * Resolves both paths canonically, so ".." segments and symbolic links are followed before
	 * comparing. The separator is appended to the base so that a sibling like "/data/app2" does
	 * not count as inside "/data/app". A null base becomes "", which resolves to the current
	 * working directory. A path that can't be resolved is not inside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base == null ? "" : base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Delete all downloaded issues
	 * @param url
	 */
	public void deleteAllIssues(String url) {
		
		// Deletes both newsmemvol folders, confirms, and tells a registered option page to clear
		// its local storage.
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
			String lun=params.get("lun");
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

	/* ANDROIDS_COMMENT
	 * loadImage(issuefile,guid) is called every time some new
	 * part of the page has to be downloaded. The usual things
	 * that have to be done: save the new image in a local memory
	 * folder, and launch the loadedImage javascript
	 */
	public void handleLoadImage(String str) {
		//pass parameters to JS end
		str = str.substring(str.indexOf("?")+1);

	    // Downloads the image to dataStorage, links low images into localStorage when the two
	    // roots differ, measures the image, and reports to xcj_loadImage_loaded with error 1 on
	    // failure. A missing text.gif is made from pagetext.pdf, after the PDF is rotated back
	    // when its first page is rotated.
	    Hashtable<String, String> params = BrasaViaUtil.getParams(str);
	    String urlToLoad = params.get("toLoad");

	    String localUrl = params.get("localUrl");
	    int error = 0;

	    try{
	    	urlToLoad = URLDecoder.decode(urlToLoad,Charset.defaultCharset().displayName());
	    	localUrl = URLDecoder.decode(localUrl,Charset.defaultCharset().displayName());
	    }catch(Exception e){
	    	e.printStackTrace();
	    }

	    // localUrl starts with "./", which substring(2) drops, so "./p1/low.jpg" is saved as
	    // dataStorage + "/p1/low.jpg". A path that leaves dataStorage is refused.
	    boolean localPathValid = isInsideFolder(dataStorage, dataStorage + "/" + localUrl.substring(2));

	    //download the file
		if( !localPathValid || !WebUtil.saveImage(urlToLoad, dataStorage + "/" + localUrl.substring(2),localTempFolder)){
			error = 1;
		//link a low resolution image into the local storage folder
		}else if(localUrl.endsWith("low.jpg") && !dataStorage.equals(localStorage)){
			String lowName = dataStorage + "/" + localUrl.substring(2);
			String highName = localStorage + "/" + localUrl.substring(2);
			if (isInsideFolder(localStorage, highName)) {
				HelperFileUtil.makeSymLink(lowName,highName);
			}
		}else{
			DebugLog.log("D", "getFileListAndExtractLow " + dataStorage + " equals " + localStorage);
		}


	    String lun = params.get("lun");
	    String obj = params.get("obj");
	    String pageId = params.get("pageId");
	    DebugLog.log("D", "loadImage page: "+pageId);
	    String imgtype = params.get("imgtype");
	    String issue = params.get("issue");
	    String filename = params.get("filename");
		
		int sizeX = 0;
		int sizeY = 0;

        Bitmap bitmap = null;

        String imgFile = dataStorage + localUrl.substring(2);
        // The PDF path is taken only when the downloaded text image is absent.
        if (localPathValid && imgFile.endsWith("text.gif") && !new File(imgFile).exists()) {
			String pngFile = imgFile.replace("text.gif","text.png");
			String pdfFile = imgFile.replace("text.gif","pagetext.pdf");
            Log.d("D","654987 123 "+pdfFile);

            //a rotated pagetext.pdf is flipped before extracting the image
            PdfReader reader = null;
            try{
                reader = new PdfReader(pdfFile);
            }catch(Exception e){
                DebugLog.log("D", "6432 init 2 of PDF reader failed.");
            }
            if (reader != null && reader.getPageRotation(1) != 0) {
                try {
                    DebugLog.log("D", "6432 An upsidedown PDF (pagetext.pdf) has been detected. Trying to flip it.");
                    pdfFile = manipulatePdf(pdfFile);
                } catch (Exception whatever) {
                    DebugLog.log("D", "6432 A PDF was detected to be 180 degrees and flipping it failed, sorry!");
                }
            }
            if (reader != null) {
                reader.close();
            }


            if (new File(pdfFile).exists()) {
                try {
                    bitmap = BitmapUtil.extractPngFromPdf(Integer.parseInt(pageId), pngFile, pdfFile);
                } catch (OutOfMemoryError memE) {
                    // On running out of memory, message 8 with -1 asks the main thread to clear
                    // every slot view, since no slot shows page -1. The extraction is then tried
                    // once more.
                    memE.printStackTrace();
                    sendMainThreadMessage(8,-1);
                    System.gc();
                    try {
                        bitmap = BitmapUtil.extractPngFromPdf(Integer.parseInt(pageId), pngFile, pdfFile);
                    }catch (OutOfMemoryError memE2){
                        memE2.printStackTrace();
                    }
                }
            }
		}else if (localPathValid){
            bitmap = BitmapFactory.decodeFile(imgFile, myBitmapOptions);
        }

		if (bitmap != null) {
			sizeX = bitmap.getWidth();
			sizeY = bitmap.getHeight();
			// The bitmap is needed only for its size and is recycled at once.
			bitmap.recycle();
			System.gc();
		}

		// The JSON carries the local path under base64image together with the measured size, 0 by
		// 0 when nothing decoded.
		String datastr = String.format("{\"base64image\":\"%s\",\"sizeX\":%s,\"sizeY\":%s}", localUrl, sizeX, sizeY);
		
	    String fcall = String.format("xcj_loadImage_loaded('%s','%s','%s','%s',%s,'%s','%s','%s'," + error
										+ ",'%s',1000);", lun,
										urlToLoad,
										localUrl,
										obj,
										pageId, 
										imgtype,
										issue, 
										filename,
										datastr);
	    executeJavascript(fcall);
	}

	/* Runs the script in the web view on its own thread, ignoring script errors */
	public static synchronized void executeJavascript(String script){
		// Posts the script to the web view's thread inside try/catch, so a failing script is
		// silent and callers on any thread return at once. The method is static synchronized and
		// locks on the class. myWebView must already be set by onCreate.
		myWebView.post(new Runnable() {
			@Override
			public void run() {
				myWebView.loadUrl("javascript: try { "+imageRescaler(script)+" } catch (e) {  } ");
			}
		});
	}
	
  	/**
  	 * Hook for rescaling images in a script; the script is returned unchanged
  	 * @param script Script that would be executed in web-view context
  	 * @return the script to execute
  	 */
	static public String imageRescaler(String script){ 
		return script;
	}
	  
	/********************************************************/
	/********************************************************/
	/*********************RESIZE NEWS WINDOW*****************/
	/********************************************************/
	
	public void handleWindowResize(String str) {
		//pass parameters to JS end
		Hashtable<String, String> params = BrasaViaUtil.fetchParams(str);
		
		// Handles a resize of the page area. It reads left, top, width, height and pages-to-show
		// from coordinates, resets zoomForHR (default 2), fits the pages and sizes the area, then
		// confirms. It keeps the scroll position in proportion to the new scale, redraws numSlots
		// pages from there and reports xc_zoomed.
		float oldScale = actualScale;

		fitPage = false;
		if(params.get("fitPage")!=null){
			fitPage = params.get("fitPage").matches("1");
		}
		DebugLog.log("D", "fitPaged: "+fitPage);

	    String coordinates = params.get("coordinates");
	    // coordinates is "left,top,width,height,pages": "10,20,800,600,2" gives an 800 by 600 area
	    // at (10,20) showing two pages.
	    int leftMargin = Integer.parseInt(coordinates.split(",")[0]);
	    int topMargin = Integer.parseInt(coordinates.split(",")[1]);
	    midResWidth = Integer.parseInt(coordinates.split(",")[2]);
	    midResHeight = Integer.parseInt(coordinates.split(",")[3]);
	    DebugLog.log("D", "WhitePageDebug handleWindowResize url="+str+" midResWidth="+midResWidth+" midResHeight="+midResHeight);

	    numberPagesToShow = Integer.parseInt(coordinates.split(",")[4]);

		zoomForHR = 2.0f;
		if(params.get("zoomForHR")!=null){
			zoomForHR = Float.parseFloat(params.get("zoomForHR"));
		}
		
	    /*
	     * Now we have the white page space, size
	     * We set the margin to zero at first,
	     * then calculate the scale that we want according
	     * to the number of pages. Finally, we set
	     * the scrollable view according to the right width
	     */
		slotWidth = pageWidth;
	    border = 0;
	    
	    /*
	     * First of all we need to calculate the scale to fit
	     */
	    float newScale = getScaleToFit();
	    DebugLog.log("D", "before updating scale to "+newScale);
	    // The fit scale is used only when it is positive and below maximumScale; otherwise the
	    // current scale stays. Either way it becomes the new minimum.
	    if (newScale > 0.0f && newScale < maximumScale){
	    	DebugLog.log("D", "updating scale to "+newScale);
	    	actualScale = newScale;
	  	}
		minimumScale = actualScale;
	    setScale(actualScale);

		int numPages = numberPagesToShow;
		if (pages != null && pages.length > 0)
			numPages = pages.length;
		
		/*
		 * Ok, true page size according ot the scale is set
		 * now we need to set the layout for that scale. and 
		 * set margins
		 */
	    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.scene_layout).getLayoutParams();
	     
	    // The computed width is replaced by midResWidth below, so the area matches the given
	    // width.
	    lp.width = (int) (slotWidth * numPages * actualScale);
	    /* avoid a zero width */
	    if (lp.width == 0)
	    	lp.width = 1;
	    
	    lp.height = midResHeight;
	    lp.width = midResWidth;
	    
	    lp.leftMargin = leftMargin;
	    lp.topMargin = topMargin;

		/*
		 * We only call the xc_msg_process_finished 
		 * if the javascript confirmation is not halted
		 */
		 if(!haltJSConfirm){
		    String lun = params.get("lun");
		    String fcall = String.format("xc_msg_process_finished(%s,false);", lun);
		    DebugLog.log("confirm handlewindowresize", fcall);
		    executeJavascript(fcall);
		} 
		
		/* scale the scroll position for the new scale factor, keeping the position which was had before the scale update. */
		int x, y, page;

		x = myScrollView.getScrollX();
		// Scroll positions are multiplied by new scale over old scale: x 600 going from 0.5 to 1.0
		// becomes 1200.
		x = (int) (x * (actualScale / oldScale));

		y = myScrollView.getScrollY();
		y = (int) (y * (actualScale / oldScale));

		myScrollView.scroll(x, y);
		
		/*
		 * now scroll through pages and set the images.
		 * 
		 * Only the num slots of pages have been
		 * drawn -> we need to set the imge
		 * 
		 */
		page = (int) (x / (slotWidth * actualScale));
       
		// Draws numSlots consecutive pages from the first visible one; drawPage ignores indices
		// past the end.
		if (pages != null && pages.length > 0)
			for (int pageid = 0; pageid < numSlots; pageid++) {
				drawPage(page + pageid);
			}

		checkFullPage();

		DebugLog.log("D", "6584 Zoomed 7-2 from hard cooded");
        String zoomed= "xc_zoomed(" + actualScale + "," + minimumScale + "," + true + "," + false + ")";

        executeJavascript(zoomed);
	}
	
	/********* set min scroll distance for borders ********/
	/* function that sets the MidRes division on screen 
	 * with the size according to the H.R. scale 
	 * and the touch boundaries according.
	 */
	public synchronized void setMidResBorder() {
		
		// Lays out the page area and arrows for the current scale. Within 0.1 of the minimum zoom,
		// and with a known area size, the scroll view is centred by half the border and the arrows
		// show at alpha 180. When zoomed in, the scroll view fills the area and the arrows become
		// transparent and unclickable. One app_template_style value also toggles the RSS back
		// container.
		int scrollButtonAlpha = 180;

		/*
		 * ok now we know the page width
		 * according to the actual scale.
		 * Since we are targeting single
		 * pages we have the border
		 */
		border = midResWidth - pageWidth * actualScale * numberPagesToShow;
		// An area 1000 wide with two pages of 400 at scale 1.0 leaves 200, which is 100 on each
		// side.
		if (border < 0 || fitPage)
			border = 0;
	    
		DebugLog.log("DEBUG", "setMidResBorder border " + border);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)myScrollView.getLayoutParams();
		
		//Adds buttons Forward/Backward and sections
		scrollForwardPageButton = (ImageButton) findViewById(R.id.scroll_forward_page_button);
		scrollBackPageButton = (ImageButton) findViewById(R.id.scroll_back_page_button);
		scrollForwardSectionButton = (ImageButton) findViewById(R.id.scroll_forward_section_button);
		scrollBackSectionButton = (ImageButton) findViewById(R.id.scroll_back_section_button);
		RelativeLayout rssButtonContainer = (RelativeLayout) findViewById(R.id.rssBackButtonContainer);
		
		RelativeLayout.LayoutParams slpPage = (RelativeLayout.LayoutParams)scrollForwardPageButton.getLayoutParams();
		RelativeLayout.LayoutParams slpSection = (RelativeLayout.LayoutParams)scrollForwardSectionButton.getLayoutParams();
		RelativeLayout.LayoutParams slpBackPage = (RelativeLayout.LayoutParams)scrollBackPageButton.getLayoutParams();
		
		/*
		 * Page flipping arrows are only shown when not zoomed
		 */
		if (midResWidth>0 && midResHeight>0 && actualScale<=minimumScale+0.1){
			
			int bord= (int) (border / 2);
			
			/* in order to set the arrows around the pages space */
			lp.width =  midResWidth-(int)(border);
			lp.height =  midResHeight;
			lp.leftMargin = bord;
			if( prefs.getString("app_template_style","null").equals("2.0_consenda")){
				rssButtonContainer.setVisibility(View.VISIBLE);
			}
			DebugLog.log("D", "WhitePageDebug setMidResBorder pageview width="+lp.width+" height="+lp.height);
	
			if (!disableScrollButtons){
				// setAlpha takes 0 to 255 here, so 180 is about 70 percent opaque.
				scrollForwardPageButton.setAlpha(scrollButtonAlpha);
				scrollForwardPageButton.setClickable(true);
				
				scrollBackPageButton.setAlpha(scrollButtonAlpha);
				scrollBackPageButton.setClickable(true);
				
				scrollForwardSectionButton.setAlpha(scrollButtonAlpha);
				scrollForwardSectionButton.setClickable(true);
				
				scrollBackSectionButton.setAlpha(scrollButtonAlpha);
				scrollBackSectionButton.setClickable(true);
				
				drawFlippingArrows(slpPage,slpSection,slpBackPage);
			}
			}
		
		else{

			if (!disableScrollButtons){
				drawFlippingArrows(slpPage,slpSection,slpBackPage);
			}
			lp.width =  midResWidth;
			lp.height = midResHeight;
			border = midResWidth - pageWidth * actualScale * numberPagesToShow;
			DebugLog.log("D", "277779 scroll to is "+myScrollView.getScrollX()+" "+lp.leftMargin+" "+myScrollView.getScrollY() );
			myScrollView.scrollTo(myScrollView.getScrollX(), myScrollView.getScrollY());
			lp.leftMargin =  0;
			if( prefs.getString("app_template_style","null").equals("2.0_consenda")){
				rssButtonContainer.setVisibility(View.GONE);
			}
			
			if (!disableScrollButtons){
				scrollForwardPageButton.setAlpha(0);
				scrollForwardPageButton.setClickable(false);
				
				scrollBackPageButton.setAlpha(0);
				scrollBackPageButton.setClickable(false);
				
				scrollForwardSectionButton.setAlpha(0);
				scrollForwardSectionButton.setClickable(false);
				
				scrollBackSectionButton.setAlpha(0);
				scrollBackSectionButton.setClickable(false);
			}
		}
		myScrollView.invalidate();
		midResView.invalidate();
	}
	
	/**
	 * Puts the forward arrows at the right edge and centres the page arrows vertically. Both
	 * orientation branches set the same margins.
	 */
	private void drawFlippingArrows(RelativeLayout.LayoutParams slpPage,
									RelativeLayout.LayoutParams slpSection,
									RelativeLayout.LayoutParams slpBackPage) {
		if (!disableScrollButtons){
			if (BrasaViaUtil.getOrientation() == 0){
				slpPage.topMargin = (midResHeight - slpPage.height) / 2;
				slpPage.leftMargin = midResWidth - slpPage.width;
		
				slpSection.leftMargin = midResWidth - slpSection.width;
				
				slpBackPage.topMargin = (midResHeight - slpPage.height) / 2;
			}
			else{
				slpPage.topMargin = (midResHeight - slpPage.height) / 2;
				slpPage.leftMargin = midResWidth - slpPage.width;
		
				slpSection.leftMargin = midResWidth - slpSection.width;
				
				slpBackPage.topMargin = (midResHeight - slpPage.height) / 2;
			}
		}
	}
	
	/**
	 * Puts page pageid into slot pageid modulo numSlots. It creates the slot view on first use, or
	 * moves an existing view to this page after clearing its highlight. Indices at or past
	 * pages.length are ignored, and a NullPointerException is swallowed.
	 */
	public void drawPage(int pageid) {
		PageView thisPage = null;
		try {

			if	(pageid < pages.length) {
				thisPage = (PageView)midResView.findViewById(pageid%numSlots);
				if (thisPage == null) {
					DebugLog.log("Drawimage","creating layout ");

					DebugLog.log("D", "drawPage pageView == null, pageId="+pageid);
					thisPage = new PageView(this);
					thisPage.setPageId(pageid);
					thisPage.setId(pageid%numSlots);
					midResView.addView(thisPage);
				}
				else {
					DebugLog.log("D", "drawPage pageView != null, pageId="+pageid+"/pageView.pageId="+thisPage.pageId);
					if (thisPage.pageId != pageid) {
						DebugLog.log("D", "Moving "+thisPage.pageId+" to "+pageid);
						thisPage.deleteHighlight();
						thisPage.setPageId(pageid);
					}
					else {

						DebugLog.log("D", "do not draw page");
					}
				}
			}
		}catch (NullPointerException e){
		}
	}
	/***************************************************************/
	/*********************PAGE VIEW FUNCTIONS***********************/
	/***************************************************************/
	
	public void handleImageDraw(String str) {
	
		// Confirms first, then gives the drawing parameters to the slot view if it still shows
		// that page. An unknown page id returns after the confirmation, and a missing one uses
		// page 0.
		str = str.substring(str.indexOf("?")+1);
		DebugLog.log("handleImageDraw", "handleImageDraw "+str);
	    Hashtable<String, String> params = BrasaViaUtil.getParams(str);
	    
		/*
		 * We only call the xc_msg_process_finished 
		 * if the javascript confirmation is not halted
		 */
		 if(!haltJSConfirm){
		    String lun = params.get("lun");
		    String fcall = String.format("xc_msg_process_finished(%s,%s);", lun, "false");
		    DebugLog.log("confirm", "handleImageDraw "+fcall);
		    executeJavascript(fcall);
		 }
	    

	    String pageId = null;
	    int pageIdInt = 0;
        try {
		    if (translateId!=null && params.get("pageId")!=null){
		    	pageId = params.get("pageId");
		    	pageIdInt = translateId.get(pageId).intValue();
		    }
        }catch( Exception e){
        	return;
        }
	    
	    PageView pageView = (PageView)midResView.findViewById(pageIdInt%numSlots);

	    DebugLog.log("handleImageDraw", "handleImageDraw: pageid="+pageIdInt);
	    
		if(pageView == null){
			DebugLog.log("pageid not found","handleImageDraw: pageid not found "+pageIdInt);
		}
		else if (pageView.pageId == pageIdInt){
	    	pageView.drawImage(params);
	    	
	    	Log.d("D","123456789987654321 LOW AND MID QUEUE SIZE = "+lowQueue.size()+" "+midQueue.size());
		}   
	}

	/********************************************************/
	/*********************PAGE INIT PAGE*********************/
	/********************************************************/
	
	public void handlePageInit(String str) {

	    //pass parameters to JS end
	    str = str.substring(str.indexOf("?")+1);
	    
	    // Starts a new issue layout. pageIds and doubleTruck are parallel lists, and after each
	    // "1" in doubleTruck a "0" flag and a "-1" page are inserted for the right half. The frame
	    // sizes are scaled by 0.8 and translateId maps page ids to indices. The pages are fitted,
	    // the request is confirmed, every slot view is removed and pages 0 and 1 are drawn.
	    DebugLog.log("D", "stringParams "+str);
	    Hashtable<String, String> params = BrasaViaUtil.getParams(str);
	    ArrayList<String> pagesString = new ArrayList<String>(Arrays.asList(params.get("pageIds").split(",")));

	    pageWidth = (int)(Integer.parseInt(params.get("frameWidth"))*resize);
	    slotWidth = pageWidth;
	    pageHeight = (int)(Integer.parseInt(params.get("frameHeight"))*resize);
	    
	    ArrayList<String> doubleTrucksString = new ArrayList<String>(Arrays.asList(params.get("doubleTruck").split(",")));
		DebugLog.log("D", "stringParams "+str);
		// For pageIds "3,4,5" and doubleTruck "0,1,0" the lists become pages 3,4,-1,5 and flags
		// 0,1,0,0. The ++x steps past the inserted "0".
		for(int x = 0; x<doubleTrucksString.size(); x++){
			DebugLog.log("D", "doubleTrucksString "+doubleTrucksString.get(x)+" x:"+x);
			if(doubleTrucksString.get(x).compareTo("1") == 0){
				DebugLog.log("D", "doubleTrucksString "+doubleTrucksString.get(x)+" size:"+doubleTrucksString.size());
				doubleTrucksString.add(++x, "0");
				pagesString.add(x,"-1");
				//Making a empty
				DebugLog.log("D", "doubleTrucksString size:"+doubleTrucksString.size());
			}
					
		}
	    DebugLog.log("D", "stringParams "+str);
	    this.doubleTrucks = new boolean[doubleTrucksString.size()];
	    for(int x=0;x<doubleTrucksString.size(); x++){
	    	doubleTrucks[x] = doubleTrucksString.get(x).compareTo("1") == 0;
	    }
	    pages = new String[pagesString.size()];
	    
		for (int i=0; i<pages.length; i++) {
			pages[i] = pagesString.get(i);
		}	

	    /* Create a translation table between slots and page IDs */
		DebugLog.log("D", "stringParams1"+str);
		this.translateId = new Hashtable<String,Integer>();
		for(int x = 0; x<pages.length;x++){
			DebugLog.log("D", "translateId x: "+x+"  pages[x]: "+pages[x]);
			translateId.put(pages[x],x);
		}
		
		if (pages != null && pages.length>0) {
			DebugLog.log("D", "WhitePageDebugg handlePageInit setting mid res view size to width="+((int)(pages.length*slotWidth*actualScale))+" height="+((int)(pageHeight*actualScale)));
			midResView.setLayoutParams(new FrameLayout.LayoutParams((int)(pages.length*slotWidth*actualScale), (int)(pageHeight*actualScale)));
		}
		
		/*
		 * Always fit page on startup
		 */
		fitPages();


		DebugLog.log("D", "myScrollView dd"+pages.length*slotWidth*actualScale);

		DebugLog.log("D", "stringParams" + str);
		
		DebugLog.log("D", "test protocol");
		
		if(!haltJSConfirm){
			String lun = params.get("lun");
			String fcall = String.format("xc_msg_process_finished(%s,false);", lun);
			DebugLog.log("confirm handleimagedraw", fcall);
			executeJavascript(fcall);
		}  

		midResView.removeAllViews();
		/* repair scrolling */
		myScrollView.scrollTo(1, 1);
		/* creating first two pages */
		drawPage(0);
		drawPage(1);
	}
	/**
	 * Sets the scale that fits the pages, makes it the minimum, and applies it to the slots and
	 * borders.
	 */
	private void fitPages() {
		float newScale = getScaleToFit();
		
		DebugLog.log("D", "before updating scale to "+newScale);
		if (newScale > 0.0f && newScale < maximumScale){
		    DebugLog.log("D", "updating scale to "+newScale);
			actualScale = newScale;
		}
		minimumScale = actualScale;
	
		setScale(actualScale);

		setMidResBorder();
	}

	/*
	 * FOR ZOOMING
	 */
	
	public void handleFullPage(String str) {
        // Forwards full-page parameters to the slot view showing the page, then confirms with
        // result false. An unknown page id throws when translateId.get returns null.
        DebugLog.log("D","handleFullPage: "+str);		
		Hashtable<String, String> params = BrasaViaUtil.fetchParams(str);

	    int pageid = translateId.get(params.get("pageId"));
	    /*get the page image view*/
	    PageView pv = (PageView)midResView.findViewById(pageid%numSlots);
	    String result = "false";
	    if(pv == null){
	    	DebugLog.log("pageid not found",""+pageid);
	    }else if(pv.pageId == pageid){
	    	DebugLog.log("D", "handleFullPage: entrato: pageId="+pageid+"/pageView.pageId="+pv.pageId);
	    	pv.handleFullPage(params);
	    }
	    if(!haltJSConfirm){
		    String lun = params.get("lun");
		    String fcall = String.format("xc_msg_process_finished(%s,%s);", lun, result);
		    DebugLog.log("confirm handleimagedraw", fcall);
		    executeJavascript(fcall);
	    }
	}

	static final int PERFORM_ZOOM_TO_SCALE=2;
	static final int SHOW_SLOTS_AFTER = 3;

	// Debug log tag
	static final String TAG = "D";
	
	
	/**
	 * Only confirms the request's lun, unless haltJSConfirm is set.
	 */
	public void handleDefault(String url)
	{
		Hashtable<String,String> params;
		String stringParams=url.substring(url.indexOf("?")+1);
		DebugLog.log("stringParams", stringParams);
		params=BrasaViaUtil.getParams(stringParams);
		DebugLog.log("Resizing",url);
		if (!haltJSConfirm) {
			String lun=params.get("lun");
			String confirm=String.format("xc_msg_process_finished(%s,false);",lun);
			DebugLog.log("confirm default", confirm);
			executeJavascript(confirm);
		}
	}
	
	/**
	 * Fits the pages, scrolls to the page with the given id, and remembers that id as the slider
	 * position. An unknown id is only confirmed.
	 */
	public void scrollToPage(String url)
	{
		Hashtable<String,String> params;
		int pageId;
		fitPages();
		String stringParams=url.substring(url.indexOf("?")+1);
		DebugLog.log("stringParams", stringParams);
		params=BrasaViaUtil.getParams(stringParams);
		String pageIdString=params.get("pageId");
		if (translateId!=null && pageIdString!=null && translateId.containsKey(pageIdString))
		{
			pageId = translateId.get(pageIdString);
			DebugLog.log(TAG, "scrollToPage: "+pageId);
			scrollToPageId(pageId);
			// The slider position is the page id itself, not its index.
			positionOnScrollbar = Integer.parseInt(pageIdString);
		}		
		if (!haltJSConfirm) {
			String lun=params.get("lun");
			String confirm=String.format("xc_msg_process_finished(%s,false);",lun);
			DebugLog.log("confirm default", confirm);
			executeJavascript(confirm);
		}	
	}

	/**
	 * Scrolls to a page index. With two pages shown, even indices above 0 step back one so that
	 * spreads start on odd indices: index 4 goes to 3. x is at least 1. Then the slots are drawn,
	 * full pages checked, the shown page reported, and the arrows updated at the first and last
	 * page.
	 */
	private void scrollToPageId(int pageId) 
	{	
		DebugLog.log(TAG, "scrollToPage "+pageId);
		if(pages.length>0)
		{
			if (pageId>0 && numberPagesToShow==2 && pageId%2==0)
			{
				pageId--;
			}
			int x = (int)(slotWidth*pageId*actualScale); 
			DebugLog.log(TAG,"myScrollView.scrollTo: "+x+" "+myScrollView.getScrollY());
			if (x<=0) {
				x=1;	
			}
			myScrollView.scrollTo(x,0);
			showSlotsAt(pageId);
			checkFullPage();
			pageShowed(x+myScrollView.getWidth()/2);
		}				
		if (!disableScrollButtons) {
			if (pageId==0)
			{
				scrollBackPageButton.setVisibility(View.INVISIBLE); 
				scrollBackSectionButton.setVisibility(View.INVISIBLE); 
				Log.d("D","123456789654321 setting invisible 2");
			}
			else
			{
				if (scrollBackPageButton.getVisibility()==View.INVISIBLE)
				{
					scrollBackPageButton.setVisibility(View.VISIBLE);
					scrollBackSectionButton.setVisibility(View.VISIBLE);
				}
			}
			if (!disableScrollButtons) {
				if (pageId==pages.length-1)
				{
					scrollForwardPageButton.setVisibility(View.INVISIBLE); 
					scrollForwardSectionButton.setVisibility(View.INVISIBLE); 
					Log.d("D","123456789654321 setting invisible 1");
				} 
				else
				{
					if (scrollForwardPageButton.getVisibility()==View.INVISIBLE)
					{
						scrollForwardPageButton.setVisibility(View.VISIBLE);
						scrollForwardSectionButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}

	}

	/**
	 * Scale that fits numberPagesToShow pages in the area: width only when fitPage is set,
	 * otherwise the smaller of the width and height ratios. Two 400 by 600 pages in a 1000 by 900
	 * area give min(1.25, 1.5) = 1.25.
	 */
	public float getScaleToFit() {
		float fitScale;
		if (this.fitPage) {
			fitScale = (this.midResWidth / ((float) this.pageWidth*this.numberPagesToShow));
		}
		else
		{
			fitScale = Math.min((this.midResWidth / ((float) this.pageWidth*this.numberPagesToShow)), ((float) this.midResHeight/ this.pageHeight));
		}
		DebugLog.log("D", "getScaleToFit fitScale: "+fitScale+" fitPage "+this.fitPage+" midResHeight "+this.midResHeight);
		return fitScale;
	}


	/**
	 * Zooms to a box or a scale sent by the page. With w and h, the scale fits the box, capped at
	 * the maximum and ignored below the minimum; with only scale, it is used when between 0 and
	 * 10. Above zoomForHR, the box becomes the page's clicked area. The target is moved into issue
	 * coordinates and passed to zoomToScale. With at most one parameter, the zoom resets to the
	 * minimum scale.
	 */
	public void setZoom(String url) {	
		int yToScroll = 0;
		int xToScroll = 0;
		float oldScale=actualScale;
		isScaling = true;
		Hashtable<String, String> params;
		String stringParams = url.substring(url.indexOf("?") + 1);
		DebugLog.log("stringParams", stringParams);
		params = BrasaViaUtil.getParams(stringParams);
		if (params.size() > 1) {
			pagingEnabled = false; 
				int pageId = translateId.get(params.get("pageId"));
				float windowWidth = midResWidth; 
				float windowHeight = midResHeight;
				float x = 0;
				float y = 0;
				float w = 0;
				float h = 0;
				x =     Float.parseFloat(params.get("x"));
				y =     Float.parseFloat(params.get("y"));

				if (params.get("w") != null) {		
					w = Float.parseFloat(params.get("w"));
					h = Float.parseFloat(params.get("h"));					
					// A 200 by 100 box in an 800 by 600 area gives min(4, 6) = 4.
					float newScale = Math.min((windowWidth / w),(windowHeight/ h));
					if (newScale >= minimumScale && newScale < maximumScale) {
						actualScale = newScale;
					} else if (newScale >= maximumScale) {
						actualScale = maximumScale;
					}
					DebugLog.log(TAG, "xc_setZoom " + windowWidth + " " + windowHeight + " " + myScrollView.getScrollX()+" "+actualScale);
				} else {
					float newScale = Float.parseFloat(params.get("scale"));
					if (newScale > 0 && newScale < 10) {
						actualScale = newScale;
					}
				}
				if (minimumScale > (actualScale - 0.1)) {
					pagingEnabled = true;
				} else {
					pagingEnabled = false;
				}
				// For the one behaviour value checked here, the coordinates are divided by the
				// second slot's resize factor and shifted so that the box is centred.
				if (behaviour.equals("paginegialle")) {
					// The second child of midResView is used for the resize factor.
					PageView pageViewForResize = (PageView) midResView.getChildAt(1);
					if(pageViewForResize != null){
						DebugLog.log(TAG, "xc_setZoom "+pageViewForResize.pageResize);
						x=x/pageViewForResize.pageResize;
						y=y/pageViewForResize.pageResize;
						w=w/pageViewForResize.pageResize; 
						h=h/pageViewForResize.pageResize;
					}
					DebugLog.log(TAG, "xc_setZoom x "+(windowWidth - actualScale * w)/2.0F);
					DebugLog.log(TAG, "xc_setZoom x "+(windowHeight - actualScale * h)/2.0F);
					x=(x-((((windowWidth - actualScale * w)/2.0F)/actualScale)));
					y=(y-((((windowHeight - actualScale * h)/2.0F)/actualScale)));
				}
				if (actualScale > zoomForHR) {
					PageView pageView = getPageView(pageId);	
					if (pageView != null) {
						pageView.clickedArea=new Rect((int)x, (int)y, (int)(x+w), (int)(y+h));
					}
				}
				DebugLog.log(TAG, "myScrollView slotWidth: "+slotWidth);
				// Adds the page's slot offset; from here x is in unscaled issue coordinates.
				x+=(slotWidth*pageId); 	
				// With two pages shown and paging on, a zoom from the page scrolls to the left
				// page of the spread instead: page 4 becomes 3.
				if (pagingEnabled && pageId>0 && numberPagesToShow==2 && params.get("programmatically")==null) {
					if (pageId%2==0)
					{
						pageId--;
					}
					DebugLog.log(TAG, "myScrollView decrement to: "+pageId);
					x=slotWidth*pageId;					 
				}
				DebugLog.log(TAG, "myScrollView.getScrollX() "+myScrollView.getScrollX());
				DebugLog.log(TAG, "myScrollView.getScrollY() "+myScrollView.getScrollY());
				DebugLog.log(TAG,"xc_setZoom "+x+" "+y+" "+(x*actualScale));		
				int borderToCut = 0;
				if(border>0) {
					// Half the border, in unscaled units, is added so the target allows for the
					// centring margin.
					borderToCut=(int)(((border/2.0F)/actualScale));
				}
				zoomToScale(oldScale,actualScale,(borderToCut+x+xToScroll),(yToScroll+y));							
				DebugLog.log(TAG, "showAddon zoomParam: "+oldScale+" "+actualScale+" "+x+" "+y);				
		} else {
			actualScale = minimumScale;
		}
		DebugLog.log(TAG, "yToScroll: "+yToScroll+"xToScroll: "+xToScroll+"actualScale: "+actualScale+"myScrollView "+myScrollView.getHeight());		
		// Programmatic zooms neither confirm nor report xc_zoomed.
		if (params.get("programmatically")==null) { 
			if (!haltJSConfirm) {
				String lun=params.get("lun");
				String confirm=String.format("xc_msg_process_finished(%s,false);",lun);
				DebugLog.log("confirm default", confirm);		
				executeJavascript(confirm);
			}

			DebugLog.log(TAG, "6584 Zoomed 7-2 from actual user variable");
		
			
			String script = "xc_zoomed("+ actualScale
					+ "," + minimumScale	+ ","+zoomedFromUser+",false)";
			zoomedFromUser = false;
			executeJavascript(script);
			DebugLog.log(TAG,script);			
		}
		isScaling = false;
		if (minimumScale > (actualScale - 0.1) && addon==null) {
			pagingEnabled = true;
		} else {
			pagingEnabled = false;
		}
		setMidResBorder();
	}

	/**
	 * Scans the children for the slot view currently showing pageId, or returns null.
	 */
	public PageView getPageView(int pageId) {			
		PageView pageView=null;
		for (int i=midResView.getChildCount(); i>=0; i--) {
			if (midResView.getChildAt(i) instanceof PageView) {
				pageView = (PageView)midResView.getChildAt(i);	
				if (pageView != null) {
					if (pageView.pageId==pageId) {
						return pageView;	
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tells the page, through xc_pageShow with page ids rather than indices, which page or spread
	 * is centred at scroll x. With two pages shown, the second is the next page when one exists.
	 * Also keeps positionOnScrollbar, and the labels and seek bar of an open slider popup, on that
	 * page id.
	 */
	public void pageShowed(int x) {  
		int pageId, pageId2;
		if (pages.length!=0) {
			DebugLog.log(TAG,"xc_pageShow " + x);	
			pageId = (int) (x / (slotWidth*actualScale));
			pageId2 = pageId ;
			if ( pages.length > pageId) {
				switch (numberPagesToShow) {
				case 1:
					if (pages.length <= pageId) {
						pageId = pages.length - 1 ;
						pageId2 = pageId;
					}
					break;
				default:
					if (pages.length > (pageId + 1)) {
						pageId2++; 
					} else {
						if (pages.length <= pageId) {
							pageId2 = pages.length-1;
							pageId = pageId2 ;
						}
					}
					break;
				}
				if (pageId>=0 && pageId<pages.length) {
					String script = "xc_pageShow(" +pages[pageId]+ "," + pages[pageId2] + ",false);";
					DebugLog.log(TAG,script);
					executeJavascript(script);	
					if (popupIsShowing) {
						if (pages[pageId]!=null) {
							Log.d("D","123456789 GETTING PAGE ID "+pages[pageId]);
							TextView pageNum=(TextView) popupLayout.findViewById(R.id.pageNum); 
							TextView pageName=(TextView) popupLayout.findViewById(R.id.pageName);	
							positionOnScrollbar = Integer.parseInt(pages[pageId]);
							Log.d("D","123456789 PSN ON SCROLLBAR "+positionOnScrollbar);
							Integer pageToShow = pageNumbers.get(positionOnScrollbar);
							if (pageToShow!=null)
							{			
								pageNum.setText(Integer.toString(pageToShow));
							}
							String pageNameToShow =  pageNames.get(positionOnScrollbar);
							Log.d("D","123456789 "+pageNameToShow+" "+SplashActivity.paperName);
							if( pageNameToShow!=null && !pageNameToShow.equalsIgnoreCase(SplashActivity.paperName)) {
								pageName.setText(pageNameToShow);
							} else {
								pageName.setText("");
								pageNum.setText("");
							}						
						}
						SeekBar bar=(SeekBar)popupLayout.findViewById(R.id.seekBar);
						bar.setProgress(positionOnScrollbar);	
					} else {
						positionOnScrollbar = Integer.parseInt(pages[pageId]);
						Log.d("D","123456789 "+"PSN ON SCROLL BAR "+positionOnScrollbar);
					}		
					if(positionOnScrollbar < 0)
					{
						positionOnScrollbar=0;
					}
				}
			} 
			if(pageId < 0 ){
				pageId = 0;
			}
			if (pageId>=pages.length) {
				pageId = Integer.parseInt(pages[pages.length-1]);
			}
			else
			{
				pageId = Integer.parseInt(pages[pageId]);
			}
			if(pageId2 < 0 ){
				pageId = 0;
			}
			if (pageId2>=pages.length) {
				pageId2 = Integer.parseInt(pages[pages.length-1]);
			}
			else
			{
				pageId2 = Integer.parseInt(pages[pageId2]);
			}
			DebugLog.log(TAG, "pageShow: pageId="+pageId+" pageId2="+pageId2);
		}
	}


	/**
	 * Starts a zoom from one scale to another, aimed at (x, y) in unscaled coordinates. It hides
	 * the seek bar, sets isScaling, and steps a working scale toward the target by 0.1, pausing 4
	 * ms per in-range step. It sends the final scale and scroll to the main thread with
	 * PERFORM_ZOOM_TO_SCALE and schedules slot redraws at 1 and 5 seconds. Equal scales start the
	 * steps from 1.2.
	 */
	public boolean zoomToScale(float fromScale, float toScale, float x, float y) {
		mySeekBarViewController.hideBar();
		isScaling = true;
		int flag;
		if (fromScale < toScale)
		{
			flag = 1;
		}
		else
		{
			flag = -1;
		}
		float step = flag*0.1f;
		float scrollX = myScrollView.getScrollX()/fromScale;
		float scrollY = myScrollView.getScrollY()/fromScale;
		float newScrollX = x;
		float newScrollY = y;
		float H = newScrollX - scrollX;
		float K = newScrollY - scrollY;

		float offset = fromScale/toScale;

		if (toScale == fromScale)
		{
			// Same scale: start the animation from a fixed scale instead
			fromScale = 1.2f;
			if (fromScale < toScale)
			{
				flag = 1;
			}
			else
			{
				flag = -1;
			}
			step = flag*0.1f;
			scrollX = myScrollView.getScrollX()/fromScale;
			scrollY = myScrollView.getScrollY()/fromScale;
			newScrollX = x;
			newScrollY = y;
			H = newScrollX - scrollX;
			K = newScrollY - scrollY;
			offset = fromScale/toScale;
		}
		float tempScale = fromScale;
		while (true) 
		{
			if (flag>0) 
			{
				if (tempScale < toScale)
				{
					if( (tempScale < minimumScale) || (tempScale > maximumScale) ){
						DebugLog.log(TAG, "maximum scale reached");
					} else {
						Hashtable<String,Float> hmap = new Hashtable<String,Float>(); 

						hmap.put("newScale", tempScale); 

						hmap.put("scrollX", ((scrollX+H)*tempScale) - (toScale-tempScale)/(toScale-fromScale)* H * fromScale);
						hmap.put("scrollY", ((scrollY+K)*tempScale) - (toScale-tempScale)/(toScale-fromScale)* K * fromScale);
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							DebugLog.log(TAG, e.getMessage());
						}
					}
				}
				else
				{
					break;				
				}
			}
			else
			{
				if (tempScale > toScale)
				{
					if( (tempScale < minimumScale) || (tempScale > maximumScale) ){
						DebugLog.log(TAG, "maximum scale reached");
					} else {
						Hashtable<String,Float> hmap = new Hashtable<String,Float>(); 

						hmap.put("newScale", tempScale);
						hmap.put("scrollX", ((scrollX+H)*tempScale) - (toScale-tempScale)/(toScale-fromScale)* H * fromScale);
						hmap.put("scrollY", ((scrollY+K)*tempScale) - (toScale-tempScale)/(toScale-fromScale)* K * fromScale);
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							DebugLog.log(TAG, e.getMessage());
						}
					}
				}
				else
				{
					break;				
				}				
			}
			tempScale += step;
		}


		// The final step is sent only when toScale lies within the scale bounds.
		if( !(toScale < minimumScale) && !(toScale > maximumScale) ){
			Hashtable<String,Float> hmap = new Hashtable<String,Float>(); 
			hmap.put("newScale", toScale); 		
			// ratio is 1 either way, so the final scroll is (scrollX + H) times toScale, which
			// equals x times toScale: x 300 at scale 2 scrolls to 600.
			float ratio = offset == 1.0F ? 1.0F : (((toScale/toScale) - (offset)) /((1.0F - (offset))));		
			hmap.put("scrollX", ((scrollX+( H* ratio))*(toScale)));
			hmap.put("scrollY", ((scrollY+( K* ratio))*(toScale)));
			sendMainThreadMessage(PERFORM_ZOOM_TO_SCALE, hmap);		
		}

		if( fromScale == toScale ){
			DebugLog.log(TAG, "showAddon zoomParams fromScale: "+fromScale+" toScale: "+toScale+" x: "+x+" y: "+y);
			myScrollView.scroll((int)(x*toScale), (int)(y*toScale));

		}
		sendMainThreadMessageDelayed(SHOW_SLOTS_AFTER,1000,null);
		sendMainThreadMessageDelayed(SHOW_SLOTS_AFTER,5000,null);
		return true;
	}

	/**
	 * Runs on the main thread: resizes the page area for the new scale, rescales each slot and
	 * scrolls. After xc_showPointer, the scroll moves left and up by 200 times the density, 400
	 * pixels at density 2, and the flag is cleared.
	 */
	public void performZoomToScale(Hashtable<String,Float> params)
	{
		float newScale = params.get("newScale");
		midResView.setLayoutParams(new FrameLayout.LayoutParams((int)((pages.length)*(slotWidth)*newScale), (int)((pageHeight)*newScale)));
		for (int i=midResView.getChildCount(); i>=0; i--) {	
			if (midResView.getChildAt(i) instanceof PageView) {
				PageView pageView = (PageView)midResView.getChildAt(i);		
				if (pageView != null) {
					pageView.setScale(newScale);
				}
			}
		}
		int scrollX = (int)(float)(params.get("scrollX"));
		int scrollY = (int)(float)(params.get("scrollY"));	
		DebugLog.log(TAG, "questo myScrollView.getScrollX() "+myScrollView.getScrollX());
		DebugLog.log(TAG, "questo scrollX "+scrollX);
		Log.d("D", "123456789 CHECKING SCREEN "+screenDensity);
		float offset=0;
		if (comingFromShowPointer==true){ 
			comingFromShowPointer=false; 
			offset=screenDensity*200;
		}
		myScrollView.scroll((int)(scrollX-offset), (int)(scrollY-offset));
	}

	/**
	 * Moves back by numberPagesToShow pages from the page nearest the left edge. With scroll 800,
	 * slot 400 and scale 1: (800 + 200) / 400 = 2, one page back is 1, and x is 400. With two
	 * pages shown, an even result moves to the odd index before it. x is at least 1.
	 */
	public void scrollBackPageButtonClicked(View v) {
		if (disableScrollButtons)
			return;
		DebugLog.log(TAG,"scrollBackPageButtonClicked "+v);
		int pageId;
		pageId = (int) (((myScrollView.getScrollX()+(slotWidth)/2)/ actualScale)/slotWidth);
		pageId -= numberPagesToShow;
		DebugLog.log(TAG,"PageButton pageId "+pageId);
		if (pageId>=-1 && numberPagesToShow==2 && pageId%2==0) {
			pageId--;
		}
		DebugLog.log("DEBUG","PageButton pageId "+pageId);
		int x = (int)(slotWidth*pageId*actualScale); 
		DebugLog.log("DEBUG", "PageButton x: "+x);
		if (x<=0) {
			x=1;	
		}
		myScrollView.mScroller.abortAnimation();
		myScrollView.smoothScrollTo(x, 0);
		showSlotsAt(pageId);
		pageShowed(x + myWebView.getWidth()/2);
		sendMainThreadMessageDelayed(1,500, null);
	}

	/**
	 * Uses the same rounding forward. x is capped one pixel short of the last screenful, which is
	 * midResView's width minus the width of the shown pages. Reaching page 1 or beyond allows the
	 * back buttons again.
	 */
	public void scrollForwardPageButtonClicked(View v) {
		if (disableScrollButtons)
			return;
		DebugLog.log(TAG,"scrollForwardPageButtonClicked "+v);
		int pageId;		
		pageId = (int) (((myScrollView.getScrollX()+(slotWidth)/2)/ actualScale)/slotWidth);				
		pageId += numberPagesToShow;
		DebugLog.log(TAG,"123456789987654321123" + " scrollForwardPageButtonClicked pageId "+ pageId);
		if(pageId >=1)	
			hideBackButtons = false;
		if (pageId>=0 && numberPagesToShow==2 && pageId%2==0) {
			pageId--;
		}
		DebugLog.log(TAG,"pageId "+pageId);	
		int x = (int)(slotWidth*pageId*actualScale); 
		DebugLog.log(TAG,"scrollForwardPageButtonClicked from: " + myScrollView.getScrollX() + " to " + x);
		int maxScroll = 0;

		maxScroll = midResView.getWidth() - (int)(slotWidth*numberPagesToShow*actualScale);

		if (x >= maxScroll) {
			x=maxScroll-1; 
		}
		myScrollView.smoothScrollTo(x, 0);
		showSlotsAt(pageId);
		pageShowed(x + myScrollView.getWidth() / 2);
		sendMainThreadMessageDelayed(1,500, null);
	}
/**
 * Clears pending low and mid render tasks and asks the page to scroll to the previous section from
 * the current page, with the index clamped into range.
 */
public void scrollBackSectionButtonClicked(View v) {
	if (disableScrollButtons)
		return;
		try {
			if (pages.length==0) {
				return;
			}
			lowQueue.dumpAllTasksAndRestart();
			midQueue.dumpAllTasksAndRestart();
			Log.d("D", "123456789987654321 backward section button");
			comingFromBackSectionButton = true;
			if (pageViewed < 0) {
				pageViewed = 0;
			}
			if (pageViewed >= pages.length) {
				pageViewed = pages.length - 1;
			}
			DebugLog.log(TAG,"scrollBackSectionButtonClicked "+v+" /pageViewed="+pageViewed);
			String s="xc_scrollBackSection("+pages[pageViewed]+");";
			executeJavascript(s);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Clears pending low and mid render tasks and asks the page for the next section from the
	 * current page, or from the first page when the index is negative.
	 */
	public void scrollForwardSectionButtonClicked(View v)
	{
		if(!disableScrollButtons)
		{
			try
			{
				if(pages.length != 0)
				{
					
					lowQueue.dumpAllTasksAndRestart();
					midQueue.dumpAllTasksAndRestart();
					
					 Log.d("D","123456789987654321 forward section button");
					 comingFromForwardSectionButton = true;			
					
					// pageViewed is the 0 based index
					if (pageViewed >= pages.length)
						pageViewed = pages.length -1;
					
					 // if pageViewed is negative then scroll forward from the first page
					 if (pageViewed >= 0)
					 {
						 BrasaVia.this.executeJavascript("xc_scrollForwardSection(" + 
								 pages[pageViewed] + ");");
					 }
					 else
					 {
						 BrasaVia.this.executeJavascript("xc_scrollForwardSection(" + 
						 pages[0] + ");");
					 }
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Gives the highlight parameters to the view showing the page and clears highlights on every
	 * other view. Without a known page id, every view is cleared. Then confirms.
	 */
	public void handleHighlight(String url)
	{
		String stringParams = url.substring(url.indexOf("?") + 1);
		DebugLog.log("stringParams", "handleHighlight " + stringParams);
		Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);
		
		int pageId = -1;
		
		try
		{
			if ((params.get("pageId") != null) && (params.containsKey("pageId")) && (this.translateId != null))
			{
				pageId = this.translateId.get(params.get("pageId")).intValue();
			}
		}
		catch(Exception e)
		{
			
		}
		
		DebugLog.log("handleHighlight", "handleHighlight pageId=" + pageId + " /midResView.getChildCount=" + midResView.getChildCount());
		for (int x = midResView.getChildCount(); x >= 0; x--)
		{
			PageView pageView = (PageView) midResView.getChildAt(x);
			DebugLog.log("handleHighlight", "handleHighlight " + pageView);
			if(pageView != null)
			{
				DebugLog.log("D", "handleHighlight, pageId=" + pageId + "/pageView.pageId=" +pageView.pageId );
				if(pageView.pageId == pageId)
				{
					pageView.handleHighlight(params);
				}
				else
				{
					pageView.deleteHighlight();
				}			 
			}
		}

		if (!haltJSConfirm)
		{
		// send back feedback
		String lun = params.get("lun");
		String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
		executeJavascript(confirm);
		}
	}


	/**
	 * Only confirms the request.
	 */
	public void openSelect(String url)
	{

	String stringParams = url.substring(url.indexOf("?") + 1);	
	DebugLog.log("stringParams", stringParams);
	Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);

	if (!haltJSConfirm)
	{
		String lun = params.get("lun");
		String confirm = String.format("xc_msg_process_finished(%s,false);", lun);
		executeJavascript(confirm);
	}
	}
	
	public void openBrowser(String url)
	{
		DebugLog.log("D", "stringParams url" + url);
			
		String stringParams = url.substring(url.indexOf("?") + 1);	
		DebugLog.log("D", "stringParams openBrowser " + stringParams);
		Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);
		String urlToLoad;
		if(params.get("copyrighturl") != null)
		{
			urlToLoad = URLDecoder.decode(params.get("copyrighturl"));			
		}
		else
		{
			urlToLoad = "";
		}
		try {
			// ignore touches flagged as a finger move
			String moving = params.get("moving");
			if((moving != null) && moving.equals("1"))
			{
				return;
			}
			if(urlToLoad.equals(""))
			{
				if(url.startsWith("http://reddit.com"))
				{	
					urlToLoad = url;
				}
				else if(url.startsWith("http://www.facebook.com"))
				{
					urlToLoad = url;					
				}
				else if(url.startsWith("https://twitter.com"))
				{		
					urlToLoad = url;
				}
				else
				{
					if(params.get("url") != null)
					{
						urlToLoad = URLDecoder.decode(params.get("url"));
					}
					else
					{
						urlToLoad = "";
					}
					
					String date = params.get("date");
					String pageNumber = params.get("label");
					String artId = params.get("article");
					String edition = params.get("edition");
		
					if(UA != null)
					{
						if(!( (urlToLoad == null) || (urlToLoad.equals("")) || (date == null) || (date.equals("")) || (pageNumber == null) || (pageNumber.equals("")) || (artId == null) || (artId.equals("")) || (edition == null) || (edition.equals("")) ))
						{
							try
							{
								// Slashes in the target become "|" so the URL fits into one path
								// segment.
								String path = "/" + gaBreakout + "/clickThroughs/" + 
										urlToLoad.replaceAll("/", "|") + "/" +
										date + "/" + edition + "/" + pageNumber + "/" + artId + "/article";
								tracker.trackPageView(path);
								if(UATecnavia != null)
								{
									trackerTecnavia.trackPageView(path);
								}
							}
							catch(Exception e)
							{	
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			return;
		}
		
		try
		{
			Log.d("D", "123456987879 openLinksInAppBrowser = " + defaultParams.get("openLinksInAppBrowser"));
			if(defaultParams.get("openLinksInAppBrowser").equals("1")){
				Intent browserActivity = new Intent(getApplicationContext(), InAppBrowser.class);
				browserActivity.putExtra("URLTOLOAD",urlToLoad);
				startActivity(browserActivity);		
			}
			// default is open in an external browser
			else
			{
				if( (urlToLoad != null) && (urlToLoad.compareTo("") != 0) )
				{	
					android.content.Intent intent = new android.content.Intent("android.intent.action.VIEW").setData(Uri.parse(urlToLoad));
					startActivity(intent);
				}
			}
		}
		catch(Exception e)
		{	// on any failure, e.g. a missing parameter, fall back to the external browser
			if( (urlToLoad != null) && (urlToLoad.compareTo("") != 0) )
			{	
				android.content.Intent intent = new android.content.Intent("android.intent.action.VIEW").setData(Uri.parse(urlToLoad));
				startActivity(intent);
			}
		}


	}
	
	/**
	 * Asks the page to check its local issues, with argument 7.
	 */
	public void getLatestIssue(String url)
	{
			Log.d("D", "321654879 in get latest in java");
			
			executeJavascript("DB_checkLocalIssues(7)");
	}
	
	/**
	 * Forwards confirmLoadLast to a registered option page.
	 */
	public void confirmLoadLatest(String url)
	{
			 Log.d("D","321654879 in confirmLoadLatest in java");
			 OptionPage myOptionPage = (OptionPage) Registry.getInstance().get("com.brasavia.android.OptionPage");
			 if(myOptionPage != null)
			 {
				 Log.d("D", "123546879 optionpage is not null");
				 myOptionPage.loadUrlFromBrasaVia("confirmLoadLast");			
			 }
			 Log.d("D", "321654879 in confirmLoadLatest in java 2");
	}
	
	/**
	 * Opens an email chooser with the address from email or to and with the decoded subject and
	 * content; the content is rendered from HTML. moving=1 is ignored.
	 */
	public void openMail(String url)
	{

		String stringParams = url.substring(url.indexOf("?") + 1);
		DebugLog.log("stringParams", "handling local " + stringParams);
		Hashtable<String, String> params = BrasaViaUtil.getParamsForEmail(stringParams);
		
		String moving = params.get("moving");
		if((moving != null) && moving.equals("1"))
		{
			return;
		}

	    String emailAddress;
	    if (params.get("email") != null)
	    {
	    	emailAddress = params.get("email");
	    }
	    else
	    {
	    	if(params.get("to") != null)
	    	{
	    		emailAddress = params.get("to");
	    	}
	    	else
	    	{
	    		emailAddress = "";
	    	}
	    } 
	    
	    String content;
	    if (params.get("content") != null)
	    {
	    	content = URLDecoder.decode(params.get("content"));
	    }
	    else
	    {
	    	content = "";
	    }
	    
	    String subject;
	    if (params.get("subject") != null)
	    {
	    	subject = URLDecoder.decode(params.get("subject"));
	    }
	    else
	    {
	    	subject = "";
	    }		 
		
		DebugLog.log("D", "emailAddress" + emailAddress + " content " + content + " subject " + subject);

		 Intent sendIntent = new Intent(Intent.ACTION_SEND); 
		 sendIntent.setType("text/html");
	     sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});

		 if(subject != null)
		 {
			 sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		 }

			 if(content != null)
			 {
				 sendIntent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(content));
			 }
		 
		 startActivity(Intent.createChooser(sendIntent,"Send mail..."));
		 
	}
	
	/**
	 * Builds defaultParams. It parses the launch URI's first path segment into map, lets a
	 * pSetupForce extra override pSetup, and requests default_android.php. A reply is cached in
	 * default_params.txt. Without a reply the cache is used, and with neither an alert offers to
	 * exit. It then sets the version, the analytics accounts, the page size and the splash ad, and
	 * a newer pSetupTime reloads the activity.
	 */
	public Hashtable<String, String> readDefaultParams()
	{
		DebugLog.log("D", "readDefaultParams");
		
		try
		{
			Intent intent  = getIntent();
			List<String> intentParamList =  intent.getData().getPathSegments();
			String firstParam = intentParamList.get(0);
			
			// The segment goes into a double-quoted literal, with special characters escaped by
			// toJsStringLiteral.
			String toexecute = "login_plugin_token_autologin2(" + toJsStringLiteral(firstParam) + ")" ;
			executeJavascript(toexecute);
			
			// the first path segment holds "name=value" pairs separated by '&'
			String[] parsedString = firstParam.split("&");
			map = new HashMap<String, String>();
			for(int pk = 0; pk < parsedString.length; pk++){
				String rawParams = parsedString[pk];
				String name = rawParams.split("=")[0];
				// split("=", 2) keeps "=" inside values, so "a=b=c" maps a to "b=c". A pair
				// without "=" throws, and the catch drops the rest of the pairs.
				String value = rawParams.split("=",2)[1];
				map.put(name, value);
				if(name.equals("pSetup")){Log.d("D","15557 pSetup = " + this.pSetup);this.pSetup = value;}
			}
		}
		catch(Exception e)
		{
			DebugLog.log("D", "15557 Failed to get Scheme Params");
		}
		
		Hashtable<String, String> params = null;
		
		try
		{
			Intent intent  = getIntent();
			Bundle extras = intent.getExtras();
			
			// A missing pSetupForce extra throws here, and the catch keeps the current pSetup.
			if(!extras.get("pSetupForce").equals("") && !extras.get("pSetupForce").equals(null))
			{
				Log.d("D","15557 force pSetup from intent Extra = " + extras.get("pSetupForce").toString());
				this.pSetup = extras.get("pSetupForce").toString();
			}
		}
		catch(Exception e)
		{
			DebugLog.log("D", "15557 Failed to get psetup from intent Extras Params");
		}
				
  		String defaultAndroidUrl = serverName + "/default_android.php?";
  		if (!defaultAndroidUrl.startsWith("http://"))
  			defaultAndroidUrl = "http://" + defaultAndroidUrl;
  		String javascriptVersion = ApplicationUpdate.getInstance().getJavascriptVersion();
  		
		int androidVersion = Integer.parseInt(getString(R.string.brasaViaVersion));
		try
		{
			DebugLog.log("D", "19588 token before fail = " + (map.get("token") != null ? "<hidden>" : null));
			token = map.get("token");
			// defaultParams here is the table from the previous call. When none exists yet, the
			// put throws and is skipped.
			defaultParams.put("token", URLEncoder.encode(map.get("token")));
		}
		catch(Exception e)
		{
			DebugLog.log("D", "19588 couldn't put token in default Param");
		}
		// The request carries token, pSetup, script version, app version, screen size and package.
		// A null token is written as the text null.
		defaultAndroidUrl += String.format("token=%s&pSetup=%s&action=message&version=%s&isAndroid=%d&screenSize=%dx%d&packageId=%s&isXcode=1", 
				token, pSetup, javascriptVersion, androidVersion, screenWidth, screenHeight, applicationId);
		
		DebugLog.log("D", "readDefaultParams default android url: " + defaultAndroidUrl.replaceFirst("token=[^&]*", "token=<hidden>"));
		
		String defaultPar = "";

		// Fetched only while online.
		if(online)
			defaultPar = WebUtil.readUrl(defaultAndroidUrl);

		DebugLog.log("D", "defaultParams defaultPar" + defaultPar);
		String lastDefaultParamsFileName = localStorage + "default_params.txt";
		// An empty reply falls back to the cached file, and that file's content is fetched again
		// if it is empty too.
		if(defaultPar.equals("")) 
		{ DebugLog.log("D", "defaultParams Orrin 1");
			File lastDefaultParamsFile = new File(lastDefaultParamsFileName);
			if (lastDefaultParamsFile.exists())
			{ DebugLog.log("D", "defaultParams Orrin 2");
				defaultPar = HelperFileUtil.readFile(lastDefaultParamsFileName); 
				
				if(defaultPar.equals("")) 
				{ DebugLog.log("D", "defaultParams Orrin 3");
					if(online)
					{ DebugLog.log("D", "defaultParams Orrin 4");
						defaultPar = WebUtil.readUrl(defaultAndroidUrl); 
						if(defaultPar.equals("")) 
						{ DebugLog.log("D", "defaultParams Orrin 5");
							AlertDialog.Builder builder = new AlertDialog.Builder(myAppContext);
							builder.setMessage(Translator.getInstance().noServer)
							.setCancelable(false)
							.setPositiveButton(Translator.getInstance().confirmExit, new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{			
									BrasaVia.this.finish();			
								}
							});
							builder.create().show();
						}
						else
						{ DebugLog.log("D", "defaultParams Orrin 6");
							InputStream is;
							FileOutputStream fos;
							// so next time it works even offline
							try {
								is = new ByteArrayInputStream(defaultPar.getBytes());
								fos = new FileOutputStream(lastDefaultParamsFileName);
								HelperFileUtil.writeFile(is, fos);
							} catch (FileNotFoundException e) {
								
								e.printStackTrace();
							}
							
						}
					}
					else
					{ 
						DebugLog.log("D", "defaultParams Orrin 7");
						AlertDialog.Builder builder = new AlertDialog.Builder(myAppContext);
						builder.setMessage(Translator.getInstance().noServer)
						.setCancelable(false)
						.setPositiveButton(Translator.getInstance().confirmExit, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{			
								BrasaVia.this.finish();			
							}
						});
						builder.create().show();
					}
				}
			
				DebugLog.log("D", "readDefaultParams: " + lastDefaultParamsFileName + " content: " + defaultPar);
			}
			else
			{ 
				DebugLog.log("D", "readDefaultParams: " + lastDefaultParamsFileName + " not exists");				 
			}
		}
		else
		{
			// cache the default params so they can be read offline
			InputStream is;
			FileOutputStream fos;
			try {
				is = new ByteArrayInputStream(defaultPar.getBytes());
				fos = new FileOutputStream(lastDefaultParamsFileName);
				HelperFileUtil.writeFile(is, fos);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
		try
		{
		// Any non-empty content is written to the cache again before it is parsed.
		if((defaultPar != null) && !defaultPar.equals(""))
		{
			InputStream is;
			FileOutputStream fos;
			try {
				is = new ByteArrayInputStream(defaultPar.getBytes());
				fos = new FileOutputStream(lastDefaultParamsFileName);
				HelperFileUtil.writeFile(is, fos);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			params = BrasaViaUtil.getParams(defaultPar);

			String subPath = params.get("subPath");
			
			if (subPath == null)
				version = "";
			else
			{
				try
				{
					subPath = URLDecoder.decode(subPath, Charset.defaultCharset().displayName());
				}
				catch (UnsupportedEncodingException e)
				{
					DebugLog.log("D", e.getMessage());
				}
				DebugLog.log("D", "defaultParms version: " + subPath);
				version = subPath;
				DebugLog.log("D", "version: " + version);
			}
			
			DebugLog.log("D", "defaultParms 1 pageWidth: " + pageWidth + " /pageHeight: " + pageHeight);
			String pageWidthString = params.get("ipadFrameWidth");

			// UA and the second account are replaced by each reply's values, or null when a reply
			// lacks them.
			UA = params.get("googleAnalyticsAccount");
			UATecnavia = params.get("googleAnalyticsAccountTecnavia");
			if(UA != null)
			{
				if(this.applicationId.contains("amazon"))
				{
					if(BrasaViaUtil.isTablet())
					{
						gaBreakout = "KindleFire";
					}
					else
					{
						gaBreakout = "KindlePhone";
					}
				}
				else
				{
					if(BrasaViaUtil.isTablet())
					{
						gaBreakout = "Android";
					}
					else
					{
						gaBreakout = "AndroidPhone";
					}
				}
			}
			
			remp = params.get("rempAccount");
			
			DebugLog.log("D", "defaultParams googleAnalyticsAccount: " + UA + " and remp account " + remp);
			// The page size becomes 0 when the reply lacks ipadFrameWidth or ipadFrameHeight.
			pageWidth = 0;
			if (pageWidthString != null)
			{
				pageWidth = Integer.parseInt(pageWidthString);
			}
			else
			{
				DebugLog.log("D", "defaultParams ipadFrameWidth empty");
			}
     	
			String pageHeightString = params.get("ipadFrameHeight");
			pageHeight = 0;
			if (pageHeightString != null)
			{
				pageHeight = Integer.parseInt(pageHeightString);
			}
			else
			{
				DebugLog.log("D", "defaultParams ipadFrameHeight empty");
			}

			DebugLog.log("D", "defaultParms 2 pageWidth: " + pageWidth + " /pageHeight: " + pageHeight);
				
			slotWidth = pageWidth;
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Translator.getInstance().noServer)
			.setCancelable(false)
			.setPositiveButton(Translator.getInstance().confirmExit, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{			
					BrasaVia.this.finish();			
				}
			});
			builder.create().show();
			params = new Hashtable<String, String>();
		}
		
		DebugLog.log("D", "readDefaultParams return params: " + params);
		
		defaultParams = params;
	
		mySplashAd = null;
		// A splash ad exists only when adv is present. Its duration defaults to 5000, and an
		// invalid value keeps that default.
		if(defaultParams.containsKey("adv"))
		{
		String adv;
		if(defaultParams.get("adv") == null)
		{adv = "";}
		else
		{adv = defaultParams.get("adv");}	
	String advUrl;		
		if(defaultParams.get("advUrl") == null)
		{advUrl = "";}
			else
			{advUrl = defaultParams.get("advUrl");}	

		int advd = 5000;
		try
		{
			if(defaultParams.get("advduration") != null)
			{advd = Integer.parseInt(defaultParams.get("advduration"));}
		}
		catch(Exception e)
			{}

		
		mySplashAd = new SplashAd( adv ,
				 advUrl, advd);
		}
		
				Log.d("D", "123654789 checking psetup time  from action message = " + defaultParams.get("pSetupTime"));	
				Log.d("D", "123654789 checking psetup time  storage= " + prefs.getString("pSetupTime", "0"));	
				// On the first run, when the stored pSetupTime is 0, the server's time is stored,
				// the first setup is marked, and the default URL is remembered for onResume.
				if(Integer.parseInt(prefs.getString("pSetupTime", "0")) == 0)
				{
					// first run: remember the current setup time and the url used
					prefs.edit().putString("pSetupTime", defaultParams.get("pSetupTime")).apply();
					prefs.edit().putString("firstTimeForPSeetup", "true").apply();
					prefs.edit().putString("defaultAndroidUrl", defaultAndroidUrl).apply();
				}
				
		// a newer setup on the server restarts the main activity
		if(Integer.parseInt(defaultParams.get("pSetupTime")) > Integer.parseInt(prefs.getString("pSetupTime", "0")))
		{
			// A newer server time is saved before the reload. A missing or non-numeric pSetupTime
			// throws before this point; the catch logs it and params is still returned.
			prefs.edit().putString("pSetupTime", defaultParams.get("pSetupTime")).commit();
			Log.d("D", "1236547891 PSETUP TIME HAS CHANGED. RESTART APP");
		        reloadMainActivity(); 
		}
	}
	catch(Exception e)
	{
		Log.d("D", "Bad Problems with default Params not being Set OLD PSETUP TIME CRASH " + e);
	}
		return params;
	}
	  
	/**
	 * Wraps value in double quotes and escapes control characters, quotes, backslash, angle
	 * brackets, "&" and the two line separators as six-character backslash-u escapes, so the
	 * literal cannot close its string or the page's script block.
	 */
	private static String toJsStringLiteral(String value)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
	
	/**
	 * Confirms lun with the given status; callers here pass true when the request failed.
	 */
	public void confirmToJavascript(String lun, boolean status)
	{
		if (!haltJSConfirm)
		{	    
			// send back feedback
			String confirm = String.format("xc_msg_process_finished(%s,%b);", lun, status);
	
			DebugLog.log("confirmToJavascript", confirm);
			executeJavascript(confirm);
		}
	}
	
	public Hashtable<String, String> refreshLayoutForPSetup(String pSetup, String machine) throws UnsupportedEncodingException {
		Hashtable<String, String> defaultParams = new Hashtable<String, String>();
		// Only the machine name is URL-encoded. pSetup and the other values are inserted as they
		// are. Integer.parseInt throws NumberFormatException if the brasaViaVersion resource is
		// not numeric.
		String url="http://"+URLEncoder.encode(machine, "UTF-8")+"/default_android.php?pSetup="+pSetup+"&action=message&version="+ApplicationUpdate.getInstance().getJavascriptVersion()+"&layoutversion=&isAndroid="+Integer.parseInt(this.getString(R.string.brasaViaVersion))+"&hash=&email=&notify_edition_published=&MACHINEID="+BrasaViaUtil.getMachineId()+"&packageId="+applicationId;
    	DebugLog.log("REFRESH_LAYOUT",url);
		// The read blocks the calling thread.
		String defaultPar = WebUtil.readUrl(url);
		
		DebugLog.log("D","defaultParams url"+defaultPar);
			
		defaultParams= BrasaViaUtil.getParams(defaultPar);
		
		// keep the raw layout response in the web view's local storage
		DebugLog.log("D","defaultParams xc_localStorageX_setItem('store_"+pSetup+"', '"+defaultPar+"');");
		// The raw reply is URL-encoded before it goes into the script, so quotes in it cannot end
		// the string.
		executeJavascript("xc_localStorageX_setItem('store_"+pSetup+"', '" + URLEncoder.encode(defaultPar) + "');");

		
		return defaultParams;
	}
	
	
	/**
	 * Maps progress from 0 to 1000 onto a page index with rounding: 20 pages at 525 give 10.5,
	 * rounded to 11. The page is then asked for that section.
	 */
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
		
		DebugLog.log("D","onProgressChanged "+progress);
		
		int pageNum= Math.round((float)pages.length*progress/1000f);
		
		String script="xcj_getCatLocalSection("+pageNum+");";
		
			executeJavascript(script);		
		}

	public void onStartTrackingTouch (SeekBar seekBar){
	}
		
	/**
	 * On release, scrolls to the index with truncation: 20 pages at 525 give page 10.
	 */
	public void onStopTrackingTouch (SeekBar seekBar){
		
			int pageNum= (int) ((float)pages.length*seekBar.getProgress()/1000f);
			
			DebugLog.log("D","onProgressChanged "+seekBar.getProgress()+" "+pageNum);
			
			scrollToPageId(pageNum);
			}

		public void closeSeekBar(View v){
			mySeekBarViewController.hideBar();
		}
	
	/**
	 * Loads directly, so call it on the main thread.
	 */
	public void loadUrl(String url) {
		myWebView.loadUrl(url);
	}
	
	/**
	 * Clears every slot view, since -1 matches no page.
	 */
	public void onLowMemory(){
		DebugLog.log("D","Low Memory ...");
		clearPageViewsOnLowMemory();
	}

	public void showOfflineMessage(){
	
		executeJavascript("showOfflineMessage();");
	}
	
	/**
	 * Builds the list of saved issues as "edition - date", with the date formatted per language:
	 * English as month/day/year, French and German with a weekday. With issues and
	 * showIssuesOnDevice, a single-choice dialog opens the chosen issue through
	 * xc_setNewspaperAndRead. With no issues, a dialog offers only to exit. With issues but
	 * showIssuesOnDevice false, nothing is shown.
	 */
	public void showOfflineMenu(boolean showIssuesOnDevice) {

    	
    	DebugLog.log("D", "Brasavia.showOfflineMenu reached showIssues="+showIssuesOnDevice);
        items = new ArrayList<String>();
        // the place in savedIssues of each item, as an issue without a field gets none
        final ArrayList<Integer> itemIssues = new ArrayList<Integer>();
        this.savedIssues=getSavedIssues();
        if(savedIssues !=null){
        	DebugLog.log("D", "BrasaVia.showOfflineMenu savedIssues != null, "+savedIssues.toString()+" length="+savedIssues.length());
            int length = savedIssues.length();
        	for(int i=0;i<length;i++){
        		try {
        			JSONObject savedIssue = savedIssues.getJSONObject(i);
            	  	DebugLog.log("D", "BrasaVia.showOfflineMenu got savedIssue "+savedIssue.toString()+" i="+i);

        			if(savedIssue!=null){
        				if(savedIssue.getString("paper")!=null){
        					if(savedIssue.getString("issue")!=null){
        						
        						String date=savedIssue.getString("issue");
        						
        						if (getResources().getString(R.string.language).equalsIgnoreCase("english")){
        							// issue is "yyyyMMdd", which English shows as "MM/dd/yyyy".
        							date=date.substring(4, 6)+"/"+date.substring(6, 8)+"/"+date.substring(0, 4);
        						}else if (getResources().getString(R.string.language).equalsIgnoreCase("french")) {
        							
        							String americanDate = date.substring(4, 6)+"/"+date.substring(6, 8)+"/"+date.substring(0, 4);
        							
        							try {
        								Format formatter = new SimpleDateFormat("EEEE", Locale.FRENCH);
        								// new Date(String) parses the US form to get the weekday;
        								// if that fails, the date shows as "dd.MM.yyyy" without
        								// it.
        								String weekday = formatter.format(new Date(americanDate));
        								
        								
        								date=weekday+" "+date.substring(6, 8)+"."+date.substring(4, 6)+"."+date.substring(0, 4);				
        							}catch(java.lang.Exception ex){
        								date=date.substring(6, 8)+"."+date.substring(4, 6)+"."+date.substring(0, 4);
        							}
        							
        						}else if (getResources().getString(R.string.language).equalsIgnoreCase("german")) {
        							
        							String americanDate = date.substring(4, 6)+"/"+date.substring(6, 8)+"/"+date.substring(0, 4);
        							
        							try {
        								Format formatter = new SimpleDateFormat("EEEE", Locale.GERMAN);
        								String weekday = formatter.format(new Date(americanDate));
        								
        								
        								date=weekday+" "+date.substring(6, 8)+"."+date.substring(4, 6)+"."+date.substring(0, 4);				
        							}catch(java.lang.Exception ex){
        								date=date.substring(6, 8)+"."+date.substring(4, 6)+"."+date.substring(0, 4);
        							}
        							
        						}else
        							date=date.substring(4, 6)+"/"+date.substring(6, 8)+"/"+date.substring(0, 4);
        							
        						String issueAsString=savedIssue.getString("edition")+" - "+date;
        						items.add(issueAsString);
        						itemIssues.add(i);
        					}
        				}
        			}
        			
        		} catch (JSONException e) {
        			DebugLog.log("D", "BrasaVia.showOfflineMenu JSONException when parsing savedIssues i="+i);
        			e.printStackTrace();
        		}
        	}
        }

        
    	DebugLog.log("D", "BrasaVia.showOfflineMenu items.size="+items.size());
    	
        if(items.size()>0 && showIssuesOnDevice){
        	DebugLog.log("D", "BrasaVia.showOfflineIssues got inside items size check, building dialog");
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		selectedItem = items.get(0);
    		itemIndex=0;
    		
    		builder.setTitle(Translator.getInstance().offlineIssues);
    		builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), 0,
    		   new DialogInterface.OnClickListener() {

    		       public void onClick(DialogInterface dialog, int item) {
    	        	   // A choice out of range falls back to the first item.
    	        	   if(item>=items.size()){
    	        		   item=0;
    	        	   }
    		           itemIndex = item;
    		           selectedItem = items.get(item);
    		           
    		       }
    		});

    		
    		   builder.setPositiveButton(Translator.getInstance().confirmOK, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface arg0, int arg1) {
    	        	   
    		        	    try {
    		        	    	// itemIndex indexes the items shown; itemIssues maps it to savedIssues.
    		        	    	JSONObject issueToLoad = (JSONObject) savedIssues.get(itemIssues.get(itemIndex));
    		        	    	
    		        	    	String script="javascript: xc_setNewspaperAndRead('"+BrasaVia.this.getString(R.string.pSetup)+"','"+BrasaViaUtil.getMachineId()+"','"+issueToLoad.getString("issue")+"','"+issueToLoad.getString("edition")+"','"+issueToLoad.getString("paper")+"')";
    		        			
    		        			executeJavascript(script);
    		        	    	
    		        	    } catch (JSONException e) {
    		        	    	
    		        	    }
    	        	     
    	           }
    	     });
    		   
    		   builder.setNegativeButton(Translator.getInstance().confirmCancel, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface arg0, int arg1) {
    	           }
    	     }).setCancelable(true);
    		
    		AlertDialog offlineMenu = builder.create();
    		offlineMenu.show();
        }else if(items.size()==0){
        	DebugLog.log("D", "BrasaVia.showOfflineIssues got items.size = 0, showing no issues saved dialog");
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(Translator.getInstance().offlineNoIssues);
    		
    		builder.setPositiveButton(Translator.getInstance().confirmExit, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface arg0, int arg1) {
    	        	   finish();
    	        	   
    	           }
    	     });
    		
    		AlertDialog offlineMenu = builder.create();
    		offlineMenu.show();
    		
        }


	}
	
    /**
     * Lists the rows of the databases table in database.db, newest issue first, as objects with
     * edition, issue and paper. Each issue's own database is opened to query its pages table. An
     * exception ends the whole scan and keeps the issues read so far.
     */
    private JSONArray getSavedIssues(){

    	DebugLog.log("D", "BrasaVia.getSavedIssues reached");
		JSONArray savedIssues=new JSONArray();
		SQLiteDatabase myDB = null; 
		try {
			

			myDB = SQLiteDatabase.openDatabase(localStorage+"database.db", null, SQLiteDatabase.OPEN_READONLY); 
			Cursor cursor= myDB.rawQuery("SELECT * FROM databases ORDER BY db_issue DESC", null);

			if (cursor.moveToFirst()) {
				
				int dbFilenameIndex = cursor.getColumnIndex("db_filename");
				int dbEditionIndex = cursor.getColumnIndex("db_edition");
				int dbIssueIndex = cursor.getColumnIndex("db_issue");
				int dbPaperIndex = cursor.getColumnIndex("db_paper");
 
			   do {


				   JSONObject singleIssue=new JSONObject();
				   
					String edition="";
					String issue="";
					String paper="";
					
					if(dbEditionIndex != -1){
						edition=cursor.getString(dbEditionIndex);
					}
					
					if(dbIssueIndex != -1){
						issue=cursor.getString(dbIssueIndex);
					}
					
					if(dbPaperIndex != -1){
						paper=cursor.getString(dbPaperIndex);
					}
					
					if(dbFilenameIndex != -1){
						String issueDbPath = localStorage+cursor.getString(dbFilenameIndex);
						
						
						// Each per-issue database is opened only to check that it has a pages
						// table, and closed again.
						SQLiteDatabase paperDb = SQLiteDatabase.openDatabase(issueDbPath, null, SQLiteDatabase.OPEN_READONLY); 
						Cursor pagesCursor= paperDb.rawQuery("SELECT filename FROM pages WHERE 1 ORDER BY pages.edition,pages.page limit 1", null);

						pagesCursor.moveToFirst();
						pagesCursor.close();
						paperDb.close();
						
					}

					singleIssue.put("edition", edition);
					singleIssue.put("issue", issue);
					singleIssue.put("paper", paper);
					
					savedIssues.put(singleIssue);

			  }while (cursor.moveToNext());
			}
			cursor.close();
			myDB.close();
		} catch (Exception sqle) {
        	DebugLog.log("D", "Exception in BrasaVia.getSavedIssues");
			if (myDB != null) {
				myDB.close();
			}

			sqle.printStackTrace();
		}
		
    	DebugLog.log("D", "BrasaVia.getSavedIssues returning");

		return savedIssues;
    	
    }
    
    /**
     * Clears every slot view.
     */
    public void clearPageViewsOnLowMemory(){
    	DebugLog.log("D", "BrasaVia.clearPageViewsOnLowMemory reached with no pageview passed");
		clearPageViewsOnLowMemory(-1);
    }
    

    /**
     * Clears every slot view except the one showing pageId, then requests garbage collection.
     */
    public void clearPageViewsOnLowMemory(int pageId){
    	DebugLog.log("D", "BrasaVia.clearPageViewsOnLowMemory reached with pageview passed");
        try {
        	for(int x=midResView.getChildCount();x>=0; x--){
        		DebugLog.log("D", "BrasaVia.clearPageViewsOnLowMemory calling x="+x);
        		if(midResView.getChildAt(x) instanceof PageView){

        			PageView pvMid = (PageView) midResView.getChildAt(x);
        			
        			if(pvMid.pageId != pageId){
        				DebugLog.log("D", "BrasaVia.clearPageViewsOnLowMemory Clearing pageview at index "+x);
        				pvMid.clearOnLowMemory();
        			}
        			
        			
        		}
        	   }
	        System.gc();
        } catch (Exception ex) {
        	
        	DebugLog.log("D", "Exception in BrasaVia.clearPageViewsOnLowMemory");
        	ex.printStackTrace();
        }
    }
    
    /**
     * Shows the splash ad once. splashAdShown is static, and restartApplication clears it.
     */
    public void showSplashAdv(){
    	if(mySplashAd!=null && !splashAdShown){
    		mySplashAd.show();
    		splashAdShown=true;
    	}
    }
    
    /**
     * Stores a network value in both settings files and as networkSaved, then tells the page. A
     * non-empty forcedNetworkValue in the option page settings overrides the argument.
     */
    public static void changeNetwork(int networkVar) {
    	
    	UserSettings userSettings = new UserSettings(myAppContext2);
    	UserSettings optionUserSettings = new UserSettings(myAppContext2, "optionpagesettings.txt");
    	DebugLog.log("D", "2189 Forced Network Value is 1 : " +optionUserSettings.readSetting("forcedNetworkValue"));
    	if ((optionUserSettings.readSetting("forcedNetworkValue")!= null) && !optionUserSettings.readSetting("forcedNetworkValue").isEmpty()){
        	DebugLog.log("D", "2189 Forced Network Value is 2: "+optionUserSettings.readSetting("forcedNetworkValue"));
    		String forcedNetwork = optionUserSettings.readSetting("forcedNetworkValue");
    		networkVar = Integer.parseInt(forcedNetwork);
    	}
    	DebugLog.log("D", "2189 USET Before = "+userSettings.readSetting("network"));
    	userSettings.saveSetting("network", Integer.toString(networkVar));
    	optionUserSettings.saveSetting("network", Integer.toString(networkVar));
    	optionUserSettings.saveSetting("networkSaved", Integer.toString(networkVar));
    	DebugLog.log("D", "2189 USET After = "+userSettings.readSetting("network"));
    	executeJavascript("xc_refreshNetworkSetting(" + networkVar + ")");

	}
    
    /**
     * Clears any forced value, then sends the saved network again, or the plain network setting
     * when none was saved. A non-numeric value throws, which onResume catches.
     */
    public static void changeNetwork() {
    	
    	UserSettings userSettings = new UserSettings(myAppContext2);
    	UserSettings optionUserSettings = new UserSettings(myAppContext2, "optionpagesettings.txt");
    	// Clears the forced value that changeNetwork(int) reads above.
    	optionUserSettings.saveSetting("forcedNetworkValue", "");
    	if ((optionUserSettings.readSetting("networkSaved")!= null) && !optionUserSettings.readSetting("networkSaved").isEmpty()){
    		String refreshnetworkSetting = optionUserSettings.readSetting("networkSaved");
        	executeJavascript("xc_refreshNetworkSetting(" + Integer.parseInt(refreshnetworkSetting) + ")");
    	}
    	else {
    		String refreshnetworkSetting = optionUserSettings.readSetting("network");
        	executeJavascript("xc_refreshNetworkSetting(" + Integer.parseInt(refreshnetworkSetting) + ")");
    	}
	}
 
	
	/**
	 * Preferences named after the class, "BrasaVia".
	 */
	public SharedPreferences getBrasaViaPreferences() {
	    return getSharedPreferences(
	    		BrasaVia.class.getSimpleName(), Context.MODE_PRIVATE);
	   }


	
	/**
	 * Version code of the installed package. A missing package is rethrown as a RuntimeException.
	 */
	public static int getAppVersion(Context context) {
		try 
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{ 
			throw new RuntimeException("Could not get package name: " + e);
		}
	}	


	
	/**
	 * Writes a copy of src with every page's rotation set to 0 and returns its path: "page.pdf"
	 * gives "page_rotated.pdf". src must end in a four-character extension such as ".pdf".
	 */
	public static String manipulatePdf(String src) throws IOException, DocumentException {

		String pathToUse=src.substring(0, src.length()-4);

		pathToUse=pathToUse+"_rotated.pdf";


		// reset the rotation of every page
		PdfReader reader = new PdfReader(src);
		int n = reader.getNumberOfPages();
		PdfDictionary page;
		for (int i = 1; i <= n; i++) {
			page = reader.getPageN(i);
			page.put(PdfName.ROTATE, new PdfNumber(0));
		}
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream( pathToUse));
		stamper.close();
		reader.close();
		return pathToUse;
	}


	/**
	 * Saves the zip named by toLoad as archive.zip in the folder that localUrl names under
	 * dataStorage, without localUrl's first character, so "/p1/" gives dataStorage +
	 * "p1/archive.zip". A target outside dataStorage is refused and the exception only printed.
	 * Returns the target path in both cases.
	 */
	public String downloadZippedImages(String toLoad, String localUrl) {
    	DebugLog.log("D", "downloadZippedImages reached toLoad="+toLoad);

    	try {
			 toLoad= URLDecoder.decode(toLoad, Charset.defaultCharset().displayName());
			 localUrl= URLDecoder.decode(localUrl, Charset.defaultCharset().displayName());
		} catch (Exception e) {
			e.printStackTrace();
		}

    	DebugLog.log("D", "downloadZippedImages localUrl="+localUrl);
    	DebugLog.log("D", "downloadZippedImages toLoad="+toLoad);
		
		try {
			String target = dataStorage+localUrl.substring(1)+"archive.zip";
			if (!isInsideFolder(dataStorage, target)) {
				throw new IOException("Path outside data storage: " + target);
			}
			WebUtil.saveUrl(target, toLoad,localTempFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return dataStorage+localUrl.substring(1)+"archive.zip";
	}

	/**
	 * Drains the zip queue on the calling thread. Each request is downloaded here, and then a new
	 * thread extracts the archive and asks the page to insert a row in its images table for each
	 * text, graph or low image. Only the last row carries the lun, so the request finishes after
	 * it. An archive that gives no file list finishes the request with true.
	 */
	public void checkIfZippedImagesDownloadQueueIsEmpty(){
		if (zippedImagesDownloadQueue.isEmpty()==false){
			while (zippedImagesDownloadQueue.isEmpty()==false){

				final String url = zippedImagesDownloadQueue.removeFirst();
				DebugLog.log("D", "DownloadTaskQueueDebug downloadQueueThread processing request for "+url);

				String stringParams = url.substring(url.indexOf("?")+1);
				DebugLog.log("stringParams", stringParams);
				final Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);

				downloadZippedImages(params.get("toLoad"), params.get("localUrl"));

				DebugLog.log("D", "DownloadTaskQueueDebug finished downloadZippedImages for "+url);

				Thread t = new Thread(){
					@Override
					public void run() {
						DebugLog.log("D", "DownloadTaskQueueDebug (extract thread) starting zip extraction for "+url);

						extractZippedImages(URLDecoder.decode(params.get("localUrl")),params.get("pageId"), params.get("lun"));

						DebugLog.log("D", "DownloadTasKQueueDebug (extract thread) finished zip extraction for "+url);

					};
					public void extractZippedImages(String localUrl, String pageId, String lun ) {

						ArrayList<String> imageFiles = BrasaViaUtil.getFileListAndExtractAll(dataStorage+ localUrl+"archive.zip", dataStorage, localStorage);
						DebugLog.log("D", "extractZippedImages ciao"+imageFiles);


						if (imageFiles!=null) {
							Iterator<String> iter = imageFiles.iterator();
							final BitmapFactory.Options options= new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							while (iter.hasNext()) {
								String fileName=iter.next();
								String type="";
								// Sizes default to 100 by 100. PDFs are not decoded; other images
								// are decoded for bounds only, which reads their size without
								// loading pixels.
								int outWidth=100, outHeight=100;
								if (!fileName.endsWith("pagetext.pdf")) {
									BitmapFactory.decodeFile(dataStorage+localUrl+fileName,options);
									outWidth=options.outWidth;
									outHeight=options.outHeight;
								}


								DebugLog.log("D", "extractZippedImages fileName="+fileName + " outWidth="+outWidth+" outHeight="+outHeight);
								// Text files (the PDF or text.gif) map to LT, graph.jpg to LG and
								// low.jpg to LL; other files get no row.
								if (fileName.endsWith("pagetext.pdf")||fileName.endsWith("text.gif"))
									type="LT";
								else if (fileName.endsWith("graph.jpg"))
									type="LG";
								else if (fileName.endsWith("low.jpg"))
									type="LL";

								if (type.compareTo("")!= 0){
									// Values pass through sqlText, which doubles single quotes,
									// and the whole statement through jsText, since it is placed
									// in a double-quoted script string.
									String query=String.format("INSERT INTO images (pageId, type, base64image, sizeX, sizeY) VALUES ('%s', '%s', '%s', '%s', '%s')", sqlText(pageId),type,sqlText("."+localUrl+fileName), outWidth, outHeight);

									DebugLog.log("D", "extractZippedImages2 pageId "+pageId + " type "+type+" base64image ."+localUrl+fileName);

									// only the last image carries the lun, so the page finishes after it
									String tmp=String.format("xc_insertImage(\"%s\", '%s');",jsText(query),jsText(iter.hasNext() ? "":lun));
									DebugLog.log("extractZippedImages", tmp);
									executeJavascript(tmp);
									DebugLog.log("extractZippedImages", query);

								}
								else
									DebugLog.log("extractZippedImages", "extractZippedImages imageType==''");

							}
							DebugLog.log("extractZippedImages", "extractZippedImages imageFiles==null");
						}
						else {
							String tmp=String.format("xc_msg_process_finished('%s',true); xc_ajax_process_finished('%s',true);", jsText(lun),jsText(lun));
							executeJavascript(tmp);
							DebugLog.log("extractZippedImages", "extractZippedImages hola imageFiles==null");
						}
					}
				};
				t.setName("ExtractZippedImagesThread");
				t.start();
				DebugLog.log("D", "DownloadTaskQueueDebug started thread to extract zip for "+url);
			}

		}

	}

	/**
	 * Drains the multi-zip queue with one new thread per request. Each thread parses "name" +
	 * "pageID" + "number" pairs from filenamesPlusPageId, records each name's id in pItemsId, and
	 * downloads the archive into the files folder. The addPagesToDatabase callback then receives
	 * the pages and the lun.
	 */
	public void checkIfMultiZipDownloadQueueIsEmpty(){
		if(!multiZippedImagesDownloadQueue.isEmpty()){
			while (!(multiZippedImagesDownloadQueue.isEmpty())){
				final String url = multiZippedImagesDownloadQueue.removeFirst();
				// Get the file from the web
				new Thread(new Runnable() {

					@Override
					public void run() {
						String baseLocalUrl;
						String filenamesPlusPageId;
						String lun;
						Log.d("D","multiZippedImagesDownloadQueue download 1");
						Log.d("D","multiZippedImagesDownloadQueue download url = "+url);

						String stringParams = url.substring(url.indexOf("?")+1);
						Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);
						String toLoad = URLDecoder.decode(params.get("toLoad"));
						baseLocalUrl = params.get("baseLocalUrl");
						filenamesPlusPageId = params.get("filenamesPlusPageId");
						lun = params.get("lun");

						// the archive is downloaded under a random name into the app files directory
						String zipLocalUrl = baseLocalUrl.concat(String.valueOf(Math.random())+"-multizipDownload.zip");
						String filesDir = getFilesDir().toString();
						String zipFile = filesDir.concat(zipLocalUrl);
						String unzipFolder = filesDir.concat(baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url urlToDownload = "+toLoad+" baseLocalUrl = "+baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url zipLocalUrl = "+zipLocalUrl+" zipFile = "+zipFile);
						Log.d("D","multiZippedImagesDownloadQueue download url filenamesPlusPageId = "+filenamesPlusPageId);
						Log.d("D","multiZippedImagesDownloadQueue download url lun = "+lun);

						String[] pItemStringArray;
						String[] splitNameNumber;
						ArrayList<pageItem> pItems = new ArrayList<pageItem>();
						pageItem toAdd;
						String name;
						int pageId;
						pItemStringArray = filenamesPlusPageId.split(",");
						for(int i = 0; i<pItemStringArray.length; i++) {
							// "a.jpgpageID12" splits into "a.jpg" and "12". A pair without
							// "pageID" throws and ends this thread.
							splitNameNumber = pItemStringArray[i].split("pageID");//two elements
							name = splitNameNumber[0];
							pageId = Integer.parseInt(splitNameNumber[1]);
							toAdd = new pageItem(pageId, name);
							pItems.add(toAdd);
							Log.d("D","multiZippedImagesDownloadQueue download url filename = "+name+" id = "+pageId);

							pItemsId.put(name, String.valueOf(pageId));
						}

						DownloadFileParams mDownloadFileParams = new DownloadFileParams(toLoad, zipFile, "1");
						DownloadFileTask downloadFile = new DownloadFileTask(Translator.getInstance().loading);
						downloadFile.registerCallback(new addPagesToDatabase(filenamesPlusPageId, unzipFolder, lun));
						downloadFile.execute(mDownloadFileParams);
					}
				}).start();
			}
		}

	}

	/**
	 * Starts a thread that takes one request at a time from the queues, zip queue first, sleeps 10
	 * seconds after each, and ends once both queues are empty.
	 */
	public void startDownloadQueueThread(){
		DebugLog.log("D","DownloadTaskQueueDebug startDownloadQueueThread reached");
		downloadQueueThread = new Thread() {
			@Override
			public void run() {
				DebugLog.log("D","DownloadTaskQueueDebug downloadTaskQueue.run reached");
				while (!zippedImagesDownloadQueue.isEmpty() || !multiZippedImagesDownloadQueue.isEmpty()) {
					if (!zippedImagesDownloadQueue.isEmpty()) {
						final String url = zippedImagesDownloadQueue.removeFirst();
						DebugLog.log("D","DownloadTaskQueueDebug downloadQueueThread processing request for "+url);

						String stringParams = url.substring(url.indexOf("?")+1);
						DebugLog.log("stringParams", stringParams);
						final Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);

						downloadZippedImages(params.get("toLoad"), params.get("localUrl"));

						DebugLog.log("D","DownloadTaskQueueDebug finished downloadZippedImages for "+url);

						Thread t = new Thread(){
							@Override
							public void run() {
								DebugLog.log("D","DownloadTaskQueueDebug (extract thread) starting zip extraction for "+url);

								extractZippedImages(URLDecoder.decode(params.get("localUrl")),params.get("pageId"), params.get("lun"));

								DebugLog.log("D","DownloadTasKQueueDebug (extract thread) finished zip extraction for "+url);

							};
							public void extractZippedImages(String localUrl, String pageId, String lun ) {

								ArrayList<String> imageFiles = BrasaViaUtil.getFileListAndExtractAll(dataStorage+ localUrl+"archive.zip", dataStorage, localStorage);
								DebugLog.log("D","extractZippedImages ciao"+imageFiles);


								if (imageFiles!=null) {
									Iterator<String> iter = imageFiles.iterator();
									final BitmapFactory.Options options= new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									while (iter.hasNext()) {
										String fileName=iter.next();
										String type="";
										int outWidth=100, outHeight=100;
										if (!fileName.endsWith("pagetext.pdf")) {
											BitmapFactory.decodeFile(dataStorage+localUrl+fileName,options);
											outWidth=options.outWidth;
											outHeight=options.outHeight;
										}


										DebugLog.log("D","extractZippedImages fileName="+fileName + " outWidth="+outWidth+" outHeight="+outHeight);
										if (fileName.endsWith("pagetext.pdf")||fileName.endsWith("text.gif"))
											type="LT";
										else if (fileName.endsWith("graph.jpg"))
											type="LG";
										else if (fileName.endsWith("low.jpg"))
											type="LL";

										if (type.compareTo("")!= 0){
											String query=String.format("INSERT INTO images (pageId, type, base64image, sizeX, sizeY) VALUES ('%s', '%s', '%s', '%s', '%s')", sqlText(pageId),type,sqlText("."+localUrl+fileName), outWidth, outHeight);

											DebugLog.log("D","extractZippedImages2 pageId "+pageId + " type "+type+" base64image ."+localUrl+fileName);

											// only the last image carries the lun, so the page finishes after it
											String tmp=String.format("xc_insertImage(\"%s\", '%s');",jsText(query),jsText(iter.hasNext() ? "":lun));
											DebugLog.log("extractZippedImages", tmp);
											executeJavascript(tmp);
											DebugLog.log("extractZippedImages", query);

										}
										else
											DebugLog.log("extractZippedImages", "extractZippedImages imageType==''");

									}
									DebugLog.log("extractZippedImages", "extractZippedImages imageFiles==null");
								}
								else {
									String tmp=String.format("xc_msg_process_finished('%s',true); xc_ajax_process_finished('%s',true);", jsText(lun),jsText(lun));
									executeJavascript(tmp);
									DebugLog.log("extractZippedImages", "extractZippedImages hola imageFiles==null");
								}
							}
						};
						t.setName("ExtractZippedImagesThread");
						t.start();
						DebugLog.log("D","DownloadTaskQueueDebug started thread to extract zip for "+url);
					}
					else if  (!multiZippedImagesDownloadQueue.isEmpty()){

						DebugLog.log("D","multiZippedImagesDownloadQueue download 1");
						final String url = multiZippedImagesDownloadQueue.removeFirst();
						Log.d("D","multiZippedImagesDownloadQueue download url = "+url);

						String stringParams = url.substring(url.indexOf("?")+1);
						Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);
						String toLoad = URLDecoder.decode(params.get("toLoad"));
						String baseLocalUrl = params.get("baseLocalUrl");
						String filenamesPlusPageId = params.get("filenamesPlusPageId");
						String lun = params.get("lun");

						// the archive is downloaded under a random name into the app files directory
						String zipLocalUrl = baseLocalUrl.concat(String.valueOf(Math.random())+"-multizipDownload.zip");
						String filesDir = getFilesDir().toString();
						String zipFile = filesDir.concat(zipLocalUrl);
						String unzipFolder = filesDir.concat(baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url urlToDownload = "+toLoad+" baseLocalUrl = "+baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url zipLocalUrl = "+zipLocalUrl+" zipFile = "+zipFile);
						Log.d("D","multiZippedImagesDownloadQueue download url filenamesPlusPageId = "+filenamesPlusPageId);
						Log.d("D","multiZippedImagesDownloadQueue download url lun = "+lun);

						String[] pItemStringArray;
						String[] splitNameNumber;
						ArrayList<pageItem> pItems = new ArrayList<pageItem>();
						pageItem toAdd;
						String name;
						int pageId;
						pItemStringArray = filenamesPlusPageId.split(",");
						for(int i = 0; i<pItemStringArray.length; i++) {
							splitNameNumber = pItemStringArray[i].split("pageID");//two elements
							name = splitNameNumber[0];
							pageId = Integer.parseInt(splitNameNumber[1]);
							toAdd = new pageItem(pageId, name);
							pItems.add(toAdd);
							Log.d("D","multiZippedImagesDownloadQueue download url filename = "+name+" id = "+pageId);

							pItemsId.put(name, String.valueOf(pageId));
						}

						DownloadFileParams mDownloadFileParams = new DownloadFileParams(toLoad, zipFile, "1");
						DownloadFileTask downloadFile = new DownloadFileTask(Translator.getInstance().loading);
						downloadFile.registerCallback(new addPagesToDatabase(filenamesPlusPageId, unzipFolder, lun));
						downloadFile.execute(mDownloadFileParams);
					}
					try {
						Thread.sleep(10000);
					}
					catch (InterruptedException e) {
						DebugLog.log("D","DownloadTaskQueueDebug downloadTaskQueue's sleep was interrupted");
					}
				}
			}

			public String downloadZippedImages(String toLoad, String localUrl) {
				DebugLog.log("D","downloadZippedImages reached toLoad="+toLoad);
				try {
					toLoad = URLDecoder.decode(toLoad,Charset.defaultCharset().displayName());
					localUrl = URLDecoder.decode(localUrl,Charset.defaultCharset().displayName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				DebugLog.log("D","downloadZippedImages localUrl="+localUrl);
				DebugLog.log("D","downloadZippedImages toLoad="+toLoad);

				try {
					WebUtil.saveUrl(dataStorage+ localUrl.substring(1)+"archive.zip", toLoad, localTempFolder);
				} catch (IOException e) {
					e.printStackTrace();
				}

				return dataStorage+ localUrl.substring(1)+"archive.zip";
			};
		};
		downloadQueueThread.setName("DownloadQueueThread");
		downloadQueueThread.start();
	}

	/**
	 * True when the default preferences hold a value other than "false" under
	 * "validatedUserOnThisDay:" plus today's yyyyMMdd. Each call also removes yesterday's entry.
	 */
	public boolean checkUserValidationForASubscription(){

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String currentDate = sdf.format(new Date());
		String userValidation = PreferenceManager.getDefaultSharedPreferences(myAppContext).getString("validatedUserOnThisDay:"+currentDate, "false");

		// drop the previous day's validation entry
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		String yesterday = sdf.format(cal.getTime());
		Log.d("D","123456789 CHECKING YESTERDAY "+yesterday);
		PreferenceManager.getDefaultSharedPreferences(myAppContext).edit().remove("validatedUserOnThisDay:"+yesterday).commit();

		Log.d("D","123456789 CHECKING USER VALIDATION DATE validatedUserOnThisDay:"+currentDate);
		Log.d("D","123456789 CHECKING USER VALIDATION STRING "+userValidation);


		if (!userValidation.equals("false")){
			return true;

		}
		return false;
	}

	/**
	 * Fills numOfPagesInDb, pageNumbers and pageNames for the page slider from the issue database
	 * last loaded (dbToLoadFrom, or, when that was a zip, the database it unpacked beside itself).
	 * A page's id is its place, from 1, in the issue's order of pages (pages.edition, pages.page);
	 * it maps to its printed number (pages.page) and its edition's name (pages.edition). With no
	 * database, numOfPagesInDb stays -1.
	 */
	public void getPageNumbersInDb() {
		String dbFile = issueDatabaseFile(dbToLoadFrom);
		if (!new File(dbFile).isFile())
			return;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
		try {
			// Ids count rows in query order: rows (A,3) and (B,1), ordered by edition and then
			// page, give id 1 mapped to 3 and A, and id 2 mapped to 1 and B.
			Cursor cursor = db.rawQuery("SELECT page, edition FROM pages ORDER BY pages.edition, pages.page", null);
			int pageId = 0;
			while (cursor.moveToNext()) {
				pageId++;
				pageNumbers.put(pageId, cursor.getInt(0));
				pageNames.put(pageId, cursor.getString(1));
			}
			cursor.close();
			numOfPagesInDb = pageId;
		} finally {
			// The database is closed even when the query throws; onCreate ignores that exception.
			db.close();
		}
	}

	/** The issue database that localFile names, or, for a zip, the one it unpacked beside itself. */
	public String issueDatabaseFile(String localFile) {
		// For "dir/issue.zip" the search starts in dir, so any database file in dir or its
		// subfolders counts.
		return localFile.endsWith(".zip")
				? traverseDirectoryAndReturnDatabaseFile(new File(localFile).getParentFile())
				: localFile;
	}

	/**
	 * Doubles single quotes for a single-quoted SQL literal; null becomes the text null.
	 */
	static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Escapes text for either quote style. Backslash, both quotes, newline and carriage return get
	 * short escapes, and other control characters, the line separators and angle brackets get
	 * six-character backslash-u escapes. null becomes the text null.
	 */
	static String jsText(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}
}
