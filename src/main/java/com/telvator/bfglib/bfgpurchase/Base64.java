package com.telvator.bfglib.bfgpurchase;

/**
 * Base64 with the URL- and file-name-safe alphabet ('-' and '_'), no line breaks.
 */
public class Base64 {
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}
