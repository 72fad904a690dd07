/*
 * The contract every third-party account service implements, so the SDK can treat them alike. It
 * covers tokens and login, posting and sharing, mirrored achievements and scores, contacts and
 * friend sync, and activity results routed back through the plugin. The supports and readiness
 * methods let callers check a capability before using it. mapConnectResponse turns the login
 * server's JSON reply into a ConnectState.
 */
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A third-party account service the SDK logs in and connects through.
 */
public interface RaveConnectPlugin {
    /**
     * Selects the token returned by getCurrentToken(RaveTokenType); ACCESS is the only type.
     */
    enum RaveTokenType { ACCESS }

    enum RaveFriendsSyncState { ENABLED, DISABLED, DEFAULT }

    /** What the login server says of the plugin's account for the current user. */
    class ConnectState {
        /**
         * Public and mutable; mapConnectResponse fills both fields from the server's reply.
         */
        public boolean isConnected;
        public String userId;
    }

    void initialize(Context context);
    void attemptTokenMigration(RaveCompletionListener listener);
    void useTokenForRaveUpgrade(String token);
    void getNewToken(RaveCompletionListener listener);
    String getCurrentToken();
    String getCurrentToken(RaveTokenType tokenType);
    String getCurrentUid();
    void logOut();

    void post(String message, String url, String imageUrl, RaveCompletionListener listener);
    void share(List<String> userIds, String message, String url, RaveConnectPluginShareRequestsListener listener);

    void mirrorUnlockAchievement(String achievementId, RaveCompletionListener listener);
    void mirrorSubmitScore(String leaderboardId, float score, RaveCompletionListener listener);
    void setAchievementKeyMap(Map<String, String> achievementKeyMap);
    void setLeaderboardKeyMap(Map<String, String> leaderboardKeyMap);

    ConnectState mapConnectResponse(JSONObject response) throws JSONException;
    void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener);
    String getThirdPartySource();
    String getRaveAuthKey();
    Map<String, ?> getRaveAuthDictionary();

    boolean supportsTokenMigration();
    boolean hasMigratableTokenData();
    boolean supportsShare();
    boolean supportsPost();
    boolean supportsExternalContacts();
    boolean supportsShareInstalled();
    boolean isServiceAvailable();
    boolean getLastKnownReadiness();
    String getShareInstallId();

    RaveFriendsSyncState getFriendsSyncState();
    void setFriendsSyncEnabled(boolean enabled);
    Date getLastFriendsSyncDate();
    void syncFriends(RaveCompletionListener listener);

    void startActivityForResult(Intent intent, int requestCode);
    void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues,
            int extraFlags) throws IntentSender.SendIntentException;
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void checkReadiness(RaveAuthenticationManager.RaveReadinessListener listener);

    void onStart(Activity activity);
    void onStop();
    void onSaveInstanceState(Bundle outState);

    String getKeyName();
    String getDisplayName();
}
