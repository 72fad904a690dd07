/*
 * Checks the purchase backend's health. sendHealthCheckRequest issues a Volley GET to a URL that
 * embeds the store name, app identifier, library version, OS release and a random client seed. The
 * response's JSON "result" field is Base64-decoded, decrypted with bfgCrypto and parsed as
 * "seed:time". The check passes only when the echoed seed equals the seed sent, and the second
 * field is then kept as the epoch time. Each path through the response handlers posts
 * NOTIFICATION_HEALTH_CHECK_SUCCEEDED or NOTIFICATION_HEALTH_CHECK_FAILED, and the seed and epoch
 * time are static fields.
 */
package com.telvator.bfglib.bfgpurchase;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.json.JSONObject;

public class bfgPurchaseHealthCheck {

    private static final String TAG = "bfgPurchaseHealthCheck";
    /**
     * Names of the two notifications observers listen for; the success notification carries the
     * epoch time as its object.
     */
    public static final String NOTIFICATION_HEALTH_CHECK_SUCCEEDED = "NOTIFICATION_HEALTH_CHECK_SUCCEEDED";
    public static final String NOTIFICATION_HEALTH_CHECK_FAILED = "NOTIFICATION_HEALTH_CHECK_FAILED";
    // Instance
    private static bfgPurchaseHealthCheck sInstance = null;

    private static final SecureRandom sSeedRandom = new SecureRandom();
    /**
     * -1 means no seed yet. Once generated, the seed is kept for the life of the process, so
     * repeated checks send and expect the same value.
     */
    private static int mClientSeed = -1;
    /**
     * Empty until a check succeeds. A failed parse leaves the previous value in place, and
     * parseResponse's FAILED notification carries that previous value.
     */
    private static String mEpochTime = "";
    /**
     * Raw "result" string, written from the Volley success callback.
     */
    private String mResponseData;

    private bfgPurchaseHealthCheck() {
    }

    //============================================================================================
    // Singleton
    //============================================================================================
    public synchronized static bfgPurchaseHealthCheck sharedInstance() {
        // If the Singleton was already created just return the already created instance of this
        // singleton class.
        if (sInstance == null) {
            // Created lazily under the class lock, so concurrent first calls share one instance.
            sInstance = new bfgPurchaseHealthCheck();
        }

        return sInstance;
    }

    private String createHealthCheckURL(int clientSeed){
        // The version is formatted as eight zero-padded lowercase hex digits, so 0x0A0B0C becomes
        // "000a0b0c". The store name comes from bfgPurchase.sInstance, so
        // bfgPurchaseInternal.initialize must have run first or a NullPointerException is thrown.
        // The resulting path is domain/purchase/serviceCheck/v1/store/app/version/release/seed.
        int lib_version = bfgLibPrefix.BFGLIB_VERSION_CURRENT;
        String app_version = bfgUtils.getAppIdentifier();
        String str_lib_version = String.format("%08x", lib_version);
        String android_version = Build.VERSION.RELEASE;
        String store = bfgPurchase.sInstance.getAppstoreName().toLowerCase();
        String healthCheckURLFormat = String.format("%s%s%s%s/%s/%s/%s/%s", bfgSettings.getString("mts_serverdomain", "https://mobile.example"), "/purchase", "/serviceCheck/v1/", store, app_version, str_lib_version, android_version, clientSeed);

        return healthCheckURLFormat;
    }

    private void generateClientSeed(){
        // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE - 1, and adding 1 gives 1 to MAX_VALUE,
        // which never overflows and never equals the -1 unset marker.
        if(mClientSeed == -1)mClientSeed = sSeedRandom.nextInt(Integer.MAX_VALUE) + 1;
    }

