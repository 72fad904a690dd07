/*
 * Drives in-app purchases through the Amazon Appstore IAP library and reports outcomes as
 * NSNotification posts. A purchase goes in stages: _beginPurchase asks the user, beginPurchase
 * checks canStartPurchase and starts verification, and completePurchase sends the store request
 * and records its request id in mActivePurchases. That record lets onPurchaseTaskComplete map the
 * asynchronous response back to a product. Restores mark ids in mActiveRestores and request
 * purchase updates through the observer; onPurchaseUpdatesTaskComplete and
 * onPurchaseUpdatesLastBatchProcessed clear those ids and add receipts to the local inventory.
 * Cached product info, the current user and the marketplace must be set before purchases can start
 * or receipts be priced, and setupService must run before startUsingService, which must run before
 * any restore.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages IAP requests through the Amazon App Store.
 * @exclude
 */
public class bfgPurchaseAmazon extends bfgPurchaseInternal {

	/*
	 * Product constants.
	 */
	public static final String appstoreName = "Amazon";



	/*
	 * Member variables.
	 */
	private Activity mActivity;

	/**
	 * Read from settings and lowercased once at construction, so it has the same form as the ids
	 * the purchase methods lowercase. When the setting is absent it stays null, and the
	 * no-argument variants then log an error or return false.
	 */
	private String mAmazonDefaultProductId;

	private bfgPurchasingObserver mObserver = null;

	/**
	 * Maps a product id to the request id string returned by PurchasingService.purchase. An entry
	 * lives from completePurchase until the matching PurchaseResponse or cancelPurchase removes
	 * it.
	 */
	private Hashtable<String, String> mActivePurchases = new Hashtable<String, String>();

	/**
	 * Product ids with a restore in flight. canStartPurchase refuses these ids. Entries leave one
	 * by one as restored receipts arrive, or all at once when the last update batch is processed.
	 */
	private Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Local purchase and sku-detail store backing getVolatileInventory and consumePurchase; the
	 * store itself is not queried for consumption.
	 */
	private AmazonInventory mInventory = new AmazonInventory();




	/*
	 * Construction / Destruction.
	 */

	/**
	 * The default constructor.
	 * @exclude
	 */
	bfgPurchaseAmazon() {
		// Read once here, so a later change to the setting is not seen by this instance.
		mAmazonDefaultProductId = (String)bfgSettings.getString("iap_default_product_id", null);
		if (mAmazonDefaultProductId != null) {
			mAmazonDefaultProductId = mAmazonDefaultProductId.toLowerCase(Locale.getDefault());
		}
	}





	/*
	 * Protected methods.
	 */

	protected String receiptToJSON(Receipt receipt) throws JSONException {
		// Only the item type, receipt id and sku are serialized; the result becomes the purchase's
		// stored receipt string.
		JSONObject object = new JSONObject();
		object.put("itemType", receipt.getProductType());
		object.put("receiptId", receipt.getReceiptId());
		object.put("sku", receipt.getSku());

		return object.toString();
	}



	/*
	 * Private methods.
	 */

