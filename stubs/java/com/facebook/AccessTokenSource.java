// Stand-in for the Facebook Android SDK 4.x's AccessTokenSource (a sign-in service's SDK, not rebuilt).
package com.facebook;

public enum AccessTokenSource {
    NONE, WEB_VIEW
}
