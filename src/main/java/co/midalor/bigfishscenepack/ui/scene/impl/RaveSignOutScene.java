/*
 * Confirmation scene for signing out, built from SignOutScene.xml and its CSS; each tap is logged
 * to auth flow reporting before the scene completes.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;

/**
 * Asks before signing out. Yes logs the user out (a guest again) and completes as successful; no
 * completes as canceled.
 */
public class RaveSignOutScene extends ModalWindowScene {

    /**
     * Unlike the sign-in scenes, this constructor has no authentication guard, so it can be built
     * in any login state.
     */
    public RaveSignOutScene(Activity activity) {
        super(activity);
        addOnTapListener("handleSignOut", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign out");
                // MidaLor.logOut turns the current user into a guest in a new session before the
                // successful completion is raised.
                MidaLor.logOut();
                raiseSceneCompleteEvent(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
            }
        });
        addOnTapListener("handleCancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "don't sign out");
                // Cancel leaves the login state untouched.
                raiseSceneCompleteEvent(RaveCallbackResult.RESULT_CANCELED, null, null);
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return "SignOutScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "SignOutScene.css";
    }

    /**
     * This scene fills no views from code.
     */
    @Override
    public void onSceneViewCreated(ViewGroup contentSceneRootView) {
    }
}
