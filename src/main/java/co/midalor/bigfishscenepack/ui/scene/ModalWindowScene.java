/*
 * Abstract base for modal scenes with email and password entry. It builds a shared window frame
 * from ModalWindowWidget XML and CSS, loads each subclass's own XML and CSS into its
 * "content-view", and keeps the fields' box images and inline error views in step with static
 * error flags. Because the flags are static, initializeViews can restore error state when a scene
 * is rebuilt. Text watchers and focus listeners, attached in onResume and removed in onPause,
 * clear or show that state as the user types. A progress display installed at construction sends
 * progress calls to one shared dialog, guarded by a static mutex and busy flag, and completion
 * reaches a BigFishSceneCompleteListener through raiseSceneCompleteEvent.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveForgotPasswordScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * ModalWindowScene, a general class for all model windows
 * Derived classes will contain the unique logic for their modal window.
 */
public abstract class ModalWindowScene extends RaveSceneContext {
    private static final String TAG = ModalWindowScene.class.getSimpleName();
    
    /**
     * Selectors for the textBox argument of updateTextBoxState; any other value matches no case
     * there, so no images are found and the call changes nothing.
     */
    protected static final int BFG_EMAIL_TEXT_FIELD = 0;
    protected static final int BFG_PASSWORD_TEXT_FIELD = 1;

    protected static final String VIEW_GOOGLE_TOUCH_OVERLAY = "reportingGoogleTouchOverlay";
    protected static final String VIEW_FB_WHEN_GOOGLE_DISABLED_TOUCH_OVERLAY = "reportingGoogleDisabledFBTouchOverlay";
    protected static final String VIEW_FB_WHEN_GOOGLE_ENABLED_TOUCH_OVERLAY = "reportingGoogleEnabledFBTouchOverlay";

    /**
     * States for updateTextBoxState; each leaves exactly one of the field's three box images
     * visible, and unknown values take the inactive branch through its default label.
     */
    protected static final int BFG_EDIT_BOX_INACTIVE = 0;
    protected static final int BFG_EDIT_BOX_ACTIVE = 1;
    protected static final int BFG_EDIT_BOX_ERROR = 2;

    protected static final long BFG_DELAYED_APP_FOREGROUND_OFFSET = 1000;
    protected static final long BFG_PROGRESS_DIALOG_LOCK_TIMEOUT = 4000;

    private static final String ACTION_CLEAR_EMAIL_TEXT = "clearEmailText";
    private static final String ACTION_CLEAR_PASSWORD_TEXT = "clearPasswordText";


    /**
     * Read once when the class is initialized, so later changes to the bfgRave setting are not
     * seen through this constant.
     */
    protected static final boolean HAS_ENABLED_GOOGLE_LOGIN = bfgRave.sharedInstance().getGoogleLoginEnabled();


    /**
     * Static, so the flags outlive any one scene instance; initializeViews reads them to re-show
     * an error after a scene is recreated.
     */
    protected static boolean sHasPrimaryEmailError = false;
    protected static boolean sHasSecondaryEmailError = false;

    // cached password, cleared by clearPassword()
    protected static String sCachedPassword;

    /**
     * Focusing the email field while it has no email error clears this flag, and focusing the
     * password field clears the primary email flag the same way.
     */
    protected static boolean sHasPrimaryPasswordError = false;

    protected static final String BFG_GENERIC_AUTH_EXCEPTION_MESSAGE = "An Unexpected error occurred while authenticating user";

    /**
     * Inline error views looked up by XML id in initializeViews; the code null-checks them before
     * each use.
     */
    protected View mInvalidEmailErrorDialog;
    protected View mAccountValidityErrorDialog;
    protected View mInvalidPasswordErrorDialog;

    protected EditText mEmailTextField;
    protected EditText mPasswordTextField;

    protected Button mClearEmailEntry;
    protected Button mClearPasswordEntry;

    /**
     * Set in the constructor and replaced by setContext whenever an Activity is passed;
     * getActivity returns it for UI-thread posts and density lookups.
     */
    private Activity mActivity;

    //
    // define a single Auth Flow Reporting object for the app -- leak and create new one if not defined
    //
    private static bfgAuthFlowReporting mAuthFlowReporting;

    /**
     * Shared by every scene; it serializes posting progress-dialog work and clearing sDialog in
     * the dialog's own listener.
     */
    private static Object _mutex = new Object();	
    /**
     * While true, the installed progress display ignores dismiss calls, so a dismiss from
     * elsewhere cannot hide progress that showRaveProgressDialog started;
     * dismissRaveProgressDialog clears it before dismissing.
     */
    private static boolean sSceneIsBusy = false;
    
    /**
     * The one progress dialog for all scenes; show creates or reuses it, and dismiss or its own
     * completion listener sets it back to null.
     */
    private static BigFishProgressDialog sDialog;
    
    /**
     * Plugin name and exception saved for later retrieval
     */
    private RaveException mExceptionSavedInstance;
    /**
     * Stored together with mExceptionSavedInstance by saveRaveInstanceState and returned by the
     * two getters below.
     */
    private String mPluginKeyNameSavedInstance;	

    /**
     * Dialogs opened by showOkCancelDialog that have not been dismissed through their buttons or
     * cancel; onViewAdded re-opens whatever is left here.
     */
    private ArrayList<DialogMeta> mDialogMetas;

