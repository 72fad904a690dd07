// Stand-in for the Facebook Android SDK 4.x's AccessTokenTracker (a sign-in service's SDK, not
// rebuilt): as in the SDK, a new tracker starts tracking at once; while it tracks, every change of
// the current access token is passed to onCurrentAccessTokenChanged.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTracking = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (sTracking) {
            if (!sTracking.contains(this)) {
                sTracking.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (sTracking) {
            sTracking.remove(this);
        }
    }

    public boolean isTracking() {
        synchronized (sTracking) {
            return sTracking.contains(this);
        }
    }

    static void currentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> trackers;
        synchronized (sTracking) {
            trackers = new ArrayList<AccessTokenTracker>(sTracking);
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
