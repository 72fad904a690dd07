/*
 * A modal account screen that shows the current user's email, lets the user edit a display name in
 * a text field and pick a new profile picture, and pushes those edits through the users manager. A
 * picked photo is held as a local path in mPendingFields; it drives both the preview and the
 * upload that follows a successful name push. Saving runs as a chain of callbacks: save validates,
 * saveProfile pushes the name, uploadPhoto sends a pending photo, and updateCurrent refetches the
 * user before the picture is refreshed and the scene closes. onResume registers the scene as a
 * current-user observer and onPause removes it, so userChanged refreshes the labels and picture
 * only while the scene is in the foreground. The sign-out tap opens a separate sign-out scene,
 * whose result either closes this scene or is passed on to this scene's listener.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RaveAccountInfoScene extends ModalWindowScene implements
        RaveUsersManager.RaveCurrentUserObserver {

    public static final String SCENE_NAME = "AccountInfo";

    private static final String PROFILE_PICTURE_FIELD = "profilePicture";
    private static final String SCREEN_NAME_FIELD = "screenName";
    /**
     * Holds edits that are not yet saved. The only key this class writes is profilePicture, whose
     * value is a local file path; its presence decides whether save uploads a photo and whether
     * the preview shows the local file.
     */
    private Map<String, String> mPendingFields = new HashMap<String, String>();
    private EditProfilePictureWidget mProfilePictureWidget;
    private TextView mEmailAddressLabel;

    private Button mSaveAndCloseButton;

    private static final String TAG = RaveAccountInfoScene.class.getSimpleName();
    /**
     * True while a picked photo waits to be saved or while a push is in flight; onBackPressed
     * reads it to choose between discarding edits and closing the scene.
     */
    private boolean mPendingSaveMode = false;

    /**
     * This is a variable and not just a final constant so that a different xml file can be set
     * with setXmlFilename. We will default to using "AccountInfoScene.xml" as the name.
     */
    private String xmlFilename = "AccountInfoScene.xml";

    public RaveAccountInfoScene(Activity activity) {
        super(activity);

        // Registers the tap handlers under the names handleSignOut and handleSave.
        addOnTapListeners();
    }

    private void addAutomationSupport() {

    }

    private void addOnTapListeners() {
        this.addOnTapListener( "handleSignOut", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RaveAccountInfoScene.this.getAuthFlowReporting().logUserTap("sign out");
                final RaveSignOutScene signOutScene = new RaveSignOutScene(RaveAccountInfoScene.this.getActivity());
                signOutScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                    @Override
                    public void onSceneComplete( final RaveCallbackResult result, final BigFishSignUpData signUpData, final RaveException exception ) {

                        // Success closes only this scene. An error forwards the sign-out scene's
                        // result, data and exception to this scene's own completion listener.
                        // Cancel leaves this scene open.
                        switch( result ) {
                            case RESULT_SUCCESSFUL:
                                // signing out from a dialog just closes the dialog
                                RaveAccountInfoScene.this.finish();
                                break;
                            case RESULT_ERROR:
                                RaveAccountInfoScene.this.raiseSceneCompleteEvent( result, signUpData, exception );
                                break;
                            case RESULT_CANCELED:
                            default:
                                break;
                        }
                    }
                });
                RaveAccountInfoScene.this.getAuthFlowReporting().logSceneShown("sign out");
                signOutScene.show();
            }
        } );
        this.addOnTapListener("handleSave", this.getSaveListener());
    }

    private void cancel() {
        mPendingSaveMode = false;

        // The flag is read before the map is cleared, because after clear() the key is gone. The
        // picture is reloaded only when a photo was pending, and since the map is empty by then,
        // updateProfilePicture falls back to the user's stored picture URL.
        boolean saveProfilePicture = mPendingFields.containsKey(PROFILE_PICTURE_FIELD);
        mPendingFields.clear();
        updateLabels();
        if (saveProfilePicture) {
            // revert the photo
            updateProfilePicture();
        }
        clearFocus();
        closeSoftKeyboard();
    }

    private void finishFlow() {
        finish();
    }

    /**
     * Gets called when values on the current user change, see the RaveCurrentUserObserver interface
     */
    private void refreshControls() {
        updateLabels();
        updateProfilePicture();
    }

    private void revertUser() {
    }

    /**
     * This is the onclick listener for the "save" button.
     *
     */
    private void save() {

        // Checks the network before any validation, so an offline tap only shows the no-connection
        // dialog and nothing is pushed.
        if(!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
        } else {

            boolean error = false;
            // a guest account with no name entered has only a picked photo to save
            RaveUser current = MidaLor.usersManager.getCurrent();
            String screenName = mEmailTextField.getText().toString().trim();
            // A guest who leaves the field empty and picked no photo closes the scene without any push.
            if (current.isGuest() && screenName.isEmpty()) {
                if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                    saveProfile();
                } else {
                    finishFlow();
                }
                return;
            } else if (!screenName.equalsIgnoreCase(MidaLor.getCurrentUser().getDisplayName())) {

                // The trimmed length must be 4 to 16. For example, "abc" has length 3, sets the
                // error flags and shows the error view, so nothing is pushed; "abcd" passes.
                if (screenName.length() < 4 || screenName.length() > 16) {
                    error = true;
                    sHasPrimaryEmailError = true;
                    if (mInvalidEmailErrorDialog != null) {
                        mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                    }
                    updateTextBoxState(0, 2);
                }
            }

            if (!error) {
                saveProfile();
            }
        }
    }

    private void saveProfile() {

        RaveUsersManager.RaveUserChanges userChanges = new RaveUsersManager.RaveUserChanges();

        // An empty field leaves the display name out of the change set, so a guest with only a
        // pending photo pushes an empty change set and then uploads the photo.
        String screenName = mEmailTextField.getText().toString().trim();

        if (!TextUtils.isEmpty(screenName)) {
            userChanges.setDisplayName(screenName);
        }

        mPendingSaveMode = true;
        showRaveProgressDialog("Saving Profile", null);

        MidaLor.usersManager.pushUserChanges(userChanges, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {

                // The flag is cleared before the outcome is handled. After a failed push a pending
                // photo stays in the map, but a back press then closes the scene instead of
                // cancelling.
                mPendingSaveMode = false;
                // check to see if we have a pending profile picture to save
                // if we do then send that data next
                dismissRaveProgressDialog();
                if (e != null) {
                    if (e instanceof RaveNoNetworkException) {
                        showNoConnectionDialog();
                    } else {
                        // For error code 440, the first message that contains "email" shows the
                        // localized not-unique text once and stops the loop. If no message
                        // matches, or the code is different, the exception's own localized message
                        // is shown.
                        if (e.getErrorCode() == 440) {
                            boolean isEmailError = false;
                            for (String message : e.getMessages()) {
                                if (message.contains("email")) {
                                    isEmailError = true;
                                    showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
                                    break;
                                }
                            }

                            if (!isEmailError) {
                                showErrorAlertDialog(e.getLocalizedMessage());
                            }
                        } else {
                            showErrorAlertDialog(e.getLocalizedMessage());
                        }

                    }
                    revertUser();

                } else {

                    // The photo is uploaded only after the name push succeeds, so a rejected name
                    // never starts an upload.
                    if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {

                        showRaveProgressDialog("Uploading Profile Picture", null);
                        mProfilePictureWidget.uploadPhoto(mPendingFields.get(PROFILE_PICTURE_FIELD), new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException e) {
                                if (e != null) {
                                    dismissRaveProgressDialog();
                                    if (e instanceof RaveNoNetworkException) {
                                        showNoConnectionDialog();
                                    } else {
                                        showErrorAlertDialog(e.getLocalizedMessage());
                                    }

                                } else {
                                    // update current user with the picture url
                                    MidaLor.getProgress().setMessage("Updating Profile");
                                    // The current user is refetched so that getPictureURL reflects
                                    // the uploaded picture before the picture view is refreshed
                                    // and the scene closes.
                                    MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                                        @Override
                                        public void onComplete(RaveException e) {
                                            dismissRaveProgressDialog();
                                            if (e == null) {
                                                updateProfilePicture();
                                                finishFlow();
                                            } else {
                                                if (e instanceof RaveNoNetworkException) {
                                                    showNoConnectionDialog();
                                                } else {
                                                    showErrorAlertDialog(e.getLocalizedMessage());
                                                }
                                            }

                                        }
                                    });

                                }

                            }
                        });
                    } else {
                        finishFlow();
                    }

                }
            }
        });
    }

    /**
     * Updates the profile picture
     */
    private void updateProfilePicture() {
        // Does nothing once the scene is finished, which guards the observer and async callbacks
        // that can arrive after closing.
        if (!isFinished()) {
            if (mProfilePictureWidget != null && MidaLor.getCurrentUser() != null) {
                final ImageView profilePictureImageView =
                        (ImageView) XMLSceneUtils.findXMLViewById(mProfilePictureWidget.getBuildingResultResult().view, "primary-profile-picture-view");
                String userPictureUri = null;
                if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                    userPictureUri = "file://" + mPendingFields.get(PROFILE_PICTURE_FIELD);
                }
                if (userPictureUri == null) {
                    userPictureUri = MidaLor.getCurrentUser().getPictureURL();
                }

                try
                {
                    BigFishProfilePictureLoader profilePictureLoader = new BigFishProfilePictureLoader( this.getActivity(), profilePictureImageView );
                    profilePictureLoader.loadProfilePicture( userPictureUri );
                }
                catch( RaveException e )
                {
                    // A loader failure is only printed, and the image view keeps whatever it
                    // showed before.
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateUserInfo() {
        // Runs on the UI thread because it touches dialogs and views.
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (MidaLor.isLoggedIn()) {
                    if (!isFinished()) {
                        // The progress dialog appears only for a logged-in user who is not a
                        // guest, or when the user object is null, and only when the network is
                        // available. A guest's fetch runs without a dialog.
                        if ((MidaLor.getCurrentUser() == null) || !MidaLor.getCurrentUser().isGuest()) {
                            if (MidaLor.isNetworkAvailable(getActivity())) {
                                showRaveProgressDialog("Getting user info", new RaveProgressDisplay.CancelHandler() {
                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }
                    }

                    // The fetch is started even when offline, and its callback always dismisses
                    // the dialog. An error is only logged; success refreshes the labels and
                    // picture.
                    MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                        @Override
                        public void onComplete( RaveException e) {
                            dismissRaveProgressDialog();
                            if (e != null) {
                                RaveLog.e(TAG, "Error - " + e.getMessage(), e);
                            } else {
                                refreshControls();
                            }
                        }
                    });

                    // When online, the controls are refreshed at once with the cached user, before
                    // the fetch finishes, and then refreshed again in the callback.
                    if(MidaLor.isNetworkAvailable(getActivity()))
                        refreshControls();
                } else {
                    // With no one logged in, only the email label is updated.
                    updateLabels();
                }
            }
        });

    }

    @Override
    protected String getCSSResourceFileName() {
        return "AccountScene.css";
    }

    /**
     * This gets the onclick listener for the save button
     */
    protected View.OnClickListener getSaveListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                RaveAccountInfoScene.this.getAuthFlowReporting().logUserTap("profile", "save");
                save();
            }
        };
    }

    @Override
    protected String getXmlResourceFileName() {
        return xmlFilename;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity result goes to the widget before the superclass, so a photo picked in
        // another activity reaches profilePictureSelected. The widget is null when the layout
        // lacks it.
        if (mProfilePictureWidget != null) {
            mProfilePictureWidget.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // During pending edits, back discards them and stays on the scene; otherwise it closes the
        // scene.
        if (mPendingSaveMode) {
            cancel();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        RaveLog.i(TAG, "onPause");
        super.onPause();

        // Pairs with the registration in onResume, so userChanged does not fire while the scene is
        // paused.
        MidaLor.usersManager.removeCurrentUserObserver(this);

        BFIDConnectPlugin connectPlugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish");

        if( connectPlugin != null )
        {
            // Clears the authenticator on the connect plugin named "BigFish" when that plugin is
            // present.
            connectPlugin.setAuthenticator( null );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered before the refresh and fetch, so user changes made by the
        // fetch also reach userChanged.
        MidaLor.usersManager.addCurrentUserObserver(this);
        refreshControls();
        updateUserInfo();
    }

    @Override
    public void onSceneViewCreated(ViewGroup containingView) {

        // Views are looked up by their XML ids and may be null if the layout omits them;
        // updateLabels and the editor listener check for null.
        mEmailAddressLabel = (TextView)findViewByXMLId( "email-address-label" );
        mSaveAndCloseButton = (Button)findViewByXMLId( "save-button" );

        mProfilePictureWidget = (EditProfilePictureWidget)findWidgetById("profile-picture-widget", EditProfilePictureWidget.class);
        if (mProfilePictureWidget != null) {

            mProfilePictureWidget.setSceneContext(this);
            mProfilePictureWidget.setListener(new EditProfilePictureWidget.ProfilePictureListener() {
                @Override
                public void onError(RaveException e) {
                    if(e instanceof RaveNoNetworkException) {
                        showNoConnectionDialog();
                    } else if (e != null) {
                        showErrorAlertDialog(e.getMessages());
                    }
                }

                @Override
                public void profilePictureSelected(String photoPath) {

                    // Picking a photo only stores its path, enters pending mode and shows a local
                    // preview; nothing is uploaded until save.
                    mPendingFields.put(PROFILE_PICTURE_FIELD, photoPath);
                    mPendingSaveMode = true;
                    updateProfilePicture();
                }
            });
        }

        if(mEmailTextField != null) {
            // Sets email keyboard input with suggestions turned off and turns off the full-screen
            // extract editor.
            mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // we should make ENTER perform the save button, instead of just closing the on-screen keyboard
            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both a hardware Enter key event and the IME Done action trigger a save by
                    // clicking the save button. Returning false lets the default editor handling
                    // still run.
                    if ( ( ( event != null ) && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) || ( actionId == EditorInfo.IME_ACTION_DONE ) ) {
                        if (mSaveAndCloseButton != null)  {
                            mSaveAndCloseButton.performClick();
                        }
                    }
                    return false;
                }
            });

            // Prefills the field with the current display name and places the cursor at the end. A
            // non-empty screenName entry in mPendingFields then overrides that text.
            String userName = null;
            if (MidaLor.getCurrentUser() != null) {
                userName = MidaLor.getCurrentUser().getDisplayName();
            }
            if (!TextUtils.isEmpty(userName)) {
                mEmailTextField.setText(userName);
                mEmailTextField.setSelection(userName.length()); // position cursor at end
            } else {
                mEmailTextField.setText("");
            }

            // update with any pending changes
            if (mPendingFields.get(SCREEN_NAME_FIELD) != null) {
                String screenName = mPendingFields.get(SCREEN_NAME_FIELD);
                if (!TextUtils.isEmpty(screenName)) {
                    mEmailTextField.setText(screenName);
                    mEmailTextField.setSelection(screenName.length()); // position cursor at end
                }
            }
        }

        updateLabels();
        updateProfilePicture();
        // Refetches the current user after the view is built. Only the email label is refreshed on
        // completion, whether or not the fetch failed.
        MidaLor.usersManager.updateCurrent( new RaveCompletionListener() {
            @Override
            public void onComplete( final RaveException exception ) {

                RaveAccountInfoScene.this.updateLabels();
            }
        } );
        addAutomationSupport();
    }

    /**
     * If you create a scenepack with say "AccountInfoSceneHorizontal.xml" you can set the name of the xml file
     * with this call
     * @param xmlFilename filename of the xml layout
     */
    public void setXmlFilename( String xmlFilename )
    {
        this.xmlFilename = xmlFilename;
    }

    /**
     * Update the email label
     */
    public void updateLabels() {
        // Requires both the label and the current user to exist; otherwise the label keeps its
        // previous text.
        if (mEmailAddressLabel != null && MidaLor.getCurrentUser() != null) {
            mEmailAddressLabel.setText(MidaLor.getCurrentUser().getEmail());
        }
    }

    @Override
    public void userChanged( final Collection<String> changedKeys ) {
        // changedKeys is ignored, and every change refreshes both the label and the picture.
        refreshControls();
    }
}
