package co.midalor.sdk.core;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;

import java.util.Collection;

public interface RaveAuthenticationManager {
    interface RaveConnectStateListener {
        void onComplete(boolean connected, String identity, RaveException exception);
    }

    interface RaveReadinessListener {
        void onComplete(boolean ready, RaveException exception);
    }

    RaveConnectPlugin getConnectPlugin(String keyName);
    Collection<RaveConnectPlugin> getConnectPlugins();
    String getCurrentTokenFrom(String keyName, RaveConnectPlugin.RaveTokenType tokenType);
    /** Logs in as the plugin's account; throws when the current user is already authenticated. */
    void loginWith(String keyName, RaveCompletionListener listener) throws RaveAlreadyAuthenticatedException;
    /** Connects the plugin's account to the current user. */
    void connectTo(String keyName, RaveCompletionListener listener);
    void disconnectFrom(String keyName, RaveCompletionListener listener);
    void fetchConnectStateOf(String keyName, RaveConnectStateListener listener);
    /** Refreshes the current user's connection to a third party source (e.g. "telvator"). */
    void fetchThirdPartyInfo(String source, RaveConnectStateListener listener);
}
