/*
 * Shows or hides the soft keyboard for an Activity by posting the work to a handler on the main
 * looper. The methods can therefore be called from any thread, but they take effect later, after
 * they return. Any exception raised while doing the work is caught and logged as a warning rather
 * than thrown to the caller.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.bfgManagerInternal;

public class bfgKeyboardUtils {
    private final static String TAG = bfgKeyboardUtils.class.getSimpleName();
    /**
     * Bound to the main looper once, at class load, so every posted Runnable runs on the UI
     * thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    public static void disableAutoKeyboardClosing(Activity activity) {
        bfgManagerInternal.disableAutoKeyboardClosing(activity);
    }

    public static void hideSoftKeyboard(final Activity activity) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        // The decor view's application window token identifies the activity's
                        // window to the input method manager.
                        inputMgr.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
                    }
                    // The ALWAYS_HIDDEN mode keeps the keyboard hidden when the window gains focus
                    // later, and showSoftKeyboard does not reset this mode.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch (Exception ex) {
                    bfgLog.w(TAG, "Unable to hide keyboard", ex);
                }
            }
        });
    }

    public static void showSoftKeyboard(final Activity activity) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // showSoftInput only shows, so it is used when a view has focus. Without a
                    // focused view the keyboard is not showing, so the toggle can only open it.
                    View focused = activity.getCurrentFocus();
                    if (inputMgr != null) {
                        if (focused != null) inputMgr.showSoftInput(focused, InputMethodManager.SHOW_FORCED);
                        else inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                } catch (Exception ex) {
                    bfgLog.w(TAG, "Unable to show keyboard", ex);
                }
            }
        });
    }
}
