package com.telvator.bfglib.deeplinking;

/**
 * Implemented by the game to receive a deferred deep link (or the error that replaced it).
 */
public interface bfgDeferredDeepLinkListener {
    /**
     * @param providerId 1 = Tune
     * @param timeTakenToLaunchMs milliseconds from the provider's start to this call
     */
    void didReceiveDeferredDeepLink(String deferredDeepLink, String errorMessage, int providerId, long timeTakenToLaunchMs);
}
