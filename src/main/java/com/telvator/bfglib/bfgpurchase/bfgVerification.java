/*
 * Shared base for store-specific purchase verification: it holds the SKU being bought, the
 * adjusted server transaction time and the verification mode, and builds the notifications and
 * reporting requests that subclasses send. Subclasses register observers in setup() and call
 * setVMode() there to choose mode 1 or 4. Mode-specific notifications are posted through
 * NSNotificationCenter only when a default center exists. sendSDKPurchaseServicesRequest routes
 * Amazon purchases to the Amazon endpoint and casts every other purchase to GooglePurchase.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgMTSWrapperParams;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReportableEvent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;

public abstract class bfgVerification
{
    public static final String NOTIFICATION_VERIFICATION_STARTED    = "NOTIFICATION_VERIFICATION_STARTED";
    public static final String NOTIFICATION_VERIFICATION_FAILED     = "NOTIFICATION_VERIFICATION_FAILED";
    public static final String NOTIFICATION_VERIFICATION_SUCCEEDED  = "NOTIFICATION_VERIFICATION_SUCCEEDED";
    
    protected String    mServer_tx_time;
    protected String    mCurrent_sku;
    /**
     * Starts at 1; setVMode changes it only when the stored setting matches one of its two derived
     * values.
     */
    protected int       mVmode = 1;

    /**
     * Returns null when the notification carries no object or when the object or its params data
     * is not of the expected type; the ClassCastException is swallowed so callers only need a null
     * check.
     */
    protected bfgPurchaseParams getPurchaseParamsFromNotification( final NSNotification notification )
    {
        bfgPurchaseParams purchaseParams = null;
        try {
            bfgReportableEvent reportableEvent = (bfgReportableEvent) notification.getObject();
            if ( reportableEvent != null ) {
                purchaseParams = (bfgPurchaseParams) reportableEvent.getParams().data;
            }

        } catch ( ClassCastException e ) {
        }

        return purchaseParams;
    }

    protected abstract boolean client_verification( final Purchase purchase, final String dataJSON );
    
    protected void sendPurchaseNotification( final boolean verified, final String productID )
    {
        if ( NSNotificationCenter.defaultCenter() != null )
        {
            String notificationMessage = "";
        	if ( verified ) {
                notificationMessage = "NOTIFICATION_PURCHASE_SUCCEEDED";
            } else {
                notificationMessage = "NOTIFICATION_PURCHASE_FAILED";
            }

            NSNotification notification = NSNotification.notificationWithName( notificationMessage, productID );
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }
    
    /**
     * Posts only on success; a failed verification sends nothing here, so failure is signalled
     * only by sendPurchaseNotification.
     */
    protected void sendPurchaseNotificationWithReceipt( boolean succeeded, Purchase transaction )
    {
        if ( NSNotificationCenter.defaultCenter() != null )
        {
            if ( succeeded )
            {
                NSNotification notification = NSNotification.notificationWithName( "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", transaction );
                NSNotificationCenter.defaultCenter().postNotification( notification, 0 );
            }
        }
    }
    
    protected void sendSDKPurchaseServicesRequest( final Purchase purchase )
    {
        final bfgMTSWrapperParams MTSParams = new bfgMTSWrapperParams();
        MTSParams.populateWithDefaultValues();
        MTSParams.eventType = "purchase";

        bfgPurchaseParams purchaseParams;
        String servicesURL;

        // Branches services requests based on transaction type
        if ( purchase instanceof AmazonPurchase )
        {
        	AmazonPurchase amazonPurchase = (AmazonPurchase) purchase;

            if ( amazonPurchase.getServerTxTime() == null ) {
                // An Amazon purchase with no stored time falls back to the current epoch time in
                // milliseconds as a decimal string.
                amazonPurchase.setServerTxTime( Long.toString(new Date().getTime() ));
            }

            purchaseParams = new bfgPurchaseParams(amazonPurchase);
            MTSParams.data = purchaseParams;
            servicesURL = bfgReporting.urlForEndpoint( "/purchase", "/amazon/v1/" );
        }
        else
        {
            // Any Purchase that is not an AmazonPurchase is cast here, so a third subtype would
            // throw ClassCastException.
            final GooglePurchase googlePurchase = (GooglePurchase) purchase;
        	
            purchaseParams = new bfgPurchaseParams(googlePurchase);
            MTSParams.data = purchaseParams;
            servicesURL = bfgReporting.urlForEndpoint( "/purchase", "/google/v1/" );
        }

        // Tracking is taken from the interstitial manager's last clicked value at send time, not
        // at purchase start.
        purchaseParams.setTracking( bfgInterstitialManager.lastClickedTracking() );

        bfgReporting reportingService = bfgReporting.sharedInstance();
        reportingService.sendEventImmediately( MTSParams, servicesURL, true );
    }
    
    protected void sendVerificationStartedNotification( final String productID )
    {
        if ( NSNotificationCenter.defaultCenter() != null )
        {
            final NSNotification notification = NSNotification.notificationWithName( NOTIFICATION_VERIFICATION_STARTED, productID );
            NSNotificationCenter.defaultCenter().postNotification( notification, 0 );
        }
    }

    protected void sendVerificationEndedNotification( final boolean succeeded, final String productID )
    {
        if ( NSNotificationCenter.defaultCenter() != null )
        {
        	String notificationMessage = "";
            if ( succeeded ) {
                notificationMessage = NOTIFICATION_VERIFICATION_SUCCEEDED;
            } else {
                notificationMessage = NOTIFICATION_VERIFICATION_FAILED;
            }
            
            final NSNotification notification = NSNotification.notificationWithName( notificationMessage, productID );
            NSNotificationCenter.defaultCenter().postNotification( notification, 0 );
        }
    }

    public void setVMode()
    {
        // "not_set" is returned when the setting is absent, which matches neither derived value
        // and leaves mVmode as it was.
        String vmode = bfgSettings.getString( "vmode", "not_set" );

        bfgCrypto crypto = new bfgCrypto();
        String vmodeA = new String( crypto.genVmodeOne( bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY ) );
        String vmodeB = new String( crypto.genVmodeFour( bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY ) );

        // Both candidates come from the app identifier bytes through bfgCrypto; an exact string
        // match picks mode 1 or mode 4, and anything else keeps the current mode.
        if ( vmode.equals( vmodeA ) ) {
            mVmode = 1;
        } else if ( vmode.equals( vmodeB ) ) {
            mVmode = 4;
        }
    }
    
    protected abstract void setup();

    protected void storeServerTime( final String serverTime )
    {
    	mServer_tx_time = serverTime;
        // Subtracts 600 from the parsed whole-number value, so "1000" is stored as "400"; a null,
        // non-numeric or out-of-int-range string throws NumberFormatException and stops the
        // caller.
        mServer_tx_time = Integer.toString( Integer.parseInt(mServer_tx_time) - 600 );
    }

}
