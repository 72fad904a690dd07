/*
 * Mirrors a friends-sync controller in a check box. init copies the controller's current state
 * into the box, and toggle asks the controller to flip it, then re-reads that state once the
 * controller reports back. init must follow build, because it uses the box that createView makes.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;
import android.widget.CheckBox;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/** A check box that shows and toggles the friend sync of one plugin. */
public class RaveConnectFriendsWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG_NAME = "connect-friends-widget";

    private CheckBox mCheckBox;
    private RaveConnectFriendsController mController;
    private RaveCompletionListener mListener;

    @Override
    protected View createView(RaveSceneContext sceneContext) {
        mCheckBox = new CheckBox(sceneContext.getContext());
        return mCheckBox;
    }

    public void init(RaveSceneContext sceneContext, RaveConnectFriendsController controller, RaveCompletionListener listener) {
        mController = controller;
        mListener = listener;
        mCheckBox.setChecked(controller.isEnabled());
    }

    public void toggle() {
        mController.toggle(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                // The box is set from the controller rather than flipped locally, so after a
                // failed toggle it still shows the controller's real state before the result is
                // passed on.
                mCheckBox.setChecked(mController.isEnabled());
                if (mListener != null) {
                    mListener.onComplete(e);
                }
            }
        });
    }
}
