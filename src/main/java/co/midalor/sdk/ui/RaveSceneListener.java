/*
 * Called when a scene ends, with whether it was canceled and an exception.
 */
package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

public interface RaveSceneListener {
    void onSceneComplete(boolean canceled, RaveException exception);
}
