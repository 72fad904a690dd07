/*
 * Collects SDK session statistics (GDN counters, survey answers and the rate prompt type) into one
 * static payload, sent as a custom sdkSessionEnd event. beginLogSession must run before any update
 * method, since they all write into sReportingParams. An update that stores data sets
 * sShouldSendEvent; sendSDKStats sends only while it is set and then clears it. GDN state comes
 * from the parent's static fields, which updateGDNStats copies and then resets.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;

public class bfgReportingInternal extends bfgReporting {
    private static bfgSDKReportingParams sReportingParams;
    /**
     * Set by the update methods, cleared once the stats event has been handed off.
     */
    private static boolean sShouldSendEvent;

    public static void beginLogSession() {
        sReportingParams = new bfgSDKReportingParams();
        sReportingParams.eventData = new bfgPremiumEventData();
    }

    public static void sendSDKStats() {
        if (sShouldSendEvent) {
            bfgMTSWrapperParams params = new bfgMTSWrapperParams();
            params.populateWithDefaultValues();
            params.eventType = "custom";
            params.data = sReportingParams;
            sReportingParams.eventName = "sdkSessionEnd";
            String url = bfgReporting.urlForEndpoint("/telemetry", "/custom/v1/");
            // Not KPI and typed custom, so reportingPercentage throttling can drop it; the flag is
            // cleared either way.
            bfgReporting.sharedInstance().sendEventImmediately(params, url, false);
            sShouldSendEvent = false;
        }

    }

    public static void updateGDNStats() {
        // Requests still in progress are recorded with response code 0
        if (sDynamicGDNInProgress) {
            sGdnDynamicResponseCode.add("0");
            sDynamicGDNInProgress = false;
        }

        if (sStaticGDNInProgress) {
            sGdnStaticResponseCode.add("0");
            sStaticGDNInProgress = false;
        }

        // GDN data is copied only when the dashboard setting is 1; otherwise the counters are
        // discarded and no send is requested.
        if (bfgSettings.getInteger("dashboard_active", 0) == 1) {
            // Vector.toString gives e.g. "[200, 0]" for one finished and one pending request.
            sReportingParams.eventData.gdnDynamicResponseCode = sGdnDynamicResponseCode.toString();
            sReportingParams.eventData.gdnStaticResponseCode = sGdnStaticResponseCode.toString();
            sReportingParams.eventData.gdnTabTapCount = sGdnTabTapCount;
            sReportingParams.eventData.gdnIconTapCount = sGdnIconTapCount;
            sReportingParams.eventData.gdnFeatureTapCount = sGdnFeatureTapCount;
            bfgPremiumEventData eventData = sReportingParams.eventData;
            byte flag;
            // Each flag is sent as 1 or 0.
            if (sGdnStaticShown) {
                flag = 1;
            } else {
                flag = 0;
            }

            eventData.gdnStaticShown = flag;
            eventData = sReportingParams.eventData;
            if (sGdnDynamicShown) {
                flag = 1;
            } else {
                flag = 0;
            }

            eventData.gdnDynamicShown = flag;
            eventData = sReportingParams.eventData;
            if (sGdnNotShownWhenNeeded) {
                flag = 1;
            } else {
                flag = 0;
            }

            eventData.gdnNotShown = flag;
            eventData = sReportingParams.eventData;
            if (sGdnNoInternet) {
                flag = 1;
            } else {
                flag = 0;
            }

            eventData.gdnNoInternet = flag;
            sShouldSendEvent = true;
        }

        // Runs in both branches, so the next session counts from zero.
        resetGDNCounters();
    }

    public static void updateRatingData(int surveyQuestion1, int surveyQuestion2, int surveyQuestion3, String sdkSurveyText) {
        sReportingParams.eventData.sdkSurveyQuestion1 = surveyQuestion1;
        sReportingParams.eventData.sdkSurveyQuestion2 = surveyQuestion2;
        sReportingParams.eventData.sdkSurveyQuestion3 = surveyQuestion3;
        sReportingParams.eventData.sdkSurveyText = sdkSurveyText;
        sShouldSendEvent = true;
    }

    public static void updateRatingType(String ratePromptType) {
        sReportingParams.eventData.ratePromptType = ratePromptType;
        sShouldSendEvent = true;
    }
}
