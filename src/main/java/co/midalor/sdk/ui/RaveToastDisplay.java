/*
 * Shows plain and welcome-user toasts, each given a context and message.
 */
package co.midalor.sdk.ui;

import android.content.Context;

public interface RaveToastDisplay {
    void showToast(Context context, String message);

    void showWelcomeUserToast(Context context, String message);
}
