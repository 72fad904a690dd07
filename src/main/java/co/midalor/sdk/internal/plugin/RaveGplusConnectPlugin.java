package co.midalor.sdk.internal.plugin;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPluginBase;

/**
 * The Google+ plugin. This build has no Google sign-in library, so the service is unavailable and
 * asking for a token fails.
 */
public class RaveGplusConnectPlugin extends RaveConnectPluginBase {
    public static final String TYPE = "Google+";

    @Override
    public String getKeyName() {
        return TYPE;
    }

    @Override
    public String getDisplayName() {
        return TYPE;
    }

    @Override
    public String getRaveAuthKey() {
        return "gplus";
    }

    @Override
    public boolean isServiceAvailable() {
        return false;
    }

    @Override
    public void getNewToken(RaveCompletionListener listener) {
        callSafely(TYPE, listener, new RavePluginConfigurationException("Google sign-in is not available"));
    }
}
