/*
 * Drives the Amazon side of purchase verification as a lazily created singleton. start() sends a
 * health check and records the SKU. Either health-check outcome then begins the Amazon purchase
 * and stores a server time, which onPurchaseFinished later copies onto the purchase. The client
 * check always passes. Reporting-event notifications carrying purchase params end the verification
 * with the matching result.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgVerificationAmazon extends bfgVerification {
	
	private static final String TAG = "bfgVerificationAmazon";
	
	private static bfgVerificationAmazon sInstance = null;
	
	private bfgVerificationAmazon()
	{
		
	}
	
	public synchronized static bfgVerificationAmazon sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new bfgVerificationAmazon();
			// setup runs once, inside the synchronized creation, so observers are registered a
			// single time per process.
			sInstance.setup();
		}
		
		return sInstance;
	}
	
	protected boolean client_verification(final Purchase purchase, final String unusedSignature )
	{
		// all Amazon purchases are treated as valid on the client
		return true;
	}
	
	public void notification_health_check_failed( final NSNotification notification )
	{
		((bfgPurchaseAmazon) bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
		
		// Without a server answer the local adjusted clock is used, divided to whole seconds so
		// storeServerTime can parse it.
		final long serverTime = bfgTimeManager.adjustedNowMs() / 1000;
		final String serverTimeStr = String.valueOf(serverTime);
		storeServerTime(serverTimeStr);
	}
	
	public void notification_health_check_successful( final NSNotification notification )
	{
		((bfgPurchaseAmazon) bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
		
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
	
	public void onPurchaseFinished( final AmazonPurchase purchase )
	{
		bfgLog.d(TAG, "BFG SDK - Purchase succeeded: " + purchase.getItemString() );
		
		// Notify listeners that the verification process has started.
		sendVerificationStartedNotification( mCurrent_sku );

		// Set the purchase object
		purchase.setServerTxTime( mServer_tx_time );

		// Add the play_session_id if it is set so MTS can insert it into the logs
		purchase.setPlaySessionId( (String) bfgSettings.get("session_id", "") );

		((bfgPurchaseAmazon) bfgPurchaseAmazon.sharedInstance()).cancelPurchase( purchase.getSku() );
		
		// start the completion process
		if ( mVmode == 1 )
		{
			final boolean verified = client_verification( purchase, "");
			sendPurchaseNotification( verified, purchase.getSku() );
			sendPurchaseNotificationWithReceipt( verified, purchase );
		} else if ( mVmode == 4) {
			sendPurchaseNotification( true, purchase.getSku() );
			sendPurchaseNotificationWithReceipt( true, purchase );
		}

		// Sent for every finished purchase regardless of mode or verification result.
		sendSDKPurchaseServicesRequest( purchase );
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
		final bfgPurchaseHealthCheck healthCheck = bfgPurchaseHealthCheck.sharedInstance();
		healthCheck.sendHealthCheckRequest();
		// Records the product id that the health-check handlers pass to _beginPurchase.
		mCurrent_sku = productId;
	}
}
