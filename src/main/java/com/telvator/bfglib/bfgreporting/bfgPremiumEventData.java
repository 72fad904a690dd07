/*
 * Holds one session's SDK counters, which bfgSDKReportingParams sends under eventData. Gson writes
 * each @Expose field under its @SerializedName key, so those keys are the wire format and renaming
 * a Java field is harmless while changing a key is not. Nothing here sets a value: the ints start
 * at 0 and the strings at null until code in this package fills them through package access.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * SDK session stats: promo dashboard (GDN) counters and the rating survey.
 */
public class bfgPremiumEventData implements Serializable {
    /**
     * The two response codes are kept as strings rather than ints, so any form of code is sent as
     * given.
     */
    @Expose
    @SerializedName("gdnDynamicResponseCode")
    String gdnDynamicResponseCode;
    @Expose
    @SerializedName("gdnStaticResponseCode")
    String gdnStaticResponseCode;
    @Expose
    @SerializedName("gdnTabTapCount")
    int gdnTabTapCount;
    @Expose
    @SerializedName("gdnIconTapCount")
    int gdnIconTapCount;
    @Expose
    @SerializedName("gdnFeatureTapCount")
    int gdnFeatureTapCount;
    @Expose
    @SerializedName("gdnStaticShown")
    int gdnStaticShown;
    @Expose
    @SerializedName("gdnDynamicShown")
    int gdnDynamicShown;
    @Expose
    @SerializedName("gdnNotShown")
    int gdnNotShown;
    @Expose
    @SerializedName("gdnNoInternet")
    int gdnNoInternet;
    /**
     * The three survey answers are plain ints and the free text goes separately in sdkSurveyText.
     */
    @Expose
    @SerializedName("sdkSurveyQuestion1")
    int sdkSurveyQuestion1;
    @Expose
    @SerializedName("sdkSurveyQuestion2")
    int sdkSurveyQuestion2;
    @Expose
    @SerializedName("sdkSurveyQuestion3")
    int sdkSurveyQuestion3;
    @Expose
    @SerializedName("sdkSurveyText")
    String sdkSurveyText;
    @Expose
    @SerializedName("ratePromptType")
    String ratePromptType;
}
