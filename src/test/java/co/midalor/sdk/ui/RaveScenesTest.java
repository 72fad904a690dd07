/*
 * Drives the login screens through SceneDriver on the program started by KanjiActivity. It checks
 * that scenes stack over the game, that taps route between them, and that back and dismiss behave.
 * It also covers link and telemetry reporting, progress and alert dialogs, friend-sync toggles and
 * merge decisions. Each test gets a fresh driver in setUp and closes it in tearDown.
 */
package co.midalor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.impl.BigFishMergeDecisionScene;
import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.bfgreporting.MtsEvents;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The login screens' engine, through the program started from KanjiActivity. */
@RunWith(RobolectricTestRunner.class)
public class RaveScenesTest {
    private SceneDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new SceneDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    @Test
    public void signInHomeShowsOverTheGameRoutesTapsAndCancelsOnBackAndDismiss() throws Exception {
        bfgRave.sharedInstance().presentSignIn(driver.start.activity());
        RaveAuthHomeScene home = driver.awaitTop(RaveAuthHomeScene.class);
        ViewGroup content = (ViewGroup) driver.start.activity().findViewById(android.R.id.content);
        // The home scene's view is the last child of the activity's content view, so it is drawn
        // over the game.
        assertSame(home.getView(), content.getChildAt(content.getChildCount() - 1));
        assertTrue(((TextView) home.findViewByXMLId("privacy-statement")).getText().toString().contains("Privacy Policy"));

        driver.tap(home, "handleSignIn");
        RaveLoginScene login = driver.awaitTop(RaveLoginScene.class);
        // Back on the login scene returns to home without reporting a cancel to the game.
        driver.back(login);
        assertSame(home, SceneDriver.top());
        assertFalse(driver.calls.contains("bfgRaveSignInCancelled"));

        driver.tap(home, "dismiss");
        assertNull(SceneDriver.top());
        // Dismissing home removes its view from the content view, and the game then hears the
        // cancel.
        assertEquals(-1, content.indexOfChild(home.getView()));
        assertTrue(driver.awaitCall("bfgRaveSignInCancelled"));
    }

    @Test
    public void signInHomeTermsAndPrivacyLinksOpenTheirPagesAndReportTheTaps() throws Exception {
        // A sample percentage of 100 makes this flow's telemetry always reported.
        com.telvator.bfglib.bfgSettings.set("authFlowReportingSamplePercentage", 100.0);
        bfgRave.sharedInstance().presentSignIn(driver.start.activity());
        RaveAuthHomeScene home = driver.awaitTop(RaveAuthHomeScene.class);
        TextView line = (TextView) home.findViewByXMLId("privacy-statement");
        assertEquals("By signing in you agree to the Terms of Use and the Privacy Policy.", line.getText().toString());
        Spanned text = (Spanned) line.getText();
        List<String> pages = new ArrayList<String>();
        // Each link is clicked and the program is idled, then the startURL extra of the activity
        // it started is read.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(line);
            driver.start.idle();
            pages.add(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("startURL"));
        }
        // Terms come first, then privacy, matching their order in the text.
        assertEquals(Arrays.asList("http://www.gamestudio.com.example/company/terms.html",
                "http://www.gamestudio.com.example/company/privacy.html"), pages);

