/*
 * Exposes two methods to the page's JavaScript, which report whether the loaded page passed
 * verification. Each one forwards true or false, together with the WebView it was built with, to
 * the owning controller.
 */
package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telvator.bfglib.bfgutils.bfgLog;

final class bfgControllerInterfaceForJavaScript
{
    final static private String TAG = "bfgControllerInterfaceForJavaScript";

    bfgControllerInterfaceForJavaScript(bfgWebGDNViewController parentController, WebView webView)
    {
        mWebView = webView;
		mParentController = parentController;
    }

    /**
     * JavaScript bridge methods run on a WebView background thread, not on the UI thread.
     */
    @JavascriptInterface
    public final void ReportPageInvalid()
    {
	    bfgLog.debug(TAG, "WebView thread reporting invalid page.");
	    mParentController.ReportPageVerification(false, mWebView);
    }

    @JavascriptInterface
    public final void ReportPageValid()
    {
	    bfgLog.debug(TAG, "WebView thread reporting valid page.");
	    mParentController.ReportPageVerification(true, mWebView);
    }

    bfgWebGDNViewController mParentController = null;
    WebView mWebView = null;
}
