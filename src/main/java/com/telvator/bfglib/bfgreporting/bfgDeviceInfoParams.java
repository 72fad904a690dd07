/*
 * The constructor reads the identity fields once from bfgUDIDManager's device-service table, and
 * the build fields from android.os.Build as the object is created. So a change in either shows up
 * only in a new instance. Apart from volatileRaveId, which code in this package can set, nothing
 * here updates a field afterwards.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.Build;

import com.telvator.bfglib.bfgUDIDManager;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The device and its identities, taken when constructed. All of it is posted to device services
 * (toJsonString); MTS events carry only the fields marked @Expose (bfgDeviceInfoExclusionStrat),
 * since their envelope holds the identities already.
 */
public class bfgDeviceInfoParams implements Serializable {
    @SerializedName("BFGUDID")
    String bfgudid;
    @SerializedName("AndroidID")
    String androidId;
    @SerializedName("RaveID")
    String raveId;
    @SerializedName("GoogleAdvertisingID")
    String googleAdvertisingId;
    /**
     * Integer rather than int, so a missing entry stays null. Gson leaves null fields out by
     * default, so an absent flag is dropped from the JSON instead of showing 0.
     */
    @SerializedName("googleAdvertisingEnabled")
    Integer googleAdvertisingEnabled;
    @SerializedName("AmazonAdvertisingID")
    String amazonAdvertisingId;
    @SerializedName("amazonAdvertisingEnabled")
    Integer amazonAdvertisingEnabled;

    @Expose
    @SerializedName("platform")
    String platform = "android";
    @Expose
    @SerializedName("osVersion")
    String osVersion = Build.VERSION.RELEASE;
    @Expose
    @SerializedName("apiLevel")
    int apiLevel = Build.VERSION.SDK_INT;
    @Expose
    @SerializedName("deviceBrand")
    String deviceBrand = Build.BRAND;
    @Expose
    @SerializedName("deviceModel")
    String deviceModel = Build.MODEL;

    /**
     * Set on sessionEnd when the Rave id changed during the session.
     */
    @Expose
    @SerializedName("volatileRaveId")
    String volatileRaveId;

    public bfgDeviceInfoParams() {
        Hashtable<String, Object> data = bfgUDIDManager.sharedInstance().getDeviceServiceData();
        // When there is no table, every identity field stays null.
        if (data != null) {
            bfgudid = (String) data.get("BFGUDID");
            androidId = (String) data.get("AndroidID");
            raveId = (String) data.get("RaveID");
            googleAdvertisingId = (String) data.get(bfgUDIDManager.DEVICE_SERVICES_GOOGLE_ADVERTISING_ID);
            // The casts expect the table to hold these flags as Integer; any other type throws
            // ClassCastException.
            googleAdvertisingEnabled = (Integer) data.get("googleAdvertisingEnabled");
            amazonAdvertisingId = (String) data.get(bfgUDIDManager.DEVICE_SERVICES_AMAZON_ADVERTISING_ID);
            amazonAdvertisingEnabled = (Integer) data.get("amazonAdvertisingEnabled");
        }
    }

    public String toJsonString() {
        // A plain Gson has no exclusion strategy, so @Expose is ignored here and every non-null
        // field is written.
        return new Gson().toJson(this);
    }
}
