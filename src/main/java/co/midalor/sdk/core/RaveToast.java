package co.midalor.sdk.core;

import co.midalor.sdk.ui.RaveToastDisplay;

/**
 * Holds the display the SDK's toasts go to; the game may replace it.
 */
public class RaveToast {
    private static RaveToastDisplay implementation;

    public static void setImplementation(RaveToastDisplay display) {
        implementation = display;
    }
}
