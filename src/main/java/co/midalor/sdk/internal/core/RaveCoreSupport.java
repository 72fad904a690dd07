/*
 * Shared base for the core managers. It holds an Android Context, checks that the SDK is
 * initialized, converts dates and login-source names between client and server forms, and
 * validates arguments by reporting failures to a listener instead of throwing. Its callSafely
 * overloads keep listener exceptions from escaping. User data comes from server JSON through
 * parseUser, which updates a User in place and collects the client-side names of changed fields.
 * saveToCurrentUser then stores that user as the active one, notifies the authentication manager
 * and fires a user-data-changed event with the change set. Most helpers call MidaLor.getManager(),
 * so they only work after initialization.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.text.format.Time;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.util.logger.RaveLog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RaveCoreSupport implements RaveCoreManager {

    private static final String TAG = "RaveCoreSupport";

    /**
     * Set by the constructor and replaceable through setContext, so getContext returns whichever
     * context was assigned last.
     */
    private Context context;

    /**
     * The two static maps mirror each other and are shared by every instance; a name missing from
     * a map looks up as null.
     */
    private static HashMap<String, String> clientToServerSources = new HashMap<String, String>();
    private static HashMap<String, String> serverToClientSources;

    static {
        clientToServerSources.put("Facebook", "facebook");
        clientToServerSources.put("Google+", "gplus");
        serverToClientSources = new HashMap<String, String>();
        serverToClientSources.put("facebook", "Facebook");
        serverToClientSources.put("gplus", "Google+");
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing manager; parseUser pairs
     * the mutated User with the client key names whose values changed.
     */
    public class UserParseResult {
        public User user;
        public Collection<String> changeSet;

        protected UserParseResult() {

        }
    }

    public RaveCoreSupport(Context context) {
        this.context = context;
    }
    
    /**
     * Fails if either no manager exists or the system manager does not report internal
     * initialization, so it is stricter than assertSystemStarted.
     */
    protected static void assertInitialized() {
        if (MidaLor.getManager() == null || !RaveSystemManager.isInitializedInternal()) {
            throw new RuntimeException("Rave is not initialized.  You must call MidaLor.initializeRave() first.  Check for errors if you already attempted initialization.");
        }
    }
    
    /**
     * Only checks that MidaLor.getManager() returns without throwing; a null return still counts
     * as started.
     */
    protected static void assertSystemStarted() {
        boolean started = false;
        try {
            MidaLor.getManager();
            started = true;
        } catch (RuntimeException ex) {
            // Do nothing
        }
        if (!started) {
            throw new RuntimeException(
                    "Rave has not yet been started.  You must call MidaLor.initializeRave() first.  Check for errors if you already attempted initialization.");
        }
    }

    /**
     * Type 3 yields the RaveNoNetworkException subtype so callers can tell a missing network apart
     * with instanceof; every other type goes through the generic factory.
     */
    public static RaveException createException(int type, String message) {
        // Error type 3 means there is no network
        if (type == 3) {
            return new RaveNoNetworkException(message);
        }
        return RaveException.exception(type, message);
    }

    /**
     * Null and the "1900-01-01" value both map to null. Android's parse3339 returns true when the
     * parsed value is in UTC, and only then is the time moved into the device's default zone
     * before toMillis converts it to epoch milliseconds.
     */
    public static Date fromServerDate(String serverDateStr) {
        Time t = null;
        if (serverDateStr != null && !serverDateStr.equals("1900-01-01")) {
            t = new Time();
            if (t.parse3339(serverDateStr)) {
                t.switchTimezone(TimeZone.getDefault().getID());
            }
            return new Date(t.toMillis(false));
        } else {
            return null;
        }
    }

    /**
     * Turns a server source code into its client label, for example "gplus" to "Google+"; an
     * unknown code gives null.
     */
    protected static String fromServerSource(String src) {
        return serverToClientSources.get(src);
    }

    /**
     * Builds the change set by comparing each field under its client key name, the same names
     * parseUser uses, so sets from either path can be fired alike. With oldUser null, every
     * non-null field of newUser counts as changed. isGuest compares two booleans, so with no old
     * user it is added only when the new state is "anonymous".
     */
    private Collection<String> getChangedUserKeys(User oldUser, User newUser,
            boolean includeNonChangingKeys) {
        HashSet<String> changeSet = new HashSet<String>();

        addKeyIfNotEqual("username", changeSet, (oldUser != null ? oldUser.getUsername() : null),
                newUser.getUsername());
        addKeyIfNotEqual("displayName", changeSet,
                (oldUser != null ? oldUser.getDisplayName() : null), newUser.getDisplayName());
        addKeyIfNotEqual("email", changeSet, (oldUser != null ? oldUser.getEmail() : null),
                newUser.getEmail());
        addKeyIfNotEqual("raveId", changeSet, (oldUser != null ? oldUser.getUuid() : null),
                newUser.getUuid());
        addKeyIfNotEqual("realName", changeSet, (oldUser != null ? oldUser.getName() : null),
                newUser.getName());
        addKeyIfNotEqual("facebookId", changeSet, (oldUser != null ? oldUser.getFbUid() : null),
                newUser.getFbUid());
        addKeyIfNotEqual("googlePlusId", changeSet, (oldUser != null ? oldUser.getGplusUid() : null),
                newUser.getGplusUid());
        // thirdPartyId is only compared when the caller asks for non-changing keys; otherwise it
        // never appears in this set.
        if (includeNonChangingKeys) {
            addKeyIfNotEqual("thirdPartyId", changeSet,
                    (oldUser != null ? oldUser.getThirdPartyId() : null), newUser.getThirdPartyId());
        }
        addKeyIfNotEqual("accountState", changeSet, (oldUser != null ? oldUser.getState() : null),
                newUser.getState());
        addKeyIfNotEqual("gender", changeSet, (oldUser != null ? oldUser.getGender() : null),
                newUser.getGender());
        addKeyIfNotEqual("pictureURL", changeSet,
                (oldUser != null ? oldUser.getPImageUrl() : null), newUser.getPImageUrl());
        addKeyIfNotEqual("isGuest", changeSet,
                (oldUser != null ? "anonymous".equals(oldUser.getState()) : false),
                "anonymous".equals(newUser.getState()));
        addKeyIfNotEqual("birthdate", changeSet,
                (oldUser != null ? oldUser.getBirthdate() : null), newUser.getBirthdate());

        return changeSet;
    }

    /**
     * Needs MidaLor.getManager() to be available.
     */
    protected static RaveServerGateway getServerGateway() {
        // Dereferences the manager directly, so calling this before initialization throws a
        // NullPointerException.
        return MidaLor.getManager().getServerGateway();
    }

    /**
     * Reads through getJSONString so a JSON null becomes a Java null, records clientKey if the
     * value differs from oldValue, and returns the new value for the caller to store.
     */
    private String parseUserStringWithCompare(String oldValue, JSONObject jobj, String serverKey,
            String clientKey, Collection<String> changeSet) throws JSONException {
        String newValue = getJSONString(jobj, serverKey);
        addKeyIfNotEqual(clientKey, changeSet, oldValue, newValue);
        return newValue;
    }

    /**
     * Converts an instant to RFC 3339 text in UTC including the time of day; date must not be null
     * because getTime() is called on it.
     */
    public static String toServerDate(Date date) {
        Time t = new Time();
        t.set(date.getTime());
        t.switchTimezone("UTC");
        return t.format3339(false);
    }

    protected static String toServerSource(String source) {
        return clientToServerSources.get(source);
    }

    /**
     * Returns the error instead of throwing it and returns null when valid. Bounds are inclusive
     * and a null value always passes; with min 3 and max 5, "abcd" passes, "ab" is too short and
     * "abcdef" is too long.
     */
    protected static RaveException validateStringLength(String fieldName, String value, int min,
            int max) {
        if (value != null) {
            int length = value.length();
            if (length < min)
                return new RaveException(fieldName + " is too short - must be between " + min
                        + " and " + max);
            if (length > max)
                return new RaveException(fieldName + " is too long - must be between " + min
                        + " and " + max);

        }
        return null;
    }

    /**
     * A key is added when exactly one side is null or when oldValue.equals(newValue) is false; two
     * nulls never count. Dates compare by millisecond value, so equal instants are not reported.
     */
    protected void addKeyIfNotEqual(String key, Collection<String> changeSet, Object oldValue,
            Object newValue) {
        if (!(oldValue == null && newValue == null)) {
            if (newValue == null || oldValue == null) {
                changeSet.add(key);
            } else {
                if (!oldValue.equals(newValue)) {
                    changeSet.add(key);
                }
            }
        }
    }

    /**
     * Catches Throwable, including Errors, and only logs it with the caller's tag, so a faulty
     * listener cannot break the SDK operation that is reporting to it.
     */
    protected void callSafely(String tag, RaveCompletionListener listener, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(ex);
            } catch (Throwable ohCrapDidntSeeThisComing) {
                RaveLog.e(tag,
                        "Error calling onComplete for listener " + listener.getClass().getName(),
                        ohCrapDidntSeeThisComing);
            }
        }
    }

    /**
     * Same guard for key listeners; the key is passed through unchanged, including null on
     * failure.
     */
    protected void callSafely(String tag, RaveAppDataKeysManager.AppDataKeyListener listener, String newKey,
            RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(newKey, ex);
            } catch (Throwable ohCrapDidntSeeThisComing) {
                RaveLog.e(tag,
                        "Error calling onComplete for listener"
                                + listener.getClass().getName(), ohCrapDidntSeeThisComing);
            }
        }
    }

    /**
     * Same guard for key-set listeners; keySet may be null when ex reports a failure.
     */
    protected void callSafely(String tag, RaveAppDataKeysManager.AppDataKeySetListener listener,
            List<RaveAppDataKeyUserPair> keySet, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(keySet, ex);
            } catch (Throwable ohCrapDidntSeeThisComing) {
                RaveLog.e(tag,
                        "Error calling onComplete for listener"
                                + listener.getClass().getName(), ohCrapDidntSeeThisComing);
            }
        }
    }

    /**
     * Same guard for user-list listeners.
     */
    protected void callSafely(String tag, RaveUsersManager.RaveUsersListener listener, List<RaveUser> users,
            RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(users, ex);
            } catch (Throwable ohCrapDidntSeeThisComing) {
                RaveLog.e(tag,
                        "Error calling onComplete for listener " + listener.getClass().getName(),
                        ohCrapDidntSeeThisComing);
            }
        }
    }

    /**
     * Here the request list comes before the listener, unlike the other overloads, so check the
     * argument order when adding a call.
     */
    protected void callSafely(String tag, List<RaveSharingManager.RaveShareRequest> shareRequests,
            RaveSharingManager.RaveShareRequestsListener listener, RaveException ex) {
        if (listener != null) {
            try {
                listener.onComplete(shareRequests, ex);
            } catch (Throwable ohCrapDidntSeeThisComing) {
                RaveLog.e(tag,
                        "Error calling onComplete for listener " + listener.getClass().getName(),
                        ohCrapDidntSeeThisComing);
            }
        }
    }

    /**
     * Adapts an operation callback to a completion listener. Any error completes the listener with
     * an exception, and each publishResult call completes it with null. Progress and result are
     * ignored, so an operation that publishes several times notifies the listener several times.
     */
    protected IOperationManager.IOperationCallback createCompletionCallback(final String tag,
            final RaveCompletionListener listener) {
        return new IOperationManager.IOperationCallback() {

            @Override
            public void error(int errorType, String errorMessage) {
                // Uses RaveException.exception directly, so error type 3 does not become a
                // RaveNoNetworkException on this path, unlike createException.
                callSafely(tag, listener, RaveException.exception(errorType, errorMessage));
            }

            @Override
            public void publishResult(int progress, Object result) {
                callSafely(tag, listener, null);
            }

        };
    }

    protected Context getContext() {
        return context;
    }

    /**
     * A missing key or an explicit JSON null both give null; any other value comes back from
     * getString, which can coerce non-string values to text.
     */
    protected String getJSONString(JSONObject jobj, String key) throws JSONException {
        if (jobj.isNull(key)) {
            return null;
        } else {
            return jobj.getString(key);
        }
    }

    /**
     * Volley's DefaultRetryPolicy adds timeout times the backoff multiplier after each retry, so
     * the per-attempt timeout grows from 2.5 seconds while the retry count keeps the request going
     * almost indefinitely.
     */
    protected RetryPolicy getPersistentRetryPolicy() {
        int socketTimeout = 2500; // 2.5 seconds.
        int maxRetries = 10000; // ridiculously long
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        return policy;
    }

    /**
     * Default no-op; subclasses that need start-up work override it.
     */
    @Override
    public void onRaveInit(RaveCompletionListener listener) {
        // Default no-op
    }

    /**
     * Loads the cached user with the same UUID so the parse merges into the stored record and the
     * change set shows only real differences. An unknown UUID logs a warning and starts from an
     * empty User, so every field present in the JSON counts as changed.
     */
    protected UserParseResult parseIntoCurrentUser(JSONObject jobj) throws JSONException {
        // Try to load the user using the UUID provided in the JSON data
        User user = null;
        // optString returns an empty string, not null, when "uuid" is absent.
        String uuid = jobj.optString("uuid");
        if (uuid != null) {
            user = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
            if (user == null) {
                RaveLog.w(TAG, "Unexpected UUID to parse: " + uuid);
                user = new User();
            }
        } else {
            user = new User();
        }
        return parseUser(user, jobj);
    }
    
    /**
     * Only keys present in the JSON are applied; absent keys leave the user's fields untouched.
     * created_at, updated_at, is_confirmed, source ids, tw_uid and username_state are stored
     * without being recorded in the change set.
     */
    protected UserParseResult parseUser(User user, JSONObject jobj) throws JSONException {
        Collection<String> changeSet = new HashSet<String>();
        String dateStr;
        Date date;
        if (jobj.has("birthdate")) {
            dateStr = getJSONString(jobj, "birthdate");
            date = RaveCoreSupport.fromServerDate(dateStr);
            // Comparison happens before setBirthdate so the user still holds the old value.
            addKeyIfNotEqual("birthdate", changeSet, user.getBirthdate(), date);
            user.setBirthdate(date);
        }
        if (jobj.has("created_at")) {
            dateStr = getJSONString(jobj, "created_at");
            date = RaveCoreSupport.fromServerDate(dateStr);
            user.setCreateAt(date);
        }
        if (jobj.has("display_name")) {
            user.setDisplayName(parseUserStringWithCompare(user.getDisplayName(), jobj,
                    "display_name", "displayName", changeSet));
        }
        if (jobj.has("email")) {
            user.setEmail(parseUserStringWithCompare(user.getEmail(), jobj, "email", "email",
                    changeSet));
        }
        if (jobj.has("fb_uid")) {
            user.setFbUid(parseUserStringWithCompare(user.getFbUid(), jobj, "fb_uid", "facebookId",
                    changeSet));
        }
        if (jobj.has("gender")) {
            user.setGender(parseUserStringWithCompare(user.getGender(), jobj, "gender", "gender",
                    changeSet));
        }
        if (jobj.has("gplus_uid")) {
            user.setGplusUid(parseUserStringWithCompare(user.getGplusUid(), jobj, "gplus_uid",
                    "googlePlusId", changeSet));
        }
        // getBoolean throws JSONException if the value is neither a boolean nor coercible to one,
        // which aborts the whole parse.
        if (jobj.has("is_confirmed")) {
            user.setIsConfirmed(jobj.getBoolean("is_confirmed"));
        }
        if (jobj.has("name")) {
            user.setName(parseUserStringWithCompare(user.getName(), jobj, "name", "realName",
                    changeSet));
        }
        if (jobj.has("profile_image_url")) {
            user.setPImageUrl(parseUserStringWithCompare(user.getPImageUrl(), jobj,
                    "profile_image_url", "pictureURL", changeSet));
        }
        if (jobj.has("source_game_id")) {
            user.setSourceGameId(getJSONString(jobj, "source_game_id"));
        }
        if (jobj.has("source_publisher_id")) {
            user.setSourcePublisherId(getJSONString(jobj, "source_publisher_id"));
        }
        // isGuest is decided before setState, while getState() still returns the old value. Old
        // null to "anonymous" adds it, and "anonymous" to "active" adds it, but "active" to
        // "anonymous" does not.
        if (jobj.has("state")) {
            String newState = parseUserStringWithCompare(user.getState(), jobj, "state",
                    "accountState", changeSet);
            if (user.getState() == null && newState != null) {
                changeSet.add("isGuest");
            } else if ((user.getState() == null || user.getState().equals("anonymous"))
                    && newState != null && !newState.equals("anonymous")) {
                changeSet.add("isGuest");
            }
            user.setState(newState);
        }
        if (jobj.has("updated_at")) {
            dateStr = getJSONString(jobj, "updated_at");
            date = RaveCoreSupport.fromServerDate(dateStr);
            user.setUpdateAt(date);
        }
        if (jobj.has("third_party_id")) {
            user.setThirdPartyId(parseUserStringWithCompare(user.getThirdPartyId(), jobj,
                    "third_party_id", "thirdPartyId", changeSet));
        }
        if (jobj.has("tw_uid")) {
            user.setTwUid(getJSONString(jobj, "tw_uid"));
        }
        if (jobj.has("username")) {
            user.setUsername(parseUserStringWithCompare(user.getUsername(), jobj, "username",
                    "username", changeSet));
        }
        if (jobj.has("username_state")) {
            user.setUsernameState(getJSONString(jobj, "username_state"));
        }
        // The UUID is applied last, after all other fields were compared against the user's
        // current values.
        if (jobj.has("uuid")) {
            user.setUuid(parseUserStringWithCompare(user.getUuid(), jobj, "uuid", "raveId",
                    changeSet));
        }
        UserParseResult result = new UserParseResult();
        result.changeSet = changeSet;
        result.user = user;
        
        return result;
    }

    /**
     * The response body is ignored; the listener only receives the gateway's error, or null on
     * success. The TAG parameter shadows the class constant and is the one used for logging. The
     * queued request is returned to the caller.
     */
    protected JsonObjectRequest queueSimpleJSONRequest(int method, String url, JSONObject jobj, final String TAG,
            final RaveCompletionListener listener) {
        RaveServerGateway.RaveJsonObjectRequest jobjRequest = getServerGateway().createJSONRequest(method, url,
                jobj, new RaveServerGateway.RaveServerJSONResponseHandler() {

                    @Override
                    public void onResponse(JSONObject response, RaveException error) {
                        callSafely(TAG, listener, error);
                    }

                });
        getServerGateway().queueRequest(jobjRequest);
        return jobjRequest;
    }

    /**
     * The caller's change set is kept only when it is non-null and the user's UUID matches the
     * current meta user; otherwise the set is recalculated against the stored copy. user.getUuid()
     * must not be null. recalculateChanges decides whether thirdPartyId is compared.
     */
    protected void saveToCurrentUser(User user, Collection<String> changeset,
            boolean recalculateChanges) {
        User oldUser = null;
        RaveMetaUser meta = ((RaveCoreAuthentication) MidaLor.authenticationManager)
                .getMetaUser();
        String oldUuid = null;
        if (meta != null) {
            oldUuid = meta.getRaveId();
        }
        if (changeset == null || !user.getUuid().equals(oldUuid)) {
            if (oldUuid != null) {
                // One stored user is one object: the user is taken out of the session, so that the
                // stored copy loads apart from it (saving the user puts it back).
                if (user.getId() != null) {
                    // Detaching first keeps the cache from returning this same object for the old
                    // UUID, which would make the comparison see no differences.
                    MidaLor.getManager().getMediator().getDaoSession().getUserDao().detach(user);
                }
                oldUser = MidaLor.getManager().getMeManager().getCache()
                        .loadUserByUuid(oldUuid);
                if (oldUser != null) {
                    // Reloads the stored copy's fields so the comparison uses persisted values
                    // rather than stale in-memory ones.
                    oldUser.refresh();
                }
            }
            // With no previous UUID, oldUser stays null and every non-null field of the user is
            // reported as changed.
            changeset = getChangedUserKeys(oldUser, user, recalculateChanges);
        }
        // The user is saved and the authentication manager is notified before listeners are told
        // of the change, so handlers observe the new state.
        MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
        ((RaveCoreAuthentication) MidaLor.authenticationManager).onUserUpdated(user, null);
        if (changeset.size() > 0) {
            ((RaveCoreUsers) MidaLor.usersManager).fireUserDataChanged(changeset);
        }
    }
    
    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Form-encodes using UTF-8, for example "a b&c" becomes "a+b%26c". If encoding fails, the
     * input is logged and returned unchanged.
     */
    protected String urlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException encodingEx) {
            // (Won't happen)
            RaveLog.e(TAG, "UnsupportedEncodingException", encodingEx);
        }
        return str;
    }

    /**
     * On null, the listener gets error code 700 with a "may not be null" message and false is
     * returned so the caller can stop early.
     */
    protected boolean validateNotNull(String identifier, Object object,
            RaveCompletionListener listener) {
        if (object == null) {
            callSafely(TAG, listener, new RaveException(700, new String[] {identifier
                    + " may not be null"}));
            return false;
        }
        return true;
    }

    /**
     * Same check for key listeners; the key argument is null on failure.
     */
    protected boolean validateNotNull(String identifier, Object object,
            RaveAppDataKeysManager.AppDataKeyListener listener) {
        if (object == null) {
            callSafely(TAG, listener, null, new RaveException(700, new String[] {
                    identifier + " may not be null"}));
            return false;
        }
        return true;
    }

    /**
     * Same check for key-set listeners; the key set is null on failure.
     */
    protected boolean validateNotNull(String identifier, Object object,
            RaveAppDataKeysManager.AppDataKeySetListener listener) {
        if (object == null) {
            callSafely(TAG, listener, null, new RaveException(700, new String[] {
                    identifier + " may not be null"}));
            return false;
        }
        return true;
    }

    /**
     * Null is reported as "may not be null" before emptiness is checked; only the exact empty
     * string fails, so whitespace-only input passes.
     */
    protected boolean validateNotNullOrEmpty(String identifier, String str,
            RaveCompletionListener listener) {
        if (!validateNotNull(identifier, str, listener)) {
            return false;
        }
        if ("".equals(str)) {
            callSafely(TAG, listener, new RaveException(700, new String[] {identifier
                    + " may not be empty"}));
            return false;
        }
        return true;
    }

    /**
     * Null passes. Otherwise the value is lower-cased first, so upper-case hex digits are
     * accepted, and it must be exactly 32 characters of 0-9 or a-f; 31 or 33 characters fail.
     */
    protected boolean validateRaveId(String identifier, String str, RaveCompletionListener listener) {
        if (str != null && !str.toLowerCase().matches("[a-f0-9]{32}")) {
            callSafely(TAG, listener, new RaveException(700, new String[] {identifier
                    + " must be 32 character hex"}));
            return false;
        }
        return true;
    }

    /**
     * Same format rule as the completion-listener version; the error goes to a key listener with a
     * null key.
     */
    protected boolean validateRaveId(String identifier, String str,
            RaveAppDataKeysManager.AppDataKeyListener listener) {
        if (str != null && !str.toLowerCase().matches("[a-f0-9]{32}")) {
            callSafely(TAG, listener, null, new RaveException(700, new String[] {
                    identifier + " must be 32 character hex"}));
            return false;
        }
        return true;
    }

}
