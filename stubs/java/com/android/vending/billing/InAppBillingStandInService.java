// Stand-in for the Play Store's in-app billing v3 service (the service behind IInAppBillingService;
// a service of the store, not rebuilt). It answers unpaid: a purchase fails and there are no
// purchases. Only a test's own call to setAnswerPaidForTest(true) makes it sell the items a test
// described with putSkuDetailsForTest. A paid purchase's BUY_INTENT carries, in its saved intent,
// the extras the store's purchase screen would return (RESPONSE_CODE, INAPP_PURCHASE_DATA,
// INAPP_DATA_SIGNATURE). It holds and makes no signing key: the signature is always empty, so no
// purchase of it passes the store key check. Tests hand the binder to the billing helper with, e.g.,
// shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
// InAppBillingStandInService.binder(app)).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStandInService extends Service {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** sku → details JSON (with "productId" and "type"), the catalogue a test describes. */
    private static final Map<String, JSONObject> sSkuDetails = new LinkedHashMap<String, JSONObject>();
    private static final List<OwnedItem> sOwned = new ArrayList<OwnedItem>();
    private static boolean sAnswerPaid;

    private static final class OwnedItem {
        final String type, sku, token, data, signature;

        OwnedItem(String type, String sku, String token, String data, String signature) {
            this.type = type;
            this.sku = sku;
            this.token = token;
            this.data = data;
            this.signature = signature;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder(this);
    }

    public static IInAppBillingService.Stub binder(final Context context) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return RESULT_OK;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                synchronized (InAppBillingStandInService.class) {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        JSONObject item = sSkuDetails.get(sku);
                        if (item != null && type.equals(item.optString("type"))) {
                            details.add(item.toString());
                        }
                    }
                }
                Bundle answer = response(RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                synchronized (InAppBillingStandInService.class) {
                    if (!sAnswerPaid) {
                        return response(RESULT_ERROR);
                    }
                    if (!sSkuDetails.containsKey(sku)) {
                        return response(RESULT_ITEM_UNAVAILABLE);
                    }
                    for (OwnedItem item : sOwned) {
                        if (item.sku.equals(sku)) {
                            return response(RESULT_ITEM_ALREADY_OWNED);
                        }
                    }
                    String token = UUID.randomUUID().toString();
                    String data;
                    try {
                        data = new JSONObject().put("orderId", "standin." + token).put("packageName", packageName)
                                .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                                .put("purchaseState", 0).put("developerPayload", developerPayload)
                                .put("purchaseToken", token).toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    OwnedItem item = new OwnedItem(type, sku, token, data, "");
                    sOwned.add(item);
                    Intent result = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                            .putExtra("RESPONSE_CODE", RESULT_OK)
                            .putExtra("INAPP_PURCHASE_DATA", item.data)
                            .putExtra("INAPP_DATA_SIGNATURE", item.signature);
                    Bundle answer = response(RESULT_OK);
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sOwned.size(), result,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    return answer;
                }
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                synchronized (InAppBillingStandInService.class) {
                    for (OwnedItem item : sOwned) {
                        if (item.type.equals(type)) {
                            skus.add(item.sku);
                            data.add(item.data);
                            signatures.add(item.signature);
                        }
                    }
                }
                Bundle answer = response(RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                answer.putString("INAPP_CONTINUATION_TOKEN", null);
                return answer;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (InAppBillingStandInService.class) {
                    for (Iterator<OwnedItem> it = sOwned.iterator(); it.hasNext(); ) {
                        if (it.next().token.equals(purchaseToken)) {
                            it.remove();
                            return RESULT_OK;
                        }
                    }
                }
                return RESULT_ITEM_NOT_OWNED;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** Test-only: true makes the service sell the described items; false (the default) answers unpaid. */
    public static synchronized void setAnswerPaidForTest(boolean paid) {
        sAnswerPaid = paid;
    }

    /** Test-only: describes an item (JSON as in DETAILS_LIST, with "productId" and "type"). */
    public static synchronized void putSkuDetailsForTest(String skuDetailsJson) throws JSONException {
        JSONObject item = new JSONObject(skuDetailsJson);
        sSkuDetails.put(item.getString("productId"), item);
    }

    /** Test-only: back to an unpaid service with no items and no purchases. */
    public static synchronized void resetForTest() {
        sAnswerPaid = false;
        sSkuDetails.clear();
        sOwned.clear();
    }
}
