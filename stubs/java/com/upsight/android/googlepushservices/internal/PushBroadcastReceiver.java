// Stand-in for the Upsight SDK's PushBroadcastReceiver component (not served by a registry): the
// receiver the manifest declares and bfgManager enables or disables. No push service reaches this
// machine, so it keeps what it receives for tests to read and shows nothing.
package com.upsight.android.googlepushservices.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushBroadcastReceiver extends BroadcastReceiver {
    private static final List<Intent> sReceived = Collections.synchronizedList(new ArrayList<Intent>());

    @Override
    public void onReceive(Context context, Intent intent) {
        sReceived.add(intent);
    }

    public static List<Intent> getReceived() {
        return sReceived;
    }
}
