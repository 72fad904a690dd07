// Stand-in for the Upsight SDK's UpsightContext (not served by a registry): the app's context, as
// handed to Upsight's calls.
package com.upsight.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.upsight.android.analytics.provider.UpsightSessionContext;

public class UpsightContext extends ContextWrapper implements UpsightSessionContext {
    UpsightContext(Context base) {
        super(base);
    }
}
