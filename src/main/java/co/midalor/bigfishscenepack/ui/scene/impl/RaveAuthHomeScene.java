package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * Rave Authentication scene class.
 */
public class RaveAuthHomeScene extends ModalWindowScene {

    /**
     * Tag used for logging.
     */
    private static final String TAG = RaveAuthHomeScene.class.getSimpleName();

    /**
     * Scene name to be used when reporting events fired from this Scene.
     */
    private static final String SCENE_NAME = "RaveAuthHomeScene";

    /**
     * Name of the CSS resource file linked to this scene.
     */
    private static final String CSS_RESOURCE_FILE_NAME = "AuthHomeScene.css";

    /**
     * Name of the XML resource file linked to this scene.
     */
    private static final String XML_RESOURCE_FILE_NAME = "AuthHomeScene.xml";

    /**
     * ID of the "LogInWithEmail" event (fired from this scene)
     */
    private static final String BFG_LOGIN_WITH_EMAIL_EVENT = "handleSignIn";

    /**
     * ID of the "RegisterWithEmail" event (fired from this scene)
     */
    private static final String BFG_REGISTER_WITH_EMAIL_EVENT = "handleSignUp";

    /**
     * Static Flag to hold Welcome Scene Navigation state.
     */
    private static boolean sWelcomeSceneNavigationPending = false;

    /**
     * This one value is both the reporting key in doPostLogin and the connect plugin key passed to
     * getConnectPlugin for logOut.
     */
    private static final String PROVIDER_BIG_FISH = "BigFish";

    /**
     * Static flag to indicate whether a login flow has been initiated
     * by the procedural sign in button.
     */
    private static boolean sLoginFlowInitiated = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the scene, so every
     * delayed runnable below runs on that thread. The constructor therefore has to run on a thread
     * that has a Looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * This guard makes doPostLogin show the welcome scene at most once per start. onStart and
     * invalidStateExitToWelcome are the only places that reset it.
     */
    private boolean mPostLoginDone = false;

    /**
     * Constructor method.
     *
     * @param activity Activity on top of which this scene is being created.
     */
    public RaveAuthHomeScene(Activity activity) {
        super(activity);

        // Tap listeners are registered here, once per scene instance. The view-dependent setup
        // waits for onSceneViewCreated.
        initializeEventListeners();
    }

    /**
     * Get the name of the CSS resource file to be linked for this scene.
     *
     * @return The CSS resource file name.
     */
    @Override
    protected String getCSSResourceFileName()  {
        return CSS_RESOURCE_FILE_NAME;
    }

