package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.android.vending.billing.InAppBillingStandInService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.kanji.BfgLibWrapper;
import com.telvator.kanji.KanjiStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The purchase jobs, each through KanjiActivity launched as the launcher does, stand-in server up;
 * then the rules a paid purchase must pass.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseTest {
    static final String SKU = "gem_pack";
    private KanjiStart start;
    private final List<String> notes = Collections.synchronizedList(new ArrayList<String>());

    /** Records the names of the notifications posted from now on, from before the start too. */
    private void observe(String... names) {
        NSNotificationCenter.initialize();
        for (String name : names) {
            NSNotificationCenter.defaultCenter().addObserver(this, "note", name, null);
        }
    }

    public void note(NSNotification notification) {
        notes.add(notification.getName());
    }

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
        InAppBillingStandInService.resetForTest();
        PurchasingService.resetForTest();
    }

    /** How many times the engine received (slot, 0, data). */
    static int engineGot(int slot, int data) {
        Matcher m = Pattern.compile("\\b" + slot + "\\D+0\\D+" + data + "\\b").matcher(KanjiStart.engine());
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static KeyPair sKeys;

    /**
     * Google store: the stand-in billing service bound as the device's and describing two items,
     * the default product SKU; purchases signed with the test's key, the store key when withKey.
     */
    static void launchGoogle(boolean withKey) {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(InAppBillingStandInService.ACTION_BIND).setPackage(InAppBillingStandInService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingStandInService.PACKAGE, InAppBillingStandInService.class.getName()),
                InAppBillingStandInService.binder(app));
        try {
            InAppBillingStandInService.putSkuDetailsForTest("{'productId':'" + SKU + "','type':'inapp','price':'$0.99',"
                    + "'price_amount_micros':990000,'price_currency_code':'USD','title':'Gems','description':'A pack of gems'}");
            InAppBillingStandInService.putSkuDetailsForTest("{'productId':'coin_pack','type':'inapp','price':'$1.99',"
                    + "'price_amount_micros':1990000,'price_currency_code':'USD','title':'Coins','description':'A pile of coins'}");
            sKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        bfgSettings.set("app_store", "google");
        bfgSettings.set("iap_default_product_id", SKU);
        bfgSettings.set("android_store_key", withKey ? Base64.encodeToString(sKeys.getPublic().getEncoded(), Base64.NO_WRAP) : null);
        InAppBillingStandInService.setSigningKeyForTest(sKeys.getPrivate());
    }

    /**
     * Answers the store's purchase screen with its result, as the user paying or cancelling, and
     * with the purchase's payload changed when forged (signed again with the test's key).
     */
    private void answerPurchaseScreen(int resultCode, boolean forged) throws Exception {
        Activity activity = start.activity();
        assertTrue(start.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null));
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!"com.android.vending.billing.PURCHASE".equals(screen.getAction())) {
            screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (forged) {
            String data = new JSONObject(screen.getStringExtra("INAPP_PURCHASE_DATA")).put("developerPayload", "{\"bfg\":\"forged\"}").toString();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sKeys.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            screen.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        }
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, screen));
    }

    private boolean billingReady() throws InterruptedException {
        return start.await(() -> bfgPurchase.sharedInstance().productInformation(SKU) != null);
    }

    @Test
    public void theEnginesPurchaseFailsUnpaidAndSucceedsPaidWithTheReceiptAcceptedByTheServer() throws Exception {
        start = KanjiStart.launch(() -> launchGoogle(true));
        observe("NOTIFICATION_VERIFICATION_SUCCEEDED", "NOTIFICATION_PURCHASE_STARTED");
        assertTrue(billingReady());

        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertTrue(notes.contains("NOTIFICATION_PURCHASE_STARTED"));
        assertEquals(1, start.server.requests("/purchase/serviceCheck/v1/google/com.telvator.bfglib/").size());

        InAppBillingStandInService.setAnswerPaidForTest(true);
        start.server.setVerificationAccepted(true);
        BfgLibWrapper.startPurchase();
        answerPurchaseScreen(Activity.RESULT_OK, false);
        assertTrue(start.await(() -> engineGot(2016, 1) == 1));
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_VERIFICATION_SUCCEEDED")));
        String receipt = start.server.requests("/purchase/google/v1/com.telvator.bfglib").get(0).body;
        assertTrue(receipt, receipt.contains("\"productId\":\"" + SKU + "\""));
    }

    @Test
    public void theEnginesRestoreAnswersOwnedAndFailsOffline() throws Exception {
        start = KanjiStart.launch(() -> {
            launchGoogle(true);
            InAppBillingStandInService.setAnswerPaidForTest(true);
            try {
                InAppBillingStandInService.binder(RuntimeEnvironment.getApplication())
                        .getBuyIntent(3, "com.telvator.bfglib", SKU, "inapp", "{\"bfg\":\"earlier\"}");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(billingReady());
        assertTrue(start.await(() -> engineGot(2017, 1) == 1));

        BfgLibWrapper.restorePurchase();
        assertTrue(start.await(() -> engineGot(2017, 1) == 2));

        ConnectivityManager cm = (ConnectivityManager) start.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        BfgLibWrapper.restorePurchase();
        assertTrue(start.await(() -> engineGot(2017, 0) == 1));
    }

    @Test
    public void productInformationComesFromTheStoreAndIsFetchedAgainWhenBackOnline() throws Exception {
        start = KanjiStart.launch(() -> launchGoogle(false));
        assertTrue(billingReady());
        bfgPurchase store = bfgPurchase.sharedInstance();

        ConnectivityManager cm = (ConnectivityManager) start.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(store.acquireProductInformation("coin_pack"));
        start.idle();
        assertNull(store.productInformation("coin_pack"));

        shadowOf(cm).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(start.await(() -> store.productInformation("coin_pack") != null));
        Hashtable<String, Object> info = store.productInformation("coin_pack");
        assertEquals("$1.99", info.get("price"));
        assertEquals("A pile of coins", info.get("description"));
        assertEquals("1990000", info.get("priceMicros"));
    }

    @Test
    public void theAmazonStoreKnowsTheUserAndProductsRefusesUnpaidAndRestores() throws Exception {
        start = KanjiStart.launch(() -> {
            observe("NOTIFICATION_RESTORE_COMPLETED", "NOTIFICATION_PURCHASE_STARTED");
            bfgSettings.set("app_store", "Amazon");
            bfgSettings.set("iap_default_product_id", SKU);
            PurchasingService.addProductForTest(new Product(SKU, ProductType.ENTITLED, "A pack of gems", "$0.99", "Gems"));
        });
        bfgPurchase store = bfgPurchase.sharedInstance();
        assertEquals("Amazon", store.getAppstoreName());
        // The user's arrival and the product information each start a restore: a purchase waits for both.
        assertTrue(start.await(() -> Collections.frequency(notes, "NOTIFICATION_RESTORE_COMPLETED") == 2));
        assertEquals("$0.99", store.productInformation(SKU).get("price"));
        assertFalse("".equals(store.getCurrentUser()));

        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertTrue(notes.contains("NOTIFICATION_PURCHASE_STARTED"));

        notes.clear();
        BfgLibWrapper.restorePurchase();
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_RESTORE_COMPLETED")));
        assertEquals(0, engineGot(2017, 1));
    }

    @Test
    public void theDebugStoreSimulatesAPurchaseAndItsRestore() throws Exception {
        start = KanjiStart.launch(() -> {
            bfgSettings.set("app_store", "debug");
            bfgSettings.set("iap_default_product_id", "debug_product");
        });
        bfgPurchase store = bfgPurchase.sharedInstance();
        assertEquals("Debug", store.getAppstoreName());
        assertTrue(start.await(() -> store.productInformation("debug_product") != null));
        assertEquals("990000.0", store.productInformation("debug_product").get("priceMicros"));
        assertEquals(store.productInformation("debug_product"), store.productInformation());

        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 1) == 1));
        BfgLibWrapper.restorePurchase();
        assertTrue(start.await(() -> engineGot(2017, 1) >= 1));
    }

    @Test
    public void withoutAStoreKeyNoPurchaseStartsAndTheHealthCheckFailsWithoutACrash() throws Exception {
        start = KanjiStart.launch(() -> {
            observe("NOTIFICATION_IAB_KEY_DECRYPT_FAILED", "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_HEALTH_CHECK_FAILED");
            launchGoogle(false);
        });
        assertTrue(start.awaitRequests("/purchase/google/v1/getToken/com.telvator.bfglib", 1));
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_IAB_KEY_DECRYPT_FAILED")));
        assertNull(bfgSettings.get("android_store_key", null));
        assertTrue(billingReady());

        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertFalse(notes.contains("NOTIFICATION_PURCHASE_STARTED"));
        assertNull(shadowOf(start.activity()).getLastIntentSenderRequest());

        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_HEALTH_CHECK_FAILED")));
        assertNotNull(start.server.requests("/purchase/serviceCheck/v1/google/").get(0));
    }

    /** Paid by the store, but signed with a key other than the store key: not a purchase. */
    @Test
    public void aPurchaseWhoseSignatureTheStoreKeyDoesNotVerifyFails() throws Exception {
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        start = KanjiStart.launch(() -> {
            observe("NOTIFICATION_VERIFICATION_STARTED");
            launchGoogle(true);
            InAppBillingStandInService.setSigningKeyForTest(other.getPrivate());
            InAppBillingStandInService.setAnswerPaidForTest(true);
        });
        assertTrue(billingReady());

        BfgLibWrapper.startPurchase();
        answerPurchaseScreen(Activity.RESULT_OK, false);
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertFalse(notes.contains("NOTIFICATION_VERIFICATION_STARTED"));
    }

    /**
     * Validly signed, but not the payload this purchase sent: the client check refuses it, and
     * the server, by default, the receipt.
     */
    @Test
    public void aPurchaseWithAnotherPayloadFailsTheClientCheck() throws Exception {
        start = KanjiStart.launch(() -> {
            observe("NOTIFICATION_VERIFICATION_STARTED", "NOTIFICATION_VERIFICATION_FAILED");
            launchGoogle(true);
            InAppBillingStandInService.setAnswerPaidForTest(true);
        });
        assertTrue(billingReady());

        BfgLibWrapper.startPurchase();
        answerPurchaseScreen(Activity.RESULT_OK, true);
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertTrue(notes.contains("NOTIFICATION_VERIFICATION_STARTED"));
        assertEquals(0, engineGot(2016, 1));
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_VERIFICATION_FAILED")));
    }

    @Test
    public void aPurchaseTheUserCancelsIsReportedCancelled() throws Exception {
        start = KanjiStart.launch(() -> {
            observe("NOTIFICATION_PURCHASE_CANCELLED");
            launchGoogle(true);
            InAppBillingStandInService.setAnswerPaidForTest(true);
        });
        assertTrue(billingReady());

        BfgLibWrapper.startPurchase();
        answerPurchaseScreen(Activity.RESULT_CANCELED, false);
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertTrue(notes.contains("NOTIFICATION_PURCHASE_CANCELLED"));
    }
}
