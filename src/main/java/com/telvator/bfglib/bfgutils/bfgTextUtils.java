package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;

import java.util.regex.Pattern;

public class bfgTextUtils {

    private static final String TAG = bfgTextUtils.class.getSimpleName();

    /**
     * Retrieves Rave Assets string with parameter key.
     *
     * @param context
     * @param key The key passed to the Rave SDK
     * @return The Rave Assets string for the given key.
     */
    public static CharSequence getLocalizedRaveAssetString(Context context, CharSequence key) {
        return  RaveAssetsContext.getInstance().getString(context, key);
    }

    /**
     * Retrieves the string at key 'resId' from the strings.xml file.
     *
     * @param context Used to retrieve string from strings.xml.
     * @param resId Identifier of the strings.xml resource to retrieve.
     * @param defaultString Returned in case 'resId' is not found.
     * @return The localized string from strings.xml with identifier 'resId'.
     */
    public static String getLocalizedString(Context context, int resId, String defaultString) {
        String convertedString = defaultString;
        try {
            // Only a missing resource falls back to defaultString, and a null context still
            // throws.
            convertedString = context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
        }
        return  convertedString;
    }

    /**
     * Retrieves the string at key 'resName' from the strings.xml file.
     *
     * @param context Used to retrieve string from strings.xml.
     * @param resName Name of the strings.xml resource to retrieve.
     * @param defaultString Returned in case 'resName' is not found.
     * @return The localized string from strings.xml with identifier 'resName' or 'defaultString' if the resource isn't found.
     */
    public static String getLocalizedString(Context context, String resName, String defaultString) {
        String convertedString = defaultString;
        // getIdentifier returns 0 when no string resource has that name. Since 0 is never a valid
        // ID, the default is returned without a second lookup.
        int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        if (resId != 0) {
            convertedString = bfgTextUtils.getLocalizedString(context, resId, defaultString);
        }
        return  convertedString;
    }

    /**
     * Converts a hexadecimal string to an integer, returning a default value if exception occurs.
     *
     * @param hexString string to convert
     * @param defaultVal integer to return if string cannot be converted to integer value.
     * @return The integer value of the string parameter
     */
    public static int hexToInt(String hexString, int defaultVal) {
        if (hexString != null) {
            try {
                if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
                    hexString = hexString.substring(2);
                }
                long val = hexToLong(hexString, defaultVal);
                // The int keeps the low 32 bits of the parsed long, so "FFFFFFFF" gives -1 and
                // "1FFFFFFFF" gives -1 as well. Unparseable input returns defaultVal, which
                // survives the cast unchanged.
                defaultVal = (int)(val & 0xFFFFFFFF);
            } catch (Exception ex) {
                bfgLog.debug(TAG, "Error occurred while parsing hex integer: " + ex.getMessage());
            }
        }
        return defaultVal;
    }

    /**
     * Converts a hexadecimal string to a long, returning a default value if exception occurs.
     *
     * @param hexString string to convert
     * @param defaultVal long to return if string cannot be converted to long value.
     * @return The long value of the string parameter
     */
    public static long hexToLong(String hexString, long defaultVal) {
        if (hexString != null) {
            try {
                if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
                    hexString = hexString.substring(2);
                }
                // Radix 16 accepts a leading sign. Values from "8000000000000000" upward overflow
                // a long and return defaultVal.
                defaultVal = Long.parseLong(hexString, 16);
            } catch (Exception ex) {
                bfgLog.debug(TAG, "Error occurred while parsing hex to long: " + ex.getMessage());
            }
        }
        return defaultVal;
    }

    /**
     * Returns 'value' as an integer or 'defaultVal' if conversion to integer fails.
     *
     * @param value string to be converted to integer.
     * @param defaultVal returned if 'value' cannot be converted to an integer.
     * @return Integer representation of 'value' if successful or 'defaultVal' if not.
     */
    public static int parseInt(String value, int defaultVal) {
        try {
            // A null or space-padded value throws NumberFormatException, so both " 5" and null
            // return defaultVal.
            defaultVal = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            bfgLog.debug(TAG, "Error occurred while parsing integer: " + e.getMessage());
        }
        return defaultVal;
    }

    /**
     * Splits the given input on the given delimiter, taken literally, and trims each part.
     *
     * @param input a string to be split
     * @param regex a string delimiter
     * @return the trimmed parts of input; the input alone if the delimiter is empty; null if input is null
     */
    public static String[] split(String input, String regex) {
        String[] list = null;
        if (input != null) {
            if (!TextUtils.isEmpty(regex)) {
                // LITERAL makes characters such as "." or "|" match themselves, despite the
                // parameter name. Trailing empty parts are dropped before trimming, so "a, b,,"
                // gives ["a", "b"] but "a, " gives ["a", ""].
                Pattern sp = Pattern.compile(regex, Pattern.LITERAL);
                list = sp.split(input);
                for (int i = 0; i < list.length; i++) {
                    list[i] = list[i].trim();
                }
            } else {
                // An empty delimiter returns the input as the only element, untrimmed.
                list = new String[] { input };
            }
        }
        return list;
    }
}
