package co.midalor.sdk.ui;

import android.content.Context;

/**
 * Client of the scene server. The scene files ship in the app's assets and no scene server is set
 * up, so starting and stopping it has nothing to fetch.
 */
public class RaveSceneClient {
    public RaveSceneClient(Context context) {
    }

    public void start() {
    }

    public void stop() {
    }
}
