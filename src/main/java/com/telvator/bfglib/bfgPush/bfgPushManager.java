package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.telvator.bfglib.bfgNotification;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Turns push messages (Firebase, ADM) into notifications that open the game, and reports the
 * opens. The notification's launch intent carries the extras bfgManagerInternal reads when the
 * session starts: the boolean "opened_from_push" and the Bundle "payload" holding the message's
 * fields (among them the "tracking" JSON with the push id).
 */
public class bfgPushManager {
    private static final String TAG = "bfgPushManager";

    public static final String EXTRA_OPENED_FROM_PUSH = "opened_from_push";
    public static final String EXTRA_PAYLOAD = "payload";
    private static final String NOTIFICATION_SMALL_ICON = "ic_notification_small";

    public static void initialize() {
        // Firebase and ADM deliver to the services declared in the manifest; nothing to register here.
        bfgLog.d(TAG, "BFG SDK - push initialized.");
    }

    /**
     * Reports an activity start or new intent that may come from a push notification.
     *
     * @param activity the activity started
     * @param extras its intent's extras, may be null
     */
    public static void reportPush(Activity activity, Bundle extras) {
        if (extras == null || !extras.getBoolean(EXTRA_OPENED_FROM_PUSH, false)) {
            return;
        }
        Bundle payload = extras.getBundle(EXTRA_PAYLOAD);
        bfgLog.d(TAG, "BFG SDK - " + activity.getClass().getSimpleName() + " opened from push, tracking "
                + (payload == null ? null : payload.getString("tracking")));
    }

    /**
     * Posts a notification for a push message; tapping it opens the game's launcher activity.
     *
     * @param context     a valid context
     * @param message     the text
     * @param title       the title
     * @param extras      the message's fields, passed on as the "payload"; may be null
     * @param collapseKey messages with the same key replace each other; may be null
     * @param autoCancel  whether a tap removes the notification
     */
    public static void sendNotification(Context context, String message, String title, Bundle extras, String collapseKey, boolean autoCancel) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            bfgLog.e(TAG, "No launcher activity, push notification not shown.");
            return;
        }
        // A running activity gets the push through onNewIntent instead of a second instance.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra(EXTRA_OPENED_FROM_PUSH, true);
        launchIntent.putExtra(EXTRA_PAYLOAD, extras == null ? new Bundle() : new Bundle(extras));

        int notificationId = collapseKey != null ? collapseKey.hashCode() : (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int smallIcon = context.getResources().getIdentifier(NOTIFICATION_SMALL_ICON, "drawable", context.getPackageName());
        if (smallIcon == 0) {
            smallIcon = context.getApplicationInfo().icon;
        }

        bfgNotification.submitNotification(context, notificationId, title, message, smallIcon, null,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null, null, contentIntent, autoCancel);
    }
}
