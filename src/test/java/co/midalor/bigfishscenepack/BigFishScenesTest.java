/*
 * Drives the sign-in, sign-up, password reset, profile, sign-out and cross-app login scenes under
 * Robolectric through a SceneDriver. The driver gives the running activity, an account server that
 * logs each request by path, and a record of the delegate calls the game receives. Each test
 * prepares the server over HTTP, taps scene handlers by name, then checks the scene on top,
 * MidaLor's login state and the logged requests. setUp makes a new driver for each test and
 * tearDown closes it.
 */
package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveForgotPasswordScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.SceneDriver;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.kanji.BfgLibWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.StandInServer;

/** The login screens and the account server client, through the program started from KanjiActivity. */
@RunWith(RobolectricTestRunner.class)
public class BigFishScenesTest {
    /**
     * account() creates this pair and signIn types the same pair, so a change here affects both
     * sides.
     */
    private static final String EMAIL = "player@example.com";
    private static final String PASSWORD = "secret1";
    /**
     * Recreated for each test. Its start member supplies the activity, the server and the await
     * polling helper.
     */
    private SceneDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new SceneDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    /** An account the account server knows, made as another device would. */
    private void account() throws Exception {
        // Registers the account straight on the server's sign-up endpoint, without any scene. As a
        // result, a test that calls account() already has one /api/rave/signup request logged.
        HttpURLConnection post = (HttpURLConnection) new URL(driver.start.server.url() + "/api/rave/signup").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(new JSONObject().put("email", EMAIL).put("pass", PASSWORD).toString().getBytes("UTF-8"));
        }
        // Fails the test here if the server refused the account, rather than later at sign-in.
        assertEquals(200, post.getResponseCode());
    }

    private RaveLoginScene openLogin() throws Exception {
        // presentSignIn opens the auth home scene. awaitTop waits until a scene of the given class
        // is on top and returns it.
        bfgRave.sharedInstance().presentSignIn(driver.start.activity());
        driver.tap(driver.awaitTop(RaveAuthHomeScene.class), "handleSignIn");
        return driver.awaitTop(RaveLoginScene.class);
    }

    private void signIn() throws Exception {
        RaveLoginScene login = openLogin();
        driver.type(login, "login-email-field", EMAIL);
        driver.type(login, "login-password-field", PASSWORD);
        // The sign-in only counts as done after the welcome scene is dismissed with handleContinue
        // and the game has received bfgRaveSignInSucceeded.
        driver.tap(login, "loginWithEmail");
        driver.tap(driver.awaitTop(RaveWelcomeScene.class), "handleContinue");
        assertTrue(driver.awaitCall("bfgRaveSignInSucceeded"));
    }

    private static boolean shown(co.midalor.sdk.RaveSceneContext scene, String xmlId) {
        // Throws NullPointerException if the layout has no view with this id, which fails the test
        // at the call.
        return scene.findViewByXMLId(xmlId).getVisibility() == View.VISIBLE;
    }

    private String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown or the latest one is closed. Otherwise the
        // dialog's view is cast to TextView, so a dialog with another kind of view throws
        // ClassCastException.
        return alert == null || !alert.isShowing() ? null : ((TextView) Shadows.shadowOf(alert).getView()).getText().toString();
    }

    @Test
    public void signInWithEmailLogsInWelcomesAndReportsTheFlow() throws Exception {
        // The flow report is sampled; the game's setting lets every one through.
        com.telvator.bfglib.bfgSettings.set("authFlowReportingSamplePercentage", 100.0);
        account();
        signIn();
        assertTrue(MidaLor.isAuthenticated());
        // The sign-in posts the email as the form field email_login, and get(0) is the first
        // request logged on that path.
        assertEquals(EMAIL, driver.start.server.requests("/sallig/signin/post").get(0).param("email_login"));
        // Requiring exactly 1 also catches a duplicated authentication call, not just a missing
        // one.
        assertEquals(1, driver.start.server.requests("/auth/telvator").size());
        // Every scene is closed once the flow ends.
        assertNull(SceneDriver.top());
        // The flow report goes out later, so the test polls the requests logged under "/" until
        // one body names raveAuthFlow.
        assertTrue(driver.start.await(() -> {
            for (StandInServer.Request r : driver.start.server.requests("/")) {
                if (r.body.contains("raveAuthFlow")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void signInChecksTheFieldsAndShowsTheServersMessage() throws Exception {
        // The account exists, so the wrong password is later refused by the server rather than
        // treated as an unknown email.
        account();
        RaveLoginScene login = openLogin();
        driver.type(login, "login-email-field", "not an email");
        driver.type(login, "login-password-field", "");
        driver.tap(login, "loginWithEmail");
        // One tap raises both local errors: one for the malformed email and one for the empty
        // password.
        assertTrue(shown(login, "primary-email-error"));
        assertTrue(shown(login, "primary-password-error"));
        // No request was logged under /sallig, so the field checks stopped the sign-in before
        // anything was sent.
        assertTrue(driver.start.server.requests("/sallig").isEmpty());

        driver.type(login, "login-email-field", EMAIL);
        driver.type(login, "login-password-field", "wrong12");
        driver.tap(login, "loginWithEmail");
        // The server's refusal arrives later as an alert. alertText stays null until the alert
        // shows, so await keeps polling.
        assertTrue(driver.start.await(() -> "Wrong password".equals(alertText())));
        assertFalse(MidaLor.isAuthenticated());
    }

    @Test
    public void signInWithAnEmailThatHasNoAccountEndsTheLoginWithAnError() throws Exception {
        // This test does not call account(), so the server has no user for this email.
        RaveLoginScene login = openLogin();
        driver.type(login, "login-email-field", "nobody@example.com");
        driver.type(login, "login-password-field", PASSWORD);
        driver.tap(login, "loginWithEmail");
        // The server's answer uses the secondary email label, not the primary one that the local
        // format check uses.
        assertTrue(driver.start.await(() -> shown(login, "secondary-email-error")));
        assertTrue(driver.start.await(() -> {
            // driver.calls is locked while it is streamed, because delegate calls can be recorded
            // from another thread at the same time.
            synchronized (driver.calls) {
                // startsWith matches the call whatever text follows its name.
                return driver.calls.stream().anyMatch(call -> call.startsWith("bfgRaveUserLoginError"));
            }
        }));
        assertFalse(MidaLor.isAuthenticated());
    }

    @Test
    public void connectingABigFishAccountFromItsSceneClosesTheScene() throws Exception {
        account();
        // Starts the connect flow directly through MidaLor's authentication manager with an empty
        // callback. The test then watches the scene and the server instead of the callback.
        MidaLor.authenticationManager.connectTo("BigFish", e -> { });
        ConnectThirdPartyScene connect = driver.awaitTop(ConnectThirdPartyScene.class);
        driver.type(connect, "login-email-field", EMAIL);
        driver.type(connect, "login-password-field", PASSWORD);
        driver.tap(connect, "loginWithEmail");
        // isFinished turning true shows the scene closed itself after connecting.
        assertTrue(driver.start.await(connect::isFinished));
        assertEquals(1, driver.start.server.requests("/auth/telvator").size());
    }

    /**
     * Fills and submits the sign-up form. The age box is set directly on the CheckBox and the
     * newsletter box is left alone, so the way the scene was opened decides the optIn value the
     * server receives.
     */
    private RaveSignUpEmailScene fillSignUp(RaveSignUpEmailScene scene) {
        driver.type(scene, "login-email-field", "new@example.com");
        driver.type(scene, "login-password-field", PASSWORD);
        ((CheckBox) scene.findViewByXMLId("age-check")).setChecked(true);
        driver.tap(scene, "signUp");
        return scene;
    }

    @Test
    public void registerCreatesTheAccountLogsInAndReportsTheAgeCheck() throws Exception {
        bfgRave.sharedInstance().presentSignIn(driver.start.activity());
        driver.tap(driver.awaitTop(RaveAuthHomeScene.class), "handleSignUp");
        fillSignUp(driver.awaitTop(RaveSignUpEmailScene.class));
        driver.tap(driver.awaitTop(RaveWelcomeScene.class), "handleContinue");

        assertTrue(driver.awaitCall("bfgRaveSignInSucceeded"));
        // The age check reaches the game as its own delegate call, carrying true because
        // fillSignUp ticked the box.
        assertTrue(driver.calls.contains("bfgRaveSignInCOPPAResult true"));
        assertTrue(MidaLor.isAuthenticated());
        // This test skips account(), so get(0) is the scene's own sign-up request and not one made
        // over HTTP.
        JSONObject ask = driver.start.server.requests("/api/rave/signup").get(0).json();
        assertEquals("new@example.com", ask.getString("email"));
        // The newsletter box was never ticked, so the server receives "no".
        assertEquals("no", ask.getString("optIn"));
    }

    @Test
    public void newsletterFromTheEngineSignsUpAndSetsTheFlag() throws Exception {
        // Opened from the engine side rather than the auth home. Here the newsletter box is hidden
        // and the sign-up counts as opting in.
        BfgLibWrapper.showSplashNewsletter();
        RaveSignUpEmailScene scene = driver.awaitTop(RaveSignUpEmailScene.class);
        assertFalse(shown(scene, "newsletter-check"));
        fillSignUp(scene);
        driver.tap(driver.awaitTop(RaveWelcomeScene.class), "handleContinue");

        assertTrue(driver.awaitCall("bfgRaveSignInSucceeded"));
        assertTrue(bfgRave.sharedInstance().getNewsletterSignedUp());
        // The plain sign-up above uses the same fillSignUp and sends "no", so this "yes" comes
        // only from the way the scene was opened.
        assertEquals("yes", driver.start.server.requests("/api/rave/signup").get(0).json().getString("optIn"));
    }

    @Test
    public void forgotPasswordSendsTheRequestShowsItWasSentAndReturnsTheEmail() throws Exception {
        account();
        RaveLoginScene login = openLogin();
        // The login email is cleared before Forgot is tapped, so the email checked at the end can
        // only have come from the forgot scene.
        driver.type(login, "login-email-field", "");
        driver.tap(login, "handleForgot");
        RaveForgotPasswordScene forgot = driver.awaitTop(RaveForgotPasswordScene.class);
        driver.type(forgot, "login-email-field", EMAIL);
        driver.tap(forgot, "sendEmail");
        assertTrue(driver.start.await(() -> shown(forgot, "email-sent-panel")));
        // The reset posts the email as the form field email_forgot.
        assertEquals(EMAIL, driver.start.server.requests("/sallig/forgotpass/post").get(0).param("email_forgot"));

        driver.tap(forgot, "handleDone");
        // handleDone returns to the same login scene instance and fills its email field with the
        // address typed in the forgot scene.
        assertEquals(login, SceneDriver.top());
        assertEquals(EMAIL, ((TextView) login.findViewByXMLId("login-email-field")).getText().toString());
    }

    @Test
    public void signInWithFacebookLogsInAndWelcomes() throws Exception {
        bfgRave.sharedInstance().presentSignIn(driver.start.activity());
        RaveAuthHomeScene home = driver.awaitTop(RaveAuthHomeScene.class);
        // Clicks the widget's view by its XML id instead of calling a handler by name through
        // driver.tap.
        home.findViewByXMLId("sign-in-with-facebook-widget-google-disabled").performClick();
        driver.tap(driver.awaitTop(RaveWelcomeScene.class), "handleContinue");

        assertTrue(driver.awaitCall("bfgRaveSignInSucceeded"));
        assertTrue(MidaLor.isAuthenticated());
        // One request to /auth/facebook shows the social sign-in reached the server.
        assertEquals(1, driver.start.server.requests("/auth/facebook").size());
    }

    @Test
    public void profileShowsTheEmailAndChangesTheDisplayName() throws Exception {
        account();
        signIn();
        bfgRave.sharedInstance().presentProfile(driver.start.activity());
        RaveAccountInfoScene profile = driver.awaitTop(RaveAccountInfoScene.class);
        // The email label is filled only after the scene opens, so the test waits for it.
        assertTrue(driver.start.await(() -> EMAIL.equals(((TextView) profile.findViewByXMLId("email-address-label")).getText().toString())));

        // The profile's name field reuses the login-email-field id. "abc" is rejected locally and
        // shown on the same primary error label as on the login scene.
        driver.type(profile, "login-email-field", "abc");
        driver.tap(profile, "handleSave");
        assertTrue(shown(profile, "primary-email-error"));

        // A tap on the picture picks a photo through the proxy activity, which hands back its result.
        profile.findViewByXMLId("profile-picture-widget").performClick();
        // getNextStartedActivity returns the Intent the click started, and its component must be
        // the proxy activity.
        android.content.Intent pick = Shadows.shadowOf(driver.start.activity()).getNextStartedActivity();
        assertEquals(co.midalor.sdk.ui.RaveSceneProxyActivity.class.getName(), pick.getComponent().getClassName());
        java.io.File photo = new java.io.File(driver.start.activity().getCacheDir(), "picked.jpg");
        // A five-byte file in the cache directory serves as the picked photo.
        java.nio.file.Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        // Returns the proxy's request code with RESULT_OK and the file's Uri, as a finished pick
        // would. The 0 is only the default used when the extra is missing.
        co.midalor.sdk.RaveSceneContext.dispatchProxyResult(pick.getIntExtra(co.midalor.sdk.ui.RaveSceneProxyActivity.EXTRA_REQUEST_CODE, 0),
                android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));

        // A name that passes the local check, so this handleSave goes on to the server.
        driver.type(profile, "login-email-field", "New Name");
        driver.tap(profile, "handleSave");
        assertTrue(driver.awaitCall("bfgRaveProfileSucceeded"));
        assertTrue(driver.calls.contains("bfgRaveChangeDisplayNameDidSucceed"));
        assertEquals("New Name", MidaLor.getCurrentUser().getDisplayName());
        // The picked photo was uploaded once to /me/profile_image.
        assertEquals(1, driver.start.server.requests("/me/profile_image").size());
    }

    @Test
    public void profileAskedForAsAGuestOpensAfterTheSignIn() throws Exception {
        account();
        // Asked while signed out, so the profile waits behind the sign-in home.
        bfgRave.sharedInstance().presentProfile(driver.start.activity());
        // The sign-in home is up, so signIn's own presentSignIn does nothing and the taps go to it.
        signIn();
        // The profile scene opens by itself once the sign-in finishes, with no second
        // presentProfile call.
        RaveAccountInfoScene profile = driver.awaitTop(RaveAccountInfoScene.class);
        assertTrue(driver.start.await(() -> EMAIL.equals(((TextView) profile.findViewByXMLId("email-address-label")).getText().toString())));
    }

    @Test
    public void signOutAsksAndLogsOutOnlyOnYes() throws Exception {
        account();
        signIn();
        bfgRave.sharedInstance().logoutCurrentUserWithScene(driver.start.activity());
        // Cancel closes the scene and leaves the user signed in, as the next two checks confirm.
        driver.tap(driver.awaitTop(RaveSignOutScene.class), "handleCancel");
        assertNull(SceneDriver.top());
        assertTrue(MidaLor.isAuthenticated());

        bfgRave.sharedInstance().logoutCurrentUserWithScene(driver.start.activity());
        driver.tap(driver.awaitTop(RaveSignOutScene.class), "handleSignOut");
        assertTrue(driver.awaitCall("bfgRaveUserDidLogout"));
        assertFalse(MidaLor.isAuthenticated());
    }

    @Test
    public void welcomeToastGreetsTheSignedInUser() throws Exception {
        account();
        signIn();
        // What a cold start does for a signed-in user.
        com.telvator.bfglib.bfgAuthFlow.WelcomeToast.showIfLoggedIn(driver.start.activity());
        // The welcome toast is an AlertDialog. The test waits until the latest dialog is showing
        // and contains the user-name view.
        assertTrue(driver.start.await(() -> {
            AlertDialog toast = ShadowAlertDialog.getLatestAlertDialog();
            return toast != null && toast.isShowing() && toast.findViewById(com.telvator.bfglib.R.id.af_welcome_user_name) != null;
        }));
        AlertDialog toast = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome!", ((TextView) toast.findViewById(com.telvator.bfglib.R.id.af_welcome_welcome_label)).getText().toString());
        assertEquals(MidaLor.getCurrentUser().getDisplayName(),
                ((TextView) toast.findViewById(com.telvator.bfglib.R.id.af_welcome_user_name)).getText().toString());
    }

    @Test
    public void crossAppLoginLogsInWithTheSharedLogin() throws Exception {
        account();
        signIn();
        // First call while signed in. After logOut, MidaLor still has a current user but is no
        // longer authenticated.
        bfgRave.sharedInstance().performCrossAppLogin(driver.start.activity());
        MidaLor.logOut();
        assertTrue(driver.start.await(() -> !MidaLor.isAuthenticated() && MidaLor.getCurrentUser() != null));

        // The second call signs the user back in without any scene, and the delegate then receives
        // bfgRaveUserDidLogin with cal=true.
        bfgRave.sharedInstance().performCrossAppLogin(driver.start.activity());
        assertTrue(driver.start.await(() -> MidaLor.isAuthenticated()));
        assertTrue(driver.awaitCall("bfgRaveUserDidLogin cal=true"));
    }
}
