// Stand-in for the Upsight SDK's DispatcherService component (not served by a registry): the
// service the manifest declares and bfgManagerInternal enables or disables. Upsight's event
// dispatch has no server here, so a start has nothing to send and the service stops.
package com.upsight.android.analytics.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DispatcherService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
