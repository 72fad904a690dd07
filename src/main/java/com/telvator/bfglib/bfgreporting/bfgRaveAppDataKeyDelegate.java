/*
 * Callbacks come in success and failure pairs for fetching the current key and for selecting one,
 * plus a notice when the key changes.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * The game's receiver of app data key events from bfgRave.
 */
public interface bfgRaveAppDataKeyDelegate {
    void bfgRaveAppDataKeyDidChange(String currentKey, String previousKey);
    /**
     * Gets the keys left unresolved together with the key still in use.
     */
    void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String currentKey);
    void bfgRaveFetchCurrentAppDataKeyDidSucceed(String key);
    void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error);
    void bfgRaveSelectAppDataKeyDidSucceed();
    void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error);
}
