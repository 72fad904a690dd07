package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that shows a web page only when it is already in the HTTP cache. It finishes when
 * nothing is cached, when the page fails verification, or when the timeout expires. onInit pauses
 * the app and onDestroy resumes it.
 */
public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction
{
	private static final String TAG = "bfgWebGDN";
	private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";
	private static final String BFG_QUERY_PARAM_APP_STORE = "appStore";
	private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
	private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
	private static final String BFG_QUERY_PARAM_BFGLIB = "bfglib";
	private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
	private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
	private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
	private static final String BFG_QUERY_PARAM_LANGUAGE = "language";
	private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
	private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
	private static final String BFG_QUERY_PARAM_PLATFORM = "platform";
	private static final String BFG_QUERY_PARAM_RESOLUTION = "resolution";
	private static final String BFG_QUERY_PARAM_USER_ID= "userID";
	private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
	private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";


	protected WebView mWebView;
	protected WebView mBackgroundWebView;
	protected WebView mCacheCheckWebView;
	protected Timer mTimer;
	private ProgressDialog mProgressDialog;

	private String mStaticGdnUrl;
	private String mDynamicGdnUrl;

	/**
	 * ensure that all the required parameters are in the query string passed to the gdn server
	 * @param originalUrl the url being built
	 * @return the newly built url
	 */
	public static String buildFullUrl(String originalUrl)
	{
		// The cache is keyed on the full URL, so a cached entry matches only while every appended
		// value is unchanged. isCached and loadUrl must receive the same built string.
		Uri uri = Uri.parse(originalUrl);
		Uri.Builder builder = uri.buildUpon();

		builder.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()));
		builder.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode());
		builder.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());
		// Zero-padded hex, e.g. 0x10203 becomes "00010203".
		builder.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
		builder.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());
		builder.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());
		builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());
		builder.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());
		builder.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
		builder.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
		builder.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
		builder.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution(true));
		builder.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
		builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
		builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);

		bfgLog.debug(TAG, "Built web GDN URL: " + builder.build().toString());

		return builder.build().toString();
	}

	/**
	 * Needs the HttpResponseCache installed in onCreate; without it no cached answer exists. Any
	 * exception counts as not cached.
	 */
	private boolean isCached(String urlString)
	{
		bfgLog.debug(TAG, "isCached() called with: url = [" + urlString + "]");
		boolean isCached = false;
		HttpURLConnection cachedConnection = null;
		try
		{
			URL url = new URL(urlString);
			cachedConnection = (HttpURLConnection) url.openConnection();
			// With only-if-cached the request is answered from the installed HttpResponseCache or
			// fails. A miss arrives as one of the exceptions below, so true means a cached
			// response could be opened.
			cachedConnection.addRequestProperty("Cache-Control", "only-if-cached");
			cachedConnection.setUseCaches(true);
			cachedConnection.connect();
			cachedConnection.getInputStream().close();
			isCached = true;
		}
		catch (FileNotFoundException ex)
		{
			//cached data not found
			bfgLog.debug(TAG, "isCached() FileNotFoundException. Not cached.");
		}
		catch (Exception ex)
		{
			//some random exception happened, so let's just assume it is not cached
			ex.printStackTrace();
			bfgLog.e(TAG, "isCached() Exception: " + ex);
		}
		finally
		{
			if (cachedConnection != null)
			{
				cachedConnection.disconnect();
			}
		}
		return isCached;
	}

	/**
	 * Callback from inside webview indicating that a web page has been determined as valid or invalid.
	 * @param isPageValid True if page is valid, false otherwise.
	 */
	final void ReportPageVerification(final boolean isPageValid, final WebView reportedWebView)
	{
		// WebView calls and view changes must happen on the UI thread, so the work is posted there
		// whatever thread the caller is on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bfgLog.debug(TAG, "ReportPageVerification called. " + ( isPageValid ? "(SUCCESS)" : "(FAILURE)" ) );

				// The timeout is stopped first, so the timer task cannot finish the activity after
				// a verified page has been shown.
				cancelLoadingState();

				if(isPageValid) {
					createViews(reportedWebView);
					// sdkReady runs only after createViews has set the button classes.
					reportedWebView.loadUrl("javascript:sdkReady();");
				}
				else {
					// An invalid background page is ignored, leaving the static page showing.
					onInvalidPageLoaded(reportedWebView);
				}
			}
		});

	}

	/**
	 * Controller will attempt to load web view with the latest copy of the web
	 * page.  First it will check to see if the current copy is cached and
	 * use that if available.
	 * @return true if web view was loaded, false otherwise.
	 */
	@SuppressLint("NewApi")
	public boolean attemptToLoadWeb()
	{
		boolean isContentLoaded = false;
		try
		{
			bfgWebViewClient webViewClient = new bfgWebViewClient(this);

			mWebView = new WebView(this);
			mWebView.setWebViewClient(webViewClient);
			mWebView.setVisibility(View.INVISIBLE); //Increase performance when page is loading.
			mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
			// This call fixes an Android bug where some GDNs would appear as white rectangle on
			// a timed lag following their first load.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Only this foreground view is restricted to cached content. mBackgroundWebView keeps
			// the default cache mode.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

			// see if we can load content
			mStaticGdnUrl = buildFullUrl(bfgSettings.getString("bfg_gdn_service", "https://gdn.studio.example/") + "static/");
			mDynamicGdnUrl = buildFullUrl(bfgSettings.getString("bfg_gdn_service", "https://gdn.studio.example/"));

			// first see if dynamic gdn is cached
			if(isCached(mDynamicGdnUrl))
			{
				bfgLog.debug(TAG, "Page is cached");
				// Load into the real web view as no reason to wait around for validation when it is cached for host api
				mWebView.loadUrl(mDynamicGdnUrl);
				// Both views stay INVISIBLE until createViews runs after verification.
				setContentView(mWebView);
			}
			// otherwise see if local gdn is cached
			else
			{
				if(isCached(mStaticGdnUrl))
				{
					bfgLog.debug(TAG, "We are using the static_gdn");
					// Since we cached the local gdn, we can just load it in the real web view and let the dynamic gdn load in the background
					mWebView.loadUrl(mStaticGdnUrl);

					RelativeLayout layout = new RelativeLayout(this);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					layout.addView(mWebView, layoutParams);

					// We need the background web view because it is possible that we await on the dynamic for up to 6 seconds which is the timeout time
					mBackgroundWebView = new WebView(this);
					// Both views share one client. Callbacks tell them apart by reference against
					// mBackgroundWebView.
					mBackgroundWebView.setWebViewClient(webViewClient);
					mBackgroundWebView.setVisibility(View.INVISIBLE); //Increase performance when page is loading.
					mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
					if (Build.VERSION.SDK_INT >= 11)
				    {
					    mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				    }
				    else
				    {
					    @SuppressWarnings("deprecation")
						int HWACCEL = 0x2000000;

					    mBackgroundWebView.setScrollBarStyle(HWACCEL);
				    }
					mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
					mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

					// Load up the dynamic gdn url in the background first
					mBackgroundWebView.loadUrl(mDynamicGdnUrl);
					// Added after mWebView, so it sits on top in the RelativeLayout. Once it
					// verifies, createViews hides mWebView.
					layout.addView(mBackgroundWebView, layoutParams);

					setContentView(layout);
				}
				else
				{
					//Nothing was cached so just let the app launch
					bfgLog.debug(TAG, "Nothing is cached");
					bfgReporting.sharedInstance().recordGDNNotShown();
					finish();
					// This path has already called finish, and the false return makes
					// attemptToShowGdn call finish again.
					return isContentLoaded;
				}
			}

			isContentLoaded = true;
		}
		catch (Exception ex)
		{
			//Some random exception happened so just let the app launch
			isContentLoaded = false;
		}

		return isContentLoaded;
	}

	/**
	 * Hook method for child classes.
	 */
	public void attemptToShowGdn()
	{
		if (!attemptToLoadWeb())
		{
			finish();
			return;
		}

		try
		{
			final int layoutId = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
			// An indeterminate, non-cancelable dialog. Any failure to show it is ignored and
			// loading continues.
			mProgressDialog = ProgressDialog.show( this, null, null, true, false );
			mProgressDialog.setContentView(layoutId);
		}
		catch (Exception ex)
		{
			//Do nothing if a progress bar is not available -- web view will still load -- probably never happens
		}

		// determine timeout
		String gdntString;
		int gdnt;

		if ( "bfg_gdn" != null )
		{
			// The timeout is in milliseconds and defaults to 6000, i.e. 6 s. A non-numeric setting
			// falls back to 6000 below.
			gdntString = (String) bfgSettings.get("gdnt", "6000");
		}
		else
		{
			gdntString = "6000";
		}

		try
		{
			gdnt = Integer.parseInt(gdntString);
		}
		catch (NumberFormatException ex)
		{
			gdnt = Integer.parseInt("6000");
		}

		// set up timer
		mTimer = new Timer();
		// The task runs on the Timer's own thread. If no verification cancels it first, it closes
		// the dialog, records the GDN as not shown, and finishes.
		mTimer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					bfgLog.debug(TAG, "Web GDN has timed out.");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null)
							{
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						}
					});
					bfgReporting.sharedInstance().recordGDNNotShown();
					finish();
				}
			}, gdnt);
	}

	/**
	 * Method is called by the timer method when the defined time has elapsed.
	 */
	public void onTimerFinishedNotification()
	{
		bfgLog.debug(TAG, "WebView page load or verification timed out.");

		cancelLoadingState();
		bfgReporting.sharedInstance().recordGDNNotShown();
		finish();
	}

	/**
	 * Cancel the timer or dialog that is displayed or has been set.
	 */
	void cancelLoadingState()
	{
		// clean up
		if ( mTimer != null )
		{
			mTimer.purge();
			mTimer.cancel();
			// Nulling the field lets a later call or onDestroy skip this block.
			mTimer = null;
		}

		if ( mProgressDialog != null )
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	protected void createViews(WebView selectedWebView)
	{
		bfgLog.debug(TAG, "GDN page load succeeded.  Web view controller displaying web view.");
		bfgLog.debug(TAG, "Injecting Javascript to select button."); // add class active
		//Person requesting web page is coldstarting the app so we must display the continue button
		if (bfgManager.sharedInstance().isColdStarting()) {
			selectedWebView.loadUrl("javascript:$('#btn-resume').removeClass('active');"); //Hide resume button
			selectedWebView.loadUrl("javascript:$('#btn-continue').addClass('active');"); //Make the continue button visible
			//Display a blue background
			selectedWebView.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
		} else {
			selectedWebView.loadUrl("javascript:$('#btn-continue').removeClass('active');"); //Hide continue button
			selectedWebView.loadUrl("javascript:$('#btn-resume').addClass('active');"); //Make resume button visible
		}

		// only remove the real web view if the page being verified is the background web view
		if(selectedWebView == mBackgroundWebView) {
			mWebView.setVisibility(View.GONE);
			mWebView.stopLoading();
			mWebView.removeAllViews();


			bfgReporting.sharedInstance().recordGDNDynamicShown();
		}

		selectedWebView.setVisibility(View.VISIBLE);

		// Reached when the verified page is the foreground view. The static URL is matched
		// case-insensitively and the dynamic one exactly.
		if(mWebView.getVisibility() == View.VISIBLE)
		{
			// find out which gdn is showing
			String url = mWebView.getOriginalUrl();
			if(url != null)
			{
				if(url.equalsIgnoreCase(mStaticGdnUrl))
				{
					//Only record dashboard shown if it isn't already happening
					if(!bfgManager.removeDuplicateActivity(this))
					{
						bfgReporting.sharedInstance().recordGDNStaticShown();
					}
					bfgLog.d(TAG, "BFG SDK - Showing static GDN.");
				}
				else if (url.equals(mDynamicGdnUrl))
				{
					if(!bfgManager.removeDuplicateActivity(this))
					{
						bfgReporting.sharedInstance().recordGDNDynamicShown();
					}
					bfgLog.d(TAG, "BFG SDK - Showing dynamic GDN.");
				}
			}
			else
			{
				bfgLog.d(TAG, "BFG SDK - Invalid GDN web view loaded");
			}
		}
	}

	void onPageLoadFailure(WebView webView)
	{
		bfgLog.debug(TAG, "Web view controller handling page load failure.");

		// Background-view failures keep the static page on screen. Any other failure closes the
		// activity.
		if(mBackgroundWebView != webView)
		{
			finish();
		}
	}

	void onInvalidPageLoaded(WebView webView)
	{
		bfgLog.debug(TAG, "Web view controller handling invalid page loaded.");

		if(mBackgroundWebView != webView)
		{
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		bfgManager.closeAllActivities();
	}

	@TargetApi(19)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Only display the dialog to the person if bfglib has been properly initialized
		if(!bfgManager.isInitialized())
		{
			finish();
			return;
		}

		bfgUtils.initialize();

		if (bfgUtils.isTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		try
		{
			//Install a cache for the webView for the purposes of Downloading the SDK
			File httpCacheDir = new File(getCacheDir(), "http");
			// 10 * 1024 * 1024 = 10,485,760 bytes under cacheDir/http. This must happen before
			// attemptToShowGdn, which reads the cache.
			long httpCacheSize = 10 * 1024 * 1024;
			@SuppressWarnings("unused")
			HttpResponseCache cache = HttpResponseCache.install(httpCacheDir, httpCacheSize);
		}
		catch ( IOException ex )
		{
			bfgLog.debug(TAG, "HttpResponseCache not available.");
		}

		//Set the web view to the layout so we can begin loading the page
		setContentView(R.layout.web_loading);

		//Do necessary initialization.
		onInit();

		//go through the sequence of loading the page.
		attemptToShowGdn();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if ( mProgressDialog != null )
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if(mWebView != null) {
			mWebView.stopLoading();
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		if(mBackgroundWebView != null) {
			mBackgroundWebView.stopLoading();
			mBackgroundWebView.removeAllViews();
			mBackgroundWebView.destroy();
			mBackgroundWebView = null;
		}

		if(mCacheCheckWebView != null) {
			mCacheCheckWebView.stopLoading();
			mCacheCheckWebView.removeAllViews();
			mCacheCheckWebView.destroy();
			mCacheCheckWebView = null;
		}

		if( mTimer != null )
		{
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}

		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null && manager.getTopMostViewController() != null)
		{
			((bfgManagerInternal) manager).sendContinueMessage();
		}

		// Pairs with pauseApp in onInit.
		bfgManager.resumeApp();
		bfgPlacements.sharedInstance().setSuppressPlacement(false);
	} // end onDestroy

	public void onInit()
	{
		bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isColdStarting());

		// pause the app
		bfgManager.pauseApp();
	} // end onInit

	@Override
	protected void onStop()
	{
		super.onStop();
		Date d = new Date();
		// Stored in seconds: 12,345,678 ms becomes 12,345.
		bfgSettings.set("dashboard_last_shown_dtm", d.getTime()/1000);
	}

	// ------------------------------------------
	// IMPLEMENTATION OF bfgWebViewClient.OnWebClientInteraction
	// ------------------------------------------

	@Override
	public void onPageLoadFinishedNotification(WebView webView)
	{
		// We now verify that the DOM element we are looking for to confirm we have the correct page is present in HTML.
		bfgLog.debug(TAG, "Page load completed.  Injecting Javascript to verify page.");

		// The page is valid if any element has class gdn-webview. The name
		// bfgWebGDNViewControllerInterface in this script must match
		// NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT.
		webView.loadUrl("javascript:" +
				"(document.getElementsByClassName('gdn-webview').length != 0) " +
				"? bfgWebGDNViewControllerInterface.ReportPageValid(): " +
				"bfgWebGDNViewControllerInterface.ReportPageInvalid()");
	}

	@Override
	public void onReceivedError(WebView webView)
	{
		onPageLoadFailure(webView);
	}

	@Override
	public void onWebViewRequestsClose()
	{
		bfgLog.debug(TAG, "Web view controller handling web-view-initiated shut down request.");

		finish();
	}
}
