/*
 * Forwards typed custom key/value pairs to Crashlytics through a lazily created shared instance.
 * Each setter first calls canSetCustomKey and only reaches the Crashlytics static setter if that
 * check passes; otherwise an error is logged and the value is dropped. initialize only forces the
 * shared instance to exist.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.crashlytics.android.Crashlytics;

public class bfgCrashlytics
    {
    private static final String TAG = "bfgCrashlytics";

    private static bfgCrashlytics sSharedInstance = null;

    /**
     * Returns true only when a Crashlytics instance exists and the key is non-empty.
     * TextUtils.isEmpty treats a null key as empty.
     */
    private boolean canSetCustomKey(final String key)
        {
        boolean canSet = false;

        if (Crashlytics.getInstance() == null)
            {
            bfgLog.e(TAG, "Crashlytics instance is null, cannot set custom key value pair.");
            }
        else if (TextUtils.isEmpty(key))
            {
            bfgLog.e(TAG, "Key value required in order to set key value pair.");
            }
        else
            {
            canSet = true;
            }

        return canSet;
        }

    public static void initialize()
        {
        bfgCrashlytics.sharedInstance();
        }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized bfgCrashlytics sharedInstance()
        {
        if (sSharedInstance == null)
            {
            sSharedInstance = new bfgCrashlytics();
            }

        return sSharedInstance;
        }

    public void setBoolean(final String key, boolean value)
        {
        if (canSetCustomKey(key))
            {
            Crashlytics.setBool(key, value);
            }
        }

    public void setDouble(final String key, double value)
        {
        if (canSetCustomKey(key))
            {
            Crashlytics.setDouble(key, value);
            }
        }

    public void setFloat(final String key, float value)
        {
        if (canSetCustomKey(key))
            {
            Crashlytics.setFloat(key, value);
            }
        }

    public void setInt(final String key, int value)
        {
        if (canSetCustomKey(key))
            {
            Crashlytics.setInt(key, value);
            }
        }

    /**
     * Only the key is checked; the value is passed through as given.
     */
    public void setString(final String key, String value)
        {
        if (canSetCustomKey(key))
            {
            Crashlytics.setString(key, value);
            }
        }
    }
