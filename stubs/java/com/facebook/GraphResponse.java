// Stand-in for the Facebook Android SDK 4.x's GraphResponse (a sign-in service's SDK, not rebuilt).
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