	/**
	 * Update views on the screens based on input text
	 * when text on a view changed.
	 * @param isEmailText
	 */
	public void updateViewOnTextChanged(boolean isEmailText) {
        // Any edit hides all three inline error views and clears every flag, including the other
        // field's, before the box images are updated.
        hideErrorDialogs();

		if(isEmailText) {
			// trigger this condition only when typing a new email
			updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
			updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

			if(null != mClearEmailEntry){

				// The clear button shows only while the field holds text; deleting the last
				// character hides it again.
				if(TextUtils.isEmpty(mEmailTextField.getText().toString())){
					mClearEmailEntry.setVisibility(View.GONE);
				}else{
					mClearEmailEntry.setVisibility(View.VISIBLE);
				}

				// update the error flag IMMEDIATELY
				sHasPrimaryEmailError     = false;
				sHasSecondaryEmailError   = false;
			}
		}else{
			// trigger this condition only when typing a new password
			updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
			updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

			if(null != mClearPasswordEntry){

				if(TextUtils.isEmpty(mPasswordTextField.getText().toString())){
					mClearPasswordEntry.setVisibility(View.GONE);
					// An empty password field shows its hint, so the hint color is set here; once
					// text is typed, the text color is set instead.
					mPasswordTextField.setHintTextColor(ContextCompat.getColor(getContext(),R.color.rave_pw_placeholder_text));
				}else{
					mClearPasswordEntry.setVisibility(View.VISIBLE);
					mPasswordTextField.setTextColor(ContextCompat.getColor(getContext(),R.color.rave_pw_text));
				}

				// update the error flag IMMEDIATELY
				sHasPrimaryPasswordError = false;
			}
		}
	}

