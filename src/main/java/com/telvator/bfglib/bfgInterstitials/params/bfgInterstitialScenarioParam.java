/*
 * Holds one interstitial scenario read from JSON through Gson: its id, language, client
 * properties, overlays and transitions, plus a runtime bitmap cache that is not serialized.
 * conformsToRequirements checks the whole scenario by requiring the top-level fields and then
 * asking each transition and overlay to validate itself. The helpers allAssets, overlayMap,
 * transitionMap and startTransition iterate the lists without null checks, so they rely on a
 * scenario that has already passed validation.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgInterstitialScenarioParam extends bfgParam {
    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("language")
    @Expose
    public String language;

    @SerializedName("clientProperties")
    @Expose
    public bfgInterstitialClientPropertiesParam clientProperties;

    @SerializedName("overlays")
    @Expose
    public List<bfgInterstitialOverlayParam> overlays;

    @SerializedName("transitions")
    @Expose
    public List<bfgInterstitialTransitionParam> transitions;

    /**
     * Transient, so Gson skips it in both directions; the initializer gives every instance an
     * empty map before any image is stored.
     */
    private transient Map<String, Bitmap> mImageCache = new HashMap<>();

    /**
     * Collects background URLs in list order: HDL then HDP for each overlay. For example, two
     * overlays that both have both variants give four entries. Missing variants are skipped, but a
     * present variant with a null URL adds null, and repeated URLs are kept.
     */
    public List<String> allAssets() {
        List<String> assetURLs = new ArrayList<>();
        for (bfgInterstitialOverlayParam overlay : overlays) {
            if (overlay.assets != null) {
                if (overlay.assets.HDL != null) {
                    assetURLs.add(overlay.assets.HDL.backgroundImageURL);
                }
                if (overlay.assets.HDP != null) {
                    assetURLs.add(overlay.assets.HDP.backgroundImageURL);
                }
            }
        }
        return assetURLs;
    }

    public void cacheImage(String imageURL, Bitmap image) {
        // A second call with the same key replaces the earlier bitmap.
        mImageCache.put(imageURL, image);
    }

    @Override
    public boolean conformsToRequirements() {
        boolean isValid = false;
        if (id != null && id.length() > 0 &&
                language != null && language.length() > 0 &&
                overlays != null && overlays.size() > 0 &&
                transitions != null && transitions.size() > 0) {
            isValid = true;
        }

        // The lists may be null here, so stop before iterating them
        if (!isValid) {
            return false;
        }

        // Once one check fails, isValid stays false, so the next element breaks out of this loop
        // and the overlay loop breaks on its first element; the first failing child decides the
        // result.
        for (bfgInterstitialTransitionParam transitionParam : transitions) {
            if (isValid) {
                isValid = transitionParam.conformsToRequirements();
            } else {
                break;
            }
        }

        for (bfgInterstitialOverlayParam overlayParam : overlays) {
            if (isValid) {
                isValid = overlayParam.conformsToRequirements();
            } else {
                break;
            }
        }

        return isValid;
    }

    /**
     * Returns null for any key never passed to cacheImage.
     */
    public Bitmap getImage(String key) {
        return mImageCache.get(key);
    }

    /**
     * Overlays sharing an id collapse to the last one in list order.
     */
    public Map<String, bfgInterstitialOverlayParam> overlayMap() {
        Map<String, bfgInterstitialOverlayParam> dictionary = new HashMap<>();
        for (bfgInterstitialOverlayParam param : overlays) {
            dictionary.put(param.id, param);
        }
        return dictionary;
    }

    /**
     * Returns the first SCENARIO_START transition, or null if there is none; each type must be
     * non-null, which validation guarantees.
     */
    public bfgInterstitialTransitionParam startTransition() {
        bfgInterstitialTransitionParam transition = null;
        for (bfgInterstitialTransitionParam param : transitions) {
            if (param.type.equals(bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START)) {
                transition = param;
                break;
            }
        }
        return transition;
    }

    /**
     * Like overlayMap, a duplicate transition id keeps only the later entry.
     */
    public Map<String, bfgInterstitialTransitionParam> transitionMap() {
        Map<String, bfgInterstitialTransitionParam> dictionary = new HashMap<>();
        for (bfgInterstitialTransitionParam param : transitions) {
            dictionary.put(param.id, param);
        }
        return dictionary;
    }

}
