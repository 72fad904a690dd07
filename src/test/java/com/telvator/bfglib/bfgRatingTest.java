/*
 * Robolectric tests of the rating prompt, reached either through the wrapper's rate menu call or
 * through a significant event. Each test waits for review_url to be set before it asks for the
 * prompt. The "no" path leads through the survey and a thank-you dialog, and the survey's answers
 * must reach the server when the game stops. The "yes" path opens the store page, and in both
 * cases the prompt must not come back. A third test keeps the prompt up across a trip to the
 * background and checks the game stays paused until the prompt closes.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvator.kanji.BfgLibWrapper;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Pattern;

import standin.StandInServer;

/** The rating prompt, its survey and thank-you dialogs, from the game's significant event. */
@RunWith(RobolectricTestRunner.class)
public class bfgRatingTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    /**
     * Returns the latest dialog even if none is new, so comparing it with an older dialog shows
     * whether anything else opened.
     */
    private Dialog shown() {
        start.idle();
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog dialog, String id) {
        // Ids are looked up by name in the com.telvator.bfglib package, and the click is followed
        // by idle so the next dialog is already showing.
        dialog.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "com.telvator.bfglib")).performClick();
        start.idle();
    }

    /** Whether the view's text is light, as the dark Holo dialog needs to be read. */
    private static boolean light(Dialog dialog, String id) {
        TextView text = (TextView) dialog.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "com.telvator.bfglib"));
        // Color.luminance gives a value from 0 to 1, for example 1.0 for white and 0.0 for black,
        // so anything above 0.5 counts as light.
        return Color.luminance(text.getCurrentTextColor()) > 0.5f;
    }

    @Test
    public void noOpensTheSurveyWhoseAnswersGoWithTheNextStatsThenThanks() throws Exception {
        start = KanjiStart.launch();
        // The prompt is only requested after review_url is set, since the yes path opens that
        // page.
        assertTrue(start.await(() -> bfgSettings.getString("review_url", null) != null));

        // The game's rate menu call; the engine hears the alert opened and closed (2010, 0, 1).
        BfgLibWrapper.ratingShowMenu();
        Dialog prompt = shown();
        TextView text = (TextView) prompt.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier("ratings_alert_text", "id", "com.telvator.bfglib"));
        // The prompt text names the game, "Kanji Game".
        assertTrue(text.getText().toString().contains("Kanji Game"));
        assertTrue(light(prompt, "ratings_alert_text"));
        // "No" closes the prompt and opens the survey.
        click(prompt, "negative_button");

        Dialog survey = shown();
        assertNotSame(prompt, survey);
        // The survey's detail text and its checkbox labels must both be light on the dark dialog.
        assertTrue(light(survey, "textview_detail_request") && light(survey, "checkbox_confused"));
        // (?s) lets the pattern reach across newlines in the engine log, and \b stops a longer
        // number such as 20100 from matching.
        assertTrue(start.await(() -> Pattern.compile("(?s).*\\b2010\\D+0\\D+1\\b.*").matcher(KanjiStart.engine()).matches()));
        // Declining already counts as a rating, so the prompt is not offered again.
        assertTrue(bfgSettings.getBoolean("rating_happened", false));
        ((CheckBox) survey.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier("checkbox_tech_issue", "id", "com.telvator.bfglib"))).setChecked(true);
        ((EditText) survey.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier("edittext_comments", "id", "com.telvator.bfglib"))).setText("crashes on level 3");
        // Submitting the survey opens the thank-you dialog.
        click(survey, "btnSubmit");

        Dialog thanks = shown();
        assertNotSame(survey, thanks);
        click(thanks, "positive_button");
        assertFalse(thanks.isShowing());

        // Declined for good: no further prompt.
        bfgRating.sharedInstance().userDidSignificantEvent(start.activity());
        // No new dialog after the significant event: the latest one is still the thank-you dialog.
        assertEquals(thanks, shown());

        // Stopping the activity sends the stats, and one of the requests must carry the comment
        // typed into the survey.
        start.controller.pause().stop();
        assertTrue(start.await(() -> {
            for (StandInServer.Request r : start.server.requests("/")) {
                if (r.body.contains("crashes on level 3")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void yesOpensTheReviewPageAndEndsThePrompts() throws Exception {
        start = KanjiStart.launch();
        assertTrue(start.await(() -> bfgSettings.getString("review_url", null) != null));

        // Here the prompt comes from a significant event instead of the rate menu call.
        bfgRating.sharedInstance().userDidSignificantEvent(start.activity());
        click(shown(), "positive_button");

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The store link is built from the package id.
        assertEquals("market://details?id=com.telvator.bfglib", view.getDataString());
        assertTrue(bfgSettings.getBoolean("rating_happened", false));
        // After "yes" the conditions for another prompt are no longer met.
        assertFalse(bfgRating.sharedInstance().ratingConditionsHaveBeenMet(start.activity()));
    }

    @Test
    public void thePromptKeepsTheGamePausedAcrossABackgroundTripUntilItCloses() throws Exception {
        start = KanjiStart.launch();
        assertTrue(start.await(() -> bfgSettings.getString("review_url", null) != null));

        bfgRating.sharedInstance().userDidSignificantEvent(start.activity());
        Dialog prompt = shown();
        // The prompt pauses the game while it is up.
        assertTrue(bfgManager.isPaused());

        // The player leaves the game and comes back while the prompt is up.
        start.controller.pause().stop();
        start.controller.restart().resume();
        // The same prompt is still showing after the restart, and the game stays paused.
        assertTrue(shown().isShowing());
        assertTrue(bfgManager.isPaused());

        // The neutral button closes the prompt, which lets the game run again.
        click(prompt, "neutral_button");
        assertFalse(prompt.isShowing());
        assertFalse(bfgManager.isPaused());
    }
}
