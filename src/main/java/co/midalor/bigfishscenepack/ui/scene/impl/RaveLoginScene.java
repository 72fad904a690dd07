/*
 * Runs the sign-in screen, offering email and password sign-in alongside Facebook and Google+
 * login widgets, on top of ModalWindowScene. An email sign-in first validates the fields, then
 * calls loginWith on the BigFish connect plugin; the authenticator that onResume installs on that
 * plugin checks that the account exists and signs in through SusiAPI. The Facebook and Google+
 * widgets and loginWithBigFish all send their outcome to onLoginWidgetCompletion. On success,
 * doPostLogin opens RaveWelcomeScene at most once per start cycle, guarded by mPostLoginDone.
 * Static fields carry the email, a login-in-progress flag and a pending-result flag across scene
 * instances, so a result that arrives while activities are not resumed is replayed from onResume.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * User login screen for the Rave Social SDK. Configuration of the android
 * context and caption views is done via an XML file, LoginScene.xml.
 * </p>
 * 
 * <p>
 * To launch this scene:
 * 
 * <pre>
 * RaveLoginScene scene = new RaveLoginScene(activity);
 * scene.show();
 * </pre>
 */
public class RaveLoginScene extends ModalWindowScene {

    /**
     * Log tag, equal to the simple class name.
     */
    private static final String TAG = RaveLoginScene.class.getSimpleName();

    /**
     * Value returned by getSceneName.
     */
    public static final String SCENE_NAME = "Login";
    /**
     * Key passed to getConnectPlugin and loginWith for the BigFish plugin, and the provider name
     * that doPostLogin reports as joinBFG welcome.
     */
    private static final String PROVIDER_BIG_FISH = "BigFish";

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the scene; the welcome navigation, the no-network dialog and the delayed resume tasks all
     * run through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Guards doPostLogin so the welcome scene opens once; it is reset in onStart and in
     * invalidStateExitToWelcome.
     */
    private boolean mPostLoginDone = false;
    private boolean mCallbackDone = false;

    /**
     * Layout name returned by getXmlResourceFileName.
     */
    private String mXmlResourceFileName = "LoginScene.xml";
    /**
     * Static, so it outlives this instance. It is set when a login result arrives while activities
     * are not resumed, and onResume reads it to replay that result.
     */
    private static boolean sWelcomeSceneNavigationPending = false;
    /**
     * Set by onStartUserLogin when an overlay is touched. It is cleared by a widget completion or
     * by the delayed task in onResume, and is static so it survives scene recreation.
     */
    private static boolean sLoginFlowInitiated = false;
    /**
     * Held statically and replaced in initializeThirdPartyWidgets each time a scene view is built.
     */
    private static RaveCompletionListener sFacebookCompletionListener;
    private static RaveCompletionListener sGoogleCompletionListener;
    /**
     * Email shared by all instances. It is written by the two-argument constructor, the sign-in
     * tap, onPause, a successful forgot-password return and doPostLogin. It is read to prefill the
     * field and by the authenticator.
     */
    private static String sEmail;
    /**
     * Assigned in onSceneViewCreated; the password field's Enter or Done action clicks it.
     */
    private Button signInButton = null;

    /**
     * Displays the login screen (LoginScene.xml)
     *
     * @param activity The calling activity for this Scene.
     *
     * @throws co.midalor.sdk.RaveAlreadyAuthenticatedException
     */
    public RaveLoginScene (Activity activity) throws RaveAlreadyAuthenticatedException {
        super(activity);
        // The check runs before any listener is wired, so a caller never receives an instance
        // while a user is already signed in.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        addOnTapListeners();
    }

    /**
     * Displays the Login screen (LoginScene.xml)
     *
     * @param activity The calling activity for this Scene.
     * @param emailAddress User's e-mail.
     *
     * @throws co.midalor.sdk.RaveAlreadyAuthenticatedException
     */
    public RaveLoginScene (Activity activity, String emailAddress) throws RaveAlreadyAuthenticatedException {
        this(activity);
        // Set after this(activity) has run, so it overrides any earlier static value;
        // onSceneViewCreated prefers sEmail over the last used address when it fills the field.
        sEmail = emailAddress;
    }

