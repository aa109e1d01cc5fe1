package com.brasavia.android;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.itextpdf.text.pdf.PdfReader;
import com.brasavia.android.util.BitmapUtil;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.HelperFileUtil;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.PageRenderTaskQueue;
import com.brasavia.android.util.WebUtil;
import com.telsavio.gridview.app.R;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	
	/* page elements */
	public static WebView myWebView;
	String[] pages = new String[0];
	TwoDScrollView myScrollView;
	
	/* Drawing */
	public float actualScale = 1.0f;
	float minimumScale = (float) 0.6;
	float maximumScale = (float) 15.0;
	
	/*
	 * Number of page views that are kept as slots and reused
	 * while scrolling through the pages
	 */
	int numSlots = 6;
	
	/*
	 * These are the size in pixels for one slot.
	 */
	public int pageWidth = 40;
	int slotWidth = pageWidth;
	public int pageHeight = 60;
	
	int numberPagesToShow = 1;
	int midResWidth, midResHeight;
	float zoomForHR = 2.0f;
	
	static float screenDensity = 0.0f;
	
	/*
	 * Dictionary for translating between document page IDs to parent folder slots
	 */
	Hashtable<String,Integer> translateId = new Hashtable<String,Integer>();
	
	/*
	 * Container of the page views
	 */
	RelativeLayout midResView;
	
	/*
	 * Storage folders for the issue files
	 */
	public String localStorage;
	public String dataStorage;
	
	/*
	 * Fit to height?
	 */
	boolean fitPage = false; /* by default we don't want this to happen */
	
	/*
	 * Double truck flag per page slot
	 */
	public boolean[] doubleTrucks;
        
	File localTempFolder;

	ImageButton scrollForwardSectionButton;
	static ImageButton scrollBackSectionButton;
	ImageButton scrollForwardPageButton;
	ImageButton scrollBackPageButton;
	
	SharedPreferences prefs;
	
	float border;
	
	BitmapFactory.Options myBitmapOptions;

	PageRenderTaskQueue midQueue = new PageRenderTaskQueue();
	PageRenderTaskQueue lowQueue = new PageRenderTaskQueue();

	Boolean disableScrollButtons ;
	
	/**
	 * Whether to halt javascript callback
	 */
	public boolean haltJSConfirm;

	/* ANDROIDS_COMMENT
	 * loadImage(issuefile,guid) is called every time some new
	 * part of the page has to be downloaded. The usual things
	 * that have to be done: save the new image in a local memory
	 * folder, and launch the loadedImage javascript
	 */
	public void handleLoadImage(String str) {
		//pass parameters to JS end
		str = str.substring(str.indexOf("?")+1);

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


            if (new File(pdfFile).exists()) {
                try {
                    bitmap = BitmapUtil.extractPngFromPdf(Integer.parseInt(pageId), pngFile, pdfFile);
                } catch (OutOfMemoryError memE) {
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
			bitmap.recycle();
			System.gc();
		}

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

	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/* Runs the script in the web view on its own thread, ignoring script errors */
	public static synchronized void executeJavascript(String script){
		myWebView.post(new Runnable() {
			@Override
			public void run() {
				String scripted = script;
				String scripter = BrasaVia.imageRescaler(scripted);
				myWebView.loadUrl("javascript: try { "+scripter+" } catch (e) {  } ");
			}
		});
	};
	
  	/**
  	 * Hook for rescaling images in a script; the script is returned unchanged
  	 * @param strofScripted Script that would be executed in web-view context
  	 * @return the script to execute
  	 */
	static public String imageRescaler(String strofScripted){ 
		  Double widthId = 1.4 * (int)screenDensity;
		 String scripted = strofScripted;
		return scripted;
	}
	  
	/********************************************************/
	/********************************************************/
	/*********************RESIZE NEWS WINDOW*****************/
	/********************************************************/
	
	public void handleWindowResize(String str) {
		//pass parameters to JS end
		Hashtable<String, String> params = BrasaViaUtil.fetchParams(str);
		
		float oldScale = actualScale;

		fitPage = false;
		if(params.get("fitPage")!=null){
			fitPage = params.get("fitPage").matches("1");
		}
		DebugLog.log("D", "fitPaged: "+fitPage);

	    String coordinates = params.get("coordinates");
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
		x = (int) ((float) x * (actualScale / oldScale));

		y = myScrollView.getScrollY();
		y = (int) ((float) y * (actualScale / oldScale));

		myScrollView.scroll(x, y);
		
		/*
		 * now scroll through pages and set the images.
		 * 
		 * Only the num slots of pages have been
		 * drawn -> we need to set the imge
		 * 
		 */
		page = (int) ((float) x / (slotWidth * actualScale));
       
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
		
		int scrollButtonAlpha = 180;

		/*
		 * ok now we know the page width
		 * according to the actual scale.
		 * Since we are targeting single
		 * pages we have the border
		 */
		border = midResWidth - pageWidth * actualScale * numberPagesToShow;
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
		RelativeLayout.LayoutParams slplpPage = (RelativeLayout.LayoutParams)scrollBackPageButton.getLayoutParams();
		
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
				scrollForwardPageButton.setAlpha(scrollButtonAlpha);
				scrollForwardPageButton.setClickable(true);
				
				scrollBackPageButton.setAlpha(scrollButtonAlpha);
				scrollBackPageButton.setClickable(true);
				
				scrollForwardSectionButton.setAlpha(scrollButtonAlpha);
				scrollForwardSectionButton.setClickable(true);
				
				scrollBackSectionButton.setAlpha(scrollButtonAlpha);
				scrollBackSectionButton.setClickable(true);
				
				drawFlippingArrows(slpPage,slpSection,slplpPage);
			}
			}
		
		else{

			if (!disableScrollButtons){
				drawFlippingArrows(slpPage,slpSection,slplpPage);
			}
			lp.width =  midResWidth;
			lp.height = midResHeight;
			border = midResWidth - pageWidth * actualScale * numberPagesToShow;
			DebugLog.log("D", "277779 scroll to is "+myScrollView.getScrollX()+" "+lp.leftMargin+" "+myScrollView.getScrollY() );
			myScrollView.scrollTo(myScrollView.getScrollX(), myScrollView.getScrollY());
			lp.leftMargin =  (int)(0);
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
	
	private void drawFlippingArrows(RelativeLayout.LayoutParams slpPage,
									RelativeLayout.LayoutParams slpSection,
									RelativeLayout.LayoutParams slplpPage) {
		if (!disableScrollButtons){
			if (BrasaViaUtil.getOrientation() == 0){
				slpPage.topMargin = (midResHeight - slpPage.height) / 2;
				slpPage.leftMargin = midResWidth - slpPage.width;
		
				slpSection.leftMargin = midResWidth - slpSection.width;
				
				slplpPage.topMargin = (midResHeight - slpPage.height) / 2;
			}
			else{
				slpPage.topMargin = (midResHeight - slpPage.height) / 2;
				slpPage.leftMargin = midResWidth - slpPage.width;
		
				slpSection.leftMargin = midResWidth - slpSection.width;
				
				slplpPage.topMargin = (midResHeight - slpPage.height) / 2;
			}
		}
	}
	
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
	    
	    DebugLog.log("D", "stringParams "+str);
	    Hashtable<String, String> params = BrasaViaUtil.getParams(str);
	    ArrayList<String> pagesString = new ArrayList<String>(Arrays.asList(params.get("pageIds").split(",")));

	    pageWidth = (int)(Integer.parseInt(params.get("frameWidth"))*0.8f);
	    slotWidth = pageWidth;
	    pageHeight = (int)(Integer.parseInt(params.get("frameHeight"))*0.8f);
	    
	    ArrayList<String> doubleTrucksString = new ArrayList<String>(Arrays.asList(params.get("doubleTruck").split(",")));
		DebugLog.log("D", "stringParams "+str);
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
}
