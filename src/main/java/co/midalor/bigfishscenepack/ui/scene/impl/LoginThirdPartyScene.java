/*
 * Login scene that uses the shared LoginScene.xml layout under the scene name "ThirdPartyLogin"
 * and registers handleBack with a null listener after the parent's tap listeners.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.ViewGroup;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;

public class LoginThirdPartyScene extends RaveLoginScene {

    @Override
    protected void addOnTapListeners() {
        super.addOnTapListeners();
        addOnTapListener("handleBack", null);
    }

    @Override
    protected String getSceneName() {
        return "ThirdPartyLogin";
    }

    @Override
    protected String getXmlResourceFileName() {
        return "LoginScene.xml";
    }

    /**
     * RaveAlreadyAuthenticatedException from the parent constructor propagates to the caller.
     */
    public LoginThirdPartyScene(Activity activity) throws RaveAlreadyAuthenticatedException {
        super(activity);

    }

    @Override
    public void onSceneViewCreated(ViewGroup view) {
        super.onSceneViewCreated(view);
    }

}
