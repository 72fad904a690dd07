/*
 * Sign-up scene. signUp validates the trimmed email and the raw password, checks the network,
 * reads the age and newsletter boxes, and sends the sign-up through SusiAPI. On success, login
 * caches the returned token and email in the BigFish plugin and logs in through
 * MidaLor.authenticationManager. After that login the welcome scene opens, and its completion is
 * forwarded as this scene's. One BigFishSignUpData instance is filled during signUp and attached
 * to every completion raised after login starts. The progress dialog shown before the request
 * stays up through the login and is dismissed on each outcome.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates an account with the account server (email, password, the age check and the newsletter
 * choice), logs in with it, and shows the welcome. In newsletter mode the player signs up for the
 * newsletter. The age check result goes with the completion as BigFishSignUpData.
 */
public class RaveSignUpEmailScene extends ModalWindowScene {
    /**
     * Must match the key the BigFish connect plugin is registered under, because both the plugin
     * lookup and loginWith use it.
     */
    private static final String PROVIDER_BIG_FISH = "BigFish";

    private final String mEmail;
    /**
     * True when the scene is used for the newsletter: the newsletter box is hidden, the player
     * opts in when of age, and the reporting names change.
     */
    private final boolean mNewsletterMode;
    private final BigFishSignUpData mSignUpData = new BigFishSignUpData();

    public RaveSignUpEmailScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
        this(activity, email, false);
    }

    public RaveSignUpEmailScene(Activity activity, String email, boolean newsletterMode) throws RaveAlreadyAuthenticatedException {
        super(activity);
        // An already authenticated player cannot open this scene; the constructor throws instead.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        mEmail = email;
        mNewsletterMode = newsletterMode;
        addOnTapListener("signUp", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "register");
                signUp();
            }
        });
    }

    private String sceneName() {
        return mNewsletterMode ? "newsletter" : "joinBFG";
    }

    @Override
    protected String getXmlResourceFileName() {
        return "SignUpEmailScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "SignUpEmailScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup contentSceneRootView) {
        if (mEmailTextField != null && !TextUtils.isEmpty(mEmail)) {
            mEmailTextField.setText(mEmail);
            mEmailTextField.setSelection(mEmail.length());
        }
        if (mPasswordTextField != null) {
            // Masks the typed password.
            mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        View newsletter = findViewByXMLId("newsletter-check");
        // In newsletter mode the box is hidden, because the mode itself implies the opt-in.
        if (newsletter != null && mNewsletterMode) {
            newsletter.setVisibility(View.GONE);
        }
    }

    private boolean isChecked(String xmlId) {
        View view = findViewByXMLId(xmlId);
        // Returns false when the view is missing or is not a CheckBox, so a layout without the age
        // box counts as underage.
        return view instanceof CheckBox && ((CheckBox) view).isChecked();
    }

    private void signUp() {
        final String email = mEmailTextField.getText().toString().trim();
        String password = mPasswordTextField.getText().toString();
        // Both checks run before returning, so an invalid email and an invalid password are marked
        // together.
        boolean invalid = false;
        if (!BFIDConnectPlugin.isValidEmail(email)) {
            invalid = true;
            sHasPrimaryEmailError = true;
            mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            getAuthFlowReporting().logSubsceneShown(mNewsletterMode ? "newsletter signup invalid email" : "joinBFG Main invalid email");
        }
        // The length must be 5 to 12 characters inclusive and is not trimmed: "abcd" (4) fails,
        // "abcde" (5) passes, and a 13-character password fails.
        if (password.length() < 5 || password.length() > 12) {
            invalid = true;
            sHasPrimaryPasswordError = true;
            mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            getAuthFlowReporting().logSubsceneShown("joinBFG Main invalid password");
        }
        if (invalid) {
            return;
        }
        // Checked only after local validation passes, so field errors still show while offline.
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }

        // Under the age limit the account is made without the newsletter.
        mSignUpData.passedCoppaCheck = isChecked("age-check");
        // The age box is read on each attempt. An underage attempt is reported as "joinBFG
        // underage", or "newsletter underage" in newsletter mode, and still goes on to create the
        // account.
        if (!mSignUpData.passedCoppaCheck) {
            getAuthFlowReporting().logSubsceneShown(sceneName() + " underage");
        }
        // Of age in newsletter mode gives true; of age otherwise follows the newsletter box.
        boolean optIn = mSignUpData.passedCoppaCheck && (mNewsletterMode || isChecked("newsletter-check"));

        showRaveProgressDialog("Creating Account", null);
        SusiAPI.getInstance().signUp(email, password, optIn, new SignUpListener() {
            @Override
            public void onResponse(SignUpResponse response, SocketTimeoutException exception) {
                // Every failure branch dismisses the progress dialog itself; the success branch
                // leaves it open for login.
                if (exception != null) {
                    dismissRaveProgressDialog();
                    showServerUnavailableDialog();
                } else if (response == null) {
                    dismissRaveProgressDialog();
                    showNoConnectionDialog();
                } else if (!response.success) {
                    dismissRaveProgressDialog();
                    // Collects the server's field messages into one alert. Only the email message
                    // also marks the field and shows the account error view. With no field
                    // message, the alert gets an empty array.
                    List<String> messages = new ArrayList<String>();
                    if (response.email != null && !TextUtils.isEmpty(response.email.msg)) {
                        messages.add(response.email.msg);
                        sHasSecondaryEmailError = true;
                        mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                        updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                        getAuthFlowReporting().logSubsceneShown(mNewsletterMode ? "newsletter signup email exists" : "joinBFG Main email exists");
                    }
                    if (response.pass != null && !TextUtils.isEmpty(response.pass.msg)) {
                        messages.add(response.pass.msg);
                    }
                    showErrorAlertDialog(messages.toArray(new String[messages.size()]));
                } else {
                    // Falls back to the typed address when the server returns no email.
                    login(response.usertoken, TextUtils.isEmpty(response.useremail) ? email : response.useremail);
                }
            }
        });
    }

    /** Logs in to the login server as the new account, with the account server's token. */
    private void login(final String token, final String email) {
        // The token and email are put into the plugin before loginWith, so the login uses this new
        // account.
        BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
        plugin.cacheToken(token);
        BFIDConnectPlugin.setLastUsedEmailAddress(email);
        RaveCompletionListener listener = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                dismissRaveProgressDialog();
                if (e != null) {
                    // A failed login ends the flow with RESULT_ERROR, carrying the sign-up data
                    // and the exception.
                    raiseSceneCompleteEvent(RaveCallbackResult.RESULT_ERROR, mSignUpData, e);
                } else {
                    getAuthFlowReporting().logSceneShown(mNewsletterMode ? "newsletter subscribed" : "joinBFG welcome");
                    RaveWelcomeScene welcome = new RaveWelcomeScene(getActivity());
                    welcome.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                        @Override
                        public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception) {
                            // The welcome scene completes with null data, which is replaced here
                            // with this scene's sign-up data.
                            raiseSceneCompleteEvent(result, mSignUpData, exception);
                        }
                    });
                    welcome.show();
                }
            }
        };
        // A synchronous throw from loginWith goes to the same listener, so the dialog is still
        // dismissed and an error completion is raised.
        try {
            MidaLor.authenticationManager.loginWith(PROVIDER_BIG_FISH, listener);
        } catch (Exception e) {
            listener.onComplete(e instanceof RaveException ? (RaveException) e : new RaveException(e));
        }
    }
}
