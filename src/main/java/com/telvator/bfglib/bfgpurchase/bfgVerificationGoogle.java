/*
 * Drives Google purchase verification as a lazily created singleton. start() records the SKU and
 * sends a health check, and either health-check outcome begins the purchase and stores a server
 * time. onPurchaseFinished checks the purchase locally, consumes auto-consumable SKUs or posts
 * mode-dependent purchase notifications, and always sends the purchase to the services endpoint.
 * client_verification returns false at its first failing check and logs a reporting error code for
 * each failure.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgVerificationGoogle extends bfgVerification {
	
	private static final String TAG = "bfgVerificationGoogle";
	
	private static bfgVerificationGoogle sInstance = null;
	
	private bfgVerificationGoogle()
	{
		
	}
	
	public synchronized static bfgVerificationGoogle sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new bfgVerificationGoogle();
			sInstance.setup();
		}
		
		return sInstance;
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: payload match (13), payload parse
	 * (14), signature present (15), order id present (16), then SKU match (6).
	 */
	protected boolean client_verification(final Purchase purchase, final String dataJSON )
	{
        final GooglePurchase googlePurchase = (GooglePurchase)purchase;
        final String developerPayload = googlePurchase.getDeveloperPayload();
        
        try
        {
            JSONObject developerPayloadObject = new JSONObject(developerPayload);
            JSONObject dataObject = new JSONObject(dataJSON);
            
            // Both JSON strings must have a "bfg" string that matches case-insensitively; a
            // missing key throws JSONException and is reported as a parse failure rather than a
            // mismatch.
            if (!developerPayloadObject.getString("bfg").equalsIgnoreCase(dataObject.getString("bfg")))
            {
            	bfgLog.e(TAG, "Developer payload does not match.");
                
                bfgReporting reporting = bfgReporting.sharedInstance();
                reporting.logPurchaseError(13, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            	return false;
            }
        }
        catch (JSONException e)
        {
        	bfgLog.e(TAG, "Bad developer payload.");
        	
            bfgReporting reporting = bfgReporting.sharedInstance();
            reporting.logPurchaseError(14, -1, 5, googlePurchase.getSku(), mCurrent_sku);
        	return false;
        }
        
        if (googlePurchase.getSignature() == null)
        {
            bfgReporting reporting = bfgReporting.sharedInstance();
            reporting.logPurchaseError(15, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "Missing signature.");
            return false;
        }
        
        if (googlePurchase.getOrderId() == null)
        {
            bfgReporting reporting = bfgReporting.sharedInstance();
            reporting.logPurchaseError(16, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "Missing order id.");
            return false;
        }
        
        // Compares against the SKU recorded by start(), ignoring case, so "Gem_Pack" and
        // "gem_pack" pass.
        if (!mCurrent_sku.equalsIgnoreCase(googlePurchase.getSku()))
        {
        	bfgReporting reporting = bfgReporting.sharedInstance();
            reporting.logPurchaseError(6, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            
        	bfgLog.e(TAG, "SKU mismatch.");
        	return false;
        }
        
        return true;
	}
	
	public void notification_health_check_failed( final NSNotification notification )
	{
		// If health check fails, we're just sending the purchase anyway.
		((bfgPurchaseGoogle) bfgPurchaseGoogle.sharedInstance())._beginPurchase( mCurrent_sku );
		
		// The local adjusted clock in whole seconds stands in for the server time so
		// storeServerTime can parse it.
		final long serverTime = bfgTimeManager.adjustedNowMs() / 1000;
		final String serverTimeStr = String.valueOf(serverTime);
		storeServerTime(serverTimeStr);
	}
	
	public void notification_health_check_successful( final NSNotification notification )
	{
		((bfgPurchaseGoogle) bfgPurchaseGoogle.sharedInstance())._beginPurchase( mCurrent_sku );
		
		// The success notification's object must be the server time as a numeric string; another
		// type throws ClassCastException.
		final String serverTime = (String)notification.getObject();
		storeServerTime(serverTime);
	}
	
	public void notification_reporting_event_failed( final NSNotification notification )
	{
		final bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification( notification );

		if ( purchaseParams != null )
		{
			sendVerificationEndedNotification( false, purchaseParams.productId );
		}
	}
	
	public void notification_reporting_event_succeeded( final NSNotification notification )
	{
		final bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification( notification );

		if ( purchaseParams != null )
		{
			sendVerificationEndedNotification( true, purchaseParams.productId );
		}
	}
	
	public void onPurchaseFinished( final GooglePurchase purchase, final String developerPayload )
	{
		// Notify listeners that the verification process has started.
		sendVerificationStartedNotification( mCurrent_sku );
        
		// Set the purchase object
		purchase.setServerTxTime( mServer_tx_time );

        // Verification runs even for auto-consumable SKUs, because its result decides whether the
        // SKU is removed from the jailed list.
        final boolean verified = client_verification(purchase, developerPayload);
        bfgLog.d(TAG, String.format("BFG SDK - Purchase succeeded: %s", purchase.getSku()));
        
        // Auto-consumable SKUs are consumed here and get no purchase-succeeded or purchase-failed
        // notifications; other SKUs get notifications according to mVmode.
        if (((bfgPurchaseGoogle)bfgPurchase.sharedInstance()).mAutoConsumableSkus.contains(purchase.getSku()))
        {
            // The jailed-list removal happens only for a failed check in mode 1; in mode 4 the SKU
            // is consumed without it.
            if (!verified && mVmode == 1)
            {
                // Take an unverified auto-consumable SKU off the jailed list.
                ((bfgPurchaseGoogle)bfgPurchase.sharedInstance()).mJailedSKUs.remove(purchase.getSku());
            }
            
            // We handle consumption of autoconsumable skus here
            bfgPurchase.sharedInstance().consumePurchase(purchase.getSku());
        }
        else
        {
	        // Start the completion process
	        if (mVmode == 1)
	        {
	            // Mode 1 reports the real check result, so a failed check posts
	            // NOTIFICATION_PURCHASE_FAILED and no receipt notification.
	            sendPurchaseNotification(verified, purchase.getSku());
	            sendPurchaseNotificationWithReceipt(verified, purchase);
	        }
	        else if (mVmode == 4)
	        {
	            // Mode 4 reports success whatever the check returned; any other mode posts
	            // nothing.
	            sendPurchaseNotification(true, purchase.getSku());
	            sendPurchaseNotificationWithReceipt(true, purchase);
	        }
        }

        // Send off the purchase request
        sendSDKPurchaseServicesRequest(purchase);
	}
	

	protected void setup()
	{
		// Handlers are registered by their method names as strings, so renaming one of the four
		// public handlers must be matched here.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);
		
		setVMode();
	}
	
	public void start( final String productId )
	{
		// Set before the health check is sent, so the health-check handlers pass this SKU to
		// _beginPurchase and client_verification compares against it.
		mCurrent_sku = productId;
		final bfgPurchaseHealthCheck healthCheck = bfgPurchaseHealthCheck.sharedInstance();
		healthCheck.sendHealthCheckRequest();
	}
}
