/*
 * Final scene of a login or sign-up. onSceneViewCreated fills the name and picture from MidaLor's
 * current user. The continue and dismiss taps and the back button all go through complete(), which
 * raises a successful completion with no data and no error.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;

/**
 * Welcome after a login: the user's picture and name. Continuing, closing or going back completes
 * the login flow as successful.
 */
public class RaveWelcomeScene extends ModalWindowScene {

    public RaveWelcomeScene(Activity activity) {
        super(activity);
        View.OnClickListener done = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "done");
                complete();
            }
        };
        addOnTapListener("handleContinue", done);
        // Dismiss shares the continue listener, so closing also counts as done.
        addOnTapListener("dismiss", done);
    }

    @Override
    protected String getXmlResourceFileName() {
        return "WelcomeScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "WelcomeScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup contentSceneRootView) {
        RaveUser user = MidaLor.getCurrentUser();
        TextView name = (TextView) findViewByXMLId("welcome-user-name");
        // With no current user, or with a view missing, the layout's own content stays.
        if (user != null && name != null) {
            name.setText(user.getDisplayName());
        }
        // Looked up as a widget rather than a plain view, because setUser is a method of the
        // widget type.
        UserProfilePictureWidget picture = (UserProfilePictureWidget) findWidgetById("welcome-profile-picture", UserProfilePictureWidget.class);
        if (user != null && picture != null) {
            picture.setUser(user);
        }
    }

    /**
     * Back completes as successful, not canceled, since the login has already happened.
     */
    @Override
    public void onBackPressed() {
        complete();
    }

    private void complete() {
        raiseSceneCompleteEvent(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
    }
}