	private AmazonPurchase createAmazonPurchaseFromReceipt(Receipt receipt, String userId)
	{
		// Stays null when the receipt or the marketplace is missing, so callers can receive null.
		AmazonPurchase purchase = null;

		if (receipt == null) {
			bfgLog.e("bfgPurchase", "Receipt is null, cannot create valid receipt.");
		} else if (mCurrentUserMarketplace == null) {
			bfgLog.e("bfgPurchase", "No marketplace set, cannot create valid receipt.");
		} else {
			// If building the JSON fails, the receipt string stays empty but the purchase is still
			// created.
			String json = "";
			try {
				json = receiptToJSON(receipt);
			} catch(JSONException e) {
				bfgLog.e("bfgPurchase", "Exception creating JSON from receipt info.", e);
			}

			String price = null;
			String sku = receipt.getSku();
			// The price comes from info cached by onProductInfoRetrieved under the sku as the
			// store returned it; an sku that was never fetched yields the empty string.
			Hashtable<String, Object> productInfo = (Hashtable<String, Object>)mProductInformation.get(sku);
			if (productInfo != null) {
				price = (String)productInfo.get("price");
			} else {
				price = "";
			}

			// The price is parsed with the currency format of the default language plus the
			// marketplace as country, and fraction digits are capped at the USD default of two.
			// Example: language "en" and marketplace "US" give en_US, so "$0.99" parses to 0.99
			// and the currency code is USD.
			Locale purchaseLocale = new Locale(Locale.getDefault().getLanguage(), mCurrentUserMarketplace);
			Currency currency = Currency.getInstance("USD");
			NumberFormat localCurrencyFormat = NumberFormat.getCurrencyInstance(purchaseLocale);
			localCurrencyFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());

			Number priceNumber = null;
			double priceDouble = 0.0;
			try {
				// Any parse failure, including an empty or missing price, is caught and leaves
				// priceDouble at 0.0 while the raw price string is still stored.
				priceNumber = localCurrencyFormat.parse(price);
				priceDouble = priceNumber.doubleValue();
			} catch (Exception e) {
				bfgLog.e("bfgPurchase", "Exception getting double value from string price: "+price);
				e.printStackTrace();
			}

			String currencyCode = Currency.getInstance(purchaseLocale).toString();

			// Create a purchase wrapper. 
			purchase = new AmazonPurchase(receipt.getProductType().toString(), receipt.toString(), receipt.getSku(), 
					receipt.getReceiptId(), userId,
					PurchasingService.IS_SANDBOX_MODE, currencyCode);

			purchase.setReceipt(json);
			purchase.setPrice(price);
			purchase.setCurrencyCode(currencyCode);
			purchase.setPriceDouble(priceDouble);
		}