    private void parseResponse(String responseData){
        boolean resultCode = false;

        // For a seed of 12345, "12345:67890" succeeds and stores "67890". A first field that
        // differs, or text with no colon, fails; fields after the second are ignored.
        String [] resultArray = responseData.split(":");
        if (resultArray.length > 1 && mClientSeed == Integer.parseInt(resultArray[0])) {
            resultCode = true;
            mEpochTime = resultArray[1];
        }else{
            bfgLog.debug(TAG, "Health check failed");
        }

        // Posting is skipped when no default center exists.
        if (NSNotificationCenter.defaultCenter() != null) {
            String notificationName = resultCode ? NOTIFICATION_HEALTH_CHECK_SUCCEEDED : NOTIFICATION_HEALTH_CHECK_FAILED;
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, mEpochTime), 0);
        }
    }

    public String getEpochTime(){
        return mEpochTime;
    }

    public void sendHealthCheckRequest(){

        this.generateClientSeed();

        bfgLog.debug(TAG, "Generated the Client Seed: " + mClientSeed);

        StringRequest jsObjRequest = new StringRequest(
                createHealthCheckURL(mClientSeed),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Non-JSON text, a missing "result" key and a non-string value all throw
                        // here, and each is turned into a FAILED notification with no object.
                        try {
                            JSONObject resultObj = new JSONObject(response);
                            mResponseData = (String)resultObj.get("result");
                        } catch (Exception e) {
                            bfgLog.e(TAG, "Error creating JSON object from response" + response);
                            if (NSNotificationCenter.defaultCenter() != null) {
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            }
                            return;
                        }
                        byte[] decodeInput;
                        try
                        {
                            // Flag 0 is Base64.DEFAULT. Malformed input throws
                            // IllegalArgumentException, which is reported as FAILED.
                            decodeInput = Base64.decode(mResponseData, 0);
                        } catch	(IllegalArgumentException iae) {
                            bfgLog.w(TAG, "illegal argument in response: " + mResponseData);
                            if (NSNotificationCenter.defaultCenter() != null)
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            return;
                        } catch (NullPointerException npe) {
                            bfgLog.w(TAG, "null response.");
                            if (NSNotificationCenter.defaultCenter() != null)
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                            return;
                        }

                        bfgCrypto decryptService = new bfgCrypto();
                        // The key is built by genHealthCheck from the library constant and passed
                        // as a char array. A null result from decryptData is treated as failure
                        // below.
                        byte[] decodedResponse = bfgCrypto.decryptData(decodeInput, new String(decryptService.genHealthCheck(bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY)).toCharArray());

                        String decryptedData = null;
                        if (decodedResponse == null)
                        {
                            bfgLog.d(TAG, "bfgCrypto.decryptData returned NULL data.");
                        }
                        else
                        {
                            try
                            {
                                // UTF-8 support is required of every Java runtime, so the catch
                                // exists only because the checked exception must be handled.
                                decryptedData = new String(decodedResponse, "UTF-8");
                            } catch (UnsupportedEncodingException uee)
                            {
                                bfgLog.debug(TAG, "response failed to parse with error: " + uee);
                            }
                        }

                        // Null or empty plaintext fails at once; otherwise parseResponse decides
                        // the outcome by comparing seeds.
                        if(!TextUtils.isEmpty(decryptedData)){
                            parseResponse(decryptedData);
                        }
                        else {
                            if (NSNotificationCenter.defaultCenter() != null)
                                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network errors and timeouts post FAILED with no object, unlike a seed
                        // mismatch, which carries the last epoch time.
                        if (NSNotificationCenter.defaultCenter() != null) {
                            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
                        }
                        bfgLog.debug(TAG, "connection didFailWithError: " + error.toString());
                    }
                });
        // A 3000 ms timeout with zero retries and a backoff multiplier of 1, so each check makes a
        // single attempt.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 1f));
       // Needs bfgManager to have a top-most activity, whose application context backs the shared
       // Volley queue.
       bfgVolley.getInstance(bfgManager.sharedInstance().getTopMostViewController().getApplicationContext()) .addToRequestQueue(jsObjRequest);
    }
}
