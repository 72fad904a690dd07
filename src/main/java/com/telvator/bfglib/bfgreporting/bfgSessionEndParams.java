/*
 * A plain Gson payload. The session's start and end are each sent twice, as a formatted string and
 * as a numeric timestamp, and playTime and sessionDuration are sent as separate lengths.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of the sessionEnd event. Times are RFC 3339 strings, timestamps and lengths in seconds.
 */
public class bfgSessionEndParams extends bfgStandardParams {
    @Expose
    @SerializedName("playTime")
    public long playTime;
    /**
     * A free string, so whatever label the caller sets is sent as it is.
     */
    @Expose
    @SerializedName("sessionEndedType")
    public String sessionEndedType;
    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;
    @Expose
    @SerializedName("sessionEndTime")
    public String sessionEndTime;
    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;
    @Expose
    @SerializedName("sessionEndTimestamp")
    public long sessionEndTimestamp;
    @Expose
    @SerializedName("sessionDuration")
    public long sessionDuration;
}
