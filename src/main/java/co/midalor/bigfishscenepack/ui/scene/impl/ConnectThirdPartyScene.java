/*
 * Variant of the third-party login scene that connects a BigFish account to the current user
 * instead of logging in with it. It reuses the parent's layout and tap wiring under the scene name
 * "ConnectThirdParty" and reports the outcome through raiseSceneCompleteEvent.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.ViewGroup;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

public class ConnectThirdPartyScene extends LoginThirdPartyScene {

    public ConnectThirdPartyScene(Activity activity) throws RaveAlreadyAuthenticatedException {
        super(activity);
    }

    @Override
    protected void addOnTapListeners() {
        super.addOnTapListeners();
        addOnTapListener("handleBack", null);
    }

    @Override
    protected String getSceneName() {
        return "ConnectThirdParty";
    }

    @Override
    protected void loginWithBigFish() {
        // The result completes the scene: connected as success, any failure as an error.
        MidaLor.authenticationManager.connectTo("BigFish", new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                // No result data is passed; only the outcome and any exception are reported.
                raiseSceneCompleteEvent(exception == null ? RaveCallbackResult.RESULT_SUCCESSFUL : RaveCallbackResult.RESULT_ERROR, null, exception);
            }
        });
    }

    @Override
    public void onSceneViewCreated(ViewGroup view) {
        super.onSceneViewCreated(view);
    }

}
