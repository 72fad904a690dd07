/*
 * Treats URLs whose host is bfg_android_sdk as commands from the web page and carries them out
 * natively. handleMessage matches the URL path, ignoring case, against four command paths.
 * Continue and resume ask the callback to close the web view, and a list-header tap increments a
 * reporting count. An open-url command navigates to its url query parameter and counts the tap.
 * The returned boolean tells the web view client whether the URL was consumed.
 */
package com.telvator.bfglib.bfgwebview;

import android.net.Uri;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

public class bfgWebMessageHandler
{
	public final String BFG_MESSAGE_TAP_CONTINUE = "/bfgTapContinue";
	public final String BFG_MESSAGE_TAP_RESUME = "/bfgTapResume";

	public final String BFG_MESSAGE_TAP_LIST_HEADER = "/bfgTapListHeader";
	public final String BFG_MESSAGE_OPEN_URL = "/bfgOpenUrl";
	public final String BFG_ANDROID_HOST_NAME = "bfg_android_sdk";

	private bfgWebViewClient.OnWebClientInteraction mWebEventCallback = null;

	public bfgWebMessageHandler(bfgWebViewClient.OnWebClientInteraction callback)
	{
		mWebEventCallback = callback;
	}

	/**
	 * An element query parameter marks the tap as a feature tap; without it the tap counts as an
	 * icon tap.
	 */
	private void _handleOpenUrl(Hashtable<String, Object> parameters)
	{
		String url_to_open = parameters.get("url").toString();

		bfgManager.sharedInstance().navigateToURL(url_to_open);

		if(parameters.containsKey("element")) //AKA the ad handling
		{
			bfgReporting.sharedInstance().incrementGDNFeatureTapCount();
		}
		else
		{
			bfgReporting.sharedInstance().incrementGDNIconTapCount();
		}
	}

	private void _handleTapContinue()
	{
		mWebEventCallback.onWebViewRequestsClose();
	}

	// Web GDN will call this in order to tell the native client to record a metric event when a meta list tab is clicked.
	private void _handleTapListHeader(Hashtable<String, Object> parameters)
	{
		bfgReporting.sharedInstance().incrementGDNTabTapCount();
	}

	private void _handleTapResume()
	{
		mWebEventCallback.onWebViewRequestsClose();
	}

	/**
	 * Example: a URL with host bfg_android_sdk and path /bfgTapResume asks the callback to close
	 * and returns true. The same host with an unknown path returns false, and any other host
	 * returns false before the path is read.
	 */
	public boolean handleMessage(String url)
	{
		boolean isHandled = false;

		Uri uri = Uri.parse(url);

		// exit if the host is not the bfg_android_sdk
		if(BFG_ANDROID_HOST_NAME.equalsIgnoreCase(uri.getHost()))
		{
			isHandled = true;
		}
		else
		{
			return isHandled;
		}

		// grab the path and convert this into the string
		String actionString = uri.getPath();

		if(actionString.equalsIgnoreCase(BFG_MESSAGE_TAP_CONTINUE))
		{
			_handleTapContinue();
		}
		else if(actionString.equalsIgnoreCase(BFG_MESSAGE_TAP_RESUME))
		{
			_handleTapResume();
		}
		else if(actionString.equalsIgnoreCase(BFG_MESSAGE_TAP_LIST_HEADER))
		{
			Hashtable<String, Object> parameters = bfgUtils.uriToQueryHashtable(uri);
			_handleTapListHeader(parameters);
		}
		else if(actionString.equalsIgnoreCase(BFG_MESSAGE_OPEN_URL))
		{
			Hashtable<String, Object> parameters = bfgUtils.uriToQueryHashtable(uri);
			_handleOpenUrl(parameters);
		}
		else
		{
			isHandled = false;
		}

		return isHandled;
	}
}
