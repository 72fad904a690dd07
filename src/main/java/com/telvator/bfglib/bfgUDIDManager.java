/*
 * Builds a device services record for this install and posts it to a device services endpoint.
 * sendDeviceInfoParameters starts the update, and so do a Rave ID change and, after an offline
 * start, a reachability change. It first starts a background thread that asks Google Play services
 * for the advertising ID. It then moves to the UI thread and calls finishUpdateData, or reads the
 * Amazon secure settings first when no Google ID came back. finishUpdateData rebuilds
 * mDeviceServiceData, resolves the user UID and decides whether to send, and sendData skips the
 * network call when the device info JSON matches the last one sent. Each outcome of
 * finishUpdateData ends by posting BFUDID_NOTIFICATION_UPDATED through bfgManager.postRunnable.
 */
package com.telvator.bfglib;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgDeviceInfoParams;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.UUID;

public class bfgUDIDManager
{
	private static final String TAG = "bfgUDIDManager";
	/**
	 * Created lazily by sharedInstance and cleared by destroy.
	 */
	private static bfgUDIDManager sSharedInstance;
	/**
	 * Rebuilt from scratch by each updateLocalData call, so it is null before the first update and
	 * again after destroy.
	 */
	private Hashtable<String, Object> mDeviceServiceData;

	/**
	 * Works with mLastUpdatedDeviceInfo so that sendData can skip identical device info. A request
	 * error clears it, so the next call sends even unchanged data.
	 */
	private boolean mInitialUpdateCompleted;
	private CharSequence mLastUpdatedDeviceInfo;

	public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

	private static final String DEVICE_SERVICES_PASTEBOARD = "deviceservices.pb";
	private static final String DEVICE_SERVICES_BFGUDID = "BFGUDID";
	private static final String DEVICE_SERVICES_ANDROID_ID = "AndroidID";
	private static final String DEVICE_SERVICES_RAVE_ID = "RaveID";
	private static final String DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED = "googleAdvertisingEnabled";
	public static final String DEVICE_SERVICES_GOOGLE_ADVERTISING_ID = "GoogleAdvertisingID";
	public static final String DEVICE_SERVICES_AMAZON_ADVERTISING_ID = "AmazonAdvertisingID";
	private static final String DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED = "amazonAdvertisingEnabled";
	/**
	 * Settings flag that forces a send in finishUpdateData. It reads as true when never stored, is
	 * set true before each send and is set false only on a successful response.
	 */
	private static final String SETTINGS_RESEND_KEY = "settingsResendKey";
	/**
	 * Lower bound of the range generateUID folds into, used together with MAX_UID.
	 */
	private static final long STARTING_UID = 20000000000L;
	private static final long MAX_UID = 600851475143L;

