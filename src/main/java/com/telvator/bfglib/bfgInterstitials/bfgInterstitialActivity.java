/*
 * Displays an interstitial scenario as full-screen image overlays with tappable hotspots and
 * reports user actions to a shared manager. onCreate builds a translucent root with a centred
 * spinner and registers the activity with bfgInterstitialManager. presentWithScenario later builds
 * one hidden OverlayLayout per overlay on the UI thread, hides the spinner and reveals the start
 * overlay. Each hotspot is a transparent button placed by guidelines at fractions of the
 * background image's size. A click resolves its transition and calls the manager, or switches to
 * another overlay. The activity finishes on resume after any pause.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHitboxParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHotspotParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialOverlayParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the scenario, its lookup maps and the built overlay views for the life of the activity,
 * and hands the view id counter to every view it creates so constraints can refer to them.
 */
public class bfgInterstitialActivity extends bfgActivity {
    protected static final String TAG = "bfgInterstitialActivity";

    /**
     * Callback set for the object that drives an interstitial; each method receives the activity
     * so the receiver knows which presentation raised the event.
     */
    @SuppressWarnings("WeakerAccess") public interface Manager {
        void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition);
        void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
        void didRequestOpenAppStore(bfgInterstitialActivity activity, String appId, bfgInterstitialTrackingParams params);
        void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
        void didRequestPurchase(bfgInterstitialActivity activity, String sku, bfgInterstitialTrackingParams params);
        void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
        void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload);
        void failedToDeliverPayload(bfgInterstitialActivity activity);

        /**
         * Invoked through showOverlay once for the overlay made visible, but only when it is asked
         * to track the showing.
         */
        void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
    }

    /**
     * Full-size container for one overlay, holding four gutter guidelines and up to two
     * orientation-specific sublayouts constrained inside them.
     */
    private class OverlayLayout extends ConstraintLayout {
        /**
         * After construction both fields refer to the same layout when only one of HDL or HDP
         * exists; updateLayoutOrientations detects that case by reference equality.
         */
        public ConstraintLayout mPortrait;
        public ConstraintLayout mLandscape;

        private Guideline mGutterTopGuide;
        private Guideline mGutterBottomGuide;
        private Guideline mGutterLeftGuide;
        private Guideline mGutterRightGuide;

        /**
         * The gutter is a fraction of this layout's size, not a percentage; layoutWithScenario
         * divides the scenario's percent by 100 before passing it in.
         */
        public OverlayLayout(Activity activity, final bfgInterstitialOverlayParam overlay, float gutter) {
            super(activity);

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

            // Must run before layoutForOrientation, because the sublayouts are constrained to the
            // guideline ids created here.
            setupGutters(gutter);

            if (overlay.assets.HDL != null) {
                mLandscape = layoutForOrientation(false, overlay);
                addView(mLandscape);
            }

            if (overlay.assets.HDP != null) {
                mPortrait = layoutForOrientation(true, overlay);
                addView(mPortrait);
            }

            // Copying the one existing sublayout into the empty field lets later code toggle
            // either field without a null check.
            if (mPortrait != null && mLandscape == null) {
                mLandscape = mPortrait;
            }
            if (mPortrait == null && mLandscape != null) {
                mPortrait = mLandscape;
            }

            params.validate();
            setLayoutParams(params);
        }

        /**
         * Places horizontal guides at gutter and 1 - gutter of the height and vertical guides at
         * the same fractions of the width. With gutter 0.05 the inner box runs from 5% to 95% on
         * each axis, leaving a 5% border all round.
         */
        private void setupGutters(float gutter) {
            mGutterTopGuide = new Guideline(getContext());
            mGutterTopGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            params.guidePercent = gutter;
            params.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            params.validate();
            mGutterTopGuide.setLayoutParams(params);
            addView(mGutterTopGuide);

            mGutterBottomGuide = new Guideline(getContext());
            mGutterBottomGuide.setId(getUniqueViewId());
            params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            params.guidePercent = 1f - gutter;
            params.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            params.validate();
            mGutterBottomGuide.setLayoutParams(params);
            addView(mGutterBottomGuide);

            mGutterLeftGuide = new Guideline(getContext());
            mGutterLeftGuide.setId(getUniqueViewId());
            params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            params.guidePercent = gutter;
            params.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            params.validate();
            mGutterLeftGuide.setLayoutParams(params);
            addView(mGutterLeftGuide);

            mGutterRightGuide = new Guideline(getContext());
            mGutterRightGuide.setId(getUniqueViewId());
            params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            params.guidePercent = 1f - gutter;
            params.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            params.validate();
            mGutterRightGuide.setLayoutParams(params);
            addView(mGutterRightGuide);
        }

        /**
         * Builds one sublayout for the requested orientation: the background image filling a box
         * with the image's own aspect ratio, with the overlay's hotspots layered on top.
         */
        private ConstraintLayout layoutForOrientation(boolean shouldUsePortraitLayout, final bfgInterstitialOverlayParam overlay) {
            ConstraintLayout layout = new ConstraintLayout(getContext());
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);

            String imageUrl = null;
            // Prefers the asset of the requested orientation, otherwise the landscape one, so a
            // portrait request with no HDP falls through to HDL here.
            if (shouldUsePortraitLayout && overlay.assets.HDP != null) {
                imageUrl = overlay.assets.HDP.backgroundImageURL;
            }
            else if (overlay.assets.HDL != null) {
                imageUrl = overlay.assets.HDL.backgroundImageURL;
            }

            // Covers a chosen asset whose backgroundImageURL is null: the portrait asset is tried
            // first, then the landscape one.
            if (imageUrl == null) {
                if (overlay.assets.HDP != null) {
                    imageUrl = overlay.assets.HDP.backgroundImageURL;
                }
                else {
                    imageUrl = overlay.assets.HDL.backgroundImageURL;
                }
            }

            // The image's pixel size sets both the sublayout's aspect ratio and the divisor for
            // hotspot coordinates, so the two stay consistent.
            Bitmap image = mScenarioParam.getImage(imageUrl);
            final float imageWidth = (float)image.getWidth();
            final float imageHeight = (float)image.getHeight();
            // ConstraintLayout reads the string as width divided by height; a 1200x800 image gives
            // "1.5". Combined with zero width and height and constraints to all four gutter
            // guides, this yields the largest 1.5:1 box that fits inside the gutters.
            params.dimensionRatio = String.valueOf(imageWidth / imageHeight);
            params.topToTop = mGutterTopGuide.getId();
            params.bottomToBottom = mGutterBottomGuide.getId();
            params.leftToLeft = mGutterLeftGuide.getId();
            params.rightToRight = mGutterRightGuide.getId();

            // Fills the sublayout, which already has the image's proportions, so positions given
            // as fractions of the image land on the matching pixels.
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(image);
            imageView.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams imageParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            imageParams.validate();
            imageView.setLayoutParams(imageParams);
            layout.addView(imageView);

            // Hotspots are added after the image, so they are drawn above it and receive touches
            // first.
            for (final bfgInterstitialHotspotParam hotspot : overlay.hotspots) {
                addHotspotToOverlay(layout, overlay, hotspot, imageWidth, imageHeight, shouldUsePortraitLayout);
            }

            params.validate();
            layout.setLayoutParams(params);
            // Being clickable, the sublayout consumes taps that land on the image but miss every
            // hotspot, so they do not reach the full-screen dismiss button underneath.
            layout.setClickable(true);

            return layout;
        }

        /**
         * Turns a hitbox given in image pixels into four guidelines at fractions of the sublayout
         * and stretches a transparent button between them. For y1 = 100 and y2 = 300 on a
         * 600-pixel-high image the button spans 16.7% to 50% of the height.
         */
        private void addHotspotToOverlay(ConstraintLayout layout, final bfgInterstitialOverlayParam overlay, final bfgInterstitialHotspotParam hotspot, float imageWidth, float imageHeight, boolean shouldUsePortraitLayout) {
            bfgInterstitialHitboxParam hitbox;
            // The frame is chosen by the requested orientation alone, even when
            // layoutForOrientation fell back to the other orientation's image.
            if (shouldUsePortraitLayout) {
                hitbox = hotspot.frames.HDP;
            }
            else {
                hitbox = hotspot.frames.HDL;
            }

            // horizontal 1
            Guideline startGuide = new Guideline(getContext());
            startGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams gParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            gParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            // Each of the four guides divides by the full image dimension, so coordinates are
            // measured from the image's top-left corner.
            gParams.guidePercent = (float)hitbox.y1/imageHeight;
            gParams.validate();
            startGuide.setLayoutParams(gParams);
            layout.addView(startGuide);

            // horizontal 2
            Guideline endGuide = new Guideline(getContext());
            endGuide.setId(getUniqueViewId());
            gParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            gParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            gParams.guidePercent = (float)hitbox.y2/imageHeight;
            gParams.validate();
            endGuide.setLayoutParams(gParams);
            layout.addView(endGuide);

            // vertical 1
            Guideline leftGuide = new Guideline(getContext());
            leftGuide.setId(getUniqueViewId());
            gParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            gParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            gParams.guidePercent = (float)hitbox.x1/imageWidth;
            gParams.validate();
            leftGuide.setLayoutParams(gParams);
            layout.addView(leftGuide);

            // vertical 2
            Guideline rightGuide = new Guideline(getContext());
            rightGuide.setId(getUniqueViewId());
            gParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            gParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            gParams.guidePercent = (float)hitbox.x2/imageWidth;
            gParams.validate();
            rightGuide.setLayoutParams(gParams);
            layout.addView(rightGuide);

            Button button = new Button(getContext());

            // The transition is resolved at click time from mTransitionMap. An unknown id is
            // logged and the click is otherwise ignored.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bfgInterstitialTransitionParam transition = mTransitionMap.get(hotspot.transitionId);
                    if (transition == null) {
                        bfgLog.e(TAG, "No transition for id " + hotspot.transitionId);
                        return;
                    }
                    handleHotspotClick(overlay, transition);
                }
            });

            // Transparent, so only the overlay image is visible and the button acts purely as a
            // touch target.
            button.setBackgroundColor(Color.TRANSPARENT);

            button.setId(getUniqueViewId());
            // A size of zero in both directions lets the four guide constraints alone decide the
            // button's bounds.
            ConstraintLayout.LayoutParams buttonParams = new ConstraintLayout.LayoutParams(0, 0);
            buttonParams.topToTop = startGuide.getId();
            buttonParams.bottomToBottom = endGuide.getId();
            buttonParams.leftToLeft = leftGuide.getId();
            buttonParams.rightToRight = rightGuide.getId();
            buttonParams.validate();
            button.setLayoutParams(buttonParams);
            layout.addView(button);
        }
    };

    // private const numbers
    private static final int OVERLAY_BACKGROUND_COLOR = 0x55000000;

    // data members
    private bfgInterstitialScenarioParam mScenarioParam;
    /**
     * Built from the scenario in layoutWithScenario; used by hotspot clicks and by the start
     * transition.
     */
    private Map<String, bfgInterstitialTransitionParam> mTransitionMap;
    /**
     * Maps overlay ids to their parameters, so TRIGGER_OVERLAY and the start transition can find
     * the overlay named by toOverlayId.
     */
    private Map<String, bfgInterstitialOverlayParam> mOverlayMap;
    /**
     * Keyed by overlay.id; showOverlay and updateLayoutOrientations walk every entry.
     */
    private Map<String, OverlayLayout> mOverlayLayoutMap = new HashMap<>();

    // ivars
    private ProgressBar mSpinner;
    /**
     * Set in onPause and never cleared, so the first resume after any pause ends the activity.
     */
    private boolean mKillOnResume;

    // views
    private ConstraintLayout mRootLayout;

    // counters
    private int mViewId = 0;

    /**
     * Pre-increment makes the first id 1, and ids are never reused. The spinner, the dismiss
     * button, guides, images and buttons all draw from this one counter, so no two views in the
     * activity share an id.
     */
    private int getUniqueViewId() {
        return ++mViewId;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Transitions and Hotspots
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void handleHotspotClick(bfgInterstitialOverlayParam overlay, bfgInterstitialTransitionParam transition) {
        // Order matters: the tracked-transition notice is sent first, then any payload, then the
        // action for the transition type.
        handleWillPerformTransition(transition);

        // handle TransitionPayload
        handleMetaDataForTransition(overlay, transition);

        // handle transition.type
        bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams(mScenarioParam.id);
        trackingParams.clicked = 1;
        trackingParams.overlayId = overlay.immutableId;
        trackingParams.hotspotTransitionId = transition.immutableId;
        // Any store name other than "Google" selects the amazon variant of each URL or SKU below.
        boolean isGoogle = bfgPurchase.sharedInstance().getAppstoreName().equals("Google");
        // A type not listed here causes no action beyond the notice and payload handling already
        // done.
        switch (transition.type) {
            case "HARD_CLOSE":
                // Dismissal passes null, so no click tracking goes with a hard close.
                bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
                break;

            case "OPEN_APPSTORE":
                bfgInterstitialManager.getInstance().didRequestOpenAppStore(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams);
                break;

            case "OPEN_DEEPLINK":
                bfgInterstitialManager.getInstance().didRequestOpenDeepLink(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams);
                break;

            case "OPEN_EXTERNAL_URL":
                bfgInterstitialManager.getInstance().didRequestOpenExternalURL(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams);
                break;

            case "OPEN_INTERNAL_URL":
                bfgInterstitialManager.getInstance().didRequestOpenInternalURL(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams);
                break;

            case "OPEN_REFERRAL_URL":
                bfgInterstitialManager.getInstance().didRequestOpenReferralURL(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams);
                break;

            case "OPEN_SURVEY":
                bfgInterstitialManager.getInstance().didRequestOpenSurvey(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams);
                break;

            case "TRIGGER_OVERLAY":
                bfgInterstitialManager.getInstance().didTriggerOverlay(this, trackingParams);
                // Switches overlays inside this activity instead of asking the manager to open
                // anything, and reports the new overlay as shown.
                showOverlay(mOverlayMap.get(transition.toOverlayId), true);
                break;

            case "TRIGGER_PURCHASE":
                bfgInterstitialManager.getInstance().didRequestPurchase(this, isGoogle ? transition.sku.play : transition.sku.amazon, trackingParams);
                break;
        }
    }

    /**
     * Sends the overlay's metadata as a payload only when it is non-empty and the transition
     * triggers a payload. It is parsed as a JSON object and re-serialised, so text that is not a
     * JSON object is reported through failedToDeliverPayload instead of being delivered.
     */
    private void handleMetaDataForTransition(bfgInterstitialOverlayParam overlay, bfgInterstitialTransitionParam transition) {
        if (overlay.metadata != null && overlay.metadata.length() != 0 && transition.triggersPayload()) {
            JSONObject jsonPayload;
            try {
                jsonPayload = new JSONObject(overlay.metadata);
            } catch (JSONException e) {
                bfgLog.e(TAG, "Failed to parse payload for " + mScenarioParam.id + " due to " + e.getMessage());
                bfgInterstitialManager.getInstance().failedToDeliverPayload(this);
                return;
            }

            bfgInterstitialManager.getInstance().didRequestPayloadDelivery(this, jsonPayload.toString());
        }
    }

    /**
     * Only transitions marked as tracked are announced to the manager before they run.
     */
    private void handleWillPerformTransition(bfgInterstitialTransitionParam transition) {
        if (transition.isTracked()) {
            bfgInterstitialManager.getInstance().willPerformTransition(this, transition);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Publish API
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void presentWithScenario(final bfgInterstitialScenarioParam scenario) {
        // Posting to the UI thread lets callers on any thread present a scenario, since the work
        // builds and changes views. A null scenario ends the activity instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scenario == null) {
                    finish();
                }
                else {
                    layoutWithScenario(scenario);
                }
            }
        });
    }

    /**
     * Hides the spinner, then builds everything the scenario needs, and finally shows the start
     * overlay.
     */
    private void layoutWithScenario(final bfgInterstitialScenarioParam scenario) {
        mSpinner.setVisibility(View.GONE);
        mScenarioParam = scenario;
        mTransitionMap = mScenarioParam.transitionMap();
        mOverlayMap = mScenarioParam.overlayMap();

        float gutter = 0;
        // The gutter stays 0 when the scenario has no client properties or no gutter percent. A
        // gutterPercent of 5 becomes 0.05.
        if (mScenarioParam.clientProperties != null && mScenarioParam.clientProperties.gutterPercent != null) {
            gutter = (float)mScenarioParam.clientProperties.gutterPercent / 100f;
        }

        // A full-screen transparent button added before the overlays, so it lies beneath them and
        // only taps outside the visible overlay image request dismissal.
        Button outerDismiss = new Button(this);
        outerDismiss.setId(getUniqueViewId());
        outerDismiss.setBackgroundColor(Color.TRANSPARENT);
        outerDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bfgInterstitialActivity activity = (bfgInterstitialActivity) view.getContext();
                bfgInterstitialManager.getInstance().didRequestDismissal(activity, null);
            }
        });

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        params.validate();
        outerDismiss.setLayoutParams(params);
        mRootLayout.addView(outerDismiss);

        // Each overlay is built at once but kept hidden, so later switches only change visibility.
        for (bfgInterstitialOverlayParam overlay : mScenarioParam.overlays) {
            OverlayLayout layout = new OverlayLayout(this, overlay, gutter);

            mRootLayout.addView(layout);
            layout.setVisibility(View.GONE);

            mOverlayLayoutMap.put(overlay.id, layout);
        }

        // Applies the current orientation at first layout; later changes arrive through
        // onConfigurationChanged.
        Configuration config = getResources().getConfiguration();
        updateLayoutOrientations(config.orientation == Configuration.ORIENTATION_PORTRAIT);

        // The start transition is announced like a tracked hotspot transition, and its target
        // overlay is shown with tracking.
        bfgInterstitialTransitionParam startTransition = mScenarioParam.startTransition();
        handleWillPerformTransition(startTransition);
        showOverlay(mOverlayMap.get(startTransition.toOverlayId), true);
    }

    public void endPresentation() {
        // Posted to the UI thread so the manager can end the presentation from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // Back does not finish the activity itself; dismissal is left to the manager.
        bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
    }

    // Configuration change
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateLayoutOrientations(config.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * For each overlay, shows the sublayout that matches the orientation and hides the other. A
     * layout with a single shared sublayout is always made visible.
     */
    private void updateLayoutOrientations(boolean isPortrait) {
        for (Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
            OverlayLayout layout = entry.getValue();
            if (layout.mPortrait == layout.mLandscape) {
                layout.mPortrait.setVisibility(View.VISIBLE);
                continue;
            }
            layout.mPortrait.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
            layout.mLandscape.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        }
    }

    // Activities
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The spinner is centred by constraining all four sides to the parent and stays visible
        // until layoutWithScenario hides it.
        super.onCreate(savedInstanceState);

        mRootLayout = new ConstraintLayout(this);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        mRootLayout.setBackgroundColor(OVERLAY_BACKGROUND_COLOR);

        mSpinner = new ProgressBar(this);
        mSpinner.setId(getUniqueViewId());
        mSpinner.setIndeterminate(true);
        ConstraintLayout.LayoutParams spinnerParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.validate();
        mSpinner.setLayoutParams(spinnerParams);
        mRootLayout.addView(mSpinner);

        setContentView(mRootLayout, params);

        // Registration comes after the content view is set, so the views presentWithScenario needs
        // already exist when the manager can reach the activity.
        bfgInterstitialManager.attachPresentingActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the attach call in onCreate.
        bfgInterstitialManager.detachPresentingActivity(this);
    }

    // Lifecycle
    @Override
    public void onPause() {
        super.onPause();

        mKillOnResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leaving the activity, for example to an app store or browser opened from a hotspot,
        // closes the interstitial on return.
        if (mKillOnResume) {
            finish();
        }
    }

    /**
     * Makes the overlay whose id matches visible and hides all others. When trackShown is set it
     * reports a shown event, with shown set to 1, for the matching entry only.
     */
    private void showOverlay(bfgInterstitialOverlayParam overlay, boolean trackShown) {
        for (Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
            entry.getValue().setVisibility(entry.getKey().equals(overlay.id) ? View.VISIBLE : View.GONE);
            if (trackShown && entry.getKey().equals(overlay.id)) {
                bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams(mScenarioParam.id);
                trackingParams.shown = 1;
                trackingParams.overlayId = overlay.immutableId;
                bfgInterstitialManager.getInstance().didShowOverlay(this, trackingParams);
            }
        }
    }
}
