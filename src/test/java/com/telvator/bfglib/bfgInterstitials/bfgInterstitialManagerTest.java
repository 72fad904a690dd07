/*
 * Launches with a game service identifier, then waits for the launch's game_launched scenario and
 * closes any interstitial it left presenting. From there the tests show, cache and log placements
 * against start.server's scenario endpoints. Listener callbacks are recorded as "kind:placement"
 * strings in heard. Robolectric only queues started activities and services, so the tests take the
 * queued intents and build the interstitial activity or the transition IntentService themselves.
 * The last test needs no launch: it parses a scenario JSON with Gson and checks
 * conformsToRequirements.
 */
package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Interstitial placements: shown, cached and logged, with the stand-in scenario server. */
@RunWith(RobolectricTestRunner.class)
public class bfgInterstitialManagerTest {
    private KanjiStart start;
    /**
     * Synchronized because callbacks may arrive on other threads while start.await polls from the
     * test thread.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    /**
     * Errors carry the exception message too. A refused show while NewSale is presenting is
     * recorded as "error:NewSale:Already showing NewSale".
     */
    private final bfgInterstitialManager.PlacementListener listener = new bfgInterstitialManager.PlacementListener() {
        public void onError(String placement, Exception exception) { heard.add("error:" + placement + ":" + exception.getMessage()); }
        public void onShown(String placement) { heard.add("shown:" + placement); }
        public void onClicked(String placement) { heard.add("clicked:" + placement); }
        public void onDismissed(String placement) { heard.add("dismissed:" + placement); }
    };

    /**
     * Starts the game, which ships its game service id (the scenario server needs its token); the
     * promo dashboard waits for the next run, so it holds no placements back here.
     */
    private void launch() throws Exception {
        start = KanjiStart.launch(() -> {
            bfgSettings.set("game_service_identifier", "kanji-game");
            bfgSettings.set("dashboard_show_after_this_many_runs", 1);
        });
    }

    private boolean scenarioAsked(String placement) {
        for (StandInServer.Request r : start.server.requests("/scenario/v1/scenario")) {
            // Matches the placement query parameter of each recorded scenario request.
            if (placement.equals(r.param("placement"))) {
                return true;
            }
        }
        return false;
    }

    /** Builds the interstitial screen the manager started, as Android would. */
    private ActivityController<bfgInterstitialActivity> interstitialStarted() throws Exception {
        assertTrue(start.await(() -> {
            // Peeks rather than takes, so the intent stays queued until it is the interstitial's
            // and getNextStartedActivity below removes that same one.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && bfgInterstitialActivity.class.getName().equals(next.getComponent().getClassName());
        }));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<bfgInterstitialActivity> screen = Robolectric.buildActivity(bfgInterstitialActivity.class, intent).setup();
        start.idle();
        return screen;
    }

