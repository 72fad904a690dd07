// Stand-in for the Upsight SDK's Upsight entry point (not served by a registry).
package com.upsight.android;

import android.content.Context;

public class Upsight {
    public static UpsightContext createContext(Context context) {
        return new UpsightContext(context.getApplicationContext());
    }
}
