// Stand-in for the Upsight SDK's UpsightPushBillboard (not served by a registry): a billboard for the
// content that push messages carry.
package com.upsight.android.googlepushservices;

import com.upsight.android.UpsightContext;
import com.upsight.android.marketing.UpsightBillboard;

public class UpsightPushBillboard {
    public static final String PUSH_SCOPE = "com_upsight_push_scope";

    public static UpsightBillboard create(UpsightContext upsight, UpsightBillboard.Handler handler) {
        return UpsightBillboard.create(upsight, PUSH_SCOPE, handler);
    }
}
