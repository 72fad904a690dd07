/*
 * Thin PackageManager helpers for the running app that switch a manifest component on or off and
 * read the app's target SDK. Each method checks its arguments for null, logs an error and returns
 * early instead of throwing.
 */
package com.telvator.bfglib.bfgutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class bfgAppUtils {

    private static final String TAG = bfgAppUtils.class.getSimpleName();

    public static void enableComponentInManifest(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            bfgLog.e(TAG, "NullPointerException: Unable to add component.");
            return;
        }
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app process running when the component state changes.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static int getTargetSdkVersion(Context context) {
        // 0 is returned for a null context or any lookup failure, and it is below every
        // Build.VERSION_CODES value, so version checks against it treat the app as having an old
        // target.
        int targetVersion = 0;

        if (context == null) {
            bfgLog.e(TAG, "NullPointerException: Unable to get target SDK version.");
            return targetVersion;
        }

        final PackageManager pm = context.getPackageManager();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            if (ai != null) {
                targetVersion = ai.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bfgLog.e(TAG, "Name not found in package manager: " + e);
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception attempting to get target SDK version for app: " + e);
        }

        return targetVersion;
    }
    
    public static void removeComponentFromManifest(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            bfgLog.e(TAG, "NullPointerException: Unable to remove component.");
            return;
        }
        PackageManager pm = context.getPackageManager();
        // Disabling goes through the same call as enabling, and only the state constant differs.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
