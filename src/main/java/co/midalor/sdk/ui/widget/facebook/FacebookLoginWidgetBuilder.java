/*
 * Builds a scene widget that is a plain button, and a tap on it starts a login through the
 * authentication manager with the plugin key that getPluginKeyName returns. The result goes to
 * whichever completion listener is set when the login finishes. A subclass overrides only the key
 * to log in through another plugin.
 */
package co.midalor.sdk.ui.widget.facebook;

import android.view.View;
import android.widget.Button;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * "Sign in with Facebook" button: a tap logs in with the Facebook connect plugin and reports the
 * result to the completion listener.
 */
public class FacebookLoginWidgetBuilder extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG_NAME = "facebook-login-widget";

    private RaveCompletionListener mCompletionListener;

    public void setCompletionListener(RaveCompletionListener listener) {
        mCompletionListener = listener;
    }

    /**
     * Overridden to pick the plugin; the value goes unchanged to loginWith.
     */
    protected String getPluginKeyName() {
        return "Facebook";
    }

    @Override
    protected View createView(RaveSceneContext sceneContext) {
        Button button = new Button(sceneContext.getContext());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        return button;
    }

    private void login() {
        // The wrapper reads mCompletionListener at completion rather than at the tap, so a
        // listener set in the meantime still gets the result, and no listener means the result is
        // dropped.
        RaveCompletionListener listener = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (mCompletionListener != null) {
                    mCompletionListener.onComplete(e);
                }
            }
        };
        try {
            MidaLor.authenticationManager.loginWith(getPluginKeyName(), listener);
        } catch (Exception e) {
            // A failure thrown at once takes the same path as an asynchronous one, wrapped in
            // RaveException unless it already is one.
            listener.onComplete(e instanceof RaveException ? (RaveException) e : new RaveException(e));
        }
    }
}
