// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (not served by a registry).
// A store on this machine with no Amazon account behind it: it answers unpaid, so every purchase
// fails and there are no receipts. Only a test's own call to setAnswerPaidForTest(true) makes it
// sell the products a test put in its catalogue with addProductForTest. Answers reach the
// registered listener on the main thread after the call has returned, as with the real service.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;

    private static final UserData sUser = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static final Map<String, Product> sCatalogue = new HashMap<String, Product>();
    private static final List<Receipt> sReceipts = new ArrayList<Receipt>();
    private static PurchasingListener sListener;
    private static boolean sAnswerPaid;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        final UserDataResponse response = new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, sUser);
        answer(new Runnable() {
            public void run() {
                sListener.onUserDataResponse(response);
            }
        });
        return id;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<String, Product>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (sCatalogue.containsKey(sku)) {
                products.put(sku, sCatalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
                products, unavailable);
        answer(new Runnable() {
            public void run() {
                sListener.onProductDataResponse(response);
            }
        });
        return id;
    }

    public static synchronized RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        Product product = sCatalogue.get(sku);
        if (!sAnswerPaid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (product.getProductType() != ProductType.CONSUMABLE && owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), false);
            sReceipts.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(id, status, sUser, receipt);
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, sUser, new ArrayList<Receipt>(sReceipts), false);
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
        return id;
    }

    /** A fulfilled consumable is used up: its receipt leaves the purchase updates. */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result != FulfillmentResult.FULFILLED) {
            return;
        }
        for (Iterator<Receipt> it = sReceipts.iterator(); it.hasNext(); ) {
            Receipt receipt = it.next();
            if (receipt.getReceiptId().equals(receiptId) && receipt.getProductType() == ProductType.CONSUMABLE) {
                it.remove();
            }
        }
    }

    /** Test-only: true makes the store sell the catalogue's products; false (the default) answers unpaid. */
    public static synchronized void setAnswerPaidForTest(boolean paid) {
        sAnswerPaid = paid;
    }

    /** Test-only: puts a product in the store's catalogue. */
    public static synchronized void addProductForTest(Product product) {
        sCatalogue.put(product.getSku(), product);
    }

    /** Test-only: back to an empty, unpaid store with no receipts and no listener. */
    public static synchronized void resetForTest() {
        sAnswerPaid = false;
        sCatalogue.clear();
        sReceipts.clear();
        sListener = null;
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : sReceipts) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static void answer(final Runnable call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (PurchasingService.class) {
                    if (sListener == null) {
                        return;
                    }
                }
                call.run();
            }
        });
    }
}
