/*
 * Callback receiving a login status and a RaveException on each change.
 */
package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

public interface RaveLoginStatusListener {
    enum RaveLoginStatus { LOGGED_IN, LOGGED_OUT, ERROR }

    void onLoginStatusChanged(RaveLoginStatus status, RaveException error);
}
