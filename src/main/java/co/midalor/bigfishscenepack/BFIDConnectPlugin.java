/*
 * Connects a BigFish login to the connect-plugin base class. The token is kept in the base class's
 * keyed storage under TOKEN_KEY, and the last used email is kept in the default shared
 * preferences. initialize must run first, because it sets the context that the plugin's own
 * preferences use. getNewToken either delegates to an injected Authenticator, caching its token
 * and email before completing the listener, or, with none set, shows ConnectThirdPartyScene. The
 * cached token serves as both access token and uid, and together with the email it forms the auth
 * dictionary that logOut's clearing empties.
 */
package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Big Fish login plug-in.
*/
public class BFIDConnectPlugin extends RaveConnectPluginBase {
    protected static final String TAG = "BFIDConnectPlugin";

    public static final String TYPE = "BigFish";
    private static final String DISPLAY_NAME = "BigFish";
    private static final String THIRD_PARTY_SOURCE = "telvator";

    /**
     * Key passed to the base class's keyed token helpers and migrated in initialize, so reads and
     * writes here all go to one slot.
     */
    private static final String TOKEN_KEY = "susi";

    private Context mContext;

    public interface Authenticator {
        public interface ResultHandler {
            void onAuthenticated(String token, String email, String lastLogin);
            void onFailed(String errMsg);
        }
        void authenticate(ResultHandler handler);
    }

    private Authenticator mAuthenticator;
    private boolean mRegistered;

    /**
     * mContext is assigned only in initialize, so this and the BFIDMatches accessors throw
     * NullPointerException if called before it.
     */
    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences("BigFishLoginProvider", Context.MODE_PRIVATE);
    }

    private boolean getBFIDMatches() {
        return getPrefs().getBoolean("BFIDMatches", false);
    }

    private void setBFIDMatches(boolean matches) {
        getPrefs().edit().putBoolean("BFIDMatches", matches).commit();
    }

    private String getCachedToken() {
        return getCachedToken(BFIDConnectPlugin.TOKEN_KEY);
    }

    public void cacheToken(String token) {
        cacheToken(BFIDConnectPlugin.TOKEN_KEY, token);
    }

    /**
     * Reads the default preferences of the mediator's context rather than the plugin's own file,
     * so static callers can use it without an instance.
     */
    public static String getLastUsedEmailAddress() {
        return PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext())
                    .getString("LastUsedEmail", null);
    }

    public static void setLastUsedEmailAddress(String emailAddress) {
        PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext())
                .edit()
                .putString("LastUsedEmail", emailAddress)
                .commit();
    }

    public static boolean isValidEmail(CharSequence target) {
        return (TextUtils.isEmpty(target)) ?  false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        mContext = context;
        migrateV2TokenStorage(TOKEN_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public String getKeyName() {
        return TYPE;
    }

    @Override
    public String getThirdPartySource() {
        return THIRD_PARTY_SOURCE;
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getRaveAuthKey() {
        return THIRD_PARTY_SOURCE;
    }

    public String getCurrentToken(RaveTokenType tokenType) {
        // Only the ACCESS type yields the cached token; every other type gives null.
        if (tokenType == RaveTokenType.ACCESS)
            return getCachedToken();

        return null;
    }

    public String getCurrentUid() {
        // The uid is the same cached token string, not a separate identifier.
        return getCachedToken();
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        if (null != mAuthenticator) {
            mAuthenticator.authenticate(new Authenticator.ResultHandler() {
                @Override
                public void onAuthenticated(String bigFishAuthToken, String bigFishUserEmail, String lastLogin) {
                    // Token and email are stored before onComplete(null), so the listener can
                    // already read them through getCurrentToken and getRaveAuthDictionary.
                    cacheToken(bigFishAuthToken);
                    setLastUsedEmailAddress(bigFishUserEmail);
                    listener.onComplete(null);
                }

                @Override
                public void onFailed(String error) {
                    // Only this failure path dismisses the progress indicator before reporting the
                    // error.
                    MidaLor.getProgress().dismiss();
                    listener.onComplete(new RaveException(error));
                }
            });
        } else {
            // The listener is completed here only if showing the scene throws a general exception;
            // an already-authenticated exception is just logged.
            try {
                new ConnectThirdPartyScene(MidaLor.getManager().getCurrentActivity()).show();
            } catch (RaveAlreadyAuthenticatedException accessDeniedException) {
                bfgLog.w(TAG, "RaveAlreadyAuthenticatedException: Access denied for Login scene.");
            } catch (Exception e) {
                bfgLog.e(TAG, e.getMessage());
                listener.onComplete(new RaveException(e.getMessage()));
            }
        }
    }

    @Override
    public void logOut() {
        // Local state is cleared before the base class logs out; passing null as the token empties
        // the cached slot.
        mRegistered = false;
        cacheToken(null);
        super.logOut();
    }

    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticator = authenticator;
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        // Values for "email" and "usertoken" may be null when nothing has been cached yet.
        Map<String, String> authDictionary = new HashMap<>();
        authDictionary.put("email", getLastUsedEmailAddress());
        authDictionary.put("usertoken", getCurrentToken());
        return authDictionary;
    }

    @Override
    public ConnectState mapConnectResponse(JSONObject data) throws JSONException {
        ConnectState cs = new ConnectState();
        // Throws JSONException if "telvator", "connected" or "user" is missing, while a
        // missing third_party_id gives an empty string.
        cs.isConnected = data.getJSONObject("telvator").getBoolean("connected");
        JSONObject user = data.getJSONObject("user");
        cs.userId = user.optString("third_party_id"); //this is the bigfish uid of the auth token holder
        return cs;
    }
}
