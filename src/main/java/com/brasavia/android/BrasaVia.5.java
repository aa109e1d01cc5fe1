package com.brasavia.android;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.StorageUtils;
import com.brasavia.android.util.UserSettings;
import com.telsavio.gridview.app.R;
import java.io.File;
import java.math.BigInteger;

public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	public static WebView myWebView;
	/**
	 * Threshold passed to StorageUtils.internalMemoryLessThan when deciding whether to move data
	 * to the SD card.
	 */
	private static final BigInteger INTERNAL_MEMORY_300mB_THRESHOLD = new BigInteger("307201");

	public String applicationId;
	public String dataStorage;
	StartupViewControllerLandscape myStartupViewControllerLandscape;
	StartupViewControllerPortrait myStartupViewControllerPortrait;
	StartupViewController myStartupViewController = null;
	ImageButton scrollForwardSectionButton;
	IssueProgressBarViewController myIssueProgressBarViewController;
	boolean searchPopupIsShowing = false;
	
	public UserSettings userSettings;
	private Boolean disableSplash;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
        	DebugLog.log("D", "onconfigurationchanged show keyboard");
        } else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
        	DebugLog.log("D", "onconfigurationchanged hide keyboard");
        }
        
        // An open popup is closed before the layout switch, and the section scroll button is
        // clicked as well.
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
		final View mainView;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // switch to landscape
			mainView = findViewById(R.id.startup_view_controller_landscape);
			// When the splash is disabled, myStartupViewController keeps its previous value and
			// the startup controllers are not touched, so they are not assumed to exist in that
			// mode.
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
		// Sizes are read after the next layout pass, because the window frame and web view
		// dimensions are not yet updated when onConfigurationChanged runs.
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
                
				int width2, height2;
				DisplayMetrics myDisplayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
				width2 = myDisplayMetrics.widthPixels;
				height2 = myDisplayMetrics.heightPixels;
				
				Log.d("D", "Looking at action bar width configchanged rect.width() = " + width + " rect.height() = " + height);
				Log.d("D", "Looking at action bar width configchanged myDisplayMetrics.widthPixels = " + width2 + " myDisplayMetrics.heightPixels = " + height2);
				Log.d("D", "Looking at action bar width configchanged myWebView.getWidth() = " + myWebView.getWidth() + " myWebView.getHeight() = " + myWebView.getHeight());
				Log.d("D", "Looking at action bar width configchanged myWebView.getMeasuredWidth() = " + myWebView.getMeasuredWidth() + " myWebView.getMeasuredHeight() = " + myWebView.getMeasuredHeight());
                
                sendMainThreadMessageDelayed(35, 500, null);
				DebugLog.log("D", "ConfigurationChanged "+rect);
				// This re-resolves the current orientation's container at callback time, because
				// the outer mainView is not captured here and the listener must be removed from
				// the same observer it was added to.
				final View mainView;
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mainView = findViewById(R.id.startup_view_controller_landscape);
				} else {
					mainView = findViewById(R.id.startup_view_controller_portrait);
				}
				ViewTreeObserver vto = mainView.getViewTreeObserver();
				// Removing the listener makes the layout work run once per configuration change;
				// otherwise it would fire, and post message 35, on every later layout pass.
				vto.removeGlobalOnLayoutListener(this);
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
			// Clicking the close button may clear this flag, so it is set back to true here so the
			// search popup is still treated as open after the rotation.
			searchPopupIsShowing = true;
		}
		
		sendMainThreadMessageDelayed(34, 2000, null);

		Log.d("D", "123654 ON CONFIG, SEARCH POPUP SHOWING = " + searchPopupIsShowing);

	}
	public ProgressDialog _progressDialog;
	
	public void setLocalePathUponStorageConfiguration() {
    	String sdPath = null;
    	// The SD card is chosen either when the setting already asks for it, or when free internal
    	// memory is below the threshold and a mounted card has space; in both cases a path is only
    	// used if the card is mounted and has space.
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
			// The setting is flipped to SD and the data move starts only when storage was not
			// already SD; this happens when low internal memory forces the switch.
			if (!userSettings.readSetting("datastorage").equalsIgnoreCase("SD")) {
				userSettings.saveSetting("datastorage", "SD");
		        
		        // The progress dialog is shown through a post to the web view, so the UI call runs
		        // on the main thread; _progressDialog must be created before this method runs.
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
			// If the SD card cannot be used, a stored SD preference is cleared so that later runs
			// fall back to internal files storage.
			if (userSettings.readSetting("datastorage").equalsIgnoreCase("SD")) {
				userSettings.saveSetting("datastorage", "");
			}
			dataStorage = getFilesDir().getAbsolutePath() + File.separator;
		}
    }

	private static boolean showArticle(String stringParams) {
		Log.d("D", "987654321 IN SHOW ARTICLE sending method to main thread");
		try {
			// Message 28 hands the article parameters to the main thread; any failure is only
			// printed, and the method reports true either way.
			getInstance().sendMainThreadMessage(28, stringParams);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	static View popupLayout = null;
	static View searchPopupLayout = null;

	static boolean popupIsShowing = false;

}
