package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.telvator.bfglib.bfgManager;
import com.telvator.kanji.KanjiStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn -B test -Dtest=Start): starts the stand-in server, launches KanjiActivity
 * as Android's launcher does (Robolectric is the device), lets the main looper run the start-up
 * for a few seconds, and prints what the program did. Not a test of the jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        KanjiStart start = KanjiStart.launch();
        start.await(() -> false == start.server.requests("/reporting/sessionStart/v1/").isEmpty()
                && KanjiStart.engineGot(2000, 1));
        Thread.sleep(500);
        start.idle();

        StringBuilder out = new StringBuilder("\n==== What the program did ====\nRequests the stand-in server answered:\n");
        for (StandInServer.Request r : start.server.requests("/")) {
            out.append("  ").append(r.method).append(' ').append(r.path).append(r.query == null ? "" : "?" + r.query).append('\n');
        }
        out.append("The engine stand-in received:\n");
        for (String line : KanjiStart.engine().split("\n")) {
            if (line.contains("onBfgSdkMethodResponse") || line.contains("onMgAndroidToolsMethodResponse")) {
                out.append("  ").append(line.trim()).append('\n');
            }
        }
        Activity top = bfgManager.sharedInstance().getTopMostViewController();
        out.append("Activity on top: ").append(top == null ? "none" : top.getClass().getName()).append('\n');
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            out.append("Activity started: ").append(next.getComponent() == null ? next.toString() : next.getComponent().getClassName()).append('\n');
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            out.append("Dialog shown: ").append(dialog.getClass().getName()).append(dialog.isShowing() ? " (showing)" : "").append('\n');
        }
        System.out.println(out);
        start.close();
    }
}
