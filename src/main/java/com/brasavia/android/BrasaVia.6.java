package com.brasavia.android;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Toast;
import com.brasavia.android.database.JavascriptDatabases;
import com.brasavia.android.database.SqlHandler;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.PrintDialogActivity;
import com.brasavia.android.util.TaskQueue;
import com.telsavio.SharedVariables;
import com.telsavio.gridview.app.SplashActivity;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * BrasaVia Class
 * 
 * This is the main Application. The Application uses an HTML5/Javascript App,
 * that runs inside the WebView. We can execute JavaScript code inside this
 * WebView, surfacing JavaScript methods inside the Java code as if they were
 * native methods
 * 
 */

public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	// Fields
	// HTML5/Javascript app: WebView
	public static WebView myWebView = null;
    static TextToSpeech textToSpeech = null;
    public static boolean javascriptExecDead = false;
    public String currentIssuePath;
	// Databases
	private JavascriptDatabases database;
	// Application Context
	public Context myAppContext;
    Intent optionPageIntent;
    String serverName;
    public WebView splashWebview;
    SqlHandler sqlHandler;
    boolean didSplashShow = false;
    boolean comingFromShowPointer = false;
    public String UA = null;
    public String UATecnavia = null;
    String remp = null;
    Boolean comScoreEnabled = false;
    public String lastExtraURL = "";
    String version = "";
    boolean searchPopupIsShowing = false;
    float zoomForHR = 2.0F;
    boolean indexLoaded = false;
	public Hashtable<String, String> defaultParams = null;
    StartupViewController myStartupViewController = null;
    TaskQueue[] myTaskQueue = {new TaskQueue(), new TaskQueue()};
    TaskQueue backgroundQueue = new TaskQueue();
	public Boolean killFromOptionPage;
    public boolean haltJSConfirm;
    public LinkedList<String> zippedImagesDownloadQueue;
    public LinkedList<String> multiZippedImagesDownloadQueue;
    public boolean shareDialogOpen;
    private int loadImgPointer;
    public ProgressDialog _progressDialog;
    public boolean offline;

	
	
	/**
	 * Handles a local message received through the Javascript interface
	 * 
	 * @param url
	 */
	@SuppressLint("NewApi")
	public void handleLocal(String url) {

        SharedPreferences prefs = getBaseContext().getSharedPreferences("enter2", Context.MODE_PRIVATE);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		DebugLog.log("D", "123546879546 HandleLocal  " + url);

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
            if (android.os.Build.VERSION.SDK_INT >= 11 && prefs.getString("openWithAnimation","").equals("1")) {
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
            if (prefs.getString("showLandingPageOnce", "").equals("1")) prefs.edit().putString("showLandingPageAnymore", "no").apply();

            handleDefault(url);
            if (didSplashShow) {
                didSplashShow = false;
                startActivityIfNeeded(optionPageIntent, 0);
            }



        }
        else if (url.startsWith("local://xc_doNotShowLandingPageAnymore")) {
            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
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
			if (!haltJSConfirm) {
				String lun = params.get("lun");
				String confirm = String.format("xc_msg_process_finished(%s,false);", lun);					
				executeJavascript(confirm);
			}
		} 
        else if (url.startsWith("local://showArticle")) {
			Log.d("D", "987654321 IN SHOW ARTICLE LOCAL, calling show article with url " + url);
            showArticle(url);
			handleDefault(url);
		}
        else if (url.startsWith("local://xc_execJavascriptInMainApplication")) {
            // Execute new javascript code inside JavaScript of application 
            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
			Log.d("D", "124578 url = " + url);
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
            localexecuteSqlQuery(url);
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

            comingFromShowPointer = true;
            Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
            String stringParams = url.substring(url.indexOf("?") + 1);
            String pageId = params.get("pageId");
            String x = params.get("x");
            String y = params.get("y");
            String w = params.get("w");
            String h = params.get("h");
            String s = params.get("scale");
            String originalX = params.get("originalX");
            String originalY = params.get("originalY");
            String href = params.get("href");
            String wref = params.get("wref");
            String icon = params.get("icon");
            String extraURL = "local://xc_showExtra?pageid=" + pageId + "&extralinks=pointer," + x + "," + y + "," + w + "," + h + "," + wref + "," + href + "," + "''" + "," + icon;
            Log.d("D", "HandleExtra2 extraURL = " + extraURL);
            if (!lastExtraURL.equals(extraURL)) {
                setZoom(url);
                sendMainThreadMessageDelayed(31, 3000, stringParams);
            }
            else {
                Log.d("D", "handleExtra2 already visible and placed");
            }
        }
        else if (url.startsWith("local://displayToast")) {
            Hashtable <String, String> params = BrasaViaUtil.fetchParams(url);
            String message = params.get("message");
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
            Log.d("D", "123546879879546213 in save issue to local storage " + BrasaVia.getInstance().currentIssuePath);
            Log.d("D", "123546879879546213 does file exist? " + new File(BrasaVia.getInstance().currentIssuePath).exists());
            Log.d("D", "123546879879546213 is it a folder? " + new File (BrasaVia.getInstance().currentIssuePath).isDirectory());
            Log.d("D", "123546879879546213 is it a file? " + new File (BrasaVia.getInstance().currentIssuePath).isFile());
            String issueDate = getIssueDateFromPath(BrasaVia.getInstance().currentIssuePath);
            int i;

            int numberToSave = -1;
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
                        String[] valueExploded = value.split(":");
                        String dateOfIssue = valueExploded[0];
                        String issuePath = valueExploded[1];


                        Log.d("D", "123546879879546213 i = " + i + " comparing " + dateOfIssue);
                        Log.d("D", "123546879879546213 i = " + i + " with today " + df.format(today.getTime()));
                        Log.d("D", "123546879879546213 i = " + i + " with yesterday " + df.format(lastDay.getTime()));
                        Log.d("D", "123546879879546213 i = " + i + " with two days ago " + df.format(secondToLastDay.getTime()));
                        if (dateOfIssue.equals(df.format(lastDay.getTime())) || dateOfIssue.equals(df.format(secondToLastDay.getTime())) || dateOfIssue.equals(df.format(today.getTime()))) {
                            amountOfIssuesDownloadedFromLastThreeDays++;
                        }
                        totalAmountOfIssuesDownloaded++;
                    }


                }
            }

            String earliestIssueToDelete = "2500-01-01";
            Date earliestDateObject = null;
            try {
                earliestDateObject = df.parse(earliestIssueToDelete);
            }
            catch (Exception e) {
                Log.d("D", "123546879879546213 exception during date format");
            }

            Log.d("D", "123546879879546213 numberToKeep = " + numberOfIssuesToKeep + " and totalAmountDownloaded = " + totalAmountOfIssuesDownloaded + " amountIssuesDownloadedInLastThreeDays = " + amountOfIssuesDownloadedFromLastThreeDays);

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
            sendMainThreadMessageDelayed(6, 2000, url);

        }
        else if (url.startsWith("local://xc_closeAddon")) {
            DebugLog.log("D", "xc_showAddon " + url);
            closeAddon(url);
        }
        else if (url.startsWith("local://xc_closeApp")) {
            System.exit(0);
        }
        else if (url.startsWith("local://savedIssueResults")) {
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
			DebugLog.log("D", "handleLocal: handleDefault(): " + url);
			handleDefault(url);
		}


	}
}