        driver.tap(home, "dismiss");
        String flow = MtsEvents.await(driver.start, "/telemetry/bfgCustom/v1/", "bfgCustom", "raveAuthFlow").getJSONObject("data").toString();
        // The raveAuthFlow event data records a tap on both links.
        assertTrue(flow.contains("\"hotSpot\":\"tos\"") && flow.contains("\"hotSpot\":\"privacy policy\""));
    }

    @Test
    public void progressShowsItsMessageAndCancelsAndAlertsShowLocalizedText() throws Exception {
        bfgRave.sharedInstance().presentSignIn(driver.start.activity());
        RaveAuthHomeScene home = driver.awaitTop(RaveAuthHomeScene.class);
        final List<String> cancels = new ArrayList<String>();

        MidaLor.getProgress().show("Saving Profile", () -> cancels.add("cancel"));
        driver.start.idle();
        // The progress dialog is the most recently shown scene.
        RaveSceneContext progress = SceneDriver.shown().get(SceneDriver.shown().size() - 1).getSceneContext();
        assertTrue(progress instanceof BigFishProgressDialog);
        assertEquals("Saving Profile", ((TextView) progress.findViewByXMLId("status-label")).getText().toString());
        MidaLor.getProgress().setMessage("Uploading Profile Picture");
        driver.start.idle();
        // The new message appears after the main looper idles.
        assertEquals("Uploading Profile Picture", ((TextView) progress.findViewByXMLId("status-label")).getText().toString());

        home.updateCancelButtonVisibility(View.VISIBLE);
        driver.tap(progress, "cancel");
        assertEquals(1, cancels.size());
        assertTrue(progress.isFinished());
        // Tapping cancel runs the callback once, finishes the dialog, and leaves home on top.
        assertSame(home, SceneDriver.top());

        home.showErrorAlertDialog("BFServerUnavailableStr");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        TextView text = (TextView) org.robolectric.Shadows.shadowOf(alert).getView();
        // The string key resolves to its localized text in the alert.
        assertEquals("The server is unavailable. Please try again later.", text.getText().toString());
    }

    @Test
    public void findFriendsTogglesStartAndStopFriendSync() throws Exception {
        // Contacts must be readable, or the phone book sync cannot start.
        org.robolectric.Shadows.shadowOf(driver.start.activity().getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        new FindFriendsScene(driver.start.activity()).show();
        FindFriendsScene scene = driver.awaitTop(FindFriendsScene.class);
        CheckBox phoneBook = (CheckBox) scene.findViewByXMLId("phone-book-connect-widget");

        driver.tap(scene, "togglePhonebook");
        // Starting the sync completes later, so the test waits for both the manager and the
        // checkbox.
        assertTrue(driver.start.await(() -> MidaLor.contactsManager.isFriendSyncEnabled("Phonebook") && phoneBook.isChecked()));
        driver.tap(scene, "togglePhonebook");
        assertFalse(MidaLor.contactsManager.isFriendSyncEnabled("Phonebook"));
        // Stopping takes effect at once, checked without a wait.
        assertFalse(phoneBook.isChecked());
    }

    @Test
    public void mergeDecisionShowsBothUsersAndAnswersTheListener() throws Exception {
        final List<Boolean> answers = new ArrayList<Boolean>();
        // The first pass taps merge and the second taps cancel, each on a new scene.
        for (String tap : new String[] { "handleMerge", "handleCancel" }) {
            BigFishMergeDecisionScene scene = new BigFishMergeDecisionScene(driver.start.activity());
            scene.setCurrentUser(MidaLor.getCurrentUser());
            scene.setOtherUser(user("Other Player", "other@example.com"));
            scene.setMergeDecisionListener(answers::add);
            scene.show();
            driver.start.idle();
            assertEquals("Other Player", ((TextView) scene.findViewByXMLId("other-user-displayname")).getText().toString());
            assertEquals("other@example.com", ((TextView) scene.findViewByXMLId("other-user-email")).getText().toString());
            // String.valueOf turns a null name into the text null, so the check also holds for a
            // user without a display name.
            assertEquals(String.valueOf(MidaLor.getCurrentUser().getDisplayName()),
                    ((TextView) scene.findViewByXMLId("current-user-displayname")).getText().toString());
            driver.tap(scene, tap);
            assertTrue(scene.isFinished());
        }
        // Merge answered true and cancel answered false, in that order.
        assertEquals(java.util.Arrays.asList(true, false), answers);
    }

    /**
     * The proxy returns the name for getDisplayName, the email for getEmail, false for any boolean
     * method, and null for everything else. A method returning another primitive type would throw
     * when the null is unboxed.
     */
    private static RaveUser user(String name, String email) {
        return (RaveUser) Proxy.newProxyInstance(RaveUser.class.getClassLoader(), new Class<?>[] { RaveUser.class },
                (proxy, method, args) -> method.getName().equals("getDisplayName") ? name
                        : method.getName().equals("getEmail") ? email : method.getReturnType() == boolean.class ? false : null);
    }
}
