/*
 * Opens the help center the way the game does, takes the started bfgHelpCenterActivity intent from
 * the queue and builds the activity with Robolectric. The tests then drive the landing page and
 * the contact form. They fill the four text fields, pick a birth year from a list dialog, attach
 * an image through a chooser result and submit. As these tests use them, item 0 clears the
 * attachment, item 2 attaches an image and item 3 submits. Results are read from ZendeskConfig's
 * provider (created requests and uploads), from bfgSettings and from the fragment manager. The
 * created-request list is shared static state, so tearDown empties it.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterConst;
import com.telvator.bfglib.bfgSettings;
import com.telvator.kanji.BfgLibWrapper;
import com.telvator.kanji.KanjiStart;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

/** The help center from the game's support call: landing page, contact form, its checks. */
@RunWith(RobolectricTestRunner.class)
public class bfgHelpCenterActivityTest {
    private KanjiStart start;
    /**
     * Stays null until openSupport builds the activity, which tearDown checks before running the
     * lifecycle down.
     */
    private ActivityController<bfgHelpCenterActivity> screen;

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            // Walks the activity down through pause, stop and destroy, matching the lifecycle
            // order.
            screen.pause().stop().destroy();
        }
        if (start != null) {
            start.close();
        }
        // ZendeskConfig.INSTANCE outlives the test, so without this the next test's size checks
        // would count this test's requests.
        ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests().clear();
    }

    /** Opens the help center as the game does and returns its screen on the landing page. */
    private bfgHelpCenterActivity openSupport() throws Exception {
        // With no permanent menu key, the action bar shows an overflow button, which tapOnBar
        // opens.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        start = KanjiStart.launch();
        BfgLibWrapper.showSupport();
        start.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities started during launch are skipped, and each skipped intent is removed
        // from the queue.
        while (!bfgHelpCenterActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // setup() runs create, start and resume, so the landing page is in place once the start is
        // idled.
        screen = Robolectric.buildActivity(bfgHelpCenterActivity.class, intent).setup();
        start.idle();
        return screen.get();
    }

    private bfgHelpCenterActivity openContactForm() throws Exception {
        bfgHelpCenterActivity activity = openSupport();
        activity.launchHelpCenterFragment(bfgHelpCenterConst.HELP_CENTER_CONTACT_US, true);
        start.idle();
        return activity;
    }

    /**
     * Each form row is a container holding its own field_entry view, so the row is found first and
     * the entry inside it.
     */
    private static EditText field(Activity activity, int row) {
        return (EditText) activity.findViewById(row).findViewById(R.id.field_entry);
    }

    private void fill(Activity activity, String email) {
        // The birth year is left alone, so a form filled only by this method has no year picked.
        field(activity, R.id.name_field).setText("Ann Player");
        field(activity, R.id.email_field).setText(email);
        field(activity, R.id.subject_field).setText("Lost my gems");
        field(activity, R.id.description_field).setText("They vanished after level 3.");
    }

    /** Opens the overflow button on the screen's action bar, checks that the bar's title reads light, and taps the item of the given id. */
    private static void tapOnBar(Activity activity, int id) {
        // Looks up the platform action bar by its system id name "action_bar" inside the window's
        // decor view.
        Toolbar bar = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        assertTrue(bar.isShown() && bar.showOverflowMenu());
        // The overflow popup is shown through the main looper, so it must be idled before
        // getLatestPopupWindow can return it.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                // A luminance above 0.5 means the title text reads light.
                assertTrue(Color.luminance(((TextView) bar.getChildAt(i)).getCurrentTextColor()) > 0.5f);
            }
        }
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by menu id rather than by position, and every item with that id
            // gets a click.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
    }

    private String submitAndReadAlert(bfgHelpCenterActivity activity) {
        // Calls the handler for item 3 directly instead of going through the bar, then reads the
        // message of the newest dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        start.idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void supportOpensTheLandingPageWhichLeadsToTheContactForm() throws Exception {
        bfgHelpCenterActivity activity = openSupport();
        Button contactUs = null;
        for (android.view.View v : activity.findViewById(android.R.id.content).getTouchables()) {
            // The last touchable Button whose text equals the contact-us string is kept.
            if (v instanceof Button && activity.getString(R.string.help_center_contact_us).contentEquals(((Button) v).getText())) {
                contactUs = (Button) v;
            }
        }
        // The first child of the button's parent is a text label, and a luminance below 0.5 means
        // it is dark.
        assertTrue(Color.luminance(((TextView) ((android.view.ViewGroup) contactUs.getParent()).getChildAt(0)).getCurrentTextColor()) < 0.5f);
        contactUs.performClick();
        start.idle();
        assertNotNull(activity.findViewById(R.id.name_field));
        assertEquals("Name:", ((TextView) activity.findViewById(R.id.name_field).findViewById(R.id.field_label)).getText().toString());
    }

    @Test
    public void aFilledFormWithAnAttachmentCreatesTheRequestSavesTheEmailAndShowsMyRequests() throws Exception {
        bfgHelpCenterActivity activity = openContactForm();
        fill(activity, "Ann@Example.com ");
        field(activity, R.id.birth_year_field).performClick();
        start.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 30 must be 30 years before this year, which means position 0 is the current
        // year.
        picker.getListView().performItemClick(null, 30, 30);
        start.idle();
        int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
        assertEquals(String.valueOf(year), field(activity, R.id.birth_year_field).getText().toString());

        File screenshot = new File(activity.getCacheDir(), "screenshot.png");
        FileOutputStream out = new FileOutputStream(screenshot);
        out.write(new byte[] {1, 2, 3});
        out.close();
        // Item 2 starts a chooser for a result, and the file Uri is handed back as that result.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(screenshot)));
        start.idle();
        // The attached image is uploaded as soon as the chooser result arrives, before anything is
        // submitted.
        assertEquals(1, ZendeskConfig.INSTANCE.provider().uploadProvider().getUploads().size());

        tapOnBar(activity, 3);
        start.idle();
        List<CreateRequest> sent = ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests();
        assertEquals(1, sent.size());
        assertEquals("Lost my gems", sent.get(0).getSubject());
        assertEquals("They vanished after level 3.", sent.get(0).getDescription());
        assertEquals(1, sent.get(0).getAttachments().size());
        boolean named = false;
        for (CustomField f : sent.get(0).getCustomFields()) {
            // The name isn't a request field of its own, so any custom field whose value equals
            // the typed name counts.
            named |= "Ann Player".equals(f.getValue());
        }
        assertTrue(named);
        assertEquals("ann@example.com", bfgSettings.getString("help_center_last_used_email", null));
        // After a successful send the my-requests fragment is present.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(bfgHelpCenterConst.HELP_CENTER_MY_REQUESTS));
    }

    @Test
    public void clearDropsTheAttachedImageSoTheNextRequestCarriesNoUploadToken() throws Exception {
        bfgHelpCenterActivity activity = openContactForm();
        File screenshot = new File(activity.getCacheDir(), "cleared.png");
        FileOutputStream out = new FileOutputStream(screenshot);
        out.write(new byte[] {1, 2, 3});
        out.close();
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(screenshot)));
        start.idle();

        // Item 0 is tapped through the bar, and the form is filled only after that.
        tapOnBar(activity, 0);
        start.idle();
        fill(activity, "ann@example.com");
        field(activity, R.id.birth_year_field).performClick();
        start.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 30, 30);
        start.idle();
        tapOnBar(activity, 3);
        start.idle();
        List<CreateRequest> sent = ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests();
        assertEquals(1, sent.size());
        // The cleared image leaves no attachment on the request.
        assertTrue(sent.get(0).getAttachments().isEmpty());
    }

    @Test
    public void offlineEmptyBadEmailAndUnderThirteenEachShowTheirMessageAndSendNothing() throws Exception {
        bfgHelpCenterActivity activity = openContactForm();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so connectivity can be put back after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();

        fill(activity, "ann@example.com");
        // A null active network is what makes the form report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.no_connection), submitAndReadAlert(activity));
        shadowOf(cm).setActiveNetworkInfo(online);

        // A subject made only of spaces counts as empty.
        field(activity, R.id.subject_field).setText("  ");
        assertEquals(activity.getString(R.string.empty_field_error_dialogue), submitAndReadAlert(activity));

        // fill rewrites all four fields, which also puts back the subject blanked above.
        fill(activity, "ann.example.com");
        assertEquals(activity.getString(R.string.invalid_email_warning), submitAndReadAlert(activity));

        // No birth year picked: this year, an age of 0. The form is cleared and left.
        fill(activity, "ann@example.com");
        assertEquals(activity.getString(R.string.coppa_failure_dialogue), submitAndReadAlert(activity));
        ShadowDialog.getLatestDialog().dismiss();
        start.idle();
        // None of the four rejected submissions created a request.
        assertEquals(0, ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests().size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(bfgHelpCenterConst.HELP_CENTER_LANDING_PAGE));
    }
}
