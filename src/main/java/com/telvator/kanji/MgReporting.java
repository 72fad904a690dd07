/*
 * Wraps YandexMetrica analytics behind static calls that share one instance.
 * initializeWithActivity creates that instance once, and setup activates the library with the key
 * read from KanjiProperies under "yandex.appmetrika.key". Pause, resume and every reportEvent call
 * do nothing until that activation succeeds. Library exceptions are logged rather than thrown, so
 * a failure in analytics never stops the caller.
 */
package com.telvator.kanji;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public class MgReporting {
    private static final String TAG = "SAMPLESTUDIO";

    private Activity rootController;
    private static MgReporting z_sharedInstance = null;
    /**
     * Set only after YandexMetrica.activate returns without throwing; destroy does not reset it,
     * which is why isInitialized also checks the shared instance.
     */
    private static boolean z_initialized = false;

    /* Activity lifecycle */

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
    {
        // only init if we don't have a shared instance
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new MgReporting();
            z_sharedInstance.rootController = activity;
            z_sharedInstance.setup(activity, savedInstanceState);
        }
    }

    public static void destroy()
    {
        if (z_sharedInstance != null)
        {
            z_sharedInstance.shutdown();
        }

        z_sharedInstance = null;
    }

    public static void pause()
    {
        if (isInitialized())
        {
            try
            {
                // Forwards the activity pause so the library can track the session; pause should
                // be paired with resume as the root activity moves through its lifecycle.
                YandexMetrica.onPauseActivity(z_sharedInstance.rootController);
            }
            catch (Exception e)
            {
                Log.v(TAG, "YandexMetrica.onPauseActivity failed: " + e.getMessage(), e);
            }
        }
    }

    public static void resume()
    {
        if (isInitialized())
        {
            try
            {
                YandexMetrica.onResumeActivity(z_sharedInstance.rootController);
            }
            catch (Exception e)
            {
                Log.v(TAG, "YandexMetrica.onResumeActivity failed: " + e.getMessage(), e);
            }
        }
    }

    public static MgReporting sharedInstance() { return z_sharedInstance; }

    /**
     * Returns false before setup succeeds and again after destroy, even though z_initialized
     * itself stays true.
     */
    public static boolean isInitialized() { return (z_initialized && (z_sharedInstance != null)); }

    private void setup(Activity activity, Bundle savedInstanceState)
    {
        try
        {
            YandexMetrica.activate(this.rootController.getApplicationContext(), KanjiProperies.getStringProperty("yandex.appmetrika.key"));
            // Set only after activation succeeds, so a missing or rejected key leaves reporting
            // switched off for the life of this instance.
            z_initialized = true;
        }
        catch (Exception e)
        {
            Log.v(TAG, "Failed to initialize YandexMetrica: " + e.getMessage(), e);
        }
    }

    private void shutdown()
    {
    }

    public static void reportEvent(String event, String key, String value)
    {
        if (isInitialized())
        {
            try
            {
                Map<String, Object> eventParams = new HashMap<String, Object>();
                // A single key-value pair becomes the event's parameter map.
                eventParams.put(key, value);
                YandexMetrica.reportEvent(event, eventParams);
            }
            catch (Exception e)
            {
                Log.v(TAG, "YandexMetrica.reportEvent failed: " + e.getMessage(), e);
            }
        }
    }

    public static void reportEvent(String event)
    {
        if (isInitialized())
        {
            try
            {
                YandexMetrica.reportEvent(event);
            }
            catch (Exception e)
            {
                Log.v(TAG, "YandexMetrica.reportEvent failed: " + e.getMessage(), e);
            }
        }
    }

    public static void reportEvent(String event, String key1, String value1, String key2, String value2)
    {
        if (isInitialized())
        {
            try
            {
                Map<String, Object> eventParams = new HashMap<String, Object>();
                eventParams.put(key1, value1);
                // If key2 equals key1, the HashMap keeps only value2 under that key.
                eventParams.put(key2, value2);
                YandexMetrica.reportEvent(event, eventParams);
            }
            catch (Exception e)
            {
                Log.v(TAG, "YandexMetrica.reportEvent failed: " + e.getMessage(), e);
            }
        }
    }

    public Activity getRootController() {
        return rootController;
    }
}
