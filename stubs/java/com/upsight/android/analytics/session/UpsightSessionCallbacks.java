// Stand-in for the Upsight SDK's UpsightSessionCallbacks (not served by a registry).
package com.upsight.android.analytics.session;

import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.provider.UpsightSessionContext;

public interface UpsightSessionCallbacks {
    void onStart(UpsightSessionContext context, UpsightSessionInfo info);

    void onStarted(UpsightContext context);

    void onResume(UpsightSessionContext context, UpsightSessionInfo info);

    void onResumed(UpsightContext context);
}
