// Stand-in for the Upsight SDK's PushBroadcastReceiver component (not served by a registry): the
// receiver the manifest declares and bfgManager enables or disables. It keeps the push intents it
// receives for tests to read; one with a "message_id" (an Upsight message: "title", "message") is
// built by the factory class the app names in the meta-data FACTORY_META_DATA and posted, on a
// channel of its own on Android 8+.
package com.upsight.android.googlepushservices.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.upsight.android.Upsight;
import com.upsight.android.googlepushservices.UpsightPushNotificationBuilderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushBroadcastReceiver extends BroadcastReceiver {
    private static final String FACTORY_META_DATA = "com.upsight.push_notification_builder_factory";
    private static final String CHANNEL = "upsight_push";
    private static final List<Intent> sReceived = Collections.synchronizedList(new ArrayList<Intent>());

    @Override
    public void onReceive(Context context, Intent intent) {
        sReceived.add(intent);
        String messageId = intent.getStringExtra("message_id");
        if (messageId == null) {
            return;
        }
        try {
            String factoryName = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(FACTORY_META_DATA);
            UpsightPushNotificationBuilderFactory factory = (UpsightPushNotificationBuilderFactory) Class.forName(factoryName).newInstance();
            NotificationCompat.Builder builder = factory.getNotificationBuilder(Upsight.createContext(context),
                    intent.getStringExtra("title"), intent.getStringExtra("message"), messageId);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Upsight", NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId(CHANNEL);
            }
            manager.notify(messageId.hashCode(), builder.build());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Intent> getReceived() {
        return sReceived;
    }
}
