package com.telvator.bfglib.bfgPush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.upsight.android.UpsightContext;
import com.upsight.android.googlepushservices.UpsightPushNotificationBuilderFactory;

/**
 * Builds Upsight push notifications with the default notification sound, expandable text and
 * auto-cancel on tap.
 */
public class bfgCustomUpsightNotificationBuilderFactory implements UpsightPushNotificationBuilderFactory
{
    // Drawable name of the small notification icon used on Lollipop and later
    private static final String NOTIFICATION_SMALL_ICON = "ic_notification_small";

    @Override
    public NotificationCompat.Builder getNotificationBuilder(UpsightContext upsightContext, String title, String contentText, String messageId)
    {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap largeIconBitmap = null;
        // 0 means no resource; getIdentifier also returns 0 when the drawable name is not found.
        int smallIcon = 0;

        // Get the correct icons for notifications
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Before Lollipop the app icon is used as the small icon.
            smallIcon = upsightContext.getApplicationInfo().icon;
        }
        else
        {
            // Lollipop and later prefer the dedicated small icon resource and
            //    fall back to the app icon when it is missing.
            smallIcon = upsightContext.getResources().getIdentifier(NOTIFICATION_SMALL_ICON, "drawable",
                                                                     upsightContext.getPackageName());
            if (smallIcon == 0)
            {
                smallIcon = upsightContext.getApplicationInfo().icon;
            }

            // Set only on Lollipop and later; below that, and when the app icon cannot be decoded
            // as a bitmap, the large icon stays null.
            largeIconBitmap = BitmapFactory.decodeResource(upsightContext.getResources(),
                                                           upsightContext.getApplicationInfo().icon);

        }

        // BigTextStyle repeats contentText so long messages show in full once the notification is
        // expanded.
        return new NotificationCompat.Builder(upsightContext.getApplicationContext())
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIconBitmap)
                .setSound(notificationSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentTitle(title)
                .setContentText(contentText)
                .setAutoCancel(true);
    }
}
