package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/*
 * we are overriding the client so we can log errors and serve cached content.
 */
public class bfgCacheWebViewClient extends WebViewClient
{
    private static final String TAG = "bfgCacheWebViewClient";

    /**
     * These are static, so URLs set through any instance apply to every client. The interceptor
     * compares them case-insensitively to decide which report to update.
     */
    private static String sGdnStaticUrl = "";
    private static String sGdnDynamicUrl = "";

    public void onPageFinished(WebView view, String url)
    {
		timesLoaded++;

		HttpResponseCache installedCache = HttpResponseCache.getInstalled();
		installedCache.flush();

		// Case 1 has no break, so the first finish sends sdkReady twice around loading the static
		// page. The second finish sends it once more, and later finishes do nothing.
		switch(timesLoaded)
		{
			case 1:
			{
				//first time so send javascript init
				view.loadUrl("javascript:sdkReady();");

				//now load the static page
				String staticUrl = bfgWebGDNViewController.buildFullUrl(com.telvator.bfglib.bfgSettings.getString("bfg_gdn_service", "https://gdn.studio.example/") + "static/");
				view.loadUrl(staticUrl);
				// Recorded so shouldInterceptRequest can attribute timing and response code to the
				// static page.
				setGDNStaticUrl(staticUrl);
			}
			case 2:
				//send javascript init again
				view.loadUrl("javascript:sdkReady();");
				break;
			default:
				break;
		}
    }

    //when there is an error, report it to the log
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        String errorMessage = "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl;
        bfgLog.e(TAG, errorMessage);
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        bfgLog.e(TAG, "Page Load Error.  Ssl Error");
        // Any SSL error cancels the load, so the page is never shown over a failing connection.
        if(handler != null)
        {
            handler.cancel();
        }
    }

    public void setGDNDynamicUrl(String url)
    {
        sGdnDynamicUrl = url;
    }

    public void setGDNStaticUrl(String url)
    {
        sGdnStaticUrl = url;
    }

	public bfgCacheWebViewClient()
    {
        super();
    }

    /**
     * Counts page finishes per client instance. The switch in onPageFinished depends on it
     * starting at 0.
     */
    public int timesLoaded = 0;

	/**
	 * Serves the request through the HTTP response cache, revalidating it with the server.
	 *
	 * @param view - This is the WebView this method was called on.
	 * @param url - This is the URL requested by the webView.
	 * @return - Response from the intercepted request.
	 */
	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		WebResourceResponse responseObj = null;

		// This should cover HTTP and HTTPS.
		if((url.startsWith("http://") || url.startsWith("https://")) && ResponseCache.getDefault() != null)
		{
			HttpURLConnection cacheConnection = null;
			String etag = null;

			//Query the cache first to get the etag of the cached resource.
			try
			{
				//An etag means the cache can revalidate its copy on our second request.
				//If it does not revalidate and the content has been updated, we will not get the updated content.
				bfgLog.debug(TAG, "Reloading Cached Page " + url);
				cacheConnection = (HttpURLConnection) new URL(url).openConnection();

				//Ask for the cached content only.
				cacheConnection.addRequestProperty("Cache-Control", "only-if-cached");

				//Request gzip compression to reduce load.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					cacheConnection.addRequestProperty("Accept-Encoding","gzip");
				}

				//Set useCaches to true for the connection and query for the cached responses.
				cacheConnection.setUseCaches(true);
				etag = cacheConnection.getHeaderField("Etag");
			}
			catch (Exception ex)
			{
				//We couldn't load the cached page for some reason. manually log it.
				String cacheError = ex.toString();
				bfgLog.debug(TAG, "Could not load Cached page " + cacheError);
			}
			finally
			{
				//disconnect the HttpURLConnection.
				if(cacheConnection != null)
				{
					cacheConnection.disconnect();
				}
			}

			// Reload the response from the server.
			HttpURLConnection connection = null;
			// The connection stays open once its stream is handed to the WebView.
			boolean shouldDisconnect = true;
			try
			{
				// Setup the connection and open it.
				URL urlObject = new URL(url);
				connection = (HttpURLConnection) urlObject.openConnection();

				//Have the cache revalidate its etag with the server so updated content is fetched.
				if (etag != null && !etag.isEmpty())
				{
					connection.addRequestProperty("Cache-Control", "max-age=0");
				}

				//Again, a second time for GZIP compression.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					connection.addRequestProperty("Accept-Encoding", "gzip");
				}

				//Tell the request to use Internal Caching. This is a must to store the new values.
				connection.setUseCaches(true);

				// Setup time to complete loading page.
				if(url.equalsIgnoreCase(sGdnStaticUrl))
				{
					bfgReporting.sharedInstance().setStaticInProgress();
				}
				else if(url.equalsIgnoreCase(sGdnDynamicUrl))
				{
					bfgReporting.sharedInstance().setDynamicInProgress();
				}

				// Get the content type from the URL.
				String contentType = connection.getContentType();

				// Report the response code from the web connection.
				try
				{
					if(url.equalsIgnoreCase(sGdnStaticUrl))
					{
						bfgReporting.sharedInstance().setGDNStaticResponseCode(connection.getResponseCode());
					}
					else if(url.equalsIgnoreCase(sGdnDynamicUrl))
					{
						bfgReporting.sharedInstance().setGDNDynamicResponseCode(connection.getResponseCode());
					}
				}
				catch(IOException except)
				{
					// If the response code can't be read, do nothing.
				}

				// Cleared just before the stream is handed to the WebView. Any exception after
				// this sets it back to true so the connection is disconnected.
				shouldDisconnect = false;

				//Wrap the stream in the response, decompressing gzip content when needed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					InputStream inputStream = connection.getInputStream();
					String contentEncoding = connection.getHeaderField("Content-Encoding");

					// Because Accept-Encoding was set explicitly, the body is unwrapped here only
					// when the server reports gzip.
					if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
					{
						inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
					}

					responseObj = new WebResourceResponse(contentType, "UTF-8", inputStream);
				}
				else
				{
					responseObj = new WebResourceResponse(contentType, "UTF-8", connection.getInputStream());
				}

			}
			catch (Exception ex)
			{
				String reloadError = ex.toString();
				bfgLog.debug(TAG, "Could not load Cached page " + reloadError);

				//The connection failed at this point. Just return new empty WebResourceResponse and disconnect.
				shouldDisconnect = true;
				// On failure the WebView gets an empty response with no stream rather than falling
				// back to its own load.
				responseObj = new WebResourceResponse("", "", null);
			}
			finally
			{
				//disconnect the HttpURLConnection only if its stream was not handed to the WebView.
				if (shouldDisconnect && connection != null)
				{
					connection.disconnect();
				}
			}
		}

		//All said and done, we should return the object here. At this point, we should have response object.
		//If the http conditionals were not true, we should have returned null.
		return responseObj;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Defers to the default, so the WebView keeps handling navigation itself.
		boolean result = super.shouldOverrideUrlLoading(view, url);

		return result;
	}
}
