package com.brasavia.android;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.WebUtil;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class BrasaVia extends ActionBarActivity 
implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	public DownloadFileTask downloadFile;
	public  Context myAppContext;

	public String dataStorage;
	public String localStorage;
	File localTempFolder;

	public LinkedList<String> zippedImagesDownloadQueue;
	public LinkedList<String> multiZippedImagesDownloadQueue;

	Thread downloadQueueThread;
	public HashMap<String, String> pItemsId = new HashMap<String, String>();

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

						extractZippedImages((String)params.get("localUrl"),(String) params.get("pageId"), (String)params.get("lun"));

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
								int outWidth=100, outHeight=100;
								if (!fileName.endsWith("pagetext.pdf")) {
									BitmapFactory.decodeFile(dataStorage+localUrl+fileName,options);
									outWidth=options.outWidth;
									outHeight=options.outHeight;
								}


								DebugLog.log("D", "extractZippedImages fileName="+fileName + " outWidth="+outWidth+" outHeight="+outHeight);
								if (fileName.endsWith("pagetext.pdf")||fileName.endsWith("text.gif"))
									type="LT";
								else if (fileName.endsWith("graph.jpg"))
									type="LG";
								else if (fileName.endsWith("low.jpg"))
									type="LL";

								if (type.compareTo("")!= 0){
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
						String finalBaseLocalUrl = baseLocalUrl.concat(String.valueOf(Math.random())+"-multizipDownload.zip");
						String finalBaseLocalUrl2 = getFilesDir().toString();
						String finalBaseLocalUrl3 = finalBaseLocalUrl2.concat(finalBaseLocalUrl);
						String finalBaseLocalUrl4 = finalBaseLocalUrl2.concat(baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url urlToDownload = "+toLoad+" baseLocalUrl = "+baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url finalBaseLocalUrl = "+finalBaseLocalUrl+" finalBaseLocalUrl3 = "+finalBaseLocalUrl3);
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

						DownloadFileParams mDownloadFileParams = new DownloadFileParams(toLoad, finalBaseLocalUrl3, "1");
						DownloadFileTask downloadFile = new DownloadFileTask(Translator.getInstance().loading);
						downloadFile.registerCallback(new addPagesToDatabase(filenamesPlusPageId, finalBaseLocalUrl4, lun));
						downloadFile.execute(mDownloadFileParams);
					}
				}).start();
			}
		}

	}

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

								extractZippedImages((String)params.get("localUrl"),(String) params.get("pageId"), (String)params.get("lun"));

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
						String finalBaseLocalUrl = baseLocalUrl.concat(String.valueOf(Math.random())+"-multizipDownload.zip");
						String finalBaseLocalUrl2 = getFilesDir().toString();
						String finalBaseLocalUrl3 = finalBaseLocalUrl2.concat(finalBaseLocalUrl);
						String finalBaseLocalUrl4 = finalBaseLocalUrl2.concat(baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url urlToDownload = "+toLoad+" baseLocalUrl = "+baseLocalUrl);
						Log.d("D","multiZippedImagesDownloadQueue download url finalBaseLocalUrl = "+finalBaseLocalUrl+" finalBaseLocalUrl3 = "+finalBaseLocalUrl3);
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

						DownloadFileParams mDownloadFileParams = new DownloadFileParams(toLoad, finalBaseLocalUrl3, "1");
						DownloadFileTask downloadFile = new DownloadFileTask(Translator.getInstance().loading);
						downloadFile.registerCallback(new addPagesToDatabase(filenamesPlusPageId, finalBaseLocalUrl4, lun));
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

	private static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	private static String jsText(String value) {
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
