/*
 * Modal scene that offers to connect friends from Facebook, Google+ and the phone book. The
 * constructor registers one toggle tap listener and creates one controller for each source.
 * onSceneViewCreated finds each source's connect widget and initialises it with this scene and its
 * controller. A toggle tap checks network availability first: with a connection it toggles the
 * matching widget, and without one it shows the no-connection dialog.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;

public class FindFriendsScene extends ModalWindowScene {

    public static final String SCENE_NAME = "FindFriends";

    @SuppressWarnings("unused")
    private static final String TAG = FindFriendsScene.class.getSimpleName();

    /**
     * Controllers are created once in the constructor, while the matching widget fields stay null
     * until onSceneViewCreated assigns them.
     */
    private RaveConnectFriendsController mFacebookController;

    private RaveConnectFriendsWidget mFacebookConnectWidget;

    private RaveConnectFriendsController mGPlusController;

    private RaveConnectFriendsWidget mGPlusConnectWidget;

    private RaveConnectFriendsController mPhoneBookController;

    private RaveConnectFriendsWidget mPhoneBookWidget;

    private void addOnTapListeners() {
        addOnTapListener("toggleFacebook", getFacebookToggleListener());
        addOnTapListener("toggleGPlus", getGplusToggleListener());
        addOnTapListener("togglePhonebook", getPhoneBookToggleListener());
    }

    public FindFriendsScene(Activity activity) {
        super(activity);

        // The listeners read the widget fields when tapped, not when created, so registering them
        // before the widgets exist works.
        addOnTapListeners();

        mFacebookController = new RaveConnectFriendsController("Facebook");
        mGPlusController = new RaveConnectFriendsController("Google+");
        mPhoneBookController = new RaveConnectFriendsController("Phonebook");
    }

    private View.OnClickListener getFacebookToggleListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                if (MidaLor.isNetworkAvailable(getActivity())) {

                    // The widget reached here is the one assigned in onSceneViewCreated.
                    mFacebookConnectWidget.toggle();
                }
                else {
                    showNoConnectionDialog();
                }

            }
        };
    }

    private View.OnClickListener getGplusToggleListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                if (MidaLor.isNetworkAvailable(getActivity())) {
                    mGPlusConnectWidget.toggle();
                }
                else {
                    showNoConnectionDialog();
                }

            }
        };
    }

    private View.OnClickListener getPhoneBookToggleListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                if (MidaLor.isNetworkAvailable(getActivity())) {
                    mPhoneBookWidget.toggle();
                }
                else {
                    showNoConnectionDialog();
                }

            }
        };
    }

    @Override
    protected String getCSSResourceFileName() {
        return "FindFriendsScene.css";
    }

    @Override
    protected String getXmlResourceFileName() {
        return "FindFriendsScene.xml";
    }

    @Override
    public void onSceneViewCreated(ViewGroup view) {

        // When a widget is not found in the layout it is not initialised and its field stays null;
        // the third init argument is always null.
        mFacebookConnectWidget = (RaveConnectFriendsWidget) findWidgetById("facebook-connect-widget",
                RaveConnectFriendsWidget.class);
        if (mFacebookConnectWidget != null) {
            mFacebookConnectWidget.init(this, mFacebookController, null);
        }

        mGPlusConnectWidget = (RaveConnectFriendsWidget) findWidgetById("gplus-connect-widget",
                RaveConnectFriendsWidget.class);
        if (mGPlusConnectWidget != null) {
            mGPlusConnectWidget.init(this, mGPlusController, null);
        }

        mPhoneBookWidget = (RaveConnectFriendsWidget) findWidgetById("phone-book-connect-widget",
                RaveConnectFriendsWidget.class);
        if (mPhoneBookWidget != null) {
            mPhoneBookWidget.init(this, mPhoneBookController, null);
        }

    }
}
