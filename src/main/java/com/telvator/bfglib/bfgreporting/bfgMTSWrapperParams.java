/*
 * Builds the envelope that wraps each event payload before it is reported.
 * populateWithDefaultValues fills app, locale, SDK, user and session fields from the library's
 * singletons, and setParams attaches the event-specific bfgStandardParams as the data field. The
 * @Expose and @SerializedName annotations fix each field's JSON key. The class also acts as a Gson
 * serializer for collections, writing them as arrays and leaving empty ones out.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public class bfgMTSWrapperParams implements JsonSerializer<Collection<?>> {
    @SerializedName("data")
    @Expose
    public bfgStandardParams data;

    @SerializedName("environment")
    @Expose
    public String environment;

    @SerializedName("playSessionId")
    @Expose
    public String playSessionId;

    @SerializedName("appName")
    @Expose
    public String appName;

    @SerializedName("clientTimezoneOffset")
    @Expose
    public Integer clientTimezoneOffset;

    @SerializedName("timestampClient")
    @Expose
    public Long timestampClient;

    @SerializedName("appVersion")
    @Expose
    public String appVersion;

    @SerializedName("appBuildVersion")
    @Expose
    public String appBuildVersion;

    @SerializedName("ip")
    @Expose
    public String ip;

    @SerializedName("countryCode")
    @Expose
    public String countryCode;

    @SerializedName("languageCode")
    @Expose
    public String languageCode;

    @SerializedName("bfgSdkVersion")
    @Expose
    public String bfgSdkVersion;

    @SerializedName("raveId")
    @Expose
    public String raveId;

    @SerializedName("bfgudid")
    @Expose
    public String bfgudid;

    @SerializedName("appUserId")
    @Expose
    public Long appUserId;

    @SerializedName("sessionId")
    @Expose
    public String sessionId;

    @SerializedName("clientEventId")
    @Expose
    public String clientEventId;

    @SerializedName("eventType")
    @Expose
    public String eventType;

    @SerializedName("msgPayloadVersion")
    @Expose
    public Integer msgPayloadVersion;

    @SerializedName("eventId")
    @Expose
    public String eventId;

    @SerializedName("platform")
    @Expose
    public String platform;

    /**
     * Leaves data untouched, so it can be called before or after setParams; each call draws a new
     * clientEventId, so calling it twice changes the id.
     */
    public void populateWithDefaultValues() {
        //reporting related
        environment = bfgReporting.sharedInstance().getMTSEnvironment();

        //app
        appName = bfgUtils.getAppName();
        clientTimezoneOffset = bfgUtils.getCurrentGMTOffset();
        // Client time in whole seconds: integer division drops the milliseconds, so 12,345 ms
        // becomes 12.
        timestampClient = bfgTimeManager.adjustedNowMs() / 1000;
        appVersion = bfgUtils.getAppVersionName();
        appBuildVersion = bfgUtils.getAppVersionCode();

        //country & language
        countryCode = Locale.getDefault().getCountry();
        languageCode = bfgUtils.userPreferredLanguage();

        //sdk
        bfgSdkVersion = String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT);

        //mts
        platform = "android";
        // A fresh random UUID string per call gives each envelope its own client event id.
        clientEventId = java.util.UUID.randomUUID().toString();

        //user
        bfgudid = bfgUtils.bfgUDID();

        raveId = bfgRaveInternal.sharedInstance().raveId();
        // A null or empty Rave id falls back to DEFAULT_RAVE_ID, so the field is never left empty.
        if (TextUtils.isEmpty(raveId)){
            raveId = bfgRaveInternal.DEFAULT_RAVE_ID;
        }

        appUserId = bfgUtils.uid();

        //session
        sessionId = bfgSettings.getString("session_id", "");
        // Casts the shared manager to bfgManagerInternal to read its playSessionId field;
        // sessionId above is empty when no session id was stored in settings.
        playSessionId = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;

        //not set
        msgPayloadVersion = 0;
        // msgPayloadVersion and eventId are set to 0 and an empty string here; nothing in this
        // method derives them.
        eventId = "";
    }


    public void setParams(bfgStandardParams inData) {
        data = inData;
    }

    @Override
    public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context) {
        // Don't include null or empty data blocks in the json
        if (src == null || src.isEmpty()) {
            return null;
        }
        JsonArray array = new JsonArray();

        for (Object child : src) {
            // Each child goes through the context, so adapters and exclusion strategies registered
            // on the calling Gson still apply to the elements.
            JsonElement element = context.serialize(child);
            array.add(element);
        }

        return array;
    }
}
