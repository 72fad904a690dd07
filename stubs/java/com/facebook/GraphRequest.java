// Stand-in for the Facebook Android SDK 4.x's GraphRequest (a sign-in service's SDK, not rebuilt):
// the friends request answers, on the main thread, an empty list (the stand-in's user has no friends
// who use the app), or without an access token the error the service gives for that.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(
                            FacebookRequestError.Category.LOGIN_RECOVERABLE,
                            "An active access token must be used to query information about the current user.")));
                } else {
                    callback.onCompleted(new JSONArray(), new GraphResponse(null));
                }
            }
        });
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