    // text watchers which watch for changes in user input in the text boxes
    private TextWatcher mEmailTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // blank
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // blank
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every change, including setText("") from the clear buttons, so clearing a
            // field also resets error state while the listener is attached.
            updateViewOnTextChanged(true);
        }
    };

    private TextWatcher mPasswordTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // blank
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // blank
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same as the email watcher, with false so that the password branch of
            // updateViewOnTextChanged runs.
            updateViewOnTextChanged(false);
        }
    };

    // focus change listeners which listen for transitions into or out of the text boxes
    // their purpose is to flag error states from invalid emails and passwords
    private View.OnFocusChangeListener mEmailFocusChangeListener = new View.OnFocusChangeListener() {
        // Leaving the field hides the keyboard and shows the error box if either email flag is
        // set, otherwise the inactive box; entering it toggles the keyboard and shows the error
        // box or the active box.
        public void onFocusChange(final View v, boolean hasFocus) {
            final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!hasFocus) {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEmailTextField.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }

                if(sHasPrimaryEmailError || sHasSecondaryEmailError){
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                }else{
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            } else {
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(mEmailTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                }

                if(sHasPrimaryEmailError || sHasSecondaryEmailError){
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                }else{
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    // Entering the email field without an email error drops the password flag, but
                    // the password box image stays as it was until that field is next updated.
                    sHasPrimaryPasswordError = false;
                }
            }
        }
    };


    private View.OnFocusChangeListener mPasswordFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(final View v, boolean hasFocus) {
            final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!hasFocus) {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mPasswordTextField.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }

                if(sHasPrimaryPasswordError){
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                }else{
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

                }
            } else {
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(mPasswordTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                }

                if(sHasPrimaryPasswordError){
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                }else{
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    // Mirror of the email listener: entering the password field without a password
                    // error drops the primary email flag only.
                    sHasPrimaryEmailError = false;
                }
            }
        }
    };

    /**
     * Public constructor. Pass in the running activity as the context
     * @param hostActivity
     */
    public ModalWindowScene(Activity hostActivity) {
        // Each new scene installs its own progress display, replacing the previous one, and then
        // dismisses any progress still showing; that dismiss clears the busy flag first, so it is
        // not ignored.
        super(hostActivity);
        //
        // Local context always reference to the topmost activity
        //
        mActivity = hostActivity;
        //
        // setup our replacement progress dismissal and invalidate
        //
        setupCustomProgressDisplay();

        //
        // Initialize progress dialog
        //
        dismissRaveProgressDialog();

        //
        // setup top buttons
        //
        addOnClickListeners();

        //
        // Set up BigFishScenePack initialization safety check
        //
        if (!BigFishScenePack.isScenePackInitialized()) {
            // Only logs; construction goes on and the scene is still built when the pack reports
            // it is not initialized.
            RaveLog.e("Rave", "Unable to show scene.  Make sure the scene pack is initialized using an initialize method in BigFishScenePack "
                    + "instead of calling an initialize method in MidaLor directly.");
        }

        //
        // finalize the Google login status
        //
        bfgRave.finalizeGoogleLoginStatus();
    }

    /**
     * Registers tap handlers under action names; called once from the constructor.
     */
    private void addOnClickListeners() {
        // Uses the overridable getBackButtonListener, so subclasses can change back handling
        // without re-registering.
        addOnTapListener("handleBack", getBackButtonListener());

        addOnTapListener("dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is built from the error views visible now, so the tap is logged under
                // an error variant such as "joinBFG Main invalid email" when one is showing.
                String sceneName = getCurrentSceneName();
                if(!TextUtils.isEmpty(sceneName)) {

                    // getCurrentSceneName above has already created a reporter if none existed, so
                    // this is non-null unless setAuthFlowReporting(null) ran in between.
                    bfgAuthFlowReporting reporter = mAuthFlowReporting;
                    if (reporter != null) {
                        reporter.logUserTap(sceneName, "X close");
                    }

                    if(sceneName.equalsIgnoreCase("signInBFG forgot password email sent")){
                        RaveForgotPasswordScene.setHasSentEmail(false);
                    }
                }

                //
                // clean up any lingering error flags for our custom errors
                //
                resetErrorFlags();

                dismissAll(); // pop all scenes out of memory and out of view
            }
        });

        // setText("") triggers the email watcher, which hides the clear button and the errors;
        // requestFocus then runs the focus listener if onResume attached it.
        addOnTapListener(ACTION_CLEAR_EMAIL_TEXT, new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(null != mEmailTextField){
                    mEmailTextField.setText("");
                    mEmailTextField.requestFocus();
                }
            }
        });

        addOnTapListener(ACTION_CLEAR_PASSWORD_TEXT, new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(null != mPasswordTextField){
                    mPasswordTextField.setText("");
                    mPasswordTextField.requestFocus();
                }
            }
        });

        // These two handlers call requestFocus without a null check, so they rely on
        // initializeViews having found both fields.
        addOnTapListener("requestEmailEntryFocus", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmailTextField.requestFocus();
            }
        });

        addOnTapListener("requestPasswordEntryFocus", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordTextField.requestFocus();
            }
        });
    }

    /**
     * Centered, wrap-content frame parameters; within this class they are used only for the
     * progress dialog's view in showSceneContextDialog.
     */
    private static FrameLayout.LayoutParams createWindowManagerLayoutParams(Context context) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    /**
     * Local methods, initialize local resources
     */
    private void initializeViews() {
        //
        // Get or create references to the presence of the column error views
        //
        mEmailTextField         = (EditText)findViewByXMLId("login-email-field");
        mPasswordTextField      = (EditText)findViewByXMLId("login-password-field");

        // Primary and secondary email errors and the password error each have their own view;
        // initializeViews hides each one and shows it again only when its flag is set.
        mInvalidEmailErrorDialog    = findViewByXMLId("primary-email-error");
        mAccountValidityErrorDialog	= findViewByXMLId("secondary-email-error");
        mInvalidPasswordErrorDialog = findViewByXMLId("primary-password-error");

        mClearEmailEntry        = (Button)findViewByXMLId("clear-email-button");
        mClearPasswordEntry     = (Button)findViewByXMLId("clear-password-button");

        //
        // Email field initialize
        //
        if (null != mEmailTextField) {

            // Make the enter key do the right thing and execute the appropriate button for context
            int emailfieldImeOption = EditorInfo.IME_ACTION_DONE;

            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to the full-screen extract
            // editor, so the styled field stays in view while typing.
            mEmailTextField.setImeOptions(emailfieldImeOption | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // Starts from the inactive box; the branches below then pick error, active or
            // inactive.
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            // on an invalid email we active red input box with warnings
            if(null != mInvalidEmailErrorDialog && null != mAccountValidityErrorDialog){
                mInvalidEmailErrorDialog.setVisibility(View.GONE);
                mAccountValidityErrorDialog.setVisibility(View.GONE);
            }

            // check to see if it was previously marked as active, and if so, reassert the error state after reinit
            if(sHasPrimaryEmailError && null != mInvalidEmailErrorDialog){
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
            }else if(sHasSecondaryEmailError && null != mAccountValidityErrorDialog){
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
            }else{
                // With no error, the current focus decides the box, so a field that kept focus
                // across a rebuild still looks active.
                if(mEmailTextField.hasFocus()){
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }else{
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            }
        }

        //
        // Password field initialize
        //
        if (null != mPasswordTextField) {
            int fieldImeOptions = EditorInfo.IME_ACTION_DONE;

            // Same IME setup as the email field.
            mPasswordTextField.setImeOptions(fieldImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            // on an invalid password we active red input box with warnings
            if(null != mInvalidPasswordErrorDialog) {
                mInvalidPasswordErrorDialog.setVisibility(View.GONE);
            }

            // check to see if it was previously marked as active, and if so, reassert the error state after reinit
            if(sHasPrimaryPasswordError){
                updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                if (null != mInvalidPasswordErrorDialog) {
                    mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
                }
            }else{
                if(mPasswordTextField.hasFocus()){
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }else{
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            }
        }
    }

    /**
     * The display is a global setting, and its methods may be called from any thread. Each method
     * takes _mutex only while posting a Runnable to the UI thread; the Runnable runs later,
     * outside the lock.
     */
    private void setupCustomProgressDisplay(){

        MidaLor.setProgressDisplay(new RaveProgressDisplay() {

            @Override
            public void dismiss() {
                // While a scene is busy, dismiss requests are dropped entirely; nothing is queued
                // for later.
                if(!sceneIsBusy()) {

                    synchronized (_mutex) {
                        // getActivity is read from the scene that installed this display, at the
                        // time of the call.
                        Activity activity = getActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (sDialog != null) {
                                    sDialog.finish();
                                }
                                sDialog = null;
                            }
                        });
                    }
                }
            }

            @Override
            public void setMessage(final CharSequence message) {

                synchronized (_mutex) {
                    Activity activity = getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sDialog != null) {
                                // Does nothing when no dialog is showing; the message is localized
                                // through this scene.
                                sDialog.setMessage(getLocalizedString(message));
                            }
                        }
                    });
                }
            }

            @Override
            public void show(final CharSequence message, final RaveProgressDisplay.CancelHandler cancel) {

                synchronized (_mutex) {
                    final Activity activity = getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A new dialog is built when none exists or its view has left the
                            // window; otherwise the existing one is pointed at this scene's
                            // activity and reused, so repeated show calls update the text instead
                            // of stacking dialogs.
                            boolean newDialogNecessary = (sDialog == null || sDialog.getView() == null || !sDialog.getView().isInWindow());

                            if (newDialogNecessary) {
                                sDialog = new BigFishProgressDialog(getActivity());
                            } else {
                                sDialog.setContext(getActivity());
                            }

                            //
                            // Set message to new content
                            //
                            sDialog.setMessage(getLocalizedString(message));
                            //
                            // reset our states
                            sDialog.setListener(new RaveSceneListener() {

                                @Override
                                public void onSceneComplete(boolean canceled, RaveException exception) {

                                    synchronized (_mutex) {
                                        // When the dialog completes by itself, the busy flag is
                                        // cleared and the shared reference dropped, so the next
                                        // show builds a fresh dialog.
                                        setSceneIsBusy(false);
                                        sDialog = null;
                                    }
                                }
                            });

                            //
                            // make sure we use cached callback
                            //
                            sDialog.setCallback(cancel);

                            // Only a newly built dialog is attached; a reused one is already on
                            // screen.
                            if (newDialogNecessary) {
                                showSceneContextDialog(sDialog);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Wraps a scene in a SceneContextView marked as a dialog, links view and scene in both
     * directions, then shows it centered.
     */
    private void showSceneContextDialog(RaveSceneContext sceneContext) {

        SceneContextView sceneContextView = new SceneContextView(getActivity());

        sceneContextView.setIsDialog(true);
        sceneContextView.setSceneContext(sceneContext);
        sceneContext.setSceneContextView(sceneContextView);
        sceneContextView.setSceneLayoutParams(createWindowManagerLayoutParams(mActivity));

        sceneContextView.show();
    }

    // resources that need to be reactivated on resume
    @Override
    public void onResume() {
        // Listeners are attached on every resume and removed in onPause, so an edit or focus
        // change while paused triggers no state changes; the clear buttons are refreshed because
        // the text may have changed meanwhile.
        super.onResume();

        //
        // reactivate input listeners
        //
        if (null != mEmailTextField) {
            mEmailTextField.addTextChangedListener(mEmailTextWatcher);
            mEmailTextField.setOnFocusChangeListener(this.mEmailFocusChangeListener);

            if(null != mClearEmailEntry) {
                if(TextUtils.isEmpty(mEmailTextField.getText().toString())){
                    mClearEmailEntry.setVisibility(View.GONE);
                }else{
                    mClearEmailEntry.setVisibility(View.VISIBLE);
                }
            }
        }

        if (null != mPasswordTextField) {
            mPasswordTextField.addTextChangedListener(mPasswordTextWatcher);
            mPasswordTextField.setOnFocusChangeListener(this.mPasswordFocusChangeListener);

            if(null != mClearPasswordEntry) {
                if(TextUtils.isEmpty(mPasswordTextField.getText().toString())){
                    mClearPasswordEntry.setVisibility(View.GONE);
                }else{
                    mClearPasswordEntry.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Detach the input listeners while paused
     */
    @Override
    public void onPause() {
        // Removing the watchers here keeps a later onResume from registering a second copy, which
        // would run every update twice.
        super.onPause();

        //
        // deactivate input listeners
        //
        if (null != mEmailTextField) {
            mEmailTextField.removeTextChangedListener(mEmailTextWatcher);
            mEmailTextField.setOnFocusChangeListener(null);
        }

        if (null != mPasswordTextField) {
            mPasswordTextField.removeTextChangedListener(mPasswordTextWatcher);
            mPasswordTextField.setOnFocusChangeListener(null);
        }
    }

    /**
     * Flags are cleared before going back because they are static; otherwise the previous scene
     * would re-show this scene's errors when initializeViews runs again.
     */
    protected View.OnClickListener getBackButtonListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear error flags
                resetErrorFlags();

                // navigate back
                onBackPressed();
            }
        };
    };

    @Override
    public void onBackPressed() {

        // The tap is logged and the prior scene selected before super.onBackPressed, so the logged
        // name still reflects this scene's visible error views.
        bfgAuthFlowReporting reporter = mAuthFlowReporting;
        if (reporter != null) {
            reporter.logUserTap(getCurrentSceneName(), "back");
            reporter.selectPriorScene();
        }

        super.onBackPressed();
    }

    /**
     * Loads the scene's own XML and CSS into the content view and initializes the input views.
     */
    protected void onSetupContentView(ViewGroup parentView) {
        // The order is required: initializeViews looks up views that only exist after the XML is
        // loaded, and the CSS is applied to that loaded content.
        loadSceneXML(getXmlResourceFileName(), parentView);
        applyCSS(getCSSResourceFileName(), parentView);
        initializeViews();
    }


    @Override
    public void onViewAdded() {
        // Re-opens dialogs that were shown before this view was attached, so they appear over the
        // current view.
        super.onViewAdded();
        //
        // Connect any hidden dialog right into the current view so that it can show
        //
        if(mDialogMetas != null && mDialogMetas.size() > 0) {

            final ArrayList<DialogMeta> dialogs = mDialogMetas; // prevent loop conditions faster than dialogs appear/dismiss here
            mDialogMetas = null;

            for(DialogMeta meta : dialogs) {
                // The old dialog is closed without going through its wrapper, so neither its
                // handler nor its removal step runs; the re-shown copy gets a new DialogMeta.
                if(meta.getAlertDialog().isShowing()) {
                    meta.getAlertDialog().dismiss();
                }

                showOkCancelDialog(meta.mDismissHandler, meta.mOkText, meta.mCancelText, meta.mMsg);
            }
        }
    }


    @Override
    public ViewGroup createDefaultRootView() {
        // Loads the shared frame and then looks for "content-view"; if that lookup does not return
        // a ViewGroup, the subclass content is not loaded and onSceneViewCreated is not called.
        ViewGroup rootView = super.createDefaultRootView();

        // Make sure we have a default stylesheet loaded
        String xmlResourceFileName = "ModalWindowWidget.xml";
        this.loadSceneXML(xmlResourceFileName, rootView);
        String cssResourceFileName = "ModalWindowWidget.css";
        this.applyCSS(cssResourceFileName, rootView);

        View contentSceneRoot = findViewByXMLId("content-view");
        if (contentSceneRoot instanceof ViewGroup) {
            ViewGroup contentSceneRootView = (ViewGroup) contentSceneRoot;
            onSetupContentView(contentSceneRootView);
            onSceneViewCreated(contentSceneRootView);
        }
        return rootView;
    }

    @Override
    public void show() {
        // Checked before this scene's view is shown; a scene counts as root when no non-dialog
        // view is on top at that moment.
        mIsRootScene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView() == null;

        // Unlike the progress dialog, this view is not marked as a dialog and keeps its default
        // layout parameters.
        SceneContextView sceneContextView = new SceneContextView(getActivity());

        sceneContextView.setSceneContext(this);
        setSceneContextView(sceneContextView);
        sceneContextView.show();
    }

    /**
     * Return the XML resource filename for a modal window scene.
     * @return XML filename for the modal window.
     */
    protected abstract String getXmlResourceFileName();

    /**
     * Return the CSS resource filename for a modal window scene.
     * @return CSS filename for the modal window.
     */
    protected abstract String getCSSResourceFileName();

    /**
     * A method child classes of ModalWindow must implement.  This is where they should perform any
     * delayed modifications to the scene after it's been created.
     */
    public abstract void onSceneViewCreated(ViewGroup contentSceneRootView);


    /**
     * Show the no internet connection alert dialog.
     */
    protected void showNoConnectionDialog(){
        // The argument is a string key; showOkCancelDialog localizes it through
        // getLocalizedString.
        showErrorAlertDialog("RSNoInternetConnectionErrorStr");
    }

    /**
     *  Show the server unavailable alert dialog.
     */
    protected void showServerUnavailableDialog() {
        showErrorAlertDialog("BFServerUnavailableStr");
    }


    /**
     * Overwrites any previously saved pair; the getters return whatever was stored last.
     */
    protected void saveRaveInstanceState(String plugin, RaveException exception){
        //
        // Save off the plugin that had the exception
        //
        mPluginKeyNameSavedInstance = plugin;

        //
        // Save off the exceptino itself
        //
        mExceptionSavedInstance     = exception;
    }


    /**
     * Cancel results are dropped, so a child scene that is backed out of does not complete this
     * scene; every other result completes it through raiseSceneCompleteEvent.
     */
    public BigFishSceneCompleteListener getDefaultSceneCompleteListener() {
        //
        // Create the default anonymous listener which forwards the event
        // internally.
        //
        return new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult raveCallbackResult, BigFishSignUpData signUpData, RaveException exception) {
                //
                // don't care about cancellation events
                //
                if (raveCallbackResult != RaveCallbackResult.RESULT_CANCELED) {
                    raiseSceneCompleteEvent(raveCallbackResult, signUpData, exception);
                }
            }
        };
    }

    /**
     * Listener notified once the scene has completed.
     */
    private BigFishSceneCompleteListener mCompletionListener;
    /**
     * Also replaces the base RaveSceneListener. After a null argument, a listener is still
     * installed that only clears the password.
     */
    public void setSceneCompleteListener(BigFishSceneCompleteListener completionListener) {
        mCompletionListener = completionListener;

        //
        // Call into base class
        //
        setListener(new RaveSceneListener() {
            @Override
            public void onSceneComplete(boolean canceled, RaveException exception) {

                if (mCompletionListener != null) {
                    //
                    // navigate and find out what kind of callback we have, if any
                    //
                    try {
                        // Cancellation takes priority: canceled true with an exception gives
                        // RESULT_CANCELED, and canceled false with a null exception gives
                        // RESULT_SUCCESSFUL.
                        RaveCallbackResult result = canceled ? RaveCallbackResult.RESULT_CANCELED :
                                                       exception != null ? RaveCallbackResult.RESULT_ERROR :
                                                                               RaveCallbackResult.RESULT_SUCCESSFUL;
                        // No sign-up data is available on this path, so null is passed.
                        raiseSceneCompleteEvent(result, null, exception);
                    } catch (Throwable ex) {
                        RaveLog.e(TAG, "There was an error in the callback", ex);
                    }

                    // Cleared even when the callback threw, so the listener is notified at most
                    // once through this path.
                    mCompletionListener = null;
                }

                // clear password when the scene completes
                clearPassword();
            }
        });
    }

    /**
     * Clear the cached password and the password field
     */
    protected void clearPassword() {
        // The cache is static, so this clears it for every scene; setText("") also runs the
        // password watcher if it is attached.
        sCachedPassword = "";

        // clear the actual password field used
        if(mPasswordTextField != null)
            mPasswordTextField.setText("");
    }


    /**
     *  Notify the completion listener once, then complete the scene.
     */
    public void raiseSceneCompleteEvent(RaveCallbackResult raveCallbackResult, BigFishSignUpData signUpData, RaveException e){
        // Read into a local before the call. The listener is cleared only if it returns normally,
        // and callbackSceneComplete runs in every case, even with no listener.
        BigFishSceneCompleteListener listener = mCompletionListener;
        if (listener != null) {

            try {
                listener.onSceneComplete(raveCallbackResult, signUpData, e);
                mCompletionListener = null;

            } catch (Throwable ex) {
                //
                // dump the callback stack trace
                //
                RaveLog.e(TAG, "An error occured inside the onSceneComplete() callback of " + listener.getClass().getName() + " listening to " + TAG, ex);
            }
        }

        // lets treat this as the class cancelled out when the canceled param
        callbackSceneComplete(raveCallbackResult == RaveCallbackResult.RESULT_CANCELED);
    }

    /**
     * Hand this scene's completion listener over to the given scene and stop reporting from this one.
     */
    public void disableSceneCompletionReporting(ModalWindowScene oldLoginScene){
        //
        // Use the oldLoginScene's completion listener for our callback
        //
        if (oldLoginScene != null) {
            // The listener is read before the next line sets this scene's listener to null; in the
            // other order, the given scene would receive null.
            oldLoginScene.setSceneCompleteListener(getParentCompletionListener());
        }

        //
        // remove the completion listener on this scene
        //
        setSceneCompleteListener(null);
    }

    public BigFishSceneCompleteListener getParentCompletionListener(){
        return mCompletionListener;
    }

    private boolean mIsRootScene;
    /**
     * Set in show; false until show has run.
     */
    public boolean isRootScene () { return mIsRootScene; }

    /**
     * Dismiss progress dialog
     */
    protected void dismissRaveProgressDialog() {
        // The flag is cleared first, because the installed display ignores dismiss while busy.
        setSceneIsBusy(false);
        MidaLor.getProgress().dismiss();
    }

    protected void showRaveProgressDialog(String message, RaveProgressDisplay.CancelHandler callback)  {
        // While busy, outside dismiss calls are ignored until dismissRaveProgressDialog, an alert
        // dialog's buttons or cancel, or the progress dialog's own completion clears the flag.
        setSceneIsBusy(true);
        MidaLor.getProgress().show(message, callback);
    }


    /**
     * Utility convenience functions to show ok dialog and error dialog. Developer
     * only need to pass in the button texts and message keys.
     */
    public void showOkCancelDialog(BigFishDialogScene.DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence... messages) {
        if(mDialogMetas == null) {
            mDialogMetas = new ArrayList<DialogMeta>();
        }

        // The meta keeps the original arguments, before any empty-message fallback, so a re-show
        // from onViewAdded goes through the same steps.
        final DialogMeta meta = new DialogMeta(dismissHandler, okText, cancelText, messages);
        mDialogMetas.add(meta);

        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Null or empty messages fall back to one generic line, so the dialog always has a body.
        if (messages == null || messages.length <= 0) {
            messages = new CharSequence[] { "Unknown error occured. Please contact developers." };
        }

        // Several messages become list items, each localized and parsed as HTML; a single message
        // gets a padded, centered TextView instead.
        if (messages.length > 1) {
            CharSequence[] localizedStrings = new CharSequence[messages.length];

            for (int i = 0; i < messages.length; ++i) {
                localizedStrings[i] = Html.fromHtml(getLocalizedString(messages[i]).toString());
            }
            builder.setItems(localizedStrings, null);
        } else if (messages.length == 1) {
            String msg = messages[0].toString();

            TextView text = new TextView(context);
            // 10 dp scaled by toPx; on a 320 dpi screen that is 10 × 2.0 = 20 px on each side.
            final int padding = (int)toPx(10);
            text.setPadding(padding, padding, padding, padding);
            text.setText(Html.fromHtml(getLocalizedString(msg).toString()));
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            HtmlTextView.prepareTextView(text, null);

            builder.setView(text);
        }

        final BigFishDialogScene.DismissHandler orgHandler = dismissHandler;
        // Every button click or cancel runs the handler, which clears the busy flag and calls the
        // caller's handler, and then the removal, which clears the flag again and drops this meta
        // from mDialogMetas.
        DismissHandlerWrapper wrapper = new DismissHandlerWrapper(new BigFishDialogScene.DismissHandler() {
            @Override
            public void onDismiss(boolean ok) {
                setSceneIsBusy(false);

                if(orgHandler != null) {
                    orgHandler.onDismiss(ok);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                setSceneIsBusy(false);

                mDialogMetas.remove(meta);
            }
        });

        // Both buttons share one wrapper; the button code passed to onClick tells them apart.
        builder.setPositiveButton(getLocalizedString(okText), wrapper);

        if(cancelText != null) {
            builder.setNegativeButton(getLocalizedString(cancelText), wrapper);
        }
        // Covers back-key and outside-touch dismissal, which send no button click.
        builder.setOnCancelListener(wrapper);

        AlertDialog dialog = builder.create();
        dialog.show();
        // Stored after show so that onViewAdded can close this exact dialog before re-opening it.
        meta.setAlertDialog(dialog);
    }

    /**
     * Static, so the flag is shared by all scenes, not kept per instance.
     */
    protected boolean sceneIsBusy() {
        return sSceneIsBusy;
    }
    
    protected void setSceneIsBusy(boolean isBusy) {
        sSceneIsBusy = isBusy;
    }
    
    /**
     * DismissHandlerWrapper will run right job in either onCancel, onClick.
     */
    public static class DismissHandlerWrapper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        /**
         * The boolean sent to the handler is: positive button false, negative button true, cancel
         * true.
         */
        private final BigFishDialogScene.DismissHandler mDismissHandler;

        private Runnable mRemoval;

        public DismissHandlerWrapper(BigFishDialogScene.DismissHandler dismissHandler, Runnable removal) {
            mDismissHandler = dismissHandler;
            mRemoval = removal;
        }

        /**
         * Cancel reports true, like the negative button.
         */
        public void onCancel(DialogInterface dialogInterface) {
            if (mDismissHandler != null) {
                mDismissHandler.onDismiss(true);
            }

            if(mRemoval != null) {
                mRemoval.run();
            }
        }

        public void onClick(DialogInterface dialogInterface, int button) {
            if (mDismissHandler != null) {
                // Only BUTTON_NEGATIVE gives true; any other button code gives false.
                mDismissHandler.onDismiss(button == DialogInterface.BUTTON_NEGATIVE);
            }

            if(mRemoval != null) {
                mRemoval.run();
            }
        }
    }


    /**
     * One "Ok" button and no negative button, so the dialog can be closed only by Ok or by cancel.
     */
    public void showErrorAlertDialog(CharSequence ... messages) {
        this.showErrorAlertDialog(null, messages);
    }


    public void showErrorAlertDialog(BigFishDialogScene.DismissHandler dismissHandler, CharSequence ... messages) {
        showOkCancelDialog(dismissHandler, "Ok", null, messages);
    }

    /**
     * Builds the same dialog as showErrorAlertDialog: an "Ok" button with no cancel button.
     */
    public void showMessageAlertDialog(CharSequence ... messages) {
        this.showMessageAlertDialog(null, messages);
    }

    public void showMessageAlertDialog(BigFishDialogScene.DismissHandler dismissHandler, CharSequence ... messages) {
        showOkCancelDialog(dismissHandler, "Ok", null, messages);
    }

    /**
     * Need to clean up our custom error icons if applicable
     */
    public void resetErrorFlags(){
        // Changes only the flags; views already on screen stay as they are until hideErrorDialogs
        // or the next initializeViews.
        sHasPrimaryEmailError   = false;
        sHasSecondaryEmailError = false;

        sHasPrimaryPasswordError = false;
    }

    /**
     * hides all the inline error views and resets the error flags
     */
    public void hideErrorDialogs() {
        // Each view is hidden only if it was found; the flags are then cleared either way.
        if(null != mInvalidEmailErrorDialog) {
            mInvalidEmailErrorDialog.setVisibility(View.GONE);
        }

        if(null != mAccountValidityErrorDialog) {
            mAccountValidityErrorDialog.setVisibility(View.GONE);
        }

        if(null != mInvalidPasswordErrorDialog) {
            mInvalidPasswordErrorDialog.setVisibility(View.GONE);
        }

        resetErrorFlags();
    }

    // checks whether the exception's nested cause is a RaveAlreadyAuthenticatedException
    protected boolean isRaveAlreadyAuthenticatedCause(Exception e) {

        // Looks exactly two levels down: a wrapper around a wrapper around
        // RaveAlreadyAuthenticatedException gives true, while that exception at the top or one
        // level down gives false.
        Throwable first = e.getCause();
        Throwable second = (first != null) ? first.getCause() : null;

        if (second != null && second instanceof RaveAlreadyAuthenticatedException) {
            return true;
        }

        return false;
    }


    public String getPluginKeyNameInstance(){
        return this.mPluginKeyNameSavedInstance;
    }

    public RaveException getExceptionInstance(){
        return this.mExceptionSavedInstance;
    }


    /**
     * Update text-box state and colors
     * @param textBox
     * @param state
     */
    public void updateTextBoxState(int textBox, int state){
        // Hides all three images for the chosen field and then shows the one for the state; images
        // missing from the XML are skipped.
        ImageView activeImg  = null;
        ImageView inactiveImg = null;
        ImageView errorImg = null;

        switch(textBox) {
            case BFG_EMAIL_TEXT_FIELD:
                inactiveImg  = (ImageView) findViewByXMLId("email-input-inactive");
                activeImg  = (ImageView) findViewByXMLId("email-input-focused");
                errorImg  = (ImageView) findViewByXMLId("email-input-error");
                break;

            case BFG_PASSWORD_TEXT_FIELD:
                inactiveImg  = (ImageView) findViewByXMLId("password-input-inactive");
                activeImg  = (ImageView) findViewByXMLId("password-input-focused");
                errorImg  = (ImageView) findViewByXMLId("password-input-error");
                break;
        }

        //
        // trun off all box visible states
        //
        if(null != activeImg){
            activeImg.setVisibility(View.GONE);
        }

        if(null != inactiveImg){
            inactiveImg.setVisibility(View.GONE);
        }

        if(null != errorImg){
            errorImg.setVisibility(View.GONE);
        }

        //
        // determine which box will be active
        //
        switch(state){
            // Any unknown state, for example 5, falls here and shows the inactive image.
            case BFG_EDIT_BOX_INACTIVE:
            default:
                if(null != inactiveImg){
                    inactiveImg.setVisibility(View.VISIBLE);
                }
                break;
            case BFG_EDIT_BOX_ACTIVE:
                if(null != activeImg){
                    activeImg.setVisibility(View.VISIBLE);
                }
                break;
            case BFG_EDIT_BOX_ERROR:
                if(null != errorImg){
                    errorImg.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


/**
 * AuthFlow Reporting APIs
 */

    public void setAuthFlowReporting(bfgAuthFlowReporting reporting) {
        // Static, so one reporter serves every scene until it is replaced.
        mAuthFlowReporting = reporting;
    }

    public bfgAuthFlowReporting getAuthFlowReporting() {
        // Created lazily with a warning, so getAuthFlowReporting never returns null.
        if(mAuthFlowReporting == null) {
            bfgLog.w(TAG, "Attempt to get AuthFlowReporting before it has been initialized");
            mAuthFlowReporting = new bfgAuthFlowReporting();
        }

        return mAuthFlowReporting;
    }

    public String getCurrentSceneName() {
        String sceneName = getAuthFlowReporting().getCurrentSceneName();
        String newSceneName = "";

        // A scene shown outside an auth flow has no name yet; that null passes through. For the
        // listed scenes the reported name is rebuilt from the visible inline error view, checked
        // in the order invalid email, email exists, invalid password. A stale suffix in the stored
        // name is therefore replaced. Unlisted names pass through unchanged.
        switch(String.valueOf(sceneName)){
            // handle any modifications to scene names based on error flags here

            case "joinBFG Main":
            case "joinBFG Main invalid email":
            case "joinBFG Main invalid password":
            case "joinBFG Main email exists":

                // Example: a stored "joinBFG Main invalid email" with only the password error view
                // visible comes back as "joinBFG Main invalid password".
                if ((null != mInvalidEmailErrorDialog) && (mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE)) {
                    newSceneName = "joinBFG Main invalid email";
                } else if ((null != mAccountValidityErrorDialog) && (mAccountValidityErrorDialog.getVisibility() == View.VISIBLE)){
                    newSceneName = "joinBFG Main email exists";
                } else if((null != mInvalidPasswordErrorDialog) && (mInvalidPasswordErrorDialog.getVisibility() == View.VISIBLE)){
                    newSceneName = "joinBFG Main invalid password";
                }else{
                    newSceneName = "joinBFG Main";
                }
                break;

            case "signInBFG Main":
            case "signInBFG Main invalid email":
            case "signInBFG Main invalid password":
                if ((null != mInvalidEmailErrorDialog) && (mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE)) {
                    newSceneName = "signInBFG Main invalid email";
                }else if ((null != mInvalidPasswordErrorDialog) && (mInvalidPasswordErrorDialog.getVisibility() == View.VISIBLE)){
                    newSceneName = "signInBFG Main invalid password";
                }else{
                    newSceneName = "signInBFG Main";
                }
                break;

            case "signInBFG forgot password":
            case "signInBFG forgot password invalid email":

                    if ((null != mInvalidEmailErrorDialog) && (mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE)) {
                        newSceneName = "signInBFG forgot password invalid email";
                    } else{
                        newSceneName = "signInBFG forgot password";
                    }
                break;

            // Only the base name is matched here, so a stored "newsletter signup invalid email"
            // reaches default and is returned unchanged.
            case "newsletter signup":
                if ((null != mInvalidEmailErrorDialog) && (mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE)) {
                    newSceneName = "newsletter signup invalid email";
                }else{
                    newSceneName = "newsletter signup";
                }
                break;

            default:
                //  do nothing, keep current scene name
                newSceneName = sceneName;
                break;
        }

        return newSceneName;
    }

    public float toPx(float dp) {
        // densityDpi / 160 gives the scale factor; at 480 dpi it is 3.0, so 10 dp becomes 30 px.
        final float density = getActivity().getResources().getDisplayMetrics().densityDpi / 160f;
        return dp * density;
    }

    public float toDp(float px) {
        // Inverse of toPx with the same factor: at 480 dpi, 30 px becomes 10 dp.
        final float density = getActivity().getResources().getDisplayMetrics().densityDpi / 160f;
        return px / density;
    }

    public void finishScene(final boolean animate) {
        // Public entry point to finish, passing the animation choice through.
        finish(animate);
    }


    public AbsPWidgetBuilder findWidgetById(String id, Class concreteClass) {
        // The double cast through a raw List is unchecked. The first builder whose exact class
        // equals concreteClass is returned, so subclasses of it do not match; null is returned
        // when none matches.
        List<IXMLSceneConcreteViewBuilder> builders = (List<IXMLSceneConcreteViewBuilder>) (List) findBuildersById(id);
        for(IXMLSceneConcreteViewBuilder builder : builders) {
            if(builder.getClass().equals(concreteClass)) {
                return (AbsPWidgetBuilder)builder;
            }
        }
        return null;
    }

    public void updateCancelButtonVisibility(final int visibility){
        // Does nothing unless a progress dialog currently exists.
        if(sDialog != null){
            sDialog.setCancelButtonVisibility(visibility);
        }
    }
    
    public Activity getActivity() {
    	return mActivity;
    }

    @Override
    public void setContext(Context context) {
    	// The base class is updated first; a context that is not an Activity leaves the previous
    	// mActivity in place.
    	super.setContext(context);
    	if (context instanceof Activity) {
    		mActivity = (Activity)context;
    	}
    	
    }
    
    /**
     * Holds the arguments needed to rebuild the same alert dialog, plus the dialog now shown, so
     * onViewAdded can close it and show it again.
     */
    private static class DialogMeta {
        private BigFishDialogScene.DismissHandler mDismissHandler;
        private CharSequence mOkText;
        private CharSequence mCancelText;
        private CharSequence[] mMsg;

        private AlertDialog mAlertDialog;

        private DialogMeta(BigFishDialogScene.DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence ... msg) {
            mDismissHandler = dismissHandler;
            mOkText = okText;
            mCancelText = cancelText;
            mMsg = msg;
        }

        public AlertDialog getAlertDialog() {
            return mAlertDialog;
        }

        public void setAlertDialog(AlertDialog alertDialog) {
            this.mAlertDialog = alertDialog;
        }
    }
}
