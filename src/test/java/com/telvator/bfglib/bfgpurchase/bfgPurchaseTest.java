package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.android.vending.billing.InAppBillingStandInService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.kanji.BfgLibWrapper;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The purchase jobs, each through KanjiActivity launched as the launcher does, stand-in server up;
 * then the rules a paid purchase must pass, from behind the store key check.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseTest {
    /**
     * The product id set as the default in settings, and the item every Google purchase in these
     * tests buys.
     */
    static final String SKU = "gem_pack";
    private KanjiStart start;
    /**
     * A synchronized list, since note adds to it from notification callbacks while the test thread
     * reads it inside await lambdas.
     */
    private final List<String> notes = Collections.synchronizedList(new ArrayList<String>());

    /** Records the names of the notifications posted from now on, from before the start too. */
    private void observe(String... names) {
        // The center is initialized here so that observers can be added before the launch, as
        // several tests do inside their launch runnables.
        NSNotificationCenter.initialize();
        for (String name : names) {
            // The selector "note" names the method below, which receives each notification with
            // one of these names.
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
        // The pattern needs the slot, non-digits, a 0, non-digits, then the data as whole numbers;
        // for slot 2016 and data 1, text such as "2016, 0, 1" matches, while "12016, 0, 1" and
        // "2016, 0, 10" do not.
        Matcher m = Pattern.compile("\\b" + slot + "\\D+0\\D+" + data + "\\b").matcher(KanjiStart.engine());
        int n = 0;
        while (m.find()) {
            n++;
        }
        // Zero when the engine got no such call; callers compare with == 1 so that a duplicate
        // call also fails.
        return n;
    }

    /**
     * Google store: the stand-in billing service bound as the device's and describing two items,
     * the default product SKU; no store key.
     */
    static void launchGoogle() {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(InAppBillingStandInService.ACTION_BIND).setPackage(InAppBillingStandInService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingStandInService.PACKAGE, InAppBillingStandInService.class.getName()),
                InAppBillingStandInService.binder(app));
        try {
            // Both items are known before launch: SKU is what billingReady waits for, and
            // coin_pack is the item the offline fetch test asks for.
            InAppBillingStandInService.putSkuDetailsForTest("{'productId':'" + SKU + "','type':'inapp','price':'$0.99',"
                    + "'price_amount_micros':990000,'price_currency_code':'USD','title':'Gems','description':'A pack of gems'}");
            InAppBillingStandInService.putSkuDetailsForTest("{'productId':'coin_pack','type':'inapp','price':'$1.99',"
                    + "'price_amount_micros':1990000,'price_currency_code':'USD','title':'Coins','description':'A pile of coins'}");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Selects the Google store and makes SKU the product a plain startPurchase buys.
        bfgSettings.set("app_store", "google");
        bfgSettings.set("iap_default_product_id", SKU);
    }

    /** The purchase the test-paid stand-in store makes of SKU with the payload, as its purchase screen returns it. */
    private static GooglePurchase storesPurchase(String payload) throws Exception {
        InAppBillingStandInService.setAnswerPaidForTest(true);
        Bundle buy = InAppBillingStandInService.binder(RuntimeEnvironment.getApplication())
                .getBuyIntent(3, "com.telvator.bfglib", SKU, IabHelper.ITEM_TYPE_INAPP, payload);
        // The purchase screen is never shown: its saved intent already holds the extras the screen
        // would return.
        Intent screen = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
        return new GooglePurchase(IabHelper.ITEM_TYPE_INAPP, screen.getStringExtra("INAPP_PURCHASE_DATA"), screen.getStringExtra("INAPP_DATA_SIGNATURE"));
    }

    /**
     * Behind the store key check: the state a purchase of SKU sets before the store's screen (sent
     * payload, SKU, server time), then the call IabHelper makes once the signature has verified.
     */
    private static void purchaseFinished(IabResult result, GooglePurchase purchase) {
        // These are the values startPurchase would leave behind: the SKU being bought, a server
        // time in seconds and the sent payload {"bfg":"sent"}; a purchase whose payload differs
        // from mPayload is the one the client check refuses.
        bfgVerificationGoogle verification = bfgVerificationGoogle.sharedInstance();
        verification.mCurrent_sku = SKU;
        verification.storeServerTime(String.valueOf(System.currentTimeMillis() / 1000));
        ReflectionHelpers.setField(bfgPurchase.sharedInstance(), "mPayload", "{\"bfg\":\"sent\"}");
        // The listener is private, so it is fetched by reflection and called directly, skipping
        // the signature check that needs a store key.
        ReflectionHelpers.<IabHelper.OnIabPurchaseFinishedListener>getField(bfgPurchase.sharedInstance(), "mPurchaseFinishedListener")
                .onIabPurchaseFinished(result, purchase);
    }

    /**
     * The result IabHelper reports for a completed purchase.
     */
    private static final IabResult SUCCESS = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success");

    private boolean billingReady() throws InterruptedException {
        // Product information for SKU appears once the billing setup and the SKU query have run.
        return start.await(() -> bfgPurchase.sharedInstance().productInformation(SKU) != null);
    }

    @Test
    public void aPurchaseTheStoreVerifiedReachesTheEngineWithTheReceiptAcceptedByTheServer() throws Exception {
        start = KanjiStart.launch(() -> launchGoogle());
        observe("NOTIFICATION_VERIFICATION_SUCCEEDED");
        assertTrue(billingReady());

        start.server.setVerificationAccepted(true);
        // The payload matches mPayload, so the client check passes and the receipt goes on to the
        // server.
        purchaseFinished(SUCCESS, storesPurchase("{\"bfg\":\"sent\"}"));
        // Exactly one call on slot 2016 with data 1, so the accepted purchase reached the engine
        // once.
        assertTrue(start.await(() -> engineGot(2016, 1) == 1));
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_VERIFICATION_SUCCEEDED")));
        // The body of the first verification request is the receipt, and it must name the bought
        // SKU.
        String receipt = start.server.requests("/purchase/google/v1/com.telvator.bfglib").get(0).body;
        assertTrue(receipt, receipt.contains("\"productId\":\"" + SKU + "\""));
    }

    @Test
    public void theEnginesRestoreAnswersOwnedAndFailsOffline() throws Exception {
        // Observing starts inside the runnable because the first restore completes during
        // start-up.
        start = KanjiStart.launch(() -> {
            observe("NOTIFICATION_RESTORE_COMPLETED");
            launchGoogle();
        });
        // The restore that product information starts, while the store owns nothing yet.
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_RESTORE_COMPLETED")));
        // An inventory that owns SKU, bought earlier with a different payload.
        GoogleInventory owned = new GoogleInventory();
        owned.addPurchase(storesPurchase("{\"bfg\":\"earlier\"}"));
        // Behind the store key check: the inventory IabHelper hands on once the owned items' signatures verified.
        bfgIabHelper helper = new bfgIabHelper(start.activity(), null, 10) {
            @Override
            public void queryInventoryAsync(boolean details, List<String> skus, QueryInventoryFinishedListener listener) {
                listener.onQueryInventoryFinished(SUCCESS, owned);
            }
        };
        helper.mSetupDone = true;
        // Swapped into bfgPurchase by reflection, in place of the helper the launch created.
        ReflectionHelpers.setField(bfgPurchase.sharedInstance(), "mHelper", helper);

        BfgLibWrapper.restorePurchase();
        // Restoring the owned item gives one call on slot 2017 with data 1.
        assertTrue(start.await(() -> engineGot(2017, 1) == 1));

        ConnectivityManager cm = (ConnectivityManager) start.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second restore gives a call on slot 2017 with data 0
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        BfgLibWrapper.restorePurchase();
        assertTrue(start.await(() -> engineGot(2017, 0) == 1));
    }

    @Test
    public void productInformationComesFromTheStoreAndIsFetchedAgainWhenBackOnline() throws Exception {
        start = KanjiStart.launch(() -> launchGoogle());
        assertTrue(billingReady());
        bfgPurchase store = bfgPurchase.sharedInstance();

        ConnectivityManager cm = (ConnectivityManager) start.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the fetch is refused at once, and no product information arrives even after
        // start.idle().
        assertFalse(store.acquireProductInformation("coin_pack"));
        start.idle();
        assertNull(store.productInformation("coin_pack"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, the connectivity broadcast alone starts the fetch again, with no new
        // acquire call from the test.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(start.await(() -> store.productInformation("coin_pack") != null));
        Hashtable<String, Object> info = store.productInformation("coin_pack");
        assertEquals("$1.99", info.get("price"));
        assertEquals("A pile of coins", info.get("description"));
        // priceMicros comes back as a string of the store's price_amount_micros, 1990000.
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
        // A non-empty user shows that the store reported who is signed in.
        assertFalse("".equals(store.getCurrentUser()));

        // Nothing is set to paid for this store, so the purchase starts, posting its started
        // notification, and ends as a call on slot 2016 with data 0.
        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertTrue(notes.contains("NOTIFICATION_PURCHASE_STARTED"));

        // Cleared so the next await sees only the restore triggered here, which, with nothing
        // owned, sends no call on slot 2017 with data 1.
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
        // The debug store gives priceMicros as a decimal string, 990000.0, unlike the Google
        // store's integer string.
        assertEquals("990000.0", store.productInformation("debug_product").get("priceMicros"));
        // productInformation() with no argument gives the entry of the default product.
        assertEquals(store.productInformation("debug_product"), store.productInformation());

        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 1) == 1));
        BfgLibWrapper.restorePurchase();
        assertTrue(start.await(() -> engineGot(2017, 1) >= 1));
    }

    @Test
    public void withoutAStoreKeyNoPurchaseStartsEvenPaidAndTheHealthCheckFailsWithoutACrash() throws Exception {
        start = KanjiStart.launch(() -> {
            observe("NOTIFICATION_IAB_KEY_DECRYPT_FAILED", "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_HEALTH_CHECK_FAILED");
            launchGoogle();
        });
        // The store key is asked for at getToken during start-up; the decrypt-failed notification
        // follows, and no key is saved in settings.
        assertTrue(start.awaitRequests("/purchase/google/v1/getToken/com.telvator.bfglib", 1));
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_IAB_KEY_DECRYPT_FAILED")));
        assertNull(bfgSettings.get("android_store_key", null));
        assertTrue(billingReady());

        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        InAppBillingStandInService.setAnswerPaidForTest(true);
        BfgLibWrapper.startPurchase();
        assertTrue(start.await(() -> engineGot(2016, 0) == 2));
        assertFalse(notes.contains("NOTIFICATION_PURCHASE_STARTED"));
        // No store screen was launched either, since no intent sender was started on the activity.
        assertNull(shadowOf(start.activity()).getLastIntentSenderRequest());

        // The health check asks the serviceCheck path and reports failure by notification; the
        // test only needs it not to throw.
        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_HEALTH_CHECK_FAILED")));
        assertNotNull(start.server.requests("/purchase/serviceCheck/v1/google/").get(0));
    }

    /** Not the payload this purchase sent: the client check refuses it, and the server, by default, the receipt. */
    @Test
    public void aPurchaseWithAnotherPayloadFailsTheClientCheck() throws Exception {
        start = KanjiStart.launch(() -> launchGoogle());
        observe("NOTIFICATION_VERIFICATION_STARTED", "NOTIFICATION_VERIFICATION_FAILED");
        assertTrue(billingReady());

        // The forged payload differs from the sent {"bfg":"sent"}, so the purchase fails on the
        // client and the engine gets data 0, never 1.
        purchaseFinished(SUCCESS, storesPurchase("{\"bfg\":\"forged\"}"));
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertTrue(notes.contains("NOTIFICATION_VERIFICATION_STARTED"));
        assertEquals(0, engineGot(2016, 1));
        assertTrue(start.await(() -> notes.contains("NOTIFICATION_VERIFICATION_FAILED")));
    }

    @Test
    public void aPurchaseTheUserCancelsIsReportedCancelled() throws Exception {
        start = KanjiStart.launch(() -> launchGoogle());
        observe("NOTIFICATION_PURCHASE_CANCELLED");
        assertTrue(billingReady());

        // A cancelled result carries no purchase, so null is passed; the engine still gets a call
        // on slot 2016 with data 0.
        purchaseFinished(new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "User canceled"), null);
        assertTrue(start.await(() -> engineGot(2016, 0) == 1));
        assertTrue(notes.contains("NOTIFICATION_PURCHASE_CANCELLED"));
    }
}
