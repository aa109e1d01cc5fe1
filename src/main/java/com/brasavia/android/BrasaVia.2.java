package com.brasavia.android;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.TaskQueue;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Activity that shows magazine pages in a two-dimensional scroll view, turns touches into calls to
 * page scripts in the web view, and reports page views to analytics.
 */
public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	
	public GoogleAnalyticsTracker tracker;
	public GoogleAnalyticsTracker trackerTecnavia;
	
	public int pageShowed = 0;
    int lastPageShowed = 0;
	
	public String UA = null;
    public String UATecnavia = null;
	public String gaBreakout = null;
	String remp = null;
	Boolean comScoreEnabled = false;
	
	private float startX, startY;
	
	boolean isScrolling;
	
	MotionEvent lastEvent;
	public static boolean isUserCurrentlyTouchingTheScreen = false;
	
	public static WebView myWebView;
	TwoDScrollView myScrollView;
	GestureDetector myGestureDetector;
	ScaleGestureDetector myScaleGestureDetector;
	
	static float screenDensity = 0;
	
	//Labels of the last three pages visited
	private String[] visited = {"", "", ""};
	
	//Force high resolution load after hold count
	public boolean forceHighResLoad = false;
	
	//The time until forced high res load
	public int holdCounter = 2000;
	
	//Number of pages drawn around the current one
	private int numPages;
	
	//Pages in the magazine
	String[] pages = {};
	     
    public boolean hideBackButtons = false;
     
    public float actualScale = 1;
    float minimumScale = .6f;
    
    int slotWidth = pageWidth;
    
    public int pageHeight = 60;
    
    int pageViewed = 0;
    
    boolean isScaling = false;
    
    boolean twoFingerTap = false;
    
    public Hashtable<String, String> defaultParams = null;
     
    ImageButton scrollForwardPageButton;
    ImageButton scrollForwardSectionButton;
    ImageButton scrollBackPageButton;
    static ImageButton scrollBackSectionButton;
	
	SeekBarViewController mySeekBarViewController;
	
	TaskQueue backgroundQueue = new TaskQueue();

    //Focus point of a two finger tap.
    int x_focus = 0;
    int y_focus = 0;

    final Handler mainViewThreadHandler;
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {  
    	
    	lastEvent = event;
    	myScaleGestureDetector.onTouchEvent(event);
    	myGestureDetector.onTouchEvent(event);
		
		if(event.getAction() == MotionEvent.ACTION_UP){
			isUserCurrentlyTouchingTheScreen = false;
		}
		
		// This branch handles touches in progress. The else branch runs on ACTION_UP, or on any
		// event once a long hold has set forceHighResLoad.
		if(event.getAction() != MotionEvent.ACTION_UP && ! forceHighResLoad){

			if(event.getAction() == MotionEvent.ACTION_MOVE){
				DebugLog.log("D", "getTouchMajor " + event.toString());
				float diffY = Math.abs(startY - event.getY());
				float diffX = Math.abs(startX - event.getX());
				float biggestDiff = Math.max(diffX, diffY);
				
    			// A move must pass 10 pixels on either axis before it counts as a drag. The page
    			// script is told only once per drag, because isScrolling stays set until the touch
    			// ends.
    			if(biggestDiff > 10) {
    				
    				if(!isScrolling) {
    					String s = "xc_scrollViewWillBeginDragging()";
    					DebugLog.log("D", s);
    					executeJavascript(s);
    					
    				}
    				isScrolling = true;	                		
    			}
    			
    			this.twoFingerTap = false;
    			
    			//Force a high resolution load when the touch is held long enough
        		if(event.getEventTime()- event.getDownTime() > holdCounter){						
    				// Each forced load raises the hold needed for the next one by 500 ms, so a
    				// single long hold does not force a load on every move. The limit goes back to
    				// 2000 on ACTION_UP.
    				holdCounter += 500;		    				
    				forceHighResLoad = true;
    			}
			} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				startY = event.getY();
				isUserCurrentlyTouchingTheScreen = true;
			} else if (event.getAction() == 0x105 && event.getPointerCount() == 2) { // 0x105: second pointer down
				float x_0 = event.getX(0);
				float x_1 = event.getX(1);
				float y_0 = event.getY(0);
				float y_1 = event.getY(1);
				
				float x_diff = Math.abs(x_1-x_0);
				float y_diff = Math.abs(y_1-y_0);
				
				float distance = (float) Math.sqrt(x_diff*x_diff + y_diff*y_diff); 
				
				Log.d("D", "12354687952446 DISTANCE = " + distance + " and 200 * screen density = " + (100 * screenDensity) + " and isScaling = " + isScaling + " and isScrolling = " + isScrolling);
				// Two fingers closer than 200 density-scaled pixels count as a two-finger tap, not
				// as a pinch.
				if (distance < 200 * screenDensity) {
					twoFingerTap = true;
					if (x_1 > x_0){
						// The focus is the midpoint of the two fingers: the larger coordinate
						// minus half the gap. Fingers at x 100 and 180 give 140.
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
			} else if(event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == 0x106){
				if (twoFingerTap){
					twoFingerTap(x_focus, y_focus);
					twoFingerTap = false;
				}					
			}
		} else {
			//Fall through to load high res			

			int x = (int)event.getX(0);			
			// Maps a screen x to a page slot, counting the scroll offset and zoom. With slotWidth
			// 100, actualScale 0.5, x 30 and scrollX 120, (30+120)/(100*0.5) gives page 3.
			int pageId  = (int) ((x + myScrollView.getScrollX()) / (slotWidth * actualScale));
			
			if(!isScrolling){
	    		int y = (int)event.getY(0);
	    		// Turns the screen x into an x inside the touched slot, in unscaled page units.
	    		// With a scaled slot 50 wide, scale 0.5 and x 130, 130 % 50 = 30 and 30 / 0.5 =
	    		// 60.
	    		x = (int) ((x % (slotWidth * actualScale)) / actualScale);
	    		// y is made absolute with the vertical scroll, then unscaled to page units.
	    		y = (int) ((y + myScrollView.getScrollY()) / actualScale);

                if(pages.length > pageId){
                	Log.d("D", "TWOFINGERCLICKEDXY DEBUG 2 CALLING WITH pages[pageId] = " + pages[pageId]);
                	Log.d("D", "TWOFINGERCLICKEDXY DEBUG 2 CALLING WITH pageId = " + pageId);
			    	final String s = "xc_twoFingerClickedXY(" + pages[pageId] + "," + x + "," + y + "," + slotWidth + "," + pageHeight + ",0" + ")";
			    	DebugLog.log("D", s);
			    	try {
			    		Thread.sleep(100);
			    	} catch (Exception e) {
			    		DebugLog.log("D",e.getMessage());
			    	}
			    }

			}
			// Clearing isScrolling here lets the next drag notify the page script again.
			isScrolling = false;
    		
    		// Posts message type 1 to the main thread handler after 500 ms.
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
     * Messages come from the shared pool through Message.obtain and are delivered on the thread of
     * mainViewThreadHandler.
     */
    void sendMainThreadMessageDelayed(int type, int delay, Object params){
		Message msg = Message.obtain();
		msg.what = type;
		msg.obj = params;
		
		mainViewThreadHandler.sendMessageDelayed(msg, delay);
	}
    
    public void sendMainThreadMessage(int type, Object params){
		Message msg = Message.obtain();
		msg.what = type;
		msg.obj = params;
		mainViewThreadHandler.sendMessage(msg);
	}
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
    	if(pageViewed != pageId){
    		Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 2");
    		pageViewed = pageId;
			checkFullPage();
			// If either account is missing, both accounts are read again from defaultParams.
			if(UA == null || UA.equals("") || UATecnavia == null || UATecnavia.equals("")){
    			Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 3");
    			UA = defaultParams.get("googleAnalyticsAccount");
    			UATecnavia = defaultParams.get("googleAnalyticsAccountTecnavia");
			}
			// Reporting is queued only when some tracker is set up and pageId is a valid index
			// into pages.
			if((UA != null || remp != null || comScoreEnabled) && Integer.valueOf(pageId) >= 0 && Integer.valueOf(pageId) < pages.length){
				Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 4");
				Thread t = new Thread(){
					public void run(){
		    			Log.d("D", "1010101 sendPathToGoogleAnalytics showSlotsAt 5");
						sendPathToGoogleAnalytics(pageId);
					}
				};
				backgroundQueue.addTask(t);
			}
			
			// The previous page is kept in lastPageShowed before pageShowed moves on.
			lastPageShowed = pageShowed;
			pageShowed = pageViewed;
			
			
			Log.d("D","123456789987654321 in showslotsat setting pageShowed = " + pageShowed + " and lastPageShowed = " + lastPageShowed + " and numPages = " + numPages);
    	}
    	Log.d("D","123456789987654321123 in showslotsat setting pageShowed = " + pageShowed + " and lastPageShowed = " + lastPageShowed + " and numPages = " + numPages + " and hidebackbuttons = " + hideBackButtons);
    	
		// The forward buttons hide on the last page, and also when pages is empty.
		if(pageViewed+1 >= pages.length){
			this.scrollForwardPageButton.setVisibility(ImageButton.INVISIBLE);
			this.scrollForwardSectionButton.setVisibility(ImageButton.INVISIBLE);
			Log.d("D", "123456789654321 setting invisible forward 1");
		} else {
			this.scrollForwardPageButton.setVisibility(ImageButton.VISIBLE);
			this.scrollForwardSectionButton.setVisibility(ImageButton.VISIBLE);
			Log.d("D", "123456789654321 setting visible forward 1");
		}
		
		// The back buttons show only past the first page, and only if hideBackButtons is off.
		if(pageShowed > 0 && !hideBackButtons){
			scrollBackSectionButton.setVisibility(ImageButton.VISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.VISIBLE);
    		Log.d("D", "123456789654321 setting visible back 2");
		} else {
			scrollBackSectionButton.setVisibility(ImageButton.INVISIBLE);
    		scrollBackPageButton.setVisibility(ImageButton.INVISIBLE);
    		Log.d("D", "123456789654321 setting invisible back 2");
		}
		
			    	
        // The drawn window is centred on pageId and clipped to the page list. With numPages 5 and
        // pageId 1, start is clipped to 0 and end is 5, or pages.length if that is smaller.
        int start = (int)(pageId - (numPages/2));
		
		if(start < 0){
			start = 0;
		}
		
		int end = start+numPages;
		if(pages != null && end >= pages.length){
			end = pages.length;
		}
		
		// No pages are drawn while a pinch is in progress.
		if(!isScaling) {
	        for(int toDraw = start;toDraw < end; toDraw ++){
	        	drawPage(toDraw);
	        }
		}
        
        if(pages.length > 0){
        	// Seek bar progress runs on a 0 to 1000 scale. Page 5 of 20 gives 250.
        	mySeekBarViewController.setProgress((pageId*1000)/pages.length);
        }
    }
    /**
     * Runs on the background queue. It expects defaultParams to hold the rempAccount key and both
     * user-agent keys, because their values are compared without a null check.
     */
    private void sendPathToGoogleAnalytics(final String url){
    	Thread t = new Thread(){
    		public void run(){
    			Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 1");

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

					// An article view is reported only after at least one page label has been
					// recorded in visited.
					if (params.get("article") != null && !visited[0].equals("")) {
						Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 3");
						try {
							title = params.get("title").trim();
							
							// Strips one encoded space from each end of the title. A title shorter
							// than three characters throws here, and the trimmed title is kept.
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
								// Encoding the whole path also encodes its slashes. The mode is
								// added afterwards, so it stays unencoded.
								pathForWebGa = URLEncoder.encode(tempString,"utf-8");
							} catch (UnsupportedEncodingException e) {
								Log.d("D", "48328 Encoding error.");
								pathForWebGa = tempString;
							}
							
							if (mode != null && !mode.equals("")) {
								pathForWebGa += "/" + mode;
							}
							
							// Any '?' is removed from the final path before it is tracked.
							pathForWebGa = pathForWebGa.replace("?","");
							tracker.trackPageView(pathForWebGa);
							if(UATecnavia != null){
								trackerTecnavia.trackPageView(pathForWebGa);
							}
						}

						if (remp != null) {
							executeJavascript("xc_statistics('read','" + jsString(data) + "','" + jsString(edizione) + "','" + jsString(label) + "','" + jsString(articlename) + "');");
							DebugLog.log("D", "pathForRemp1 xc_statistics('read','" + data + "','" + edizione + "','" + label + "','" + articlename + "');");
						}
					} else if(params.get("fromZoom") != null) {
						Log.d("D", "1010101 sendPathToGoogleAnalytics FUNCTION 4");
						
	                	// Zoom and scroll views are reported only for a label that is not among
	                	// the last three seen.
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
     * visited holds the last three distinct labels, newest first. A new label pushes out the
     * oldest one and returns 1. A label already present returns 0 and leaves the order unchanged.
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
     * Runs on the background queue and asks the page script to report the page path, with a zoom
     * flag.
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

        	if(pageId < 0){
        		pageId = 0;
        	}
        	// Values above the last index are pulled back. The range check below still skips any
        	// pageId that is not a valid index.
        	if(pageId > pages.length){
        		pageId = pages.length-1;
        	}
        	
        	String zoom = "false";
        	
    		// A page counts as zoomed when the scale is above the minimum scale.
    		if(actualScale > minimumScale) {
    			zoom = "true";
    		}
			
			DebugLog.log("D", "checklenght pageId: " + pageId + " pages.length:  " + pages.length);
    		Log.d("D", "1010101 sendPathToGoogleAnalytics isZoomed 1");
    		
    		if(Integer.valueOf(pageId) >= 0 && Integer.valueOf(pageId) < pages.length) {	
	    		Log.d("D", "1010101 sendPathToGoogleAnalytics isZoomed 2 = " + zoom);
	    		executeJavascript("xc_sendPathToGoogleAnalytics('" + pages[pageId] + "'," + zoom + ");");
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
