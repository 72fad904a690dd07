package co.midalor.sdk.internal;

import android.content.Context;

/**
 * Holds the session the configuration belongs to; settings themselves are in RaveSettings.
 */
public class RaveConfigManager {
    private final Context context;
    private final RaveSessionMediator mediator;

    public RaveConfigManager(Context context, RaveSessionMediator mediator) {
        this.context = context;
        this.mediator = mediator;
    }
}
