package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.ViewGroup;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

/**
 * Login scene variant that connects a "BigFish" account to the current user instead of
 * authenticating.
 */
public class ConnectThirdPartyScene extends LoginThirdPartyScene {

    public ConnectThirdPartyScene(Activity activity) throws RaveAlreadyAuthenticatedException {
        super(activity);
    }

    @Override
    protected void addOnTapListeners() {
        super.addOnTapListeners();
        // Runs after the parent's setup, so this null handleBack registration is the last one made
        // for that id.
        addOnTapListener("handleBack", null);
    }

    @Override
    protected String getSceneName() {
        return "ConnectThirdParty";
    }

    @Override
    protected void loginWithBigFish() {
        // The completion result is not acted on here.
        MidaLor.authenticationManager.connectTo("BigFish", new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
            }
        });
    }

    @Override
    public void onSceneViewCreated(ViewGroup view) {
        super.onSceneViewCreated(view);
    }

}
