/*
 * Receives an access token or the RaveException that prevented it.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

public interface AccessTokenListener {
    void onComplete(String accessToken, RaveException error);
}
