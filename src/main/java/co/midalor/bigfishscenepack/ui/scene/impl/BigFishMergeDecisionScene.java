/*
 * Modal scene that asks whether to merge the current account with another one. The caller sets the
 * current user, the other user and the decision listener before the view is built.
 * onSceneViewCreated then fills each user's profile picture, display name and email, and shows the
 * other user in the merge preview picture. A tap on handleMerge or handleCancel finishes the scene
 * and then reports true or false to the listener.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;

public class BigFishMergeDecisionScene extends ModalWindowScene {

    public static final String SCENE_NAME = "MergeDecision";

    @SuppressWarnings("unused")
    private static final String TAG = BigFishMergeDecisionScene.class.getSimpleName();

    /**
     * Both tap handlers call this without a null check, so setMergeDecisionListener must be called
     * before the user can tap either button.
     */
    private RaveMergePolicy.RaveMergeDecisionListener mMergeDecisionListener;

    private UserProfilePictureWidget mCurrentProfilePictureWidget = null;

    private RaveUser mCurrentUser = null;
    
    private UserProfilePictureWidget mOtherProfilePictureWidget = null;

    private RaveUser mOtherUser = null;

    private UserProfilePictureWidget mMergeProfilePictureWidget = null;

    /**
     * Each handler finishes the scene first, so the listener runs after the scene has been asked
     * to close.
     */
    private void addOnTapListeners() {

        addOnTapListener("handleMerge", new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                finish();
                mMergeDecisionListener.mergeDecision(true);
            }
        });

        addOnTapListener("handleCancel", new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                finish();
                mMergeDecisionListener.mergeDecision(false);
            }
        });

    }

    /**
     * Tap handlers are bound by element name here, before the view exists, and take effect once
     * the layout with those names is loaded.
     */
    public BigFishMergeDecisionScene(Activity activity) {
        super(activity);
        addOnTapListeners();

    }

    @Override
    protected String getCSSResourceFileName() {
        return "MergeDecisionScene.css";
    }

    @Override
    protected String getXmlResourceFileName() {
        return "MergeDecisionScene.xml";
    }

    @Override
    public void onSceneViewCreated(ViewGroup view) {

        TextView nameTextView;
        TextView emailTextView;

        // Users are read only at view creation, so the setters must be called first; a null user
        // leaves that side's elements untouched. Every lookup is null-checked, so the layout may
        // omit any of these elements.
        if (mCurrentUser != null) {
            mCurrentProfilePictureWidget = (UserProfilePictureWidget) findWidgetById(
                    "current-user-profile",
                    UserProfilePictureWidget.class);
            
            if ( mCurrentProfilePictureWidget != null ) {
                mCurrentProfilePictureWidget.setUser(mCurrentUser);
            }

            nameTextView = (TextView) findViewByXMLId("current-user-displayname");
            if ( nameTextView != null ) {
                nameTextView.setText(mCurrentUser.getDisplayName());
            }
            
            emailTextView = (TextView) findViewByXMLId("current-user-email");
            if ( emailTextView != null )
                emailTextView.setText(mCurrentUser.getEmail());
        }
        
        if (mOtherUser != null) {
            mOtherProfilePictureWidget = (UserProfilePictureWidget) findWidgetById(
                    "other-user-profile",
                    UserProfilePictureWidget.class);
            
            if ( mOtherProfilePictureWidget != null ) {
                mOtherProfilePictureWidget.setUser(mOtherUser);
            }

            nameTextView = (TextView) findViewByXMLId("other-user-displayname");
            if ( nameTextView != null )
                nameTextView.setText(mOtherUser.getDisplayName());
            
            emailTextView = (TextView) findViewByXMLId("other-user-email");
            if ( emailTextView != null )
                emailTextView.setText(mOtherUser.getEmail());

            // The merge preview shows the other user and is filled only when that user is set.
            mMergeProfilePictureWidget = (UserProfilePictureWidget) findWidgetById(
                    "merge-user-profile",
                    UserProfilePictureWidget.class);

            if ( mMergeProfilePictureWidget != null ) {
                mMergeProfilePictureWidget.setUser(mOtherUser);
            }

        }

    }

    /**
     * The setters only store the value and do not refresh a view that has already been built.
     */
    public void setCurrentUser(RaveUser currentUser) {
        mCurrentUser = currentUser;
    }

    public void setMergeDecisionListener(RaveMergePolicy.RaveMergeDecisionListener listener) {
        mMergeDecisionListener = listener;
    }

    public void setOtherUser(RaveUser otherUser) {
        mOtherUser = otherUser;
    }

}
