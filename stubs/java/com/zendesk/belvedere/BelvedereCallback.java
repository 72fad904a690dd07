// Stand-in for Zendesk's Belvedere BelvedereCallback (not served by a registry).
package com.zendesk.belvedere;

public abstract class BelvedereCallback<T> {
    public abstract void success(T result);
}