    /**
     * Automation support hook; intentionally empty.
     */
    private void addAutomationSupport() {
    }

    /**
     * Completes the onPostLogin event.
     */
    private void doPostLogin(final String thirdPartyPluginName) {
        // Error flags are reset on every call, even when the welcome scene has already been
        // opened.
        resetErrorFlags();

        // Only the first call in a start cycle posts the navigation; any later call only resets
        // the flags.
        if (!mPostLoginDone) {
            // Posting runs the navigation on mHandler's thread after the current callback has
            // returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Maps the provider to a reporting label. Facebook and Google+ have their own
                    // labels, while BigFish and any unrecognised name report joinBFG welcome.
                    switch (thirdPartyPluginName) {
                    case "Facebook":
                        getAuthFlowReporting().logSceneShown("FB welcome");
                        break;
                    case "Google+":
                        getAuthFlowReporting().logSceneShown("Google welcome");
                        break;
                    case PROVIDER_BIG_FISH:
                    default:
                        getAuthFlowReporting().logSceneShown("joinBFG welcome");
                        break;
                    }

                    RaveWelcomeScene scene = new RaveWelcomeScene(getActivity());

                    // The welcome scene is given this scene's default complete listener.
                    scene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                    scene.show();

                    // On successful post login, save off the last email address successfully used to log into RAVE
                    sEmail = BFIDConnectPlugin.getLastUsedEmailAddress();

                    // On successful post login, the entered password should be cleared out.
                    clearPassword();
                }
            });
        }

        // Set outside the posted task, so the guard takes effect at once, before the welcome scene
        // has shown.
        mPostLoginDone = true;
    }

    /**
     * Creates the various third party login widgets that can be displayed.
     */
    private void initializeThirdPartyWidgets() {
        // Two layout variants each hold a Facebook widget. The variant is chosen by
        // HAS_ENABLED_GOOGLE_LOGIN together with the Play Services check; if the chosen id does
        // not resolve, Facebook login is only logged as unavailable.
        FacebookLoginWidgetBuilder fbwidget;

        if (HAS_ENABLED_GOOGLE_LOGIN && bfgUtils.checkPlayServices(bfgManager.getParentViewController())) {
            fbwidget = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-enabled", FacebookLoginWidgetBuilder.class);
        } else {
            fbwidget = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-disabled", FacebookLoginWidgetBuilder.class);
        }

        if (fbwidget != null) {
            // The listener lives in a static field and is rebuilt for each scene, so its callback
            // runs against the current scene instance.
            sFacebookCompletionListener = new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exp) {
                    // Clearing the flag first stops onResume from treating this flow as abandoned
                    // and re-showing the cancel button.
                    sLoginFlowInitiated = false;
                    onLoginWidgetCompletion("Facebook", exp);
                }
            };
            fbwidget.setCompletionListener(sFacebookCompletionListener);

        } else {
            bfgLog.w(TAG, "Facebook login widget not found. Unable to authenticate using a Facebook account.");
        }

        // The Google+ widget is looked up whatever HAS_ENABLED_GOOGLE_LOGIN holds; if it is
        // missing, only a warning is logged.
        GplusLoginWidgetBuilder gplusWidget = (GplusLoginWidgetBuilder) findWidgetById("sign-in-with-gplus-widget", GplusLoginWidgetBuilder.class);
        if (gplusWidget != null) {
            sGoogleCompletionListener = new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exp) {
                    sLoginFlowInitiated = false;
                    onLoginWidgetCompletion("Google+", exp);
                }
            };
            gplusWidget.setCompletionListener(sGoogleCompletionListener);
        } else {
            bfgLog.w(TAG, "Google login widget not found. Unable to authenticate using a Google account.");
        }
    }

    /**
     * Used when a tap or login finds the user already authenticated. Instead of signing in again,
     * it opens the welcome scene for the plugin already in use, or dismisses everything when that
     * plugin is unknown or empty.
     */
    private void invalidStateExitToWelcome() {
    	// Cleared first so that the doPostLogin calls below are not blocked by an earlier
    	// navigation.
    	mPostLoginDone = false;
    	
    	// Shut off the Spinning Rave Icon progress dialog.
        setSceneIsBusy(false);

        // Dynamically determine the user's known account on the device.
    	String plug = bfgRave.sharedInstance().getCurrentAuthenticatedPlugin();

    	if (!TextUtils.isEmpty(plug)) {
    		// Plugin keys are compared case-insensitively, and facebook, google and big_fish map
    		// to the provider names doPostLogin expects; for example, FACEBOOK still maps to
    		// Facebook.
    		if (plug.equalsIgnoreCase("facebook")) {
    			// If it is Facebook, restore context to a Facebook user.
    			doPostLogin("Facebook");

    		// Check for a Google+ plugin enabled user.
    		} else if (plug.equalsIgnoreCase("google")) {
    			// If it is Google+, restore context to a Google+ user.
    			doPostLogin("Google+");

    		// Check for a BFG very own account user.
    		} else if (plug.equalsIgnoreCase("big_fish")) {
    			// If it is our own plugin provider, restore context to a BFG-Account user.
    			doPostLogin(RaveLoginScene.PROVIDER_BIG_FISH);

    		// No account is known.
    		} else {
    			// If it is nothing we know about, error out and exit the scene
        		bfgLog.e(TAG,"RaveAuthenticationException: Unknown Authentication Source. Exiting Login Scene.");
        		dismissAll();
    		}
    	} else {
    		// If it is nothing we know about, error out and exit the scene
    		bfgLog.e(TAG,"RaveAuthenticationException: Unknown Authentication Source. Exiting Login Scene.");
    		dismissAll();    		

		} 	
    }

    /**
     * Handles the onLoginWidgetCompletion event.
     *
     * @param thirdPartyPluginName The name of the third party plug-in.
     * @param result The Rave exception.
     */
    private void onLoginWidgetCompletion(final String thirdPartyPluginName, final RaveException result) {
        // If the activities are not resumed, save the result and finish the navigation
        // once the scene is resumed again.
        boolean uiInConsistent = false;
        // Checked when the result arrives, not when the login began, so a result delivered while
        // the app's activities are paused is deferred instead of acted on.
        if (!bfgManagerInternal.activitiesStateResumed()) {
            uiInConsistent = true;
        }

        if (uiInConsistent) {
            // onResume replays the result only when this flag is set and getPluginKeyNameInstance
            // returns a name; it then passes getExceptionInstance as the result.
            sWelcomeSceneNavigationPending = true;
            saveRaveInstanceState(thirdPartyPluginName, result);
        } else {
            // Indicate the UI is no longer inconsistent.
            sWelcomeSceneNavigationPending = false;

            // A null exception means success. This path returns before the clearPassword call
            // below, because doPostLogin clears the password inside its posted task.
            if (result == null) {
                doPostLogin(thirdPartyPluginName);
                return;
            }

            // Every non-null result closes the Rave progress dialog before any error is handled.
            dismissRaveProgressDialog();

            // The no-network message is posted to mHandler, and a cancel shows nothing; both paths
            // then reach clearPassword.
            if (result instanceof RaveNoNetworkException) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));                        
                    }
                });
            } else if (result instanceof RaveCanceledException) {
            	// Nothing to do, user canceled.
            } else {
	            // Configuration errors show their localized message and return early, so the
	            // password is kept. Error codes other than 442 and 445 show no dialog and only
	            // clear the password.
	            if (result instanceof RavePluginConfigurationException) {

	    			RavePluginConfigurationException rpce = (RavePluginConfigurationException) result;
	    			showErrorAlertDialog(rpce.getLocalizedMessage());
	    			return;

	            } else if ((result.getErrorCode() == 442)||(result.getErrorCode() == 445)) {

	                // The account is already connected to another Rave account: after the user
	                // dismisses the error, log out of the BigFish plugin and continue the post login.
	        		String localizedErrorMsg = getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"); //$NON-NLS-N$
	    			// The logout and the navigation run only after the user dismisses this dialog.
	    			showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
	                    @Override
	                    public void onDismiss(boolean okButtonTapped) {
	                        setSceneIsBusy(false);
	        	            RaveConnectPlugin conPlug = 
	        	            		(RaveConnectPlugin)(MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH));
	        	            // The cast assumes a BigFish plugin is registered, because
	        	            // getConnectPlugin's result is used without a null check.
	        	            conPlug.logOut();                                    
	        	                                    
	        	            doPostLogin(thirdPartyPluginName);
	                    }
	                }, localizedErrorMsg);	    					
	            }
            }
            // Reached by the no-network, cancel and unmatched-code paths, and, right away, by the
            // 442/445 path while its dialog is still open.
            clearPassword();
        }
    }

    /**
     * Registers the third party login overlays to touch events.
     */
    private void registerForTouchOverlayEvents() {
        // Overlays above the login widgets report taps. Returning false from onTouch leaves each
        // event unconsumed, so the widget underneath still handles it. onTouch fires for every
        // event of a gesture, so onStartUserLogin can run several times per tap.
        View overlay = findViewByXMLId("reportingGoogleTouchOverlay");

        if (overlay != null) {
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    onStartUserLogin("sign in with Google");
                    return false;
                }
            });
        }

        // Each of the two Facebook overlays, one per layout variant, reports the same tap label.
        overlay = findViewByXMLId("reportingGoogleEnabledFBTouchOverlay");
        if (overlay != null) {
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    onStartUserLogin("sign in FB");
                    return false;
                }
            });
        }

        overlay = findViewByXMLId("reportingGoogleDisabledFBTouchOverlay");
        if (overlay != null) {
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    onStartUserLogin("sign in FB");
                    return false;
                }
            });
        }
    }

    /**
     * Registers handlers for the loginWithEmail, signUp and handleForgot tap ids. Each handler
     * first sends an already authenticated user to invalidStateExitToWelcome instead of opening
     * another scene.
     */
    protected void addOnTapListeners () {
        addOnTapListener("loginWithEmail", new View.OnClickListener() {

            @Override
            public void onClick (View v) {

                if (MidaLor.isAuthenticated()) {
                	bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Invalid login attempt. User is already logged in.");
                	invalidStateExitToWelcome();
                } else {
                    getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign in");

                    // Without a network, only the server-unavailable dialog shows and the fields
                    // are not validated.
                    if (MidaLor.isNetworkAvailable(getActivity())) {
                        // The typed email replaces the static value even when it turns out to be
                        // invalid, so a later forgot-password tap starts from what the user
                        // entered.
                        sEmail = mEmailTextField.getText().toString();

                        // An empty address is rejected before isValidEmail is called, because the
                        // OR stops at the first true test.
                        if ((sEmail.isEmpty()) || (BFIDConnectPlugin.isValidEmail(sEmail) != true)) {
                            sHasPrimaryEmailError = true;

                            if (mInvalidEmailErrorDialog != null) {
                                mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);

                                getAuthFlowReporting()
                                        .logSubsceneShown("signInBFG Main invalid email");
                            }

                            updateTextBoxState(0, 2);
                        }

                        String curPasswd = mPasswordTextField.getText().toString();
                        // Accepted lengths run from 5 to 12 inclusive: "abcd" (length 4) and any
                        // 13-character password fail, while "abcde" passes.
                        if ((curPasswd.length() == 0) || (curPasswd.length() < 5) || (curPasswd.length() > 12)) {
                            sHasPrimaryPasswordError = true;
                            mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
                            updateTextBoxState(1, 2);

                            getAuthFlowReporting().logSubsceneShown(
                                    "signInBFG Main invalid password");
                        }

                        // Both checks run before this test, so the email and password errors can
                        // show together; the login starts only when neither flag is set.
                        if (!sHasPrimaryEmailError && !sHasPrimaryPasswordError) {
                            loginWithBigFish();
                        }
                    } else {
                        showServerUnavailableDialog();
                    }
                }
            }
        });
        addOnTapListener("signUp", new View.OnClickListener() {
            @Override
            public void onClick (View view) {

            	if (MidaLor.isAuthenticated()) {
            		bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
            		invalidStateExitToWelcome();
            	} else {
            		try {
            		    RaveSignUpEmailScene scene;

            		    // The authenticator sets sHasSecondaryEmailError when no account exists
            		    // for the email, so sign-up is prefilled with that address; otherwise it
            		    // opens with no email.
            		    if (sHasSecondaryEmailError) {
            		        scene = new RaveSignUpEmailScene(getActivity(), sEmail);
            		    } else {
            		        scene = new RaveSignUpEmailScene(getActivity(), null);
            		    }

            		    // The flags and the password are cleared before the sign-up scene shows.
            		    resetErrorFlags();
            		    clearPassword();
            		    scene.setSceneCompleteListener(getDefaultSceneCompleteListener());

            		    getAuthFlowReporting().logSceneShown("joinBFG Main");
            		    scene.show();

            		} catch (RaveAlreadyAuthenticatedException exp) {
            			bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
            			invalidStateExitToWelcome();

            		} catch (Exception e) {
                  		// Exceptions matched by isRaveAlreadyAuthenticatedCause take the same exit
                  		// as the direct catch. Anything else is only logged, with the message or a
                  		// fallback text, and this scene stays in place.
                  		if (isRaveAlreadyAuthenticatedCause(e)) {
                    		bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                			invalidStateExitToWelcome();
                		} else {
                   			String s;
                			if (!TextUtils.isEmpty(e.getMessage())) {
                				s = e.getMessage();
                    		} else {
                    			s = "An Unexpected error occurred while authenticating user";
                    		}
                    		bfgLog.e(TAG, s);
                   		}
                   	}
                }
            }
        });

        addOnTapListener("handleForgot", new View.OnClickListener() {
            @Override
            public void onClick (View view) {

            	if (MidaLor.isAuthenticated()) {
            		bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene. User is already logged in.");
                	invalidStateExitToWelcome();
                } else {
                	
            		getAuthFlowReporting().logUserTap(getCurrentSceneName(), "forgot");
            		resetErrorFlags();

            		clearPassword();

            		try {
            			// The forgot-password scene opens with the current static email. Its
            			// listener writes the returned email back into sEmail and the field, but
            			// only on RESULT_SUCCESSFUL with no exception, and fills the field only
            			// when that email is non-empty.
            			RaveForgotPasswordScene scene = new RaveForgotPasswordScene(getActivity(), sEmail);
            			scene.setForgotPasswordListener(new BigFishForgotPasswordListener() {
            				@Override
            				public void onSceneComplete (RaveCallbackResult result, RaveException e, String email) {
            					// If the user returns from the "You Have Forgotten Your Password" panel, then
            					// sync the email address field with the returned email value.

            					if ((result == RaveCallbackResult.RESULT_SUCCESSFUL) && (e == null)) {

            						// Update so that the Login Screen tracks any changes made from the
            						// Forgot Password Scene.
            						sEmail = email;

            						if (!TextUtils.isEmpty(sEmail)) {
            							mEmailTextField.setText(sEmail);
            							// this causes the cursor to move to the end of the string so it can change a single character immediately
            							mEmailTextField.setSelection(sEmail.length());
            						}

            					}
            				}
            			});

            			// Ensure that signaling the host of the scene completion is disabled.
            			scene.setSceneCompleteListener(null);

            			getAuthFlowReporting().logSceneShown("signInBFG forgot password");
            			scene.show();

            		} catch (RaveAlreadyAuthenticatedException exp) {
            			bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene.");
            			invalidStateExitToWelcome();
            			
            		} catch (Exception e) {
                  		if (isRaveAlreadyAuthenticatedCause(e)) {
                    		bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                			invalidStateExitToWelcome();
                		} else {
                			String s;
                			if (!TextUtils.isEmpty(e.getMessage())) {
                				s = e.getMessage();
                    		} else {
                    			s = "An Unexpected error occurred while authenticating user";
                    		}
                    		bfgLog.e(TAG, s);
                   		}
                   	}
               }
            }
        });

    }

    @Override
    protected String getCSSResourceFileName () {
        // The stylesheet name is fixed, while the layout name comes from mXmlResourceFileName.
        return "LoginScene.css";
    }

    protected String getSceneName () {
        return SCENE_NAME;
    }

    @Override
    protected String getXmlResourceFileName () {
        return mXmlResourceFileName;
    }

    /**
     * Login with BigFish account
     */
    protected void loginWithBigFish () {
        // The result is cast and used without a null check, so the BigFish plugin must be
        // registered before sign-in is tapped; onPause and onResume, by contrast, check it for
        // null.
        BFIDConnectPlugin conPlug = (BFIDConnectPlugin) (MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH));
        conPlug.cacheToken(null);

        // invalidStateExitToWelcome turns the busy state off. On the other outcomes,
        // onLoginWidgetCompletion closes the Rave progress dialog.
        setSceneIsBusy(true);

        try {
            // The listener sends the result (null on success) to onLoginWidgetCompletion under the
            // BigFish provider name, which is the same path the Facebook and Google+ widgets use.
            MidaLor.authenticationManager.loginWith(PROVIDER_BIG_FISH, new RaveCompletionListener() {
                @Override
                public void onComplete (RaveException exp) {
                    onLoginWidgetCompletion(PROVIDER_BIG_FISH, exp);
                }
            });

        } catch (RaveAlreadyAuthenticatedException exp) {
            bfgLog.e(TAG, "Exception in loginWith", exp);
            invalidStateExitToWelcome();
            
        } catch (Exception e) {
      		// The same handling as the tap listeners: an already-authenticated cause exits to the
      		// welcome scene, and any other error is only logged.
      		if (isRaveAlreadyAuthenticatedCause(e)) {
        		bfgLog.e(TAG,"RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
    			invalidStateExitToWelcome();
    		} else {
    			String s;
    			if (!TextUtils.isEmpty(e.getMessage())) {
    				s = e.getMessage();
        		} else {
        			s = "An Unexpected error occurred while authenticating user";
        		}
        		bfgLog.e(TAG, s);
       		}
       	}
    }

    @Override
    public void onDestroy () {

        // Clears the password before the base class tears the scene down.
        clearPassword();

        super.onDestroy();
    }

    /**
     * Paired with onResume: the authenticator installed there is removed here, and the email and
     * password are copied to static fields that onSceneViewCreated writes back into the fields.
     */
    @Override
    public void onPause () {
        super.onPause();

        // Remove the authenticator as we are paused.
        BFIDConnectPlugin conPlug =
                (BFIDConnectPlugin) (MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH));
        if (conPlug != null) {
            conPlug.setAuthenticator(null);
        }

        // Cache the email field while we are paused.
        if (mEmailTextField != null) {
            sEmail = mEmailTextField.getText().toString();
        }

        // Cache the email's password while we are paused.
        if (mPasswordTextField != null) {
            sCachedPassword = mPasswordTextField.getText().toString();
        }
    }

    /**
     * Reinstalls the BigFish authenticator, then settles any third-party flow left over from
     * before the pause. An abandoned flow re-shows the cancel button, a saved result is replayed,
     * and otherwise an already authenticated user dismisses the scene.
     */
    @Override
    public void onResume () {
        super.onResume();

        RaveLog.i(TAG, "onResume");

        // Set the authenticator into the plugin when resuming.
        BFIDConnectPlugin conPlug =
                (BFIDConnectPlugin) (MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH));
        if (conPlug != null) {
            // A new authenticator is built on each resume. It reads sEmail and the live password
            // field, so it relies on the scene's views when the plugin calls authenticate.
            conPlug.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
                @Override
                public void authenticate (final BFIDConnectPlugin.Authenticator.ResultHandler handler) {
                    if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
                        // Works in two steps: it first asks whether an account exists for sEmail,
                        // and only for an existing account sends the email and password to
                        // SusiAPI.signIn.
                        MidaLor.usersManager.checkThirdPartyAccountExists(sEmail,
                                new RaveUsersManager.RaveAccountExistsListener() {

                                    @Override
                                    public void onComplete (boolean success, boolean validAccount, RaveException e) {
                                        // A lookup error fails the handler with the
                                        // server-unavailable text and shows the server-unavailable
                                        // dialog.
                                        if (e != null) {
                                            handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                            showServerUnavailableDialog();
                                            dismissRaveProgressDialog();

                                        } else {
                                            String password;
                                            password = mPasswordTextField.getText().toString();

                                            // Both success and validAccount must be true; any
                                            // other outcome takes the account-not-found branch
                                            // below.
                                            if (success && validAccount) {
                                                if (success) {
                                                    SusiAPI.getInstance().signIn(sEmail, password,
                                                            new SignInListener() {

                                                                @Override
                                                                public void onResponse (
                                                                        SignInResponse response,
                                                                        SocketTimeoutException exception) {
                                                                    // A socket timeout is reported as server
                                                                    // unavailable, a null response as no internet
                                                                    // connection, and a response whose success flag is
                                                                    // set passes its token, email and name to
                                                                    // handler.onAuthenticated.
                                                                    if (exception != null) {
                                                                        handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                                                        dismissRaveProgressDialog();
                                                                        showServerUnavailableDialog();

                                                                    } else if (response == null) {
                                                                        handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr").toString());
                                                                        dismissRaveProgressDialog();
                                                                        showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));

                                                                    } else {
                                                                        if (response.success) {
                                                                            handler.onAuthenticated(response.usertoken,
                                                                                    response.useremail,
                                                                                    response.username);
                                                                        } else {
                                                                            // A rejected sign-in fails the handler with the
                                                                            // response's validation text, then shows the
                                                                            // non-empty field messages, email first and password
                                                                            // second; for example, a response with only a
                                                                            // password message gives a one-entry dialog.
                                                                            handler.onFailed(response
                                                                                    .getValidationText());

                                                                            List<String> messages = new ArrayList<String>();
                                                                            if (response.email_login != null
                                                                                    && !response.email_login.msg
                                                                                            .isEmpty()) {
                                                                                messages.add(response.email_login.msg);
                                                                            }
                                                                            if (response.pass != null
                                                                                    && !response.pass.msg.isEmpty()) {
                                                                                messages.add(response.pass.msg);
                                                                            }

                                                                            dismissRaveProgressDialog();
                                                                            showErrorAlertDialog(messages
                                                                                    .toArray(new String[messages.size()]));
                                                                        }
                                                                    }
                                                                }
                                                            });

                                                }

                                            } else {
                                                // Marks the email as having no account. The signUp
                                                // tap reads this flag to prefill sEmail, and the
                                                // account-validity message appears under the email
                                                // box.
                                                sHasSecondaryEmailError = true;
                                                handler.onFailed(getLocalizedString("BFAccountNotFound").toString());
                                                if (mAccountValidityErrorDialog != null) {
                                                    mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                                                }
                                                updateTextBoxState(0, 2);
                                                dismissRaveProgressDialog();
                                            }
                                        }
                                    }
                                });

                    }
                }
            });
        }

        // Read before the branches because the replay task needs the saved provider name.
        String thirdPartyPluginName = getPluginKeyNameInstance();

        // The branches are checked in order. A started flow with no pending result is handled
        // first; a pending result is replayed only when a provider name was saved; only when
        // neither applies does an authenticated user dismiss the scene.
        if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending) {
            // A third party login was started but no result is pending; after a delay,
            // make the cancel button visible again and reset the login flow flag.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run () {
                    updateCancelButtonVisibility(View.VISIBLE);
                    sLoginFlowInitiated = false;
                }

            }, 4000);
        } else if (sWelcomeSceneNavigationPending && !TextUtils.isEmpty(thirdPartyPluginName)) {
            // Replays the saved completion after 1000 ms with the saved exception.
            // onLoginWidgetCompletion checks the activity state again and clears the pending flag
            // once the activities are resumed.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run () {
                    onLoginWidgetCompletion(thirdPartyPluginName, getExceptionInstance());
                }

            }, 1000);
        } else if (MidaLor.isAuthenticated()) {
        	// If it has made it all the way to here, the user is already RAVE authenticated.
        	// Just dismiss the scene.
        	dismissAll();
		}
    }

    /**
     * Runs once the layout exists. It picks the Google-enabled or Google-disabled container,
     * prefills and configures both fields, and then wires the login widgets and touch overlays,
     * which are looked up in the new views.
     */
    @Override
    public void onSceneViewCreated (ViewGroup rootView) {
        View googleEnabledWidgetContainer = findViewByXMLId("google-enabled");
        View googleDisabledWidgetContainer = findViewByXMLId("google-disabled");

        RaveConnectPlugin gplusPlugin =
                (RaveConnectPlugin) (MidaLor.authenticationManager.getConnectPlugin("Google+"));

        if (googleEnabledWidgetContainer != null) {
            // The two containers get opposite visibility from the same condition, so only one of
            // them shows; isServiceAvailable is called only when HAS_ENABLED_GOOGLE_LOGIN is true.
            googleEnabledWidgetContainer.setVisibility((HAS_ENABLED_GOOGLE_LOGIN && gplusPlugin.isServiceAvailable())
                    ? View.VISIBLE : View.GONE);
        }

        if (googleDisabledWidgetContainer != null) {
            googleDisabledWidgetContainer.setVisibility((HAS_ENABLED_GOOGLE_LOGIN && gplusPlugin.isServiceAvailable())
                    ? View.GONE : View.VISIBLE);
        }

        signInButton = (Button)findViewByXMLId("sign-in-button");
        if (mEmailTextField == null) {
            RaveLog.e(TAG, "No email field with XML ID login-email found");

        } else {
            // Prefill order: first the static sEmail (the constructor argument or the last typed
            // value), then the address saved after the last successful login; otherwise the field
            // is left as laid out.
            if (!TextUtils.isEmpty(sEmail)) {
            	// If an e-mail address was passed to this scene, set the text field to that value
                mEmailTextField.setText(sEmail);
                // this causes the cursor to move to the end of the string so it can change a single character immediately
                mEmailTextField.setSelection(sEmail.length());
            } else {
                // Else check if there is a saved e-mail from the last successful login to RAVE
                String lastEmail = BFIDConnectPlugin.getLastUsedEmailAddress();

                if (!TextUtils.isEmpty(lastEmail)) {
                	// If there is a saved e-mail, then set the text field to that value
                    mEmailTextField.setText(lastEmail);
                    // this causes the cursor to move to the end of the string so it can change a single character immediately
                    mEmailTextField.setSelection(lastEmail.length());
                }
            }

            mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                    // Tab or the Next action moves focus to the password field; returning false
                    // also lets the default handling run.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_TAB)) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT)) {
                        mPasswordTextField.requestFocus();
                    }
                    return false;
                }
            });
            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from replacing the screen with its
            // full-screen text editor.
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        if (mPasswordTextField == null) {
            RaveLog.e(TAG, "No passwword field with XML ID login-password-field found");
        } else {
            // Restores the password cached in onPause.
            if (!TextUtils.isEmpty(sCachedPassword)) {
                mPasswordTextField.setText(sCachedPassword);
                // this causes the cursor to move to the end of the string so it can change a single character immediately
                mPasswordTextField.setSelection(sCachedPassword.length());
            }
            // Make sure the font stays the same after setting the input type
            Typeface typeface = mPasswordTextField.getTypeface();
            mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordTextField.setTypeface(typeface);
            mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                        // Enter or Done clicks the view found as sign-in-button, and Previous
                        // sends focus back to the email field; both return false as well.
                        signInButton.performClick();
                    } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        mEmailTextField.requestFocus();
                    }
                    return false;
                }
            });
            mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        // Hide the help text string.
        View helpTextView = findViewByXMLId("help-text");
        if (helpTextView != null) {
            // INVISIBLE rather than GONE keeps the help text's space in the layout.
            helpTextView.setVisibility(View.INVISIBLE);
        }

        mCallbackDone = false;

        // Done last, because both calls look up views in the newly created layout.
        initializeThirdPartyWidgets();
        registerForTouchOverlayEvents();
        addAutomationSupport();
    }

    @Override
    public void onStart () {

        super.onStart();

        // Each start allows doPostLogin to open the welcome scene once again.
        mPostLoginDone = false;

    }

    /**
     * Handles the onStartUserLogin event.
     * 
     * @param tapName The label reported for the user's tap.
     */
    protected void onStartUserLogin (String tapName) {
        // Marks a third-party login as begun. onResume uses the flag to tell an abandoned flow,
        // which re-shows the cancel button after 4000 ms, from one whose result is pending.
        sLoginFlowInitiated = true;

        getAuthFlowReporting().logUserTap("signInBFG Main", tapName);
    }

    /**
     * Only forwards to the base class.
     */
    @Override
    public void onStop () {

        super.onStop();

    }


}
