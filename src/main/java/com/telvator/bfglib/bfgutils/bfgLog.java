package com.telvator.bfglib.bfgutils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Each method logs to Crashlytics first and then to Logcat, at every level including verbose and
 * debug. The return value comes from Logcat alone.
 */
public final class bfgLog {

    /**
     * Sends the message to Crashlytics, ignoring the error raised
     * when Crashlytics is not initialized.
     *
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t The Throwable to be logged
     */
    private static void logToCrashlytics(String tag, String msg, Throwable t) {
        try {
            // Tag and message are joined as "tag: msg", and when one is null the other is logged
            // alone.
            if (tag != null && msg != null) {
                Crashlytics.log(tag + ": " + msg);
            } else if (tag != null) {
                Crashlytics.log(tag);
            } else if (msg != null) {
                Crashlytics.log(msg);
            } else {
                Crashlytics.log("Attempting to long null TAG and message");
            }

            // The Throwable is recorded separately through logException, after the text.
            if (t != null) {
                Crashlytics.logException(t);
            }
        } catch (IllegalStateException ise) {
            // android.util.Log is called directly so that this failure does not go back through
            // Crashlytics.
            Log.e("bfgLog", "Crashlytics is not initialized, cannot log message.");
        }
    }

    /**
     * Sends a verbose message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @return output from android.util.Log.v(String tag, String msg)
     */
    public static int v(String tag, String msg) {
        int ret = 0;
        // The Crashlytics call comes first. An uninitialized Crashlytics is absorbed there, so the
        // Logcat line is still written.
        logToCrashlytics(tag, msg, null);
        ret = Log.v(tag, msg);
        return ret;
    }

    /**
     * Sends a verbose message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.v(String tag, String msg, Throwable)
     */
    public static int v(String tag, String msg, Throwable t) {
        int ret = 0;
        logToCrashlytics(tag, msg, t);
        ret = Log.v(tag, msg, t);
        return ret;
    }

    /**
     * Sends a debug message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @return output from android.util.Log.d(String tag, String msg)
     */
    public static int d(String tag, String msg) {
        int ret = 0;
        logToCrashlytics(tag, msg, null);
        ret = Log.d(tag, msg);
        return ret;
    }

    /**
     * Sends a debug message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.d(String tag, String msg, Throwable)
     */
    public static int d(String tag, String msg, Throwable t) {
        int ret = 0;
        logToCrashlytics(tag, msg, t);
        ret = Log.d(tag, msg, t);
        return ret;
    }

    /**
     * Sends an information message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @return output from android.util.Log.i(String tag, String msg)
     */
    public static int i(String tag, String msg) {
        int ret = 0;
        logToCrashlytics(tag, msg, null);
        ret = Log.i(tag, msg);
        return ret;
    }

    /**
     * Sends an information message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.i(String tag, String msg, Throwable)
     */
    public static int i(String tag, String msg, Throwable t) {
        int ret = 0;
        logToCrashlytics(tag, msg, t);
        ret = Log.i(tag, msg, t);
        return ret;
    }

    /**
     * Sends a warning message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @return output from android.util.Log.w(String tag, String msg)
     */
    public static int w(String tag, String msg) {
        int ret = 0;
        logToCrashlytics(tag, msg, null);
        ret = Log.w(tag, msg);
        return ret;
    }

    /**
     * Sends a warning message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.w(String tag, String msg, Throwable)
     */
    public static int w(String tag, String msg, Throwable t) {
        int ret = 0;
        logToCrashlytics(tag, msg, t);
        ret = Log.w(tag, msg, t);
        return ret;
    }

    /**
     * Sends a warning message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.w(String tag, Throwable)
     */
    public static int w(String tag, Throwable t) {
        int ret = 0;
        // With a null message, Crashlytics receives only the tag plus the Throwable.
        logToCrashlytics(tag, null, t);
        ret = Log.w(tag, t);
        return ret;
    }

    /**
     * Sends a what terrible failure message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @return output from android.util.Log.wtf(String tag, String msg)
     */
    public static int wtf(String tag, String msg) {
        int ret = 0;
        logToCrashlytics(tag, msg, null);
        // Log.wtf can end the process depending on system settings, so the Crashlytics record is
        // written before it.
        ret = Log.wtf(tag, msg);
        return ret;
    }

    /**
     * Sends a what terrible failure message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.wtf(String tag, String msg, Throwable)
     */
    public static int wtf(String tag, String msg, Throwable t) {
        int ret = 0;
        logToCrashlytics(tag, msg, t);
        ret = Log.wtf(tag, msg, t);
        return ret;
    }

    /**
     * Sends a what terrible failure message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.wtf(String tag, Throwable)
     */
    public static int wtf(String tag, Throwable t) {
        int ret = 0;
        // As with w, only the tag and the Throwable reach Crashlytics.
        logToCrashlytics(tag, null, t);
        ret = Log.wtf(tag, t);
        return ret;
    }

    /**
     * Sends an error message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @return output from android.util.Log.e(String tag, String msg)
     */
    public static int e(String tag, String msg) {
        int ret = 0;
        logToCrashlytics(tag, msg, null);
        ret = Log.e(tag, msg);
        return ret;
    }

    /**
     * Sends an error message to Logcat and Crashlytics
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t The Throwable to be log
     * @return output from android.util.Log.e(String tag, String msg, Throwable)
     */
    public static int e(String tag, String msg, Throwable t) {
        int ret = 0;
        logToCrashlytics(tag, msg, t);
        ret = Log.e(tag, msg, t);
        return ret;
    }

    /**
     * Debug-only logging; does nothing in this build.
     * @param tag The tag to be logged
     * @param msg The message to be logged
     */
    public static void debug(String tag, String msg) {
    }

    /**
     * Debug-only logging; does nothing in this build.
     * @param tag The tag to be logged
     * @param msg The message to be logged
     * @param t the Throwable to be logged
     */
    public static void debug(String tag, String msg, Throwable t) {
    }
}
