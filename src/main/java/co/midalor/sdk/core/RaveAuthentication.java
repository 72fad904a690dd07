/*
 * A static shortcut that hands connect-state lookups to the SDK's shared authentication manager.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;

public class RaveAuthentication {
    public static void fetchConnectStateOf(String keyName, RaveAuthenticationManager.RaveConnectStateListener listener) {
        MidaLor.authenticationManager.fetchConnectStateOf(keyName, listener);
    }
}
