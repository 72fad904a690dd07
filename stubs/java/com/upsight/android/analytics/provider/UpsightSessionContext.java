// Stand-in for the Upsight SDK's UpsightSessionContext (not served by a registry): the context a
// session callback is given.
package com.upsight.android.analytics.provider;

public interface UpsightSessionContext {
}
