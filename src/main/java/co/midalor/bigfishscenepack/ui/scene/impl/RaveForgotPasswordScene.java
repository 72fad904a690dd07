/*
 * Password reset scene. sendEmail checks the trimmed address and the network, asks the account
 * server through SusiAPI, and on success switches the form to the sent panel. The sent state lives
 * in the static sHasSentEmail: onSceneViewCreated reads it to pick the panel, and the done tap
 * clears it, so a rebuilt scene keeps showing the sent panel until done is tapped. Errors appear
 * in dialogs of the ModalWindowScene base and leave the scene open.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;

import java.net.SocketTimeoutException;

/**
 * Sends a password reset email to the address entered, then shows that it was sent. Done hands the
 * address back to the forgot password listener.
 */
public class RaveForgotPasswordScene extends ModalWindowScene {

    /** Static, so a scene built again while the email-sent state shows keeps showing it. */
    private static boolean sHasSentEmail = false;

    /**
     * Prefill for the email field; when it is null or empty the field keeps its layout text.
     */
    private final String mEmail;
    private BigFishForgotPasswordListener mForgotPasswordListener;

    public RaveForgotPasswordScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
        super(activity);
        // Guard: the scene is only for players who are not yet authenticated.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        mEmail = email;
        addOnTapListener("sendEmail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "send email");
                sendEmail();
            }
        });
        addOnTapListener("handleDone", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "done");
                // Cleared before completing, so the next scene built opens on the form.
                setHasSentEmail(false);
                if (mForgotPasswordListener != null) {
                    // Passes the field's text as it stands, untrimmed, which can differ from the
                    // address that was sent; the listener is optional.
                    mForgotPasswordListener.onSceneComplete(RaveCallbackResult.RESULT_SUCCESSFUL, null, mEmailTextField.getText().toString());
                }
                raiseSceneCompleteEvent(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
            }
        });
    }

    public static void setHasSentEmail(boolean hasSentEmail) {
        sHasSentEmail = hasSentEmail;
    }

    public void setForgotPasswordListener(BigFishForgotPasswordListener listener) {
        mForgotPasswordListener = listener;
    }

    @Override
    protected String getXmlResourceFileName() {
        return "ForgotPasswordScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "ForgotPasswordScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup contentSceneRootView) {
        if (mEmailTextField != null && !TextUtils.isEmpty(mEmail)) {
            mEmailTextField.setText(mEmail);
            // Puts the cursor after the prefilled address.
            mEmailTextField.setSelection(mEmail.length());
        }
        showSentState(sHasSentEmail);
    }

    private void showSentState(boolean sent) {
        View form = findViewByXMLId("forgot-password-form");
        View sentPanel = findViewByXMLId("email-sent-panel");
        // If either view is missing from the layout, neither visibility changes.
        if (form != null && sentPanel != null) {
            form.setVisibility(sent ? View.GONE : View.VISIBLE);
            sentPanel.setVisibility(sent ? View.VISIBLE : View.GONE);
        }
    }

    private void sendEmail() {
        String email = mEmailTextField.getText().toString().trim();
        // An invalid address marks the email field and returns before any network check or
        // request.
        if (!BFIDConnectPlugin.isValidEmail(email)) {
            sHasPrimaryEmailError = true;
            mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            getAuthFlowReporting().logSubsceneShown("signInBFG forgot password invalid email");
            return;
        }
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }
        // Every branch of the response handler dismisses this dialog first.
        showRaveProgressDialog("Sending Email", null);
        SusiAPI.getInstance().forgotPassword(email, new ForgotPasswordListener() {
            @Override
            public void onResponse(ForgotPasswordResponse response, SocketTimeoutException exception) {
                dismissRaveProgressDialog();
                // A timeout means the server did not answer; a null response without a timeout is
                // treated as having no connection.
                if (exception != null) {
                    showServerUnavailableDialog();
                } else if (response == null) {
                    showNoConnectionDialog();
                } else if (!response.success) {
                    // The server's field message is shown when present; otherwise the base class's
                    // generic error is shown.
                    if (response.email_forgot != null && response.email_forgot.msg != null) {
                        showErrorAlertDialog(response.email_forgot.msg);
                    } else {
                        showErrorAlertDialog();
                    }
                } else {
                    // Both the static flag and the visible panel change, so a scene rebuilt from
                    // now on keeps the sent panel.
                    setHasSentEmail(true);
                    showSentState(true);
                    getAuthFlowReporting().logSubsceneShown("signInBFG forgot password email sent");
                }
            }
        });
    }
}
