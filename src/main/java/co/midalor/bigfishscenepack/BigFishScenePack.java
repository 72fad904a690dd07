/*
 * Sets up the login SDK with the BigFish connect plugin and shares one BigFish login between apps
 * through a JSON file on external storage. initializeScenePackWithConfig registers the plugin
 * before MidaLor.initializeRave runs, so that start includes it. checkCrossAppLogin needs the SDK
 * to have started, because it looks up the plugin through MidaLor.authenticationManager before its
 * try block. Progress messages from the cross-app step go to one optional static listener, and are
 * dropped when none is set.
 */
package co.midalor.bigfishscenepack;

import android.content.Context;
import android.os.Environment;

import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.Constants;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.XMLSceneLoader;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.FileInputStream;
import java.util.Scanner;

/**
 * Starts the login SDK for the scene pack (with the BigFish connect plugin) and runs the cross-app
 * login: the BigFish login of this device is kept in the shared data directory on external
 * storage, where the studio's other apps find it.
 */
public class BigFishScenePack {
    private static final String TAG = "BigFishScenePack";
    private static final String PROVIDER_BIG_FISH = "BigFish";
    /**
     * The shared file holds a single JSON object with the keys "email" and "usertoken".
     */
    private static final String SHARED_LOGIN_FILE = "bigfish_login.json";

    public interface BFCALEventListener {
        void onEvent(String event);
    }

    private static boolean sInitialized;
    private static BFCALEventListener sCALEventListener;

    static {
        // Runs once when the class loads, so XML scenes can build the BigFish progress dialog
        // before any scene pack call is made.
        XMLSceneLoader.registerBuilder(BigFishProgressDialog.Builder.class);
    }

    public static boolean isScenePackInitialized() {
        return sInitialized;
    }

    public static void initializeScenePack(Context context, RaveCompletionListener listener) {
        initializeScenePackWithConfig(context, null, listener);
    }

    public static void initializeScenePackWithConfig(Context context, InputStream config, RaveCompletionListener listener) {
        MidaLor.registerPlugin(new BFIDConnectPlugin());
        // Set as soon as this method is called, before the SDK reports its start, and it stays
        // true even if that start fails.
        sInitialized = true;
        MidaLor.initializeRave(context, config, listener);
    }

    public static void registerCALEventListener(BFCALEventListener listener) {
        sCALEventListener = listener;
    }

    /**
     * Signed in with a BigFish account: shares that login with the other apps. Not signed in: logs
     * in with the login another app shared, if any.
     */
    public static void checkCrossAppLogin(final RaveCompletionListener listener) {
        BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
        // Resolves to the shared data directory under external storage plus bigfish_login.json, so
        // every app using this class reads and writes the same path.
        File shared = new File(new File(Environment.getExternalStorageDirectory(), Constants.SHARED_DATA_DIRECTORY), SHARED_LOGIN_FILE);
        try {
            if (MidaLor.isAuthenticated()) {
                // A user authenticated without a BigFish token shares nothing, and the listener
                // still completes without an error.
                if (plugin.getCurrentToken() != null) {
                    JSONObject login = new JSONObject();
                    login.put("email", BFIDConnectPlugin.getLastUsedEmailAddress());
                    login.put("usertoken", plugin.getCurrentToken());
                    shared.getParentFile().mkdirs();
                    // Each share overwrites any login shared earlier.
                    FileOutputStream out = new FileOutputStream(shared);
                    try {
                        out.write(login.toString().getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    onCALEvent("CAL: shared the BigFish login");
                }
                listener.onComplete(null);
            } else if (shared.exists()) {
                // The \\A delimiter makes next() return the whole file; an empty file throws here,
                // and the catch turns that into an error result.
                Scanner scanner = new Scanner(new FileInputStream(shared), "UTF-8").useDelimiter("\\A");
                JSONObject login;
                try {
                    login = new JSONObject(scanner.next());
                } finally {
                    scanner.close();
                }
                // A missing usertoken throws JSONException and ends in the catch; a missing email
                // stores null as the last used address.
                plugin.cacheToken(login.getString("usertoken"));
                BFIDConnectPlugin.setLastUsedEmailAddress(login.optString("email", null));
                onCALEvent("CAL: logging in with the shared BigFish login");
                // On this branch loginWith completes the listener, not this method.
                MidaLor.authenticationManager.loginWith(PROVIDER_BIG_FISH, listener);
            } else {
                onCALEvent("CAL: no shared login");
                listener.onComplete(null);
            }
        } catch (Exception e) {
            RaveLog.e(TAG, "Cross-app login failed", e);
            // Any failure inside the try reaches the listener as a RaveException, wrapped first if
            // it is not already one.
            listener.onComplete(e instanceof RaveException ? (RaveException) e : new RaveException(e));
        }
    }

    private static void onCALEvent(String event) {
        if (sCALEventListener != null) {
            sCALEventListener.onEvent(event);
        }
    }
}
