package co.midalor.sdk.internal;

import android.content.Context;

/**
 * The configuration of a session; its settings are kept in RaveSettings, so nothing is held here.
 */
public class RaveConfigManager {
    public RaveConfigManager(Context context, RaveSessionMediator mediator) {
    }
}