    /**
     * The start logs game_launched, which shows an interstitial: the player closes it (and any
     * presentation an earlier start in this JVM left open, since the manager is kept).
     */
    private void closeLaunchInterstitial() throws Exception {
        assertTrue(start.await(() -> bfgRave.sharedInstance().currentRaveId() != null));
        // Waits for the game_launched scenario request and for suppression to lift, so that any
        // launch interstitial has had its chance to start.
        assertTrue(start.await(() -> scenarioAsked("game_launched") && !bfgPlacementsInternal.getSuppressPlacement()));
        if (bfgInterstitialManager.getInstance().isPresenting()) {
            // A bare activity built without the started intent is enough to press back out of the
            // presentation the manager holds.
            ActivityController<bfgInterstitialActivity> screen = Robolectric.buildActivity(bfgInterstitialActivity.class).setup();
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
            start.idle();
        }
        // Drains every queued activity start, so interstitialStarted later sees only starts made
        // by the test.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the launch interstitial's start, handled above
        }
        assertFalse(bfgInterstitialManager.getInstance().isPresenting());
    }

    /**
     * Depth-first in child order. A Button's own children are not searched.
     */
    private static void buttons(View view, List<Button> out) {
        if (view instanceof Button) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void showPlacementFetchesTheScenarioShowsItsOverlayAndAHotspotClosesIt() throws Exception {
        launch();
        closeLaunchInterstitial();

        bfgInterstitialManager.showPlacement("NewSale", listener);
        ActivityController<bfgInterstitialActivity> screen = interstitialStarted();
        assertTrue(start.await(() -> heard.contains("shown:NewSale")));
        // The last scenario request is the one made for NewSale.
        StandInServer.Request ask = start.server.requests("/scenario/v1/scenario").get(start.server.requests("/scenario/v1/scenario").size() - 1);
        assertTrue(ask.param("user").endsWith(":raveid"));
        assertTrue(ask.headers.get("Authorization").get(0).startsWith("Basic "));
        // Two image fetches are made under the placement's "NewSale-" prefix.
        assertEquals(2, start.server.requests("/scenario/images/NewSale-").size());

        // A second show while one is presenting is refused.
        bfgInterstitialManager.showPlacement("Other", listener);
        // The refusal is reported under the placement already presenting, NewSale, not under
        // "Other".
        assertTrue(heard.contains("error:NewSale:Already showing NewSale"));

        // The overlay's hotspot (the last button; the first is the full-screen dismiss) is HARD_CLOSE.
        List<Button> found = new ArrayList<Button>();
        buttons(screen.get().getWindow().getDecorView(), found);
        Button hotspot = null;
        for (Button b : found) {
            // Hidden buttons are passed over, and the last shown one is kept.
            if (b.isShown()) {
                hotspot = b;
            }
        }
        assertNotNull(hotspot);
        hotspot.performClick();
        start.idle();
        assertTrue(heard.contains("dismissed:NewSale"));
        assertFalse(heard.contains("clicked:NewSale"));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Closing the overlay lifts placement suppression again.
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());

        // The close transition is reported to the scenario server (off the main thread, as the
        // IntentService does), and the shown overlay to the telemetry server.
        Intent dispatch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips queued service starts until one whose data string is the transition id
        // "NewSale-close". Intents without data are passed over.
        while (dispatch.getData() == null || !"NewSale-close".equals(dispatch.getDataString())) {
            dispatch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        final bfgInterstitialManager.TransitionDispatchService service =
                Robolectric.buildIntentService(bfgInterstitialManager.TransitionDispatchService.class, dispatch).create().get();
        final Intent transition = dispatch;
        HandlerThread worker = new HandlerThread("TransitionDispatchService");
        worker.start();
        // onHandleIntent is posted to a new HandlerThread, so its network calls run off the main
        // thread while the test thread polls.
        new Handler(worker.getLooper()).post(() -> service.onHandleIntent(transition));
        // The transition is reported at a path ending in its id, "NewSale-close".
        assertTrue(start.await(() -> !start.server.requests("/scenario/v1/transitions/NewSale-close").isEmpty()));
        assertTrue(start.await(() -> !start.server.requests("/msgtracking/").isEmpty()));
    }

    @Test
    public void cachePlacementDownloadsTheScenarioAndItsImages() throws Exception {
        launch();
        closeLaunchInterstitial();
        bfgInterstitialManager.cachePlacement("Sale", new bfgInterstitialManager.CacheListener() {
            public void onCompletion(String placement) { heard.add("cached:" + placement); }
            public void onError(String placement, Exception e) { heard.add("error:" + placement); }
        });
        assertTrue(start.await(() -> heard.contains("cached:Sale")));
        assertTrue(scenarioAsked("Sale"));
        // Caching fetches the same two images under the placement's prefix as showing does.
        assertEquals(2, start.server.requests("/scenario/images/Sale-").size());
    }

    @Test
    public void logPlacementWaitsWhileSuppressedAndShowsAfterwards() throws Exception {
        launch();
        // The start logged game_launched through the providers.
        closeLaunchInterstitial();

        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        // Logged while suppressed, so the scenario is fetched but nothing is presented.
        bfgPlacements.sharedInstance().logPlacement("level_up");
        // The scenario is fetched, and on its answer the placement is put off instead of shown.
        assertTrue(start.await(() -> scenarioAsked("level_up") && !bfgInterstitialManager.getInstance().isPresenting()));

        bfgPlacements.sharedInstance().setSuppressPlacement(false);
        ActivityController<bfgInterstitialActivity> screen = interstitialStarted();
        // Lifting suppression fetches level_up's scenario a second time before showing it, which
        // makes two requests in all.
        assertTrue(start.await(() -> start.server.requests("/scenario/v1/scenario").stream().filter(r -> "level_up".equals(r.param("placement"))).count() == 2));
        // The back press dismisses the interstitial and finishes its activity.
        screen.get().onBackPressed();
        start.idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void aScenarioWithAHotspotLackingTheHitboxOfAnOrientationItShowsIsRefused() {
        // The overlay has assets for both HDP and HDL, but its hotspot has a frame only for HDP.
        String overlay = "{'id':'o','immutableId':'o','assets':{'HDP':{'backgroundImageURL':'p'},'HDL':{'backgroundImageURL':'l'}},"
                + "'hotspots':[{'transitionId':'t','frames':{'HDP':{'x1':0,'y1':0,'x2':4,'y2':4}}}]}";
        String json = "{'id':'s','language':'en','overlays':[" + overlay + "],"
                + "'transitions':[{'id':'t','immutableId':'t','type':'HARD_CLOSE'}]}";
        // Single quotes are swapped for double quotes to make valid JSON before Gson parses it.
        bfgInterstitialScenarioParam scenario = new Gson().fromJson(json.replace('\'', '"'), bfgInterstitialScenarioParam.class);
        assertFalse(scenario.conformsToRequirements());

        // With the HDL asset removed the overlay shows only HDP, and the hotspot covers that, so
        // the scenario now conforms.
        scenario.overlays.get(0).assets.HDL = null;
        assertTrue(scenario.conformsToRequirements());
    }
}
