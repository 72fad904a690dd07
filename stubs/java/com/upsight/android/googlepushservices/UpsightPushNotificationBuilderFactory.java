// Stand-in for the Upsight SDK's UpsightPushNotificationBuilderFactory (not served by a registry).
package com.upsight.android.googlepushservices;

import android.support.v4.app.NotificationCompat;

import com.upsight.android.UpsightContext;

public interface UpsightPushNotificationBuilderFactory {
    NotificationCompat.Builder getNotificationBuilder(UpsightContext upsight, String title, String contentText, String messageId);
}
