// Stand-in for the Zendesk support SDK 1.x's ZendeskBelvedereProvider (not served by a registry).
package com.zendesk.sdk.attachment;

import android.content.Context;

import com.zendesk.belvedere.Belvedere;

public enum ZendeskBelvedereProvider {
    INSTANCE;

    private Belvedere belvedere;

    public synchronized Belvedere getBelvedere(Context context) {
        if (belvedere == null) {
            belvedere = new Belvedere(context);
        }
        return belvedere;
    }
}
