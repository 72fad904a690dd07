// Stand-in for the Tune SDK's Tune tracker (not served by a registry): keeps what it is given (ids,
// measured events, listeners) in memory for tests to read; nothing is sent anywhere, so the
// listeners get no server answers and no deferred deep link arrives.
package com.tune;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the ids, listeners and measured events given to one shared instance in memory and returns
 * them through getters; unlike the Tune SDK, measureEvent sends nothing to a server, so no
 * listener set here is ever called.
 */
public class Tune {
    private static Tune sInstance;

    private final String advertiserId;
    private final String conversionKey;
    private final List<TuneEvent> measuredEvents = Collections.synchronizedList(new ArrayList<TuneEvent>());
    private volatile String userId;
    private volatile String googleAdvertisingId;
    private volatile boolean googleLimitAdTracking;
    private volatile String androidId;
    private volatile TuneListener listener;
    private volatile TuneDeeplinkListener deeplinkListener;

    private Tune(String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null) {
            sInstance = new Tune(advertiserId, conversionKey);
        }
        return sInstance;
    }

    public static synchronized Tune getInstance() {
        return sInstance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        this.googleAdvertisingId = adId;
        this.googleLimitAdTracking = isLATEnabled;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setListener(TuneListener listener) {
        this.listener = listener;
    }

    public void registerDeeplinkListener(TuneDeeplinkListener listener) {
        this.deeplinkListener = listener;
    }

    public void measureEvent(TuneEvent event) {
        measuredEvents.add(event);
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public String getConversionKey() {
        return conversionKey;
    }

    public List<TuneEvent> getMeasuredEvents() {
        return measuredEvents;
    }

    public String getUserId() {
        return userId;
    }

    public String getGoogleAdvertisingId() {
        return googleAdvertisingId;
    }

    public boolean getGoogleLimitAdTracking() {
        return googleLimitAdTracking;
    }

    public String getAndroidId() {
        return androidId;
    }

    public TuneListener getListener() {
        return listener;
    }

    public TuneDeeplinkListener getDeeplinkListener() {
        return deeplinkListener;
    }
}
