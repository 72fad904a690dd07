/*
 * Launches the program through KanjiStart, puts back any static Object lock fields a previous
 * close() left null, and swaps bfgRave's delegate for a dynamic proxy that turns each delegate
 * call into a string in calls. The constructor then polls until Rave is initialized and a current
 * user exists. After that, tests use top() or awaitTop to reach a scene and drive it with tap,
 * type and back. tap and back idle the start afterwards so that work posted by the views runs
 * before the next check. awaitCall polls the recorded strings, and close() must be called to end
 * the launched program.
 */
package co.midalor.sdk.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.kanji.KanjiStart;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the login screens of a launched program as a player would: finds the shown scenes,
 * taps elements by their tap id, types into fields, presses back; records the game's delegate calls.
 */
public class SceneDriver {
    public final KanjiStart start;
    /**
     * Synchronized because the proxy adds entries on whatever thread calls the delegate, while
     * awaitCall reads them from the test thread.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public SceneDriver() throws Exception {
        start = KanjiStart.launch();
        // KanjiStart.close() drops static fields whose type the class is assignable to, which
        // includes plain Object locks: give them back, as a new process would have them.
        for (Class<?> owner : new Class<?>[] { co.midalor.bigfishscenepack.ui.scene.ModalWindowScene.class,
                com.telvator.bfglib.bfgAuthFlow.WelcomeToast.class }) {
            for (java.lang.reflect.Field lock : owner.getDeclaredFields()) {
                if (lock.getType() == Object.class && java.lang.reflect.Modifier.isStatic(lock.getModifiers())) {
                    lock.setAccessible(true);
                    // Only null fields are refilled, so a lock that survived keeps its identity
                    // for code already holding it.
                    if (lock.get(null) == null) {
                        lock.set(null, new Object());
                    }
                }
            }
        }
        bfgRave.sharedInstance().setDelegate((bfgRave.bfgRaveDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { bfgRave.bfgRaveDelegate.class }, (proxy, method, args) -> {
                    // Only the first argument is kept. No arguments gives no suffix, and a
                    // LoginDetails is reduced to its flag. A call taking LoginDetails with
                    // loginViaCAL true is recorded as the method name followed by " cal=true".
                    Object arg = args == null ? null : args[0] instanceof bfgRave.LoginDetails ? "cal=" + ((bfgRave.LoginDetails) args[0]).loginViaCAL : args[0];
                    calls.add(method.getName() + (args == null ? "" : " " + arg));
                    return null;
                }));
        boolean started = start.await(() -> bfgRave.sharedInstance().isRaveInitialized() && MidaLor.getCurrentUser() != null);
        // The program is closed before the assertion fails, so a failed start doesn't stay running
        // into the next test.
        if (!started) {
            start.close();
        }
        assertTrue("the login SDK did not start", started);
    }

    public static List<SceneContextView> shown() {
        return MidaLor.getManager().getSceneViewManager().getViews();
    }

    public static RaveSceneContext top() {
        // Dialog views are skipped, so this returns the scene under an open dialog, or null when
        // no view is shown.
        SceneContextView view = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        return view == null ? null : view.getSceneContext();
    }

    /** Waits until the top scene is of the class. */
    public <T extends RaveSceneContext> T awaitTop(Class<T> sceneClass) throws InterruptedException {
        // Polls through start.await until top() is an instance of the class, and fails with the
        // class's simple name otherwise.
        assertTrue("no " + sceneClass.getSimpleName() + " on top", start.await(() -> sceneClass.isInstance(top())));
        return sceneClass.cast(top());
    }

    public static View findTap(View root, String tapId) {
        String[] node = XMLSceneUtils.getNode(root);
        // Pre-order depth-first search where the first match wins. A view matches when slot 3 of
        // its XML node equals the tap id and it is shown, so hidden views with the same tap id are
        // passed over.
        if (node != null && tapId.equals(node[3]) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findTap(((ViewGroup) root).getChildAt(i), tapId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void tap(RaveSceneContext scene, String tapId) {
        View view = findTap(scene.getView(), tapId);
        assertNotNull("nothing to tap for " + tapId, view);
        // performClick returns true only when a click listener ran, so a view found but not wired
        // fails here.
        assertTrue(view.performClick());
        start.idle();
    }

    /**
     * Sets the text directly without idling. The view found by XML id must be a TextView, or the
     * cast throws.
     */
    public void type(RaveSceneContext scene, String xmlId, String text) {
        ((TextView) scene.findViewByXMLId(xmlId)).setText(text);
    }

    public void back(RaveSceneContext scene) {
        // Both the down and the up event are sent, so a handler acting on either half sees a whole
        // back press.
        scene.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        scene.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        start.idle();
    }

    /**
     * Returns the poll result instead of asserting. The string must match the format built in the
     * proxy, such as the method name plus " cal=false".
     */
    public boolean awaitCall(String call) throws InterruptedException {
        return start.await(() -> calls.contains(call));
    }

    public void close() throws Exception {
        start.close();
    }
}
