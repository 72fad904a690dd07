// Stand-in for the Upsight SDK's UpsightBillboardHandlers (not served by a registry).
package com.upsight.android.marketing;

import android.app.Activity;

import java.util.List;

public class UpsightBillboardHandlers {

    /** Shows content in the activity it was made with; rewards and purchases are left to subclasses. */
    public static class DefaultHandler implements UpsightBillboard.Handler {
        private final Activity activity;

        public DefaultHandler(Activity activity) {
            this.activity = activity;
        }

        public UpsightBillboard.AttachParameters onAttach(String scope) {
            return new UpsightBillboard.AttachParameters(activity);
        }

        public void onDetach() {
        }

        public void onRewards(List<UpsightReward> rewards) {
        }

        public void onPurchases(List<UpsightPurchase> purchases) {
        }
    }
}