	private bfgUDIDManager()
	{
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters, or null when the input
	 * is null or hashing throws.
	 */
	private String SHA1EncodeString(String string) {
		if (string != null) {
			try {
				MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
				byte[] b = string.getBytes("UTF-8");
				sha1Digest.update(b, 0, b.length);
				byte[] sha1 = sha1Digest.digest();
				return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", sha1[0],sha1[1],sha1[2],sha1[3],sha1[4],sha1[5],sha1[6],sha1[7],sha1[8],sha1[9],sha1[10],sha1[11],sha1[12],sha1[13],sha1[14],sha1[15],sha1[16],sha1[17],sha1[18],sha1[19]);
			}
			catch (Exception ex) {
				bfgLog.d(TAG, "SHA1EncodeString failed encoding");
			}
		}
		return null;
	}

	/**
	 * Unregisters the instance, drops its data and clears sSharedInstance, so the next
	 * sharedInstance() call creates and registers a new one. Until the next update,
	 * getDeviceServiceData() returns null.
	 */
	synchronized public static void destroy()
	{
		if (sSharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
			sSharedInstance.mDeviceServiceData = null;
			sSharedInstance = null;
		}
	}

	/**
	 * Skips the send only when a UID is already stored, the rebuilt record equals the pasteboard
	 * copy and the resend flag is false. Otherwise it resolves the UID and calls sendData. It runs
	 * after the advertising ID lookup because the record includes that ID.
	 */
	private void finishUpdateData(String advertisingID, boolean limitAdTracking, boolean isGoogleAdID)
	{
		updateLocalData(advertisingID, limitAdTracking, isGoogleAdID);
		boolean sendDeviceServicesData = false;
		Hashtable<String, Object> pbData = bfgUtils.getPasteboardItem(DEVICE_SERVICES_PASTEBOARD);
		// A value of 0 means no UID has been stored yet.
		Long currentUid = bfgSettings.getLong("UID", 0L);
		if (currentUid != 0L
				&& mDeviceServiceData.equals(pbData)
				&& !bfgSettings.getBoolean(SETTINGS_RESEND_KEY, true))
		{
			sendUpdateNotification(false);
		}
		else
		{
			sendDeviceServicesData = true;
			bfgLog.debug(TAG, "Updated Pasteboard before sending for " + DEVICE_SERVICES_PASTEBOARD + " = " + mDeviceServiceData);
			Long fUid = null;
			if (pbData != null && !pbData.isEmpty())
			{
				fUid = (Long)pbData.get("UID");
			}
			// UID precedence is the stored setting, then the pasteboard UID, then a UID derived
			// from the BFGUDID that updateLocalData has just saved.
			if(currentUid == 0L && fUid == null) {
				currentUid = generateUID(bfgSettings.getString(DEVICE_SERVICES_BFGUDID, ""));
			}
			else if(currentUid == 0L && fUid != null) {
				currentUid = fUid;
			}

			((bfgManagerInternal) bfgManager.sharedInstance()).setUserID(currentUid);

			// The resend flag is set true before sending, so a send that fails is retried on the
			// next update.
			mDeviceServiceData.remove("PB_VERSION_KEY");
			mDeviceServiceData.remove("PB_BASE_VERSION_KEY");
			bfgSettings.set(SETTINGS_RESEND_KEY, true);
		}

		if (sendDeviceServicesData)
		{
			sendData();
		}
	}

	/**
	 * Worked example: a hash of 1000 becomes 2147484647, is left unchanged by the modulus of
	 * 580851475143, and gets 20000000000 added because it is below STARTING_UID, giving
	 * 22147484647. The same query always yields the same UID.
	 */
	private Long generateUID(String query) {
		//Shift the hash to a non-negative value and fold it into the UID range
		Long startingNumber = query.hashCode() + ((long)Integer.MAX_VALUE);
		startingNumber %= (MAX_UID - STARTING_UID);
		startingNumber += (startingNumber < STARTING_UID) ? STARTING_UID : 0L;
		return startingNumber;
	}

	/**
	 * Fallback used when no Google ID was found. If limit_ad_tracking is missing, the exception
	 * also skips the ID read, so the ID stays empty and tracking counts as enabled. The ID is
	 * stored only when non-empty, while the enabled flag (1 when tracking is not limited) is
	 * always stored.
	 */
	private void getAmazonAdvertisingId()
	{
		int limitAdTracking = 0;
		String amazonAdvertisingId = "";

		try
		{
			ContentResolver contentResolver = bfgManager.getBaseContext().getContentResolver();
			limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking");
			amazonAdvertisingId = Settings.Secure.getString(contentResolver, "advertising_id");
		}
		catch(Settings.SettingNotFoundException e)
		{
			//ignore
		}

		if (!TextUtils.isEmpty(amazonAdvertisingId)) {
			bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, amazonAdvertisingId);
		}
		bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (limitAdTracking == 0) ? 1 : 0);
		// An empty ID is still non-null, so updateLocalData records it as the Amazon ID.
		finishUpdateData(amazonAdvertisingId, limitAdTracking != 0, false);
	}

	/**
	 * Compares the new device info JSON, ignoring case, with the last one sent. An identical JSON
	 * after a completed initial update only posts the notification.
	 */
	private void sendData()
	{
		final bfgDeviceInfoParams deviceInfoParams = new bfgDeviceInfoParams();
		String deviceInfoParamsString = deviceInfoParams.toJsonString();
		if (!TextUtils.isEmpty(mLastUpdatedDeviceInfo) && (deviceInfoParamsString.equalsIgnoreCase(mLastUpdatedDeviceInfo.toString())) && mInitialUpdateCompleted)
		{
			bfgLog.d(TAG, "No device info update to report");
			sendUpdateNotification(false);
		}
		else
		{
			// Marked before the response arrives. The error listener clears it so the same info is
			// sent again next time.
			mInitialUpdateCompleted = true;
			mLastUpdatedDeviceInfo = deviceInfoParamsString;

			// Builds the POST URL through standardizePostURL from the mts_serverdomain key, a
			// default host and a path template.
			String urlString = bfgUtils.standardizePostURL("mts_serverdomain",
					"https://mobile.example", "VAR_SERVER/device/android/v1/VAR_BUNDLE_ID");

			bfgPostRequest jsonObjectRequest = new bfgPostRequest(Request.Method.POST, urlString, deviceInfoParams.toJsonString(),
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							bfgLog.debug(TAG, "onResponse: " + response);
							// Only a successful response clears the resend flag, which lets
							// finishUpdateData skip unchanged data later.
							bfgSettings.set(SETTINGS_RESEND_KEY, false);
							sendUpdateNotification(false);
						}
					},
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							bfgLog.e(TAG, "Error sending request to device services: " + error.toString());
							sendUpdateNotification(false);
							mInitialUpdateCompleted = false;
						}
					});

			bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(jsonObjectRequest);
		}
	}

	/**
	 * Every call in this class passes false.
	 */
	private void sendUpdateNotification(final boolean isChanged)
	{
		bfgManager.postRunnable(new Runnable()
		{
			public void run()
			{
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, isChanged),0L);
			}
		});
	}

	/**
	 * On first use it creates the instance and subscribes it to RaveIdChanged, which
	 * NSNotificationCenter delivers by calling notification_rave_id_changed by name.
	 */
	synchronized public static bfgUDIDManager sharedInstance()
	{
		if (sSharedInstance == null)
		{
			sSharedInstance = new bfgUDIDManager();
			NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_rave_id_changed", "RaveIdChanged", null);
		}

		return sSharedInstance;
	}

	private void updateData()
	{
		// The Google advertising ID lookup blocks, so it runs off the calling thread, and each
		// call starts a new thread.
		Thread t = new Thread(new GoogleAdvertisingIDRunnable());
		t.start();
	}

	/**
	 * BFGUDID precedence is the stored setting, then the pasteboard, then the SHA-1 of the device
	 * unique identifier plus the key name, then the SHA-1 of a random UUID. Saving the value back
	 * to settings keeps it stable across later updates. Only the advertising keys for the source
	 * passed in are written.
	 */
	private void updateLocalData(String advertisingID, boolean limitAdTracking, boolean isGoogleAdID)
	{
		mDeviceServiceData = new Hashtable<>();
		Hashtable<String, Object> pbData = bfgUtils.getPasteboardItem(DEVICE_SERVICES_PASTEBOARD);
		String bfgudid = bfgSettings.getString(DEVICE_SERVICES_BFGUDID, null);
		if (bfgudid == null)
		{
			if(pbData != null && pbData.get(DEVICE_SERVICES_BFGUDID) != null) {
				bfgudid = (String)pbData.get(DEVICE_SERVICES_BFGUDID);
			} else {
				String uniqueID = bfgUtils.getUniqueIdentifier();
				if (uniqueID != null) {
					bfgudid = SHA1EncodeString(uniqueID + DEVICE_SERVICES_BFGUDID);
				} else {
					bfgudid = SHA1EncodeString(UUID.randomUUID().toString());
				}
			}
		}

		mDeviceServiceData.put(DEVICE_SERVICES_BFGUDID, bfgudid);
		bfgSettings.set(DEVICE_SERVICES_BFGUDID, bfgudid);
		String uniqueID = bfgUtils.getUniqueIdentifier();
		if (uniqueID != null)
		{
			// The Android ID is stored only as a hash, and is omitted when no identifier is
			// available.
			mDeviceServiceData.put(DEVICE_SERVICES_ANDROID_ID, SHA1EncodeString(uniqueID));
		}

		String raveId = bfgRaveInternal.sharedInstance().raveId();
		if (TextUtils.isEmpty(raveId))
		{
			raveId = "00000000000000000000000000000000";
		}
		mDeviceServiceData.put(DEVICE_SERVICES_RAVE_ID, raveId);

		if (advertisingID != null)
		{
			if (isGoogleAdID)
			{
				mDeviceServiceData.put(DEVICE_SERVICES_GOOGLE_ADVERTISING_ID, "" + advertisingID);
				// The enabled flag is the inverse of limitAdTracking: true gives 0 and false gives
				// 1.
				mDeviceServiceData.put(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, (limitAdTracking) ? 0 : 1);
				bfgSettings.set(DEVICE_SERVICES_GOOGLE_ADVERTISING_ID, advertisingID);
				bfgSettings.set(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, (limitAdTracking) ? 0 : 1);
			}
			else
			{
				mDeviceServiceData.put(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, advertisingID);
				mDeviceServiceData.put(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (limitAdTracking) ? 0 : 1);
				bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, advertisingID);
				bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (limitAdTracking) ? 0 : 1);
			}
		}
	}

	/**
	 * Returns the live table, which is null before the first update.
	 */
	public Hashtable<String, Object> getDeviceServiceData()
	{
		return mDeviceServiceData;
	}

	//called by name through NSNotificationCenter
	@SuppressWarnings("unused")
	public void notification_network_changed(NSNotification notification)
	{
		updateData();
		// Unsubscribing after the first reachability change makes the offline retry run only once.
		NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
	}

	//called by name through NSNotificationCenter
	@SuppressWarnings("unused")
	public void notification_rave_id_changed(NSNotification notification)
	{
		sendDeviceInfoParameters();
	}

	/**
	 * Collects the advertising IDs and sends the device info to device services.
	 * When offline, also retries once the network becomes reachable.
	 */
	public void sendDeviceInfoParameters()
	{
		// A result of 0 means no internet connection. The update is still attempted now and is
		// repeated when reachability changes.
		if (bfgReachability.reachabilityForInternetConnection() == 0)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
		}

		updateData();
	}

	/**
	 * Starts with no ID and tracking limited, so any failure below leads to the Amazon fallback.
	 */
	private class GoogleAdvertisingIDRunnable implements Runnable
	{
		@Override
		public void run()
		{
			String googleAdvertisingId = null;
			boolean isLimitAdTrackingEnabled = true;

			try
			{
				if(bfgManager.getBaseContext() != null) {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
					if (adInfo != null) {
						googleAdvertisingId = adInfo.getId();
						isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
					}
				}
			}
			catch (IllegalStateException e)
			{
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IllegalStateException error.");
			}
			catch (GooglePlayServicesRepairableException e)
			{
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - GooglePlayServicesRepairableException error.");
			}
			catch (IOException e)
			{
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IOException error.");
			}
			catch (GooglePlayServicesNotAvailableException e)
			{
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - GooglePlayServicesNotAvailableException error.");
			}
			catch(Exception e)
			{
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - generic exception: " + e.toString());
			}

			final String googleAdvertisingId_f = googleAdvertisingId;
			final boolean isLimitAdTrackingEnabled_f = isLimitAdTrackingEnabled;

			// The results are handed to the UI thread, so finishUpdateData and the Amazon lookup
			// run there.
			bfgManager.getParentViewController().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A null or empty Google ID falls back to the Amazon settings.
					if(!TextUtils.isEmpty(googleAdvertisingId_f))
					{
						finishUpdateData(googleAdvertisingId_f, isLimitAdTrackingEnabled_f, true);
					}
					else
					{
						getAmazonAdvertisingId();
					}
				}
			});
		}
	}
}
