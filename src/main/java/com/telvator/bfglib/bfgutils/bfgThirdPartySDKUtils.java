/*
 * Returns false only when both the app's target SDK and the device are at least Android O, and a
 * null context gives true.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.os.Build;

public class bfgThirdPartySDKUtils {

    public static boolean canInitializeUpsight(Context context) {
        boolean lessThanO;
        lessThanO = bfgAppUtils.getTargetSdkVersion(context) >= Build.VERSION_CODES.O &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        return !lessThanO;
    }

}
