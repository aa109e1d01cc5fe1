package com.brasavia.android;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.brasavia.android.translate.Translator;
import com.brasavia.android.util.DebugLog;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.UserSettings;
import com.telsavio.gridview.app.R;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BrasaVia extends ActionBarActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
	TwoDScrollView myScrollView;
	public static WebView myWebView;

	private static BrasaVia instance = null;
	static TextToSpeech textToSpeech = null;
	static View searchPopupLayout = null;
	static String lastLoadedUrlForSearch = "";

	static float screenDensity = 0;
	String serverName;
	String webAppUrl;
	boolean TTSInitializedCorrectly = false;
	public String statusOfPopup = "gone";
	public String whichButtonClicked = "gone";
	public Context myAppContext;
	public boolean connectionSlow = true;
	String version = "";
	boolean searchPopupIsShowing = false;
	boolean indexLoaded = false;
	boolean appStarted = false;
	public boolean online = true;
	int network = -1;
	public Hashtable<String, String> defaultParams = null;
	public int screenHeight = 0;
	public int screenWidth = 0;
	private boolean debugMode;
	public UserSettings userSettings;
	public UserSettings optionPageUserSettings;

	public void initTTS()
	{
		textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				// Any status other than ERROR counts as success. The listener is attached only
				// after the engine is initialized.
				if (status != TextToSpeech.ERROR)
				{
					TTSInitializedCorrectly = true;
					Log.d("D", "123654789 TTS INIT CORRECTLY");


					// Below API 15 only the deprecated completion listener is available. Both
					// branches turn the page's speech button off when an utterance ends.
					if (Build.VERSION.SDK_INT < 15)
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

	public void openSearchPopup(String url)
	{
		// Only one search popup exists at a time. The flag is cleared only when the close button
		// dismisses it; minimizing keeps it set.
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

			// Orientation 0 gives a full-width, half-height popup, where width is the scroll view
			// plus equal margins on both sides. For example, width 700 and left 50 give 800.
			// Otherwise the popup is full height and uses either that width or, for wide content,
			// half the width plus one margin: 1200/2 + 60 = 660.
			if (BrasaViaUtil.getOrientation() == 0)
			{
				widthForPopup = myScrollView.getMeasuredWidth() + 2 * myScrollView.getLeft();
				heightForPopup = screenHeight / 2;
			}
			else
			{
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
					// Links starting with "local" go to the app's handler rather than the popup
					// web view. Every other link is loaded here, with the progress bar shown until
					// onPageFinished.
					if (url.startsWith("local"))
					{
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
				if (url.contains("http://") == false)url = "http://" + url;

				// The first search decodes and remembers the passed URL. Later opens reload the
				// last URL visited inside the popup and ignore the argument.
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

			// The popup is given a background drawable, an empty ShapeDrawable.
			popup.setBackgroundDrawable(new ShapeDrawable());
			popup.setOutsideTouchable(false);
			popup.setFocusable(true);
			popup.setTouchable(true);

			Log.d("D", "987654321 LOAINDG URL " + heightForPopup + " " + myScrollView.getBottom());



			popup.showAtLocation(searchPopupLayout, Gravity.NO_GRAVITY, 0, 0);
			popup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					Log.d("D", "987654321 STATUS OF POPUP " + statusOfPopup + " " + whichButtonClicked);
					// This dismiss listener runs for every dismiss, including the ones the close
					// and minimize buttons trigger. The popup toggles by dismissing and re-showing
					// itself, so whichButtonClicked and statusOfPopup must already be set before
					// popup.dismiss() is called.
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
						String html = "<HTML><body style='color: #636363; background-color: #636363'></body></HTML>";
						wv.loadData(html, "text/HTML", "UTF-8");

						minimize.setImageDrawable(getResources().getDrawable(R.drawable.closethumbs_up));
						// statusOfPopup is set twice on this path; the second assignment is what
						// the next dismiss reads, so keep it if the grey-page load above is moved
						// or removed.
						statusOfPopup = "minimized";
						popup.setFocusable(false);
						popup.setWidth(200);
						popup.setHeight(200);

						if (BrasaViaUtil.getOrientation() == 0)
						{
							// In orientation 0 the 200x200 minimized popup sits at the top right
							// of the scroll view's span. For example, a measured width of 700 with
							// left 50 puts it at x = 700 + 100 - 200 = 600.
							popup.showAtLocation(searchPopupLayout, Gravity.NO_GRAVITY, myScrollView.getMeasuredWidth() + (2 * myScrollView.getLeft()) - 200, 0);
						}
						else
						{
							// In the other orientation the minimized popup sits at the bottom
							// left, 200 pixels above the screen height read when the popup was
							// opened.
							popup.showAtLocation(searchPopupLayout, Gravity.NO_GRAVITY, 0, screenHeight - 200);
						}
					}
				}
			});


			searchPopupIsShowing = true;
		}
	}
	

	public static BrasaVia getInstance()
	{
		return instance;
	}



	private void initApplication()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		DebugLog.log("DEBUG", "initApplication Network change state: appStarted=" + appStarted + " indexLoaded=" + indexLoaded + " NetworkInfo=" + cm.getBackgroundDataSetting());
		boolean isThereLimitedConnectivity;
		String TEST_CONNECTION_URL = "http://www.google.com";
		// A 1-second HEAD request to google.com tells real internet access apart from a network
		// that is connected but cannot reach it.
		isThereLimitedConnectivity = testConnection(TEST_CONNECTION_URL);

		if (ni != null && ni.isConnected() && isThereLimitedConnectivity)
		{
			DebugLog.log("DEBUG", "initApplication is online");

			online = true;
			// The option-page setting takes priority over the general user setting. An unparsable
			// value falls back to -1, and both settings are then overwritten with the result.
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
			// Both branches choose 1, so any unset or invalid network setting becomes 1.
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

			userSettings.saveSetting("network", Integer.toString(network));
			optionPageUserSettings.saveSetting("network", Integer.toString(network));

			defaultParams = readDefaultParams();

			// if ipad.php doesn't exist we have to download the application anyway
			Log.d("D", "UPDATE DEBUG 8 " + debugMode + " " + (new File(webAppUrl + "ipad.php").exists()));
			// A missing ipad.php means the web app has not been unpacked, so the zip is downloaded
			// even in non-debug mode. debugMode forces a single download because it is cleared
			// here.
			if (debugMode || !new File(webAppUrl + "ipad.php").exists())
			{
				DebugLog.log("D", "initApplication ipad.php does not exists downloadApplication");
				// The scroll view's layout params are zeroed on the download path.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) myScrollView.getLayoutParams();
				debugMode = false;
				lp.width = 0;
				lp.height = 0;
				lp.leftMargin = 0;

				String serverN = serverName;
				String vers = version;
				Log.d("D", "15557 serverN = " + serverN + " vers = " + vers);
				Log.d("D", "15557 serverN = " + serverN + " Subpath = " + defaultParams.get("subPath"));

				// When no version is known, the subPath entry from the default params is used as
				// the download path.
				if (vers.equals(null) || vers.equals(""))vers = defaultParams.get("subPath");

				Log.d("D", "15557 Default Params 2 = " + defaultParams.size());

				Log.d("D", "UPDATE DEBUG 4");
				ApplicationUpdate.getInstance().downloadApplicationZip(serverN, vers);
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
			// A null NetworkInfo means no network at all. A network that fails the HTTP test
			// reports limited connectivity instead.
			if( ni == null )
			{
				executeJavascript("alert('" + Translator.getInstance().offline + "');");
			}
			else
			{
				if( !isThereLimitedConnectivity )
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

			// If the page is already running, only its online flag is changed. Otherwise the app
			// can start offline only from an already unpacked ipad.php.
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
			// statusCode stays 0 unless a response was read before the IOException, so the 401
			// branch applies only in that case.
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
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	}
