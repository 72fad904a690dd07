// Stand-in for the Upsight SDK's UpsightSessionInfo (not served by a registry): used as a type only.
package com.upsight.android.analytics.session;

public class UpsightSessionInfo {
}
