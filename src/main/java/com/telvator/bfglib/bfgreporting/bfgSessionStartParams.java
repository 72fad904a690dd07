/*
 * Holds the session start payload that sendSessionStartEvent fills and sends. @Expose marks each
 * field for Gson builders that include only exposed fields, and @SerializedName fixes its JSON
 * key, so renaming a field leaves the wire format unchanged. sessionStartTimestamp is in seconds
 * and online and wifiConnection hold 0 or 1. The two channel fields are set only for sessions
 * started by the SDK's own push and have no accessors.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class bfgSessionStartParams extends bfgStandardParams implements Serializable {
    @Expose
    @SerializedName("channelSource")
    public String channelSource;
    @Expose
    @SerializedName("channelSourceId")
    public String channelSourceId;
    @Expose
    @SerializedName("online")
    public int online;
    /**
     * Days since first launch, computed from the adjusted start time.
     */
    @Expose
    @SerializedName("retentionDay")
    public int retentionDay;
    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;
    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;
    @Expose
    @SerializedName("sessionStartedType")
    public String sessionStartedType;
    @Expose
    @SerializedName("wifiConnection")
    public int wifiConnection;

    public int getOnline() {
        return this.online;
    }

    public int getRetentionDay() {
        return this.retentionDay;
    }

    public String getSessionStartTime() {
        return this.sessionStartTime;
    }

    public long getSessionStartTimestamp() {
        return this.sessionStartTimestamp;
    }

    public String getSessionStartedType() {
        return this.sessionStartedType;
    }

    public int getWifiConnection() {
        return this.wifiConnection;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public void setRetentionDay(int retentionDay) {
        this.retentionDay = retentionDay;
    }

    public void setSessionStartTime(String sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public void setSessionStartTimestamp(long sessionStartTimestamp) {
        this.sessionStartTimestamp = sessionStartTimestamp;
    }

    public void setSessionStartedType(String sessionStartedType) {
        this.sessionStartedType = sessionStartedType;
    }

    public void setWifiConnection(int wifiConnection) {
        this.wifiConnection = wifiConnection;
    }
}
