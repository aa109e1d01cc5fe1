package com.brasavia.android;

import android.graphics.Rect;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.PageRenderTaskQueue;
import com.telsavio.gridview.app.R;
import com.telsavio.gridview.app.SplashActivity;
import java.util.HashMap;
import java.util.Hashtable;

public class BrasaVia extends ActionBarActivity implements
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	static final int PERFORM_ZOOM_TO_SCALE=2;
	static final int SHOW_SLOTS_AFTER = 3;

	// Debug log tag
	static final String TAG = "D";

	static HashMap<Integer, String> pageNames;
	static HashMap<Integer, Integer> pageNumbers;

	public static WebView myWebView;
	static float screenDensity = 0.0F;
	private String behaviour;

	float border;

	boolean comingFromShowPointer = false;

	// ---------------------------------------------------------------------------------
	// Page Navigation / Scroll related
	// ---------------------------------------------------------------------------------
	// Scroll View is used to host all slots
	TwoDScrollView myScrollView;
	// The View for all slots
	RelativeLayout midResView;
	int midResWidth;
	int midResHeight;
	SeekBarViewController mySeekBarViewController;
	ImageButton scrollBackPageButton;
	ImageButton scrollForwardPageButton;
	ImageButton scrollForwardSectionButton;

	public int pageShowed = 0;
	int positionOnScrollbar = 0;
	static View popupLayout = null;
	static boolean popupIsShowing = false;
	static ImageButton scrollBackSectionButton;

	// Set when the back section button has been clicked.
	boolean comingFromBackSectionButton = false;

	// Page ids, one per slot.
	String[] pages = {};

	// Whether the buttons can be scrolled to previous will be determined by
	// this variable.
	public boolean hideBackButtons = false;

	// Current, minimum and maximum scale.
	public float actualScale = (float) 1.0;
	float minimumScale = (float) 0.6;
	float maximumScale = (float) 15.0;

	public int pageWidth = 40;

	// Width of one slot
	int slotWidth = pageWidth;

	public int pageHeight = 60;

	int pageViewed = 0;

	int numberPagesToShow = 1;

	// Scale above which the clicked area of the page is set.
	float zoomForHR = (float) 2;
	boolean isScaling = false;

	// To determine if the screen can scroll to nearby page.
	boolean pagingEnabled = true;

	boolean fitPage = false;

	// <pageId, slot index>
	Hashtable<String, Integer> translateId = new Hashtable<String, Integer>();

	PageRenderTaskQueue midQueue = new PageRenderTaskQueue();
	PageRenderTaskQueue lowQueue = new PageRenderTaskQueue();

	Boolean disableScrollButtons;
	public boolean haltJSConfirm;
	String addon;

	boolean zoomedFromUser = false;
	
	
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
			positionOnScrollbar = Integer.parseInt(pageIdString);
		}		
		if (!haltJSConfirm) {
			String lun=params.get("lun");
			String confirm=String.format("xc_msg_process_finished(%s,false);",lun);
			DebugLog.log("confirm default", confirm);
			executeJavascript(confirm);
		}	
	}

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
				scrollBackPageButton.setVisibility(4); 
				scrollBackSectionButton.setVisibility(4); 
				Log.d("D","123456789654321 setting invisible 2");
			}
			else
			{
				if (scrollBackPageButton.getVisibility()==4)
				{
					scrollBackPageButton.setVisibility(0);
					scrollBackSectionButton.setVisibility(0);
				}
			}
			if (!disableScrollButtons) {
				if (pageId==pages.length-1)
				{
					scrollForwardPageButton.setVisibility(4); 
					scrollForwardSectionButton.setVisibility(4); 
					Log.d("D","123456789654321 setting invisible 1");
				} 
				else
				{
					if (scrollForwardPageButton.getVisibility()==4)
					{
						scrollForwardPageButton.setVisibility(0);
						scrollForwardSectionButton.setVisibility(0);
					}
				}
			}
		}

	}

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
					x=(float) (x-((((windowWidth - actualScale * w)/2.0F)/actualScale)));
					y=(float) (y-((((windowHeight - actualScale * h)/2.0F)/actualScale)));
				}
				if (actualScale > zoomForHR) {
					PageView pageView = getPageView(pageId);	
					if (pageView != null) {
						pageView.clickedArea=new Rect((int)x, (int)y, (int)(x+w), (int)(y+h));
					}
				}
				DebugLog.log(TAG, "myScrollView slotWidth: "+slotWidth);
				x+=(slotWidth*pageId); 	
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
					borderToCut=(int)(((border/2.0F)/actualScale));
				}
				zoomToScale(oldScale,actualScale,(borderToCut+x+xToScroll),(yToScroll+y));							
				DebugLog.log(TAG, "showAddon zoomParam: "+oldScale+" "+actualScale+" "+x+" "+y);				
		} else {
			actualScale = minimumScale;
		}
		DebugLog.log(TAG, "yToScroll: "+yToScroll+"xToScroll: "+xToScroll+"actualScale: "+actualScale+"myScrollView "+myScrollView.getHeight());		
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
				if (Integer.valueOf(pageId)>=0 && Integer.valueOf(pageId)<pages.length) {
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
							String pageNameToShow =  pageNames.get(pageToShow);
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
		float step = flag*(float)0.1;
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
			fromScale = (float)1.2;
			if (fromScale < toScale)
			{
				flag = 1;
			}
			else
			{
				flag = -1;
			}
			step = flag*(float)0.1;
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


		if( !(toScale < minimumScale) && !(toScale > maximumScale) ){
			Hashtable<String,Float> hmap = new Hashtable<String,Float>(); 
			hmap.put("newScale", toScale); 		
			float ratio = (((toScale/toScale) - (offset)) /((1.0F - (offset))));		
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
}
