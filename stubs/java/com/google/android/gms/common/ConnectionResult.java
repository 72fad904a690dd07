// Stand-in for Google Play services' ConnectionResult (not served by a registry): the status codes called.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
