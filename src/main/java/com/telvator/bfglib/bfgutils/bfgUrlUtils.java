/*
 * Treats a URL as a referral when the parameter is exactly BFG_REDIRECT_URL, or otherwise when the
 * URL contains any of three attribution hosts as a substring.
 */
package com.telvator.bfglib.bfgutils;

import android.text.TextUtils;

public class bfgUrlUtils {

    public static boolean isReferralUrl(final String url, final String paramPassedIntoDeepLinkProcessor)
    {
        if (TextUtils.isEmpty(paramPassedIntoDeepLinkProcessor) == false && paramPassedIntoDeepLinkProcessor.equals("BFG_REDIRECT_URL"))
            return true;

        // known attribution vendor hosts
        return url.contains("hastrk3.com") ||
               url.contains("tlnk.io") ||
               url.contains("measurementapi.com");
    }
}
