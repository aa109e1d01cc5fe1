package com.brasavia.android;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.UserSettings;
import com.brasavia.android.util.WebUtil;
import com.telsavio.gridview.app.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener{
	String pSetup;
	public static String issueDbPath="";
    public static Context myAppContext2;
	String selectedItem;
	public String dataStorage;
	public String localStorage;
	int itemIndex;
	ArrayList<String> items;
	JSONArray savedIssues;
	public String applicationId;
	public static boolean splashAdShown=false;
	SplashAd mySplashAd;
	SeekBarViewController mySeekBarViewController;
	String[] pages=new String[0];


	RelativeLayout midResView;
	public static WebView myWebView;
	File localTempFolder;
	
	public Hashtable<String, String> refreshLayoutForPSetup(String pSetup, String machine) throws UnsupportedEncodingException {
		Hashtable<String, String> defaultParams = new Hashtable<String, String>();
		// Only the machine name is URL-encoded. pSetup and the other values are inserted as they
		// are. Integer.parseInt throws NumberFormatException if the brasaViaVersion resource is
		// not numeric.
		String url="http://"+URLEncoder.encode(machine, "UTF-8")+"/default_android.php?pSetup="+pSetup+"&action=message&version="+ApplicationUpdate.getInstance().getJavascriptVersion()+"&layoutversion=&isAndroid="+Integer.parseInt(this.getString(R.string.brasaViaVersion))+"&hash=&email=&notify_edition_published=&MACHINEID="+BrasaViaUtil.getMachineId()+"&packageId="+applicationId;
    	DebugLog.log("REFRESH_LAYOUT",url);
		String defaultPar = WebUtil.readUrl(url);
		
		DebugLog.log("D","defaultParams url"+defaultPar);
			
		defaultParams= BrasaViaUtil.getParams(defaultPar);
		
		// keep the raw layout response in the web view's local storage
		DebugLog.log("D","defaultParams xc_localStorageX_setItem('store_"+pSetup+"', '"+defaultPar+"');");
		// The response is URL-encoded so that quotes in it cannot end the JavaScript string
		// literal. The log line before it shows the unencoded text.
		executeJavascript("xc_localStorageX_setItem('store_"+pSetup+"', '" + URLEncoder.encode(defaultPar) + "');");

		
		return defaultParams;
	};
	
	
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
		
		DebugLog.log("D","onProgressChanged "+progress);
		
		// The seek bar range is treated as 0..1000 and scaled to the page count. With 40 pages and
		// progress 512, this gives round(20.48) = 20. Full progress gives pages.length, one past
		// the last index.
		int pageNum= Math.round((float)pages.length*progress/(float)1000);
		
		String script="xcj_getCatLocalSection("+pageNum+");";
		
			executeJavascript(script);		
		}

	public void onStartTrackingTouch (SeekBar seekBar){
	}
		
	public void onStopTrackingTouch (SeekBar seekBar){
		
			// This truncates, unlike the rounding while dragging, so the page scrolled to on
			// release can be one below the last one previewed. With 40 pages and progress 512,
			// this gives 20, but 525 gives 21 here and 21 during the drag, while 537 gives 21 here
			// and 21 rounded.
			int pageNum= (int) ((float)pages.length*seekBar.getProgress()/(float)1000);
			
			DebugLog.log("D","onProgressChanged "+seekBar.getProgress()+" "+pageNum);
			
			scrollToPageId(pageNum);
			}

		public void closeSeekBar(View v){
			mySeekBarViewController.hideBar();
		}
	
	public void loadUrl(String url) {
		myWebView.loadUrl(url);
	}
	
	public void onLowMemory(){
		DebugLog.log("D","Low Memory ...");
		
	}

	public void showOfflineMessage(){
	
		executeJavascript("showOfflineMessage();");
	}
	
	public void showOfflineMenu(boolean showIssuesOnDevice) {

    	
    	DebugLog.log("D", "Brasavia.showOfflineMenu reached showIssues="+showIssuesOnDevice);
        items = new ArrayList<String>();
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
        							// This assumes "issue" is at least 8 characters in yyyyMMdd
        							// form, for example "20240315" becomes "03/15/2024". A shorter
        							// value throws StringIndexOutOfBoundsException, which is not
        							// caught here and aborts the whole menu.
        							date=date.substring(4, 6)+"/"+date.substring(6, 8)+"/"+date.substring(0, 4);
        						}else if (getResources().getString(R.string.language).equalsIgnoreCase("french")) {
        							
        							String americanDate = date.substring(4, 6)+"/"+date.substring(6, 8)+"/"+date.substring(0, 4);
        							
        							try {
        								// Parses the month/day/year string only to get the weekday
        								// name. If parsing fails, the catch falls back to the same
        								// day.month.year format without a weekday.
        								Date dt = new Date(americanDate);
        								Format formatter = new SimpleDateFormat("EEEE", Locale.FRENCH);
        								String weekday = formatter.format(new Date(americanDate));
        								
        								
        								date=weekday+" "+date.substring(6, 8)+"."+date.substring(4, 6)+"."+date.substring(0, 4);				
        							}catch(java.lang.Exception ex){
        								date=date.substring(6, 8)+"."+date.substring(4, 6)+"."+date.substring(0, 4);
        							}
        							
        						}else if (getResources().getString(R.string.language).equalsIgnoreCase("german")) {
        							
        							String americanDate = date.substring(4, 6)+"/"+date.substring(6, 8)+"/"+date.substring(0, 4);
        							
        							try {
        								Date dt = new Date(americanDate);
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
    	
        // When there are issues but showIssuesOnDevice is false, no dialog is shown at all. Only
        // an empty list gets the exit dialog.
        if(items.size()>0 && showIssuesOnDevice){
        	DebugLog.log("D", "BrasaVia.showOfflineIssues got inside items size check, building dialog");
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		selectedItem = (String)items.get(0).toString();
    		itemIndex=0;
    		
    		builder.setTitle(Translator.getInstance().offlineIssues);
    		builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), 0,
    		   new DialogInterface.OnClickListener() {

    		       public void onClick(DialogInterface dialog, int item) {
    	        	   // Out-of-range choices fall back to the first item so that items.get cannot
    	        	   // throw.
    	        	   if(item>=items.size()){
    	        		   item=0;
    	        	   }
    		           itemIndex = item;
    		           selectedItem = (String)items.get(item).toString();
    		           
    		       }
    		});

    		
    		   builder.setPositiveButton(Translator.getInstance().confirmOK, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface arg0, int arg1) {
    	        	   
    		        	    try {
    		        	    	// itemIndex indexes savedIssues, while the list shows items. These
    		        	    	// line up only while every saved issue produced an item.
    		        	    	JSONObject issueToLoad = (JSONObject) savedIssues.get(itemIndex);
    		        	    	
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
    	        	   // With no saved issues offline, the only option offered closes the
    	        	   // activity.
    	        	   finish();
    	        	   
    	           }
    	     });
    		
    		AlertDialog offlineMenu = builder.create();
    		offlineMenu.show();
    		
        }


	}
	
    private JSONArray getSavedIssues(){

    	DebugLog.log("D", "BrasaVia.getSavedIssues reached");
		JSONArray savedIssues=new JSONArray();
		SQLiteDatabase myDB = null; 
		try {
			

			myDB = SQLiteDatabase.openDatabase(localStorage+"database.db", null, SQLiteDatabase.OPEN_READONLY); 
			// The issues are ordered newest first by db_issue, so the dialog preselects the latest
			// issue. A missing column leaves that field as "".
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
						
						
						// Each per-issue database is opened only to check that it has at least one
						// page. It is closed only when a row is found.
						SQLiteDatabase paperDb = SQLiteDatabase.openDatabase(issueDbPath, null, SQLiteDatabase.OPEN_READONLY); 
						Cursor cursor2= paperDb.rawQuery("SELECT filename FROM pages WHERE 1 ORDER BY pages.edition,pages.page limit 1", null);

						if (cursor2.moveToFirst()) {
							paperDb.close();
							
						}	
						
					}

					singleIssue.put("edition", edition);
					singleIssue.put("issue", issue);
					singleIssue.put("paper", paper);
					
					savedIssues.put(singleIssue);

			  }while (cursor.moveToNext());
			  myDB.close();
			}
		} catch (Exception sqle) {
        	DebugLog.log("D", "Exception in BrasaVia.getSavedIssues");

			sqle.printStackTrace();
		}
		
    	DebugLog.log("D", "BrasaVia.getSavedIssues returning");

		return savedIssues;
    	
    }
    
    public void clearPageViewsOnLowMemory(){
    	DebugLog.log("D", "BrasaVia.clearPageViewsOnLowMemory reached with no pageview passed");
		clearPageViewsOnLowMemory(-1);
    }
    

    public void clearPageViewsOnLowMemory(int pageId){
    	DebugLog.log("D", "BrasaVia.clearPageViewsOnLowMemory reached with pageview passed");
        try {
        	// Counts down from getChildCount(), which is one past the last index. getChildAt
        	// returns null there, and instanceof skips it. The page matching pageId is kept, and
        	// passing -1 clears every page view.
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
    
    public void showSplashAdv(){
    	// splashAdShown is static, so the ad shows at most once per process, across activity
    	// instances.
    	if(mySplashAd!=null && !splashAdShown){
    		mySplashAd.show();
    		splashAdShown=true;
    	}
    }
    
    public static void changeNetwork(int networkVar) {
    	
    	UserSettings userSettings = new UserSettings(myAppContext2);
    	UserSettings optionUserSettings = new UserSettings(myAppContext2, "optionpagesettings.txt");
    	DebugLog.log("D", "2189 Forced Network Value is 1 : " +optionUserSettings.readSetting("forcedNetworkValue"));
    	// A non-empty forcedNetworkValue overrides the argument. A non-numeric value throws
    	// NumberFormatException before anything is saved.
    	if ((optionUserSettings.readSetting("forcedNetworkValue")!= null) && !optionUserSettings.readSetting("forcedNetworkValue").isEmpty()){
        	DebugLog.log("D", "2189 Forced Network Value is 2: "+optionUserSettings.readSetting("forcedNetworkValue"));
    		String forcedNetwork = optionUserSettings.readSetting("forcedNetworkValue");
    		networkVar = Integer.parseInt(forcedNetwork);
    	}
    	DebugLog.log("D", "2189 USET Before = "+userSettings.readSetting("network"));
    	// The chosen value is written to both settings files, and also as networkSaved, which the
    	// no-argument overload prefers when it restores the setting.
    	userSettings.saveSetting("network", Integer.toString(networkVar));
    	optionUserSettings.saveSetting("network", Integer.toString(networkVar));
    	optionUserSettings.saveSetting("networkSaved", Integer.toString(networkVar));
    	DebugLog.log("D", "2189 USET After = "+userSettings.readSetting("network"));
    	int uSetRead = networkVar;
    	executeJavascript("xc_refreshNetworkSetting(" + uSetRead + ")");

	}
    
    public static void changeNetwork() {
    	
    	UserSettings userSettings = new UserSettings(myAppContext2);
    	UserSettings optionUserSettings = new UserSettings(myAppContext2, "optionpagesettings.txt");
    	// This writes the key "forcedNetworknetwork", not the "forcedNetworkValue" that is read
    	// above.
    	optionUserSettings.saveSetting("forcedNetworknetwork", "");
    	if ((optionUserSettings.readSetting("networkSaved")!= null) && !optionUserSettings.readSetting("networkSaved").isEmpty()){
    		String refreshnetworkSetting = optionUserSettings.readSetting("networkSaved");
        	executeJavascript("xc_refreshNetworkSetting(" + Integer.parseInt(refreshnetworkSetting) + ")");
    	}
    	else {
    		// Integer.parseInt throws if "network" was never saved, because a missing or empty
    		// value cannot be parsed.
    		String refreshnetworkSetting = optionUserSettings.readSetting("network");
        	executeJavascript("xc_refreshNetworkSetting(" + Integer.parseInt(refreshnetworkSetting) + ")");
    	}
	}
 
	
	public SharedPreferences getBrasaViaPreferences() {
	    // Preferences live in a private file named after this class, so renaming the class starts
	    // with empty preferences.
	    return getSharedPreferences(
	    		BrasaVia.class.getSimpleName(), Context.MODE_PRIVATE);
	   }


	
	public static int getAppVersion(Context context) {
		try 
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{ 
			// NameNotFoundException is wrapped as unchecked, so the caller does not have to handle
			// it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}	


	
	public static String manipulatePdf(String src) throws IOException, DocumentException {

		// Assumes src ends in a four-character extension such as ".pdf": "a/b.pdf" gives
		// "a/b_rotated.pdf". A src shorter than four characters throws.
		String pathToUse=src.substring(0, src.length()-4);

		pathToUse=pathToUse+"_rotated.pdf";


		// reset the rotation of every page
		PdfReader reader = new PdfReader(src);
		int n = reader.getNumberOfPages();
		PdfDictionary page;
		for (int i = 1; i <= n; i++) {
			page = reader.getPageN(i);
			// iText pages are 1-based, hence the loop from 1 to n inclusive. Setting ROTATE to 0
			// discards any rotation each page had.
			page.put(PdfName.ROTATE, new PdfNumber(0));
		}
		// Closing the stamper writes the output file. The reader is closed only after that, since
		// the stamper reads from it.
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream( pathToUse));
		stamper.close();
		reader.close();
		return (pathToUse);
	}


	public String downloadZippedImages(String toLoad, String localUrl) {
    	DebugLog.log("D", "downloadZippedImages reached toLoad="+toLoad);

    	try {
			 // Decoding uses the device default charset rather than a fixed one. If decoding
			 // fails, the values stay as they were passed in.
			 toLoad= URLDecoder.decode(toLoad, Charset.defaultCharset().displayName());
			 localUrl= URLDecoder.decode(localUrl, Charset.defaultCharset().displayName());
		} catch (Exception e) {
			e.printStackTrace();
		}

    	DebugLog.log("D", "downloadZippedImages localUrl="+localUrl);
    	DebugLog.log("D", "downloadZippedImages toLoad="+toLoad);
		
		try {
			// localUrl is expected to start with one leading character that is dropped before
			// joining, e.g. "/issue/5/" with dataStorage "/sd/nm/" gives
			// "/sd/nm/issue/5/archive.zip". An empty localUrl throws
			// StringIndexOutOfBoundsException, which is not an IOException and so escapes this
			// method.
			String target = dataStorage+localUrl.substring(1)+"archive.zip";
			// The check runs on the decoded path, so an encoded "..%2F" is already turned into
			// "../" and is caught here. When it fails, nothing is downloaded.
			if (!isInsideFolder(dataStorage, target)) {
				throw new IOException("Path outside data storage: " + target);
			}
			WebUtil.saveUrl(target, toLoad,localTempFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// The same path is returned whether or not the save succeeded or was refused, so callers
    	// cannot tell from the return value alone.
    	return(dataStorage+localUrl.substring(1)+"archive.zip");
	}

	/**
	 * Resolves both paths canonically, so ".." segments and symbolic links are followed before
	 * comparing. The separator is appended to the base so that a sibling like "/data/app2" does
	 * not count as inside "/data/app". A null base becomes "", which resolves to the current
	 * working directory.
	 */
	private static boolean isInsideFolder(String base, String path) throws IOException {
		String basePath = new File(base == null ? "" : base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	

}