    /**
     * Get the name of the XML resource file to be inflated for this scene.
     *
     * @return The XML resource file name.
     */
    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }

    /**
     * Called when the scene is resumed; continues any pending login flow.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The links are bound again on every resume, each time with the current localized text.
        interceptTosPrivacy("privacy-statement", Html.fromHtml(getLocalizedString("BFTermsAndPrivacy")));
        final String pluginKeyName = getPluginKeyNameInstance();
        //When Final Auth Scene is not pending,
        // the login flow is no longer in progress: show Cancel Button
        if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending) {
            // A third-party login was started from a touch overlay, and no navigation is pending.
            // After 4000 ms the Cancel button is shown again and the flag is cleared, so the next
            // resume skips this branch.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCancelButtonVisibility(View.VISIBLE);
                    sLoginFlowInitiated = false;
                }
            }, 4000L);
        } else {
            // Login completed while activities were paused:
            // restart Scene Navigation now that the Activity is available
            if (sWelcomeSceneNavigationPending &&
                    !TextUtils.isEmpty(pluginKeyName)) {
                // This replays a login that finished while activities were paused, after 1000 ms.
                // onLoginWidgetCompletion checks the resumed state again, so if activities are
                // still not resumed, the result is saved again rather than lost.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null saved exception is treated as a successful login and leads to the
                        // welcome scene.
                        onLoginWidgetCompletion(pluginKeyName, getExceptionInstance());
                    }

                }, 1000L);
            } else {
                // already authenticated: close the authentication flow
                if (MidaLor.isAuthenticated()) {
                    // This is reached only when no login flow or pending navigation applies. An
                    // already authenticated user gets no sign-in choices.
                    dismissAll();
                }
            }
        }
    }

    private void addAutomationSupport() {
    }


    @Override
    public void onSceneViewCreated(final ViewGroup parent) {
        View googleEnabledWidgetContainer = findViewByXMLId("google-enabled");
        View googleDisabledWidgetContainer = findViewByXMLId("google-disabled");
        RaveConnectPlugin googlePlugin = (RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("Google+");
        if (googleEnabledWidgetContainer != null) {
            // The two visibility conditions are exact negations of each other, so exactly one of
            // the two containers is visible. Because of short-circuiting, isServiceAvailable is
            // called only when Google login is enabled.
            googleEnabledWidgetContainer.setVisibility((HAS_ENABLED_GOOGLE_LOGIN && googlePlugin.isServiceAvailable()) ?
                                                           View.VISIBLE : View.GONE);
        }

        if (googleDisabledWidgetContainer != null) {
            googleDisabledWidgetContainer.setVisibility((!HAS_ENABLED_GOOGLE_LOGIN || !googlePlugin.isServiceAvailable()) ?
                                                            View.VISIBLE : View.GONE);
        }

        initializeThirdPartyWidgets();
        registerForTouchOverlayEvents();
        addAutomationSupport();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start allows one new welcome scene.
        mPostLoginDone = false;
    }

    private void doPostLogin(final String providerName) {
        if (!mPostLoginDone) {
            // report which welcome scene is shown for the provider name
            // supplied
            switch (providerName) {
                case "Facebook":
                    getAuthFlowReporting().logSceneShown("FB welcome");
                    break;
                case "Google+":
                    getAuthFlowReporting().logSceneShown("Google welcome");
                    break;
                case PROVIDER_BIG_FISH:
                    getAuthFlowReporting().logSceneShown("joinBFG welcome");
                    break;
            }
            RaveWelcomeScene welcomeScene = new RaveWelcomeScene(getActivity());
            // Completion goes through the default listener that the email scenes also use.
            welcomeScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
            welcomeScene.show();

            mPostLoginDone = true;
        }
    }

    private void initializeThirdPartyWidgets() {
        // Initialize the Facebook connector and listen for the login completion event, so we can step
        // into the rest of the account wizard.
        FacebookLoginWidgetBuilder facebookLoginWidget;
        // The Facebook widget is looked up under a different ID depending on whether Google login
        // is enabled and Play Services pass. Only the widget for that case gets a completion
        // listener.
        if (HAS_ENABLED_GOOGLE_LOGIN && bfgUtils.checkPlayServices(bfgManager.getParentViewController())) { // Google Login Enabled
            facebookLoginWidget = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-enabled",
                    FacebookLoginWidgetBuilder.class);
        } else { // Google Login Disabled
            facebookLoginWidget = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget-google-disabled",
                    FacebookLoginWidgetBuilder.class);
        }
        if (null != facebookLoginWidget) {
            facebookLoginWidget.setCompletionListener(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException e) {
                    // The flag is cleared before the result is handled, so the delayed
                    // Cancel-button path in onResume does not apply to a login that already
                    // completed.
                    sLoginFlowInitiated = false;
                    onLoginWidgetCompletion("Facebook", e);
                }
            });
        } else {
            bfgLog.w(TAG,
                    "Facebook login widget not found. Unable to authenticate " +
                            "using a Facebook account.");
        }

        // Initialize the Google+ connector and listen for the login completion event, so we can step
        // into the rest of the account wizard.
        final GplusLoginWidgetBuilder gplusLoginLoginWidget = (GplusLoginWidgetBuilder) findWidgetById("sign-in-with-gplus-widget",
                GplusLoginWidgetBuilder.class);
        if (null != gplusLoginLoginWidget) {
            gplusLoginLoginWidget.setCompletionListener(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException e) {
                    sLoginFlowInitiated = false;
                    onLoginWidgetCompletion("Google+", e);
                }
            });
        } else {
            bfgLog.w(TAG,
                    "Google login widget not found. Unable to authenticate " +
                            "using a Google account.");
        }
    }

    private void interceptTosPrivacy(String componentId, CharSequence text) {
        TextView privacyComponent = (TextView) findViewByXMLId(componentId);
        if (privacyComponent != null) {
            HtmlTextView.prepareTextView(privacyComponent, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View textView, String url) {
                    if (url != null) {
                        String urlPath = Uri.parse(url).getPath();

                        // only the paths of these links are compared
                        String privacyPath = Uri.parse("http://www.games.example/company/privacy.html").getPath();
                        String termsPath = Uri.parse("http://www.games.example/company/terms.html").getPath();

                        if (urlPath.equalsIgnoreCase(privacyPath)) {
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "privacy policy");
                            bfgManager.sharedInstance().showPrivacy();
                            // Returning true reports the tap as handled. Any other link, or a null
                            // URL, returns false.
                            return true;
                        }
                        else if (urlPath.equalsIgnoreCase(termsPath)) {
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "tos");
                            bfgManager.sharedInstance().showTerms();
                            return true;
                        }
                    }
                    return false;
                }
            }, text);
        }
    }

    /**
     * Callback for the login widget's completion mechanism.
     *
     * @param pluginKeyName Key name of the plugin used to log in.
     * @param e RaveException object if an error occurred, null otherwise.
     */
    private void onLoginWidgetCompletion(final String pluginKeyName, final RaveException e) {
        //Use Static Flag for Authenticated Final Scene Management of Activities States
        //If Activities are not in the onResume State (Resume State - Interactive Activity Life-cycle State)
        //save the Authentication Results for the Authenticated Plugin and navigate later
        if (!bfgManagerInternal.activitiesStateResumed()) {
            // Activities are not resumed, so no scene can be shown yet. The plugin key and error
            // are saved, and onResume replays them once the activity is back.
            sWelcomeSceneNavigationPending = true;
            saveRaveInstanceState(pluginKeyName,e);
        } else {
            // The flag is cleared before the result is handled, so a later onResume does not
            // replay the same login.
            sWelcomeSceneNavigationPending = false;

            if (e == null)  {
                doPostLogin(pluginKeyName);
            }
            else {
                if (e instanceof RaveNoNetworkException) {
                    // The no-network dialog is posted, so it appears on a later pass of the
                    // Handler's thread. The configuration error dialog below is shown right away.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
                        }
                    });
                } else if (e instanceof RaveCanceledException) {
                    // The user canceled the login; nothing to do.
                } else if (e instanceof RavePluginConfigurationException) {
                    showErrorAlertDialog(e.getLocalizedMessage());
                } else {
                    // Only these two error codes get a dialog; any other error closes the flow
                    // with no message. Whether or not OK is tapped, dismissing the dialog logs out
                    // the BigFish plugin and still goes on to the welcome scene for the provider
                    // that was used.
                    if (e.getErrorCode() == 442 || e.getErrorCode() == 445) {
                        showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                            @Override
                            public void onDismiss(boolean userTappedOnOkButton) {
                                // The busy state is cleared before logging out and moving on, so
                                // the next scene is not left blocked.
                                setSceneIsBusy(false);
                                ((RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH)).logOut();
                                doPostLogin(pluginKeyName);
                            }
                        }, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
                    }
                }
            }
        }
    }

    private void initializeEventListeners() {
        addOnTapListener(BFG_REGISTER_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG,
                            "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");

                    // Abort the authentication flow and move the user to the welcome scene.
                    invalidStateExitToWelcome();
                } else {
                    // The tap is reported only when the user is not authenticated. The
                    // already-authenticated path logs an error instead.
                    getAuthFlowReporting().logUserTap("authStart",  "register with email");
                    RaveSignUpEmailScene emailScene;
                    try {
                        emailScene = new RaveSignUpEmailScene(getActivity(), null);
                        emailScene.setSceneCompleteListener(getDefaultSceneCompleteListener());

                        getAuthFlowReporting().logSceneShown("joinBFG Main");
                        emailScene.show();
                    } catch (RaveAlreadyAuthenticatedException e) {
                        bfgLog.e(TAG,
                                "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");

                        // Abort the authentication flow and move the user to the welcome scene.
                        invalidStateExitToWelcome();
                    } catch (Exception e) {
                        // Creating the scene can fail with RaveAlreadyAuthenticatedException
                        // inside another exception. That case takes the same exit to the welcome
                        // scene as the direct catch above it.
                        if (isRaveAlreadyAuthenticatedCause(e)) {
                            bfgLog.e(TAG,
                                    "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");

                            // Abort the authentication flow and move the user to the welcome scene.
                            invalidStateExitToWelcome();
                        } else {
                            // This fallback text is logged when the exception has no message or an
                            // empty one.
                            String message = "An Unexpected error occurred while authenticating user";
                            if (!TextUtils.isEmpty(e.getMessage())) {
                                message = e.getMessage();
                            }

                            bfgLog.e(TAG, message);
                        }
                    }
                }
            }
        });

        /** Login with email button tap event is handled here. **/
        addOnTapListener(BFG_LOGIN_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check if a user is already authenticated before showing the login form.
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG,
                            "RaveAlreadyAuthenticatedException: Access denied to Login scene.");

                    // Abort the authentication flow and move the user to the welcome scene.
                    invalidStateExitToWelcome();
                } else {
                    // The tap is reported only when the user is not authenticated. The
                    // already-authenticated path logs an error instead.
                    getAuthFlowReporting().logUserTap("authStart", "log in with email");
                    RaveLoginScene loginScene;
                    try {
                        loginScene = new RaveLoginScene(getActivity());
                        loginScene.setSceneCompleteListener(getDefaultSceneCompleteListener());

                        getAuthFlowReporting().logSceneShown("signInBFG Main");
                        loginScene.show();
                    } catch (RaveAlreadyAuthenticatedException e) {
                        bfgLog.w(TAG,
                                "User is already authenticated. Access denied to Login scene");
                        // Abort the authentication flow and move the user to the welcome scene.
                        invalidStateExitToWelcome();
                    } catch (Exception e) {
                        if (isRaveAlreadyAuthenticatedCause(e)) {
                            bfgLog.w(TAG,
                                    "User is already authenticated. Access denied to Login scene");
                            // Abort the authentication flow and move the user to the welcome scene.
                            invalidStateExitToWelcome();
                        } else {
                            String message = "An Unexpected error occurred while authenticating user";
                            if (!TextUtils.isEmpty(e.getMessage())) {
                                message = e.getMessage();
                            }

                            bfgLog.e(TAG, message);
                        }
                    }
                }
            }
        });
    }

    /**
     * mPostLoginDone is reset first, so the welcome scene is shown even if one was already shown
     * during this start. Plugin names are matched ignoring case, for example "BIG_FISH" maps to
     * PROVIDER_BIG_FISH. An empty name or any other name closes the whole flow instead.
     */
    private void invalidStateExitToWelcome() {
        mPostLoginDone = false;
        setSceneIsBusy(false);
        // get the current authenticated plugin and load the same welcome screen as if the user who authenticated.
        final String activeAuthenticatedPlugin = bfgRave.sharedInstance().getCurrentAuthenticatedPlugin();
        if(!TextUtils.isEmpty(activeAuthenticatedPlugin)) {
            if (activeAuthenticatedPlugin.equalsIgnoreCase("facebook")) {
                doPostLogin("Facebook");
            } else if (activeAuthenticatedPlugin.equalsIgnoreCase("google")) {
                doPostLogin("Google+");
            } else if (activeAuthenticatedPlugin.equalsIgnoreCase("big_fish")) {
                doPostLogin(PROVIDER_BIG_FISH);
            } else {
                bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
                // Dismissing if current authenticated user was a Guest or a user who didn't authenticate using any of the above plugins.
                dismissAll();
            }
        } else {
            bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
            // Dismissing if current authenticated user was a Guest or a user who didn't authenticate using any of the above plugins.
            dismissAll();
        }
    }

    /**
     * This sets the flag that onResume reads to decide whether to bring back the Cancel button
     * after a third-party login.
     */
    private void onStartUserLogin(String label) {
        sLoginFlowInitiated = true;
        getAuthFlowReporting().logUserTap("authStart", label);
    }

    private void registerForTouchOverlayEvents() {
        View googleEnabledTouch = findViewByXMLId("reportingGoogleTouchOverlay");
        if (googleEnabledTouch != null) {
            googleEnabledTouch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onStartUserLogin("sign in with Google");
                    // Returning false leaves the touch unconsumed, so it still reaches the login
                    // widget under the overlay. The overlay only records the tap.
                    return false;
                }
            });
        }

        View googleEnabledFBTouch = findViewByXMLId("reportingGoogleEnabledFBTouchOverlay");
        if (googleEnabledFBTouch != null) {
            googleEnabledFBTouch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onStartUserLogin("sign in FB");
                    return false;
                }
            });
        }

        View googleDisabledFBTouch = findViewByXMLId("reportingGoogleDisabledFBTouchOverlay");
        if (googleDisabledFBTouch != null) {
            googleDisabledFBTouch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onStartUserLogin("sign in FB");
                    return false;
                }
            });
        }
    }

}
