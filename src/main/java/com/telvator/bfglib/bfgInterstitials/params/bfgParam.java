package com.telvator.bfglib.bfgInterstitials.params;

/**
 * Base of the scenario model read from the scenario service's JSON.
 */
public abstract class bfgParam {
    /**
     * @return true when the fields the interstitial screen needs are present and usable.
     */
    public abstract boolean conformsToRequirements();
}