		return purchase;
	}

	public static String findKeyForValue(Hashtable<String, String> map, String value) {
		String key = null;
		// Linear scan that returns the first key whose value equals value, in Hashtable iteration
		// order, or null when none match. Example: {"sword" -> "r1"} searched for "r1" gives
		// "sword". Hashtable holds no null values, so map.get(k) is never null.
		for(String k : map.keySet()) {
			if(map.get(k).equals(value)) {
				key = k;
				break;
			}
		}
		
		return key;
	}

	
	/*
	 * Public methods.
	 */

	@Override
	public boolean _beginPurchase(String productID) {
		// Fire off a notification requesting user permission to make the actual purchase.
		productID = productID.toLowerCase(Locale.getDefault());

		// Only asks the user: posts the lowercased id and returns true without checking
		// connectivity, user or product info.
		NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productID);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

		return true;
	}


	@Override
	public boolean acquireProductInformation(String productID) {
		// Wraps the single id so both overloads share the connectivity check and the retry
		// registration.
		List<String> idList = new ArrayList<String>();
		idList.add(productID);
		return acquireProductInformation(idList);
	}


	@Override
	public boolean acquireProductInformation(List<String> productIDs) {
		boolean result = true;

		// Offline, the ids go to registerForProductInfoRetry and false is returned. Online,
		// duplicates collapse in the set and results arrive later through onProductInfoRetrieved,
		// so true means only that the request was sent.
		if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
			registerForProductInfoRetry(productIDs);
			result = false;
		} else {
			Set<String> requestProductIds = new HashSet<String>();

			for (String productID : productIDs) {
				requestProductIds.add(productID);
			}

			PurchasingService.getProductData(requestProductIds);
		}

		return result;
	}


	@Override
	public boolean beginPurchase() {
		boolean result = true;

		// Fails without calling through when no default id is configured.
		if (mAmazonDefaultProductId == null) {
			result = false;
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		} else {
			result = beginPurchase(mAmazonDefaultProductId);
		}

		return result;
	}


	@Override
	public boolean beginPurchase(String productID) {
		// True means verification started for the lowercased id, not that the store purchase was
		// sent; completePurchase sends that.
		boolean result = true;
		
		if (!canStartPurchase(productID)) {
			result = false;
			bfgLog.d("bfgPurchase", "beginPurchase aborted: canStartPurchase returned false.");
			
		} else {
			//	Normalize the product id.
			productID = productID.toLowerCase(Locale.getDefault());

			//	Start verification for the product.
			bfgVerificationAmazon.sharedInstance().start(productID);
		}

		return result;
	}


	@Override
	public boolean canStartPurchase() {
		boolean result = true;

		if (mAmazonDefaultProductId == null) {
			result = false;
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		} else {
			result = canStartPurchase(mAmazonDefaultProductId);
		}

		return result;
	}


	@Override
	public boolean canStartPurchase(String productID) {
		// Checks run in order and the first failure wins: no internet (reachability 0), no
		// signed-in store user, a restore in flight for the id, then no cached product info. Each
		// refusal after the connectivity check also logs a purchase error with its own code.
		boolean result = true;

		//	Can we purchase?
		if (bfgReachability.reachabilityForInternetConnection() == 0) {
			bfgLog.d("bfgPurchase","The device is not connected to the internet.");
			result = false;
		} else {
			if (null == mCurrentUserId) {
				bfgLog.d("bfgPurchase","No user currently logged into the Amazon client.");

				//	Log an error.
				bfgReporting.sharedInstance().logPurchaseError(
					17, -1,
					1, "",
					productID);

				result = false;
			} else {
				// Both lookups below use the lowercased id.
				productID = productID.toLowerCase(Locale.getDefault());

				if (mActiveRestores.contains(productID)) {
					bfgLog.d("bfgPurchase", "bfgPurchase is actively restoring " + productID);

					//	Log an error.
					bfgReporting.sharedInstance().logPurchaseError(
						1, -1,
						1, "",
						productID);

					result = false;
				} else if(!mProductInformation.containsKey(productID)) {
					bfgLog.d("bfgPurchase", "No product information for " + productID);

					//	Log an error.
					bfgReporting.sharedInstance().logPurchaseError(
						3, -1,
						1, "",
						productID);
					
					result = false;
				} else {
					//	TODO: ensure that there isn't already an active purchase request.
					bfgLog.d("bfgPurchase", "Can purchase: " + productID);
				}
			}
		}

		return result;
	}


	public void cancelPurchase(String productID) {
		// Hashtable.containsKey throws on a null key, so the null check lets callers pass the null
		// that findKeyForValue returns for an unknown request id. Only local tracking is dropped;
		// nothing is sent to the store.
		if ((null != productID)
				&& (null != mActivePurchases)
				&& (mActivePurchases.containsKey(productID))) {
			mActivePurchases.remove(productID);
		}
	}


	@Override
	public void cleanupService() {
		//	No-op.
	}

	
	@Override
	public void completePurchase(String productID) {
		// A null id falls back to the default. If both are null the request is skipped and the
		// failure path runs with a null product id.
		boolean purchase_started = false;
		String requestId = null;

		if ((null == productID) && (null == mAmazonDefaultProductId)) {
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		} else {
			//	Do we need to grab the default product id?
			if (null == productID) {
				productID = mAmazonDefaultProductId;
			}
			productID = productID.toLowerCase(Locale.getDefault());

			if (canStartPurchase(productID)) {
				// The request id is recorded under the product id below, so the asynchronous
				// response can be matched back to it.
				requestId = PurchasingService.purchase(productID).toString();
				purchase_started = (requestId != null);
			}
		}

		NSNotification notification;

		// Exactly one notification is posted either way, started or failed; the failure path also
		// logs a purchase error.
		if (purchase_started) {
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productID);

			//	Record the request ID.
			mActivePurchases.put(productID, requestId);
		} else {
			//	Log an error.
			bfgReporting.sharedInstance().logPurchaseError(
				8, -1,
				4, "",
				productID);

			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productID);
		}

		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
	}

	@Override
	public void consumePurchase(String sku)
	{
		// Consumption is handled locally in the inventory.
		NSNotification notification = NSNotification.notificationWithName(
				(mInventory != null && mInventory.eraseConsumablePurchase(sku)) ? 
						"NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED"
						: "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED",
				sku);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
	}

	@Override
	public void defineConsumableSKUs(Set<String> consumables) {
		// DO NOTHING
	}


	@Override
	public void destroy() {
		super.destroy();

		// Both collections end up null, so methods that touch them must not run after destroy.
		mActivePurchases.clear();
		mActivePurchases = null;

		mActiveRestores.clear();
		mActiveRestores = null;
	}


	@Override
	public void finishPurchase(String productID) {
		// DO NOTHING
	}


	@Override
	public String getAppstoreName() {
		return appstoreName;
	}


	@Override
	public String getCurrentUser() {
		// Falls back to the id persisted by setCurrentUser, or to the empty string if none was
		// saved.
		return (String)((null != mCurrentUserId)
				? mCurrentUserId
				: bfgSettings.get("iap_amzn_user_id", ""));
	}


	@Override
	public String getSupportURL()
	{
		String support_url = "http://www.telvator.VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";

		// The support id placeholder is filled from the string resource named
		// BFGCONST_AMAZON_SUPPORT_ID.
		return support_url.replace("VAR_SUPPORT_ID", bfgUtils.getStringFromRes("BFGCONST_AMAZON_SUPPORT_ID"));
	
	}


	@Override
	public PublicInventory getVolatileInventory() {
		return mInventory;
	}

	
	public boolean isPurchaseActive() {
		if (mAmazonDefaultProductId == null) {
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}

		return isPurchaseActive(mAmazonDefaultProductId);
	}


	public boolean isPurchaseActive(String productID) {
		// True from the moment completePurchase records the request until its response or
		// cancelPurchase removes it; the id must be in the lowercased form used there.
		return mActivePurchases.containsKey(productID);
	}


	@Override
	public void onProductInfoRetrieved(Product product) {
		// Caches price, title and description under the sku so canStartPurchase and receipt
		// pricing can find them. SkuDetails enter the inventory only the first time an sku is
		// seen; later calls refresh only the cache. A notification with no payload follows every
		// non-null product.
		if (product == null) {
			bfgLog.e("bfgPurchase", "Product is null, cannot add to inventory.");
		} else {
			// Add an entry into the local product info map.
			Hashtable<String, Object> productInfo = new Hashtable<String, Object>();

			productInfo.put("price", product.getPrice());
			productInfo.put("title", product.getTitle());
			productInfo.put("description", product.getDescription());

			mProductInformation.put(product.getSku(), productInfo);

			if (!mInventory.hasDetails(product.getSku())) {
				try {
					JSONObject detailsObj = new JSONObject();
					detailsObj.put("productId", product.getSku());
					detailsObj.put("type", product.getProductType().toString());
					detailsObj.put("price", product.getPrice());
					detailsObj.put("title", product.getTitle());
					detailsObj.put("description", product.getDescription());

					SkuDetails details = new SkuDetails(product.getProductType().toString(), detailsObj.toString());
					mInventory.addSkuDetails(details);
				} catch (JSONException e) {
					bfgLog.w("bfgPurchase", "Error forming SkuDetails to store in Inventory");
				}
			}

			NSNotification notification = NSNotification.notificationWithName(
					"NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
		}
	}

	@Override
	public void onPurchaseTaskComplete(PurchaseResponse response) {
		// The response is matched back to a product through its request id. Every status except
		// SUCCESSFUL acts only while that id is still tracked.
		Receipt receipt = response.getReceipt();
		String requestId = response.getRequestId().toString();

		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			if (receipt != null) {
				// The purchase may be null if no marketplace is set. findKeyForValue may return
				// null, which cancelPurchase ignores, and the purchase is then handed to
				// verification.
				AmazonPurchase purchase = createAmazonPurchaseFromReceipt(receipt, response.getUserData().getUserId());

				if (mInventory != null) {
					mInventory.addPurchase(purchase);
				}

				String purchaseProductID = findKeyForValue(mActivePurchases, requestId);
				cancelPurchase(purchaseProductID);

				//	At this point, the user has successfully made the purchase.
				bfgVerificationAmazon.sharedInstance().onPurchaseFinished(purchase);
			}

			break;
		// An already-owned product is reported as a successful restore, not as a failure.
		case ALREADY_PURCHASED:
			bfgLog.e("bfgPurchase", "User already owns product.");

			String purchaseProductID = findKeyForValue(mActivePurchases, requestId);

			if (purchaseProductID != null) {
				cancelPurchase(purchaseProductID);

				NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", purchaseProductID);
				NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
			}
			break;
		case FAILED:
			bfgLog.e("bfgPurchase", "Purchase task failed");
			// FAILED, INVALID_SKU and NOT_SUPPORTED each untrack the product and post
			// NOTIFICATION_PURCHASE_FAILED; they differ only in the second code logged (1, 2 or
			// 4).
			purchaseProductID = findKeyForValue(mActivePurchases, requestId);

			if (purchaseProductID != null) {
				cancelPurchase(purchaseProductID);

				NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", purchaseProductID);
				NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

				bfgReporting.sharedInstance().logPurchaseError(5,
						1,
						4,
						"",
						purchaseProductID);
			}
			break;
		case INVALID_SKU:
			bfgLog.e("bfgPurchase", "Invalid SKU.");

			purchaseProductID = findKeyForValue(mActivePurchases, requestId);

			if (purchaseProductID != null) {
				cancelPurchase(purchaseProductID);

				bfgReporting.sharedInstance().logPurchaseError(
						5,
						2,
						4,
						"",
						purchaseProductID);

				NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", purchaseProductID);
				NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
			}

			break;

		case NOT_SUPPORTED:
			bfgLog.e("bfgPurchase", "Not supported");
			purchaseProductID = findKeyForValue(mActivePurchases, requestId);

			if (purchaseProductID != null) {
				cancelPurchase(purchaseProductID);

				bfgReporting.sharedInstance().logPurchaseError(
						5,
						4,
						4,
						"",
						purchaseProductID);

				NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", purchaseProductID);
				NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
			}
			break;
		default:
			bfgLog.w("bfgPurchase", "Unexpected/unsupported PurchaseResponse type");
			break;

		}
	}

	public void onPurchaseUpdatesLastBatchProcessed() {
		// Clears every restore in flight, including ids no receipt matched, so they can be
		// purchased or restored again.
		mActiveRestores.clear();

		//	No data is sent with this notification
		NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
	}

	@Override
	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response) {
		// Only entitled and subscription receipts are restored; other product types are skipped.
		// FAILED posts a failure with no id, while NOT_SUPPORTED posts nothing and leaves active
		// restores in place.
		String userid = response.getUserData().getUserId();

		switch(response.getRequestStatus()) {
		case SUCCESSFUL:
			for(Receipt receipt : response.getReceipts()) {
				if(receipt.isCanceled()) {
					// Revoked purchase: notify, erase it and stop processing this batch.
					NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", receipt.getSku());
					NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
					
					if (mInventory != null) {
						mInventory.erasePurchase(receipt.getSku());
					}
					break;
				}
				
				switch(receipt.getProductType()) {
				case ENTITLED:
				case SUBSCRIPTION:
					// Removing the sku from the active set lets canStartPurchase accept it again.
					String receiptSku = receipt.getSku();

					// Remove purchase from active restores.
					if (mActiveRestores.contains(receiptSku)) {
						mActiveRestores.remove(receiptSku);
					}

					NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", receiptSku);
					NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

					AmazonPurchase purchase = createAmazonPurchaseFromReceipt(receipt, userid);

					if (mInventory != null) {
						mInventory.addPurchase(purchase);
					}
					break;
				default:
					break;
				}
			}
			break;
		case NOT_SUPPORTED:
			break;
		case FAILED:
			NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
			break;
		default:
			break;
		}
	}

	/**
	* Sent once ready to handle purchases. After this notification is received
	* methods can now be issued.
	*/
	public void onSdkAvailable() {
		// Posted with no payload; startUsingService triggers it through the shared instance.
		NSNotification notification = NSNotification.notificationWithName(
				"NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

		bfgLog.d("bfgPurchase", "BFG SDK - Purchase setup successful");
	}



	@Override
	public boolean postCurrentInventory() {
		// Reports success without posting any inventory.
		return true;
	}


	@Override
	public Hashtable<String, Object> productInformation() {
		if (mAmazonDefaultProductId == null) {
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}

		return productInformation(mAmazonDefaultProductId);
	}


	@Override
	public Hashtable<String, Object> productInformation(String productID) {
		return (Hashtable<String, Object>)mProductInformation.get(productID);
	}


	@Override
	public void restorePurchase() {
		// Calls through even when the default id is null; the single-id overload ignores null, so
		// nothing is requested.
		if (mAmazonDefaultProductId == null) {
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}

		restorePurchase(mAmazonDefaultProductId);
	}


	@Override
	public void restorePurchase(String productID) {
		if (productID != null) {
			List<String> productIDs = new ArrayList<String>();
			productIDs.add(productID);
			restorePurchase(productIDs);
		}
	}


	@Override
	public void restorePurchase(List<String> productIDs) {
		// All or nothing: if any id is already restoring, the whole call is dropped. Otherwise
		// every id is marked and a single purchase-updates request covers them all.
		if (productIDs == null || productIDs.size() == 0) {
			return;
		}

		for (String productID : productIDs) {
			if (mActiveRestores.contains(productID)) {
				return;
			}
		}

		for (String productID : productIDs) {
			mActiveRestores.add(productID);
		}


		// mObserver is created only in startUsingService, so that must have run first.
		mObserver.initiatePurchaseUpdatesRequest(true);
	}


	/**
	 * Requests the user id of the current user logged into the device.
	 */
	@Override
	public void resumeUsingService() {
		// The result arrives asynchronously through the listener registered in startUsingService.
		PurchasingService.getUserData();
	}


	@Override
	public void setCurrentUser(String userID) {
		// Every call, even with the same id or null, clears locally held purchases. Only a
		// non-null id is announced and persisted, which lets getCurrentUser fall back to it later.
		mCurrentUserId = userID;

		if (mInventory != null) {
			mInventory.eraseAllPurchases();
		}

		if (userID != null) {
			NSNotification notification = NSNotification.notificationWithName(
					"NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", userID);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

			bfgSettings.set("iap_amzn_user_id", userID);
			bfgSettings.write();
		}
	}

	@Override
	public void setCurrentUserMarketplace(String marketplace) {
		// Used as the country of the pricing locale; until it is set,
		// createAmazonPurchaseFromReceipt returns null.
		mCurrentUserMarketplace = marketplace;
	}


	@Override
	public void setupService(Activity activity) {
		// Only stores the activity; startUsingService needs it, so this must be called first.
		mActivity = activity;
	}


	@Override
	public boolean startUsingService() {
		// A new observer is made and registered on each call. The readiness notification goes
		// through the shared instance, and the cast requires that instance to be a
		// bfgPurchaseAmazon.
		mObserver = new bfgPurchasingObserver(mActivity);

		//	Register the observer
		PurchasingService.registerListener(mActivity, mObserver);

		//	Log the SandBox state.
		bfgLog.debug("bfgPurchase", "SandBox Mode is: " + PurchasingService.IS_SANDBOX_MODE);

		//	Notify that the purchase service is available.
		((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onSdkAvailable();

		return true;
	}

	@Override
	public void stopUsingService()
	{
		// No-op.
	}
	
}
