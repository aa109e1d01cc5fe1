package com.brasavia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.HelperFileUtil;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.PageRenderTaskQueue;
import com.brasavia.android.util.WebUtil;
import com.telsavio.gridview.app.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BrasaVia extends ActionBarActivity
 implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
	
	public Map<String, String> map;
	
	public Context myAppContext;
	public String localStorage;
	
	SharedPreferences prefs;
	
	public GoogleAnalyticsTracker tracker;
	public String UA = null;
	public String UATecnavia = null;
	public String gaBreakout = null;
	public GoogleAnalyticsTracker trackerTecnavia;
	
	String remp = null;
	
	String serverName;
	public String applicationId;
	
	String pSetup;
	
	Boolean disableScrollButtons;
	
	SplashAd mySplashAd;
	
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
	
	boolean comingFromForwardSectionButton = false;
				
	String version = "";
	
	public int pageWidth = 40;
	int slotWidth = pageWidth;
	public int pageHeight = 60;
	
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
				pageId = this.translateId.get((String)params.get("pageId")).intValue();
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
		String lun = (String)params.get("lun");
		String confirm = String.format("xc_msg_process_finished(%s,false);", new Object[] { lun });
		executeJavascript(confirm);
		}
	}

	int pageViewed = 0;
	public boolean online = true;
	
	Hashtable<String, Integer> translateId = new Hashtable<String, Integer>();

	public Hashtable<String, String> defaultParams = null;


	public void openSelect(String url)
	{

	String stringParams = url.substring(url.indexOf("?") + 1);	
	DebugLog.log("stringParams", stringParams);
	Hashtable<String, String> params = BrasaViaUtil.getParams(stringParams);

	if (!haltJSConfirm)
	{
		String lun = (String)params.get("lun");
		String confirm = String.format("xc_msg_process_finished(%s,false);", new Object[] { lun });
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
			urlToLoad = URLDecoder.decode((String)params.get("copyrighturl"));			
		}
		else
		{
			urlToLoad = "";
		}
		try {
			// ignore touches flagged as a finger move
			String moving = (String)params.get("moving");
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
						urlToLoad = URLDecoder.decode((String)params.get("url"));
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
	
	public void getLatestIssue(String url)
	{
			Log.d("D", "321654879 in get latest in java");
			
			String toexecute = "DB_checkLocalIssues(7)";

			executeJavascript(toexecute);
	}
	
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
	
	public void openMail(String url)
	{

		String stringParams = url.substring(url.indexOf("?") + 1);
		DebugLog.log("stringParams", "handling local " + stringParams);
		Hashtable<String, String> params = BrasaViaUtil.getParamsForEmail(stringParams);
		
		String moving = (String)params.get("moving");
		if((moving != null) && moving.equals("1"))
		{
			return;
		}

	    String emailAddress;
	    if (params.get("email") != null)
	    {
	    	emailAddress = (String)params.get("email");
	    }
	    else
	    {
	    	if(params.get("to") != null)
	    	{
	    		emailAddress = (String)params.get("to");
	    	}
	    	else
	    	{
	    		emailAddress = "";
	    	}
	    } 
	    
	    String content;
	    if (params.get("content") != null)
	    {
	    	content = URLDecoder.decode((String)params.get("content"));
	    }
	    else
	    {
	    	content = "";
	    }
	    
	    String subject;
	    if (params.get("subject") != null)
	    {
	    	subject = URLDecoder.decode((String)params.get("subject"));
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
	
	Object token = null;

	String[] pages = new String[]{};
	
	public Hashtable<String, String> readDefaultParams()
	{
		DebugLog.log("D", "readDefaultParams");
		
		try
		{
			Intent intent  = getIntent();
			List<String> intentParamList =  intent.getData().getPathSegments();
			String firstParam = intentParamList.get(0);
			
			String toexecute = "login_plugin_token_autologin2(" + toJsStringLiteral(firstParam) + ")" ;
			executeJavascript(toexecute);
			
			// the first path segment holds "name=value" pairs separated by '&'
			String[] parsedString = firstParam.split("&");
			map = new HashMap<String, String>();
			for(int pk = 0; pk < parsedString.length; pk++){
				String rawParams = parsedString[pk];
				String name = rawParams.split("=")[0];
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
			defaultParams.put("token", URLEncoder.encode(map.get("token")));
		}
		catch(Exception e)
		{
			DebugLog.log("D", "19588 couldn't put token in default Param");
		}
		defaultAndroidUrl += String.format("token=%s&pSetup=%s&action=message&version=%s&isAndroid=%d&screenSize=%dx%d&packageId=%s&isXcode=1", 
				token, pSetup, javascriptVersion, androidVersion, screenWidth, screenHeight, applicationId);
		
		DebugLog.log("D", "readDefaultParams default android url: " + defaultAndroidUrl.replaceFirst("token=[^&]*", "token=<hidden>"));
		
		String defaultPar = "";

		if(online)
			defaultPar = WebUtil.readUrl(defaultAndroidUrl);

		DebugLog.log("D", "defaultParams defaultPar" + defaultPar);
		String lastDefaultParamsFileName = localStorage + "default_params.txt";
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
		if((defaultPar != null) && (defaultPar != ""))
		{
			InputStream is3;
			FileOutputStream fos3;
			try {
				is3 = new ByteArrayInputStream(defaultPar.getBytes());
				fos3 = new FileOutputStream(lastDefaultParamsFileName);
				HelperFileUtil.writeFile(is3, fos3);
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
				
			slotWidth = (int)pageWidth;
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
	  
	PageRenderTaskQueue midQueue = new PageRenderTaskQueue();
	PageRenderTaskQueue lowQueue = new PageRenderTaskQueue();

	RelativeLayout midResView;

	public int screenHeight = 0;
	public int screenWidth = 0;
	
	public void confirmToJavascript(String lun, boolean status)
	{
		if (!haltJSConfirm)
		{	    
			// send back feedback
			String confirm = String.format("xc_msg_process_finished(%s,%b);", new Object[] { lun, status });
	
			DebugLog.log("confirmToJavascript", confirm);
			executeJavascript(confirm);
		}
	}

	
	public boolean haltJSConfirm;

	}
