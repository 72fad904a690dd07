/*
 * Describes one Gson-bound transition of an interstitial scenario: an id, a stable immutableId, a
 * type string, the overlay ids it leads from and to, and two store parameters. Validation accepts
 * only the ten type constants declared here and also requires non-empty ids. isTracked and
 * triggersPayload classify a type and switch on it directly, so they expect a non-null type, which
 * conformsToRequirements confirms first.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialTransitionParam extends bfgParam {
    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("immutableId")
    @Expose
    public String immutableId;

    @SerializedName("fromOverlayId")
    @Expose
    public String fromOverlayId;

    @SerializedName("toOverlayId")
    @Expose
    public String toOverlayId;

    @SerializedName("triggerURL")
    @Expose
    public bfgInterstitialStoreParam triggerURL;

    @SerializedName("sku")
    @Expose
    public bfgInterstitialStoreParam sku;

    /**
     * The ten type values accepted by validation, matched by exact, case-sensitive string
     * equality; "hard_close" is not accepted.
     */
    public static final String TRANSITION_TYPE_OPEN_REFERRAL_URL = "OPEN_REFERRAL_URL";
    public static final String TRANSITION_TYPE_OPEN_EXTERNAL_URL = "OPEN_EXTERNAL_URL";
    public static final String TRANSITION_TYPE_OPEN_INTERNAL_URL = "OPEN_INTERNAL_URL";
    public static final String TRANSITION_TYPE_OPEN_APPSTORE = "OPEN_APPSTORE";
    public static final String TRANSITION_TYPE_OPEN_SURVEY = "OPEN_SURVEY";
    public static final String TRANSITION_TYPE_OPEN_DEEPLINK = "OPEN_DEEPLINK";
    public static final String TRANSITION_TYPE_TRIGGER_OVERLAY = "TRIGGER_OVERLAY";
    public static final String TRANSITION_TYPE_TRIGGER_PURCHASE = "TRIGGER_PURCHASE";
    public static final String TRANSITION_TYPE_HARD_CLOSE = "HARD_CLOSE";
    public static final String TRANSITION_TYPE_SCENARIO_START = "SCENARIO_START";

    @Override
    public boolean conformsToRequirements() {
        boolean isValid = false;

        // A missing type fails validation here; switching on a null String would throw
        // NullPointerException.
        if (type == null) {
            return false;
        }
        // A String switch compares with equals, so any value outside the listed constants falls to
        // default and leaves isValid false.
        switch (type) {
            case TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case TRANSITION_TYPE_OPEN_APPSTORE:
            case TRANSITION_TYPE_OPEN_SURVEY:
            case TRANSITION_TYPE_OPEN_DEEPLINK:
            case TRANSITION_TYPE_TRIGGER_OVERLAY:
            case TRANSITION_TYPE_TRIGGER_PURCHASE:
            case TRANSITION_TYPE_HARD_CLOSE:
            case TRANSITION_TYPE_SCENARIO_START:
                isValid = true;
                break;
            default:
                break;
        }

        // All three parts must hold. For example, type "HARD_CLOSE", id "t1" and immutableId ""
        // gives false because the immutableId is empty.
        return isValid && id != null && id.length() > 0 && immutableId != null && immutableId.length() > 0;
    }

    /**
     * Lists exactly the types that validation accepts, so it returns true for every transition
     * that passed conformsToRequirements.
     */
    public boolean isTracked() {

        boolean isTracked = false;

        switch (type) {
            case TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case TRANSITION_TYPE_OPEN_APPSTORE:
            case TRANSITION_TYPE_OPEN_SURVEY:
            case TRANSITION_TYPE_OPEN_DEEPLINK:
            case TRANSITION_TYPE_TRIGGER_OVERLAY:
            case TRANSITION_TYPE_TRIGGER_PURCHASE:
            case TRANSITION_TYPE_HARD_CLOSE:
            case TRANSITION_TYPE_SCENARIO_START:
                isTracked = true;
                break;
            default:
                break;
        }

        return isTracked;
    }

    // This cannot be the same as the tracked transitions, because we want hardclose to track, but not trigger a payload.
    public boolean triggersPayload() {

        boolean triggersPayload = false;

        // Matches the tracked set minus HARD_CLOSE and SCENARIO_START, so those two transitions
        // never report a payload.
        switch (type) {
            case TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case TRANSITION_TYPE_OPEN_APPSTORE:
            case TRANSITION_TYPE_OPEN_SURVEY:
            case TRANSITION_TYPE_OPEN_DEEPLINK:
            case TRANSITION_TYPE_TRIGGER_OVERLAY:
            case TRANSITION_TYPE_TRIGGER_PURCHASE:
                triggersPayload = true;
                break;
            default:
                break;
        }

        return triggersPayload;
    }
}
