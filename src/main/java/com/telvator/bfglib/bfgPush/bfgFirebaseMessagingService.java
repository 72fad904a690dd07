package com.telvator.bfglib.bfgPush;

import android.os.Bundle;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns Firebase data messages into local notifications through bfgPushManager.
 */
public class bfgFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "bfgFirebase";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a data payload.
        if (message.getData() == null) {
            bfgLog.e(TAG, "Remote message has no data.");
        }
        else {
            // Copy all data keys into a bundle.
            Bundle extras = new Bundle();
            // Every value is stored as a String, so readers of these extras must use getString.
            for (String key : message.getData().keySet()) {
                extras.putString(key, message.getData().get(key));
            }

            // Make sure we have a title, and then send notification.
            if (!extras.containsKey("title")) {
                // This will set the title to the app name
                extras.putString("title", getString(getApplicationInfo().labelRes));
            }

            // Messages carrying a message_id come from Upsight and are not shown here.
            if (message.getData().containsKey("message_id")) {
                bfgLog.debug(TAG, "Notification is from Upsight.");
            }
            else {
                // message is null when the payload has no "message" key; the collapse key is
                // passed on as received.
                bfgPushManager.sendNotification(this, extras.getString("message"), extras.getString("title"), extras, message.getCollapseKey(), true);
            }
        }
    }

}
