/*
 * Reports page events to an OnWebClientInteraction listener and serves http and https requests
 * through the installed response cache. A finished load notifies the listener and flushes the HTTP
 * cache. Load and SSL errors are reported as failures, unless the failing URL is an SDK command,
 * which bfgWebMessageHandler handles like any link the page follows. Requests under the GDN
 * service URL carry only-if-cached, so they are answered from the cache alone.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgWebViewClient extends WebViewClient
{
	private static final String TAG = "bfgWebViewClient";
	private OnWebClientInteraction mListener;

	public interface OnWebClientInteraction
	{
		void onWebViewRequestsClose();
		void onReceivedError(WebView view);
		void onPageLoadFinishedNotification(WebView webView);
	}

	public bfgWebViewClient (OnWebClientInteraction listener)
	{
		mListener = listener;
	}

	@Override
	@SuppressLint("NewApi")
	public void onPageFinished(WebView webView, String URL)
	{
		mListener.onPageLoadFinishedNotification(webView);

		// Flushing forces buffered entries of the installed HTTP cache to the filesystem after
		// each finished page.
		if (Build.VERSION.SDK_INT >= 14)
		{
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			  if (cache != null)
			  {
			    cache.flush();
			  }
		}
		bfgLog.d(TAG, "Finished Loading Cached Page");
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
	{
		// A failing URL that handleMessage recognizes counts as an SDK command already carried
		// out, not as an error; only unrecognized failures reach the listener.
		bfgWebMessageHandler webHandler = new bfgWebMessageHandler(mListener);

		// don't post error message if handled
		boolean isHandled = webHandler.handleMessage(failingUrl);

		if(!isHandled)
		{
			bfgLog.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl);
			mListener.onReceivedError(webView);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		bfgLog.e(TAG, "Page Load Error.  Ssl Error");

		if (handler != null)
		{
			// Cancelling stops the load instead of proceeding past the certificate problem, and
			// the listener then treats it as a failed load.
			handler.cancel();
		}
		mListener.onReceivedError(view);
	}

	public void setOnWebClientInteractionListener(OnWebClientInteraction listener)
	{
		mListener = listener;
	}

	@Override
	@SuppressLint("NewApi")
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		WebResourceResponse response = null;

		// A request is served here only when a response cache is installed and the scheme is http
		// or https; a null result lets the web view load it itself.
		if((url.startsWith("http://") || url.startsWith("https://")) && ResponseCache.getDefault() != null)
		{
			HttpURLConnection connection = null;
			boolean shouldDestroyConnection = true;
			try
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				// This is a substring test against the configured GDN base URL, so every URL
				// containing it, the static/ path included, is restricted to the cache.
				if(url.contains(com.telvator.bfglib.bfgSettings.getString("bfg_gdn_service", "https://gdn.studio.example/")))
				{
					//Only load the properties if the url contains the correct url
					connection.addRequestProperty("Cache-Control", "only-if-cached");
				}
				if (Build.VERSION.SDK_INT >= 21)
				{
					connection.addRequestProperty("Accept-Encoding", "gzip");
				}
				connection.setUseCaches(true);
				connection.connect();
				String charset = "UTF-8";
				String contentType = connection.getContentType();
				// the returned response keeps reading from the connection, so it must stay open
				shouldDestroyConnection = false;

				if (Build.VERSION.SDK_INT >= 21)
				{
					InputStream inputStream = connection.getInputStream();
					String contentEncoding = connection.getHeaderField("Content-Encoding");
					// Gzip is requested above only on API 21 and later, and a reply with gzip
					// Content-Encoding is unwrapped here so the web view gets plain bytes.
					if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
					{
						inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
					}

					response = new WebResourceResponse(contentType, charset, inputStream);
				}
				else
				{
					response = new WebResourceResponse(contentType, charset, connection.getInputStream());
				}
			}
			catch (FileNotFoundException ex)
			{
				//Url was not valid or the page is not in cache
				bfgLog.debug(TAG, "Url not found or not in cache! URL: " + url);
				// A cache-only request with no cached copy ends here; response stays null and the
				// request goes back to the web view.
				ex.printStackTrace();
			}
			catch (MalformedURLException ex)
			{
				ex.printStackTrace();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Once a response wraps the stream the connection stays open; it is closed only if
				// setup failed before that point.
				if (shouldDestroyConnection && connection != null)
				{
					connection.disconnect();
				}
			}
		}

		return response;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url)
	{
		bfgWebMessageHandler webHandler = new bfgWebMessageHandler(mListener);
		// True stops the web view from navigating to an SDK command URL; any other URL loads
		// normally.
		boolean isHandled = webHandler.handleMessage(url);

		return isHandled;
	}
}
