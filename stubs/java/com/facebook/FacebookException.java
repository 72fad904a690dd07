// Stand-in for the Facebook Android SDK 4.x's FacebookException (a sign-in service's SDK, not rebuilt).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
