// Stand-in for the Upsight SDK's UpsightBillboard (not served by a registry): a billboard waits for
// content for its scope. No content server reaches this machine, so the open billboards are kept
// (until destroy) for tests to read, and a test can play the content's part through a billboard's
// handler.
package com.upsight.android.marketing;

import android.app.Activity;

import com.upsight.android.UpsightContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpsightBillboard {
    private static final List<UpsightBillboard> sOpen = Collections.synchronizedList(new ArrayList<UpsightBillboard>());

    private final String scope;
    private final Handler handler;

    private UpsightBillboard(String scope, Handler handler) {
        this.scope = scope;
        this.handler = handler;
    }

    public static UpsightBillboard create(UpsightContext upsight, String scope, Handler handler) {
        UpsightBillboard billboard = new UpsightBillboard(scope, handler);
        sOpen.add(billboard);
        return billboard;
    }

    public void destroy() {
        sOpen.remove(this);
    }

    public String getScope() {
        return scope;
    }

    public Handler getHandler() {
        return handler;
    }

    public static List<UpsightBillboard> getOpen() {
        return sOpen;
    }

    public interface Handler {
        AttachParameters onAttach(String scope);

        void onDetach();

        void onRewards(List<UpsightReward> rewards);

        void onPurchases(List<UpsightPurchase> purchases);
    }

    /** Where the billboard's content is shown. */
    public static class AttachParameters {
        private final Activity activity;

        public AttachParameters(Activity activity) {
            this.activity = activity;
        }

        public Activity getActivity() {
            return activity;
        }
    }
}
