package co.midalor.sdk;

import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.kanji.KanjiStart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The program started (KanjiActivity) with the stand-in server, a game delegate on bfgRave that
 * records what it hears, and the first login landed.
 */
public class RaveStart implements bfgRave.bfgRaveDelegate {
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<bfgRave.LoginDetails> logins = new ArrayList<bfgRave.LoginDetails>();
    public final List<Exception> errors = new ArrayList<Exception>();
    public KanjiStart start;

    public static RaveStart launch() throws Exception {
        final RaveStart rave = new RaveStart();
        // The delegate is set on the instance bfgRave.sharedInstance() will start.
        rave.start = KanjiStart.launch(() -> bfgRaveInternal.sharedInstance().setDelegate(rave));
        rave.await(() -> bfgRave.sharedInstance().isRaveInitialized());
        return rave;
    }

    /** A completion listener that keeps what it heard. */
    public static class Call implements RaveCompletionListener {
        public volatile boolean done;
        public RaveException error;

        @Override
        public void onComplete(RaveException exception) {
            error = exception;
            done = true;
        }
    }

    /** Waits for the call and returns its error (null on success). */
    public RaveException await(Call call) throws InterruptedException {
        await(() -> call.done);
        return call.error;
    }

    public void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(start.await(condition));
    }

    /** Waits until the delegate heard this event once more than the count given. */
    public void awaitEvent(String event, int before) throws InterruptedException {
        await(() -> Collections.frequency(events, event) > before);
    }

    /** The requests the login server got with this method and path. */
    public List<StandInServer.Request> requests(String method, String path) {
        List<StandInServer.Request> found = new ArrayList<StandInServer.Request>();
        for (StandInServer.Request r : start.server.requests(path)) {
            if (r.method.equals(method) && r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    public int count(String event) {
        return Collections.frequency(events, event);
    }

    public void close() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    @Override public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) { logins.add(details); events.add("DidLogin"); }
    @Override public void bfgRaveUserLoginError(Exception error) { errors.add(error); events.add("LoginError"); }
    @Override public void bfgRaveUserDidLogout() { events.add("DidLogout"); }
    @Override public void bfgRaveProfileSucceeded() { events.add("ProfileSucceeded"); }
    @Override public void bfgRaveProfileCanceled() { events.add("ProfileCanceled"); }
    @Override public void bfgRaveProfileFailedWithError(Exception error) { errors.add(error); events.add("ProfileFailed"); }
    @Override public void bfgRaveSignInCancelled() { events.add("SignInCancelled"); }
    @Override public void bfgRaveSignInFailedWithError(Exception error) { errors.add(error); events.add("SignInFailed"); }
    @Override public void bfgRaveSignInSucceeded() { events.add("SignInSucceeded"); }
    @Override public void bfgRaveSignInCOPPAResult(boolean passed) { events.add("COPPA"); }
    @Override public void bfgRaveChangeDisplayNameDidSucceed() { events.add("NameChanged"); }
    @Override public void bfgRaveChangeDisplayNameDidFailWithError(Exception error) { errors.add(error); events.add("NameFailed"); }
}
