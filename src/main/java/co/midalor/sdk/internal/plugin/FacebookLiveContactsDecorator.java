package co.midalor.sdk.internal.plugin;

import android.content.Context;
import android.preference.PreferenceManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveLiveContactsDecorator;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookLiveContactsDecorator implements RaveLiveContactsDecorator {

    private static final String TOKEN_FACEBOOK_FRIEND_ID_SET = "FacebookLiveContactsDecorator.TOKEN_FACEBOOK_FRIEND_ID_SET";

    private static final String TAG = "FacebookLiveContactsDecorator";

    private Context context;

    public FacebookLiveContactsDecorator(Context context) {
        this.context = context;
    }

    /**
     * Compares the cached friend IDs with the IDs in the Facebook friends response.
     *
     * @param uniqueFacebookIds unique lists of IDs
     * @param friendsAPIResponse the API response from the Facebook Friends API
     * @return true if lists are equal.
     */
    private boolean cacheEquals(HashSet<String> uniqueFacebookIds, JSONArray friendsAPIResponse) {
        if (uniqueFacebookIds == null || friendsAPIResponse == null) {
            return false;
        }

        // Compares the cached set size with the raw array length. A response that repeats an id is
        // longer than its id set, so it never matches and is re-cached as changed on every check.
        if (uniqueFacebookIds.size() != friendsAPIResponse.length()) {
            return false;
        }

        HashSet<String> uniqueUserIdsFromFriendsAPICall = new HashSet<String>();
        for (int i = 0; i < friendsAPIResponse.length(); i++) {
            try {
                uniqueUserIdsFromFriendsAPICall.add(friendsAPIResponse.getJSONObject(i).getString("id"));
            } catch (JSONException e) {
                RaveLog.e(TAG, "Error parsing FB user", e);
            }
        }

        // Mutual containment means set equality. Ids that failed to parse are missing here, so a
        // response with unreadable entries never matches the cache, even at equal length.
        return uniqueFacebookIds.containsAll(uniqueUserIdsFromFriendsAPICall) && uniqueUserIdsFromFriendsAPICall.containsAll(uniqueFacebookIds);
    }

    /**
     * @param friendsAPIResponse The response in JSON form from the Facebook graph API call for the friends of the current authenticated user.
     * @return true if the cache is out of date.
     */
    private boolean facebookCacheIsOutOfDate(JSONArray friendsAPIResponse) {
        if (friendsAPIResponse == null) {
            RaveLog.w(TAG, "Null list of users from FB when checking for live FB contacts");
            // A null list leaves the cache untouched and counts as no change.
            return false;
        }

        HashSet<String> fbFriendIdSet = getFbFriendIdSet();

        // With no cache yet the stored set is null and cacheEquals is false. The first successful
        // check therefore stores the ids and reports a sync as needed.
        if (!cacheEquals(fbFriendIdSet, friendsAPIResponse)) {
            setFbFriendIdSet(friendsAPIResponse);
            return true;
        }

        return false;
    }

    /**
     * Gets the friend IDs from the cache set on the previous call to Facebook.
     *
     * @return A {@link HashSet} of "id" extracted from the friends.
     */
    private HashSet<String> getFbFriendIdSet() {
        Set<String> sharedPrefsSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(TOKEN_FACEBOOK_FRIEND_ID_SET, null);
        HashSet<String> fbFriendIdSet = null;
        if (sharedPrefsSet != null) {
            // Copies the stored set, since the set returned by getStringSet must not be modified.
            fbFriendIdSet = new HashSet<String>(sharedPrefsSet);
        }
        return fbFriendIdSet;
    }

    /**
     * Sets the cache for the results of the {@code friendsAPIResponse}'s "id"s as a {@link Set} into {@link SharedPreferences}.
     *
     * @param friendsAPIResponse the Facebook friends response
     */
    private void setFbFriendIdSet(JSONArray friendsAPIResponse) {
        HashSet<String> fbFriendIdSet = new HashSet<String>();
        for (int i = 0; i < friendsAPIResponse.length(); i++) {
            try {
                fbFriendIdSet.add(friendsAPIResponse.getJSONObject(i).getString("id"));
            } catch (JSONException e) {
                RaveLog.e(TAG, "Error parsing FB user", e);
            }
        }
        // commit writes synchronously on the thread delivering the Graph callback. The stored set
        // is a fresh one on every write.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(TOKEN_FACEBOOK_FRIEND_ID_SET, fbFriendIdSet).commit();
    }

    @Override
    public void checkNeedsSync(final NeedsSyncCallback callback) {
        // Without a connected Facebook plugin holding a token, no request is sent and the callback
        // gets false at once.
        if (isValidFacebookPlugin()) {
            GraphRequest friendRequest = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray objects, GraphResponse response) {
                            handleNewMyFriendsRequestOnCompleted(objects, response.getError(), callback);
                        }
                    });

            friendRequest.executeAsync();
        } else {
            callback.needsSync(false);
        }

    }

    public void handleNewMyFriendsRequestOnCompleted(JSONArray objects, FacebookRequestError error, NeedsSyncCallback callback) {
        RaveLog.d(TAG, "Objects: " + objects);
        // Any request error reports no sync and leaves the cache as it was.
        if (error == null) {
            if (facebookCacheIsOutOfDate(objects)) {
                callback.needsSync(true);
            } else {
                callback.needsSync(false);
            }
        } else {
            RaveLog.e(TAG, "Error getting FB friends" + (error != null ? error.getErrorMessage() : null));
            callback.needsSync(false);
        }
    }

    public boolean isValidFacebookPlugin() {
        RaveConnectPlugin facebookPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Facebook");
        return facebookPlugin != null && facebookPlugin.getCurrentToken() != null;
    }

}
