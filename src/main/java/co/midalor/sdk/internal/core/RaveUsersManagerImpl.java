/*
 * Manages the signed-in user and user lookups: it keeps one cached current-user wrapper, refreshes
 * it from the local cache or the "/me" endpoint, pushes profile edits, and answers
 * account-existence, identity and random-user queries. Work goes down two paths. Direct JSON
 * requests are queued on the server gateway, and their handlers feed handleMeResponse or the
 * listener. Other calls go through operation managers from MidaLor, whose callback is installed
 * with setOperationCallback just before each operation is started. Results and errors go back to
 * callers through callSafely overloads, which log and swallow listener exceptions, and registered
 * observers are notified through fireUserDataChanged.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveUsersManagerImpl extends RaveCoreSupport implements RaveUsersManager, RaveCoreUsers
{
	protected static final String TAG = RaveUsersManagerImpl.class.getName();

	/**
	 * Cached wrapper for the signed-in user; getCurrent clears it when the meta-user id is missing
	 * or differs, and the "/me" handlers update it in place with setUserData so callers holding
	 * the same object see fresh data.
	 */
	protected RaveUserImpl currentUser;

	/**
	 * Plain HashSet with no locking here; fireUserDataChanged iterates over a copy so observers
	 * may add or remove themselves while being notified.
	 */
	protected Set<RaveCurrentUserObserver> userObservers = new HashSet<RaveUsersManager.RaveCurrentUserObserver>();

	public RaveUsersManagerImpl(Context context)
	{
		super(context);

	}

	/**
	 * A null listener means nothing is reported; any Throwable thrown by the listener is logged
	 * with the listener's class name and not rethrown, so a faulty listener cannot break the
	 * calling flow.
	 */
	private void callSafely(String tag, RaveAccountExistsListener listener, boolean accountExists, boolean hasPassword, RaveException exception)
	{
		if (listener != null)
		{
			try
			{
				listener.onComplete(accountExists, hasPassword, exception);
			}
			catch (Throwable t)
			{
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	/**
	 * Wraps each DAO user in a RaveUserImpl, keeping list order; the result list is pre-sized to
	 * the input size.
	 */
	private static List<RaveUser> convertUsers(List<User> users)
	{
		List<RaveUser> raveUsers = new ArrayList<RaveUser>(users.size());
		for (User user : users)
		{
			raveUsers.add(new RaveUserImpl(user));
		}
		return raveUsers;
	}

	/**
	 * Shared by updateMe and pushUserChanges: a transport error is passed on as is, otherwise the
	 * "user" object is parsed, merged into currentUser (or becomes it), then saved with its change
	 * set; a missing "user" key or malformed JSON reaches the listener as a RaveException wrapping
	 * the JSONException.
	 */
	private void handleMeResponse(JSONObject object, RaveException exception, RaveCompletionListener listener)
	{
		if (exception != null)
		{
			callSafely(TAG, listener, exception);

		}
		else
		{
			try
			{
				UserParseResult result = parseIntoCurrentUser(object.getJSONObject("user"));

				if (currentUser != null)
				{
					currentUser.setUserData(result.user);
				}
				else
				{
					currentUser = new RaveUserImpl(result.user);
				}
				saveToCurrentUser(result.user, result.changeSet, false);
				// exception is null on this branch, so the listener is told the update succeeded.
				callSafely(TAG, listener, exception);
			}
			catch (JSONException e)
			{
				callSafely(TAG, listener, new RaveException(e));
			}
		}
	}

	/**
	 * Installs the me manager's callback used by pushCurrent and pushProfilePicture, so it must be
	 * set before the operation is started.
	 */
	private void setUpdateCurrentUserListener(final RaveCompletionListener listener)
	{
		MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback()
		{

			@Override
			public void error(int errorCode, String errorMsg)
			{
				callSafely(TAG, listener, createException(errorCode, errorMsg));

			}

			@Override
			public void publishResult(int id, Object result)
			{
				// Results that are not a User are ignored and the listener is not called; the save
				// passes no change set.
				if (result instanceof User)
				{
					User freshUser = (User) result;
					if (currentUser != null)
					{
						currentUser.setUserData(freshUser);
					}
					else
					{
						currentUser = new RaveUserImpl(freshUser);
					}
					saveToCurrentUser(freshUser, null, false);
					callSafely(TAG, listener, null);
				}

			}
		});
	}

	/**
	 * Issues a GET to "/me" with no body and routes the response through handleMeResponse.
	 */
	private void updateMe(final RaveCompletionListener listener)
	{
		RaveServerGateway.RaveJsonObjectRequest putRequest = getServerGateway().createJSONGETRequest("/me", null, new RaveServerGateway.RaveServerJSONResponseHandler()
		{

			@Override
			public void onResponse(JSONObject object, RaveException exception)
			{
				handleMeResponse(object, exception, listener);

			}
		});
		// Queued, so the method returns before the response arrives and the listener runs later.
		getServerGateway().queueRequest(putRequest);

	}

	@Override
	public void addCurrentUserObserver(RaveCurrentUserObserver observer)
	{
		userObservers.add(observer);
	}

	protected void callSafely(String tag, RaveIdentitiesListener listener, List<String> socialIds, RaveException exception)
	{
		if (listener != null)
		{
			try
			{
				listener.onComplete(socialIds, exception);
			}
			catch (Throwable t)
			{
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	/**
	 * This method will check if an email exists on server and the email is associated with a Rave account.
	 * <p/>
	 * Note, this won't check if email has a valid email syntax or not.
	 * 
	 * @param email
	 *        The user email
	 * @param listener
	 *        A listener to call when the call completes an application
	 */
	@Override
	public void checkAccountExists(String email, final RaveAccountExistsListener listener)
	{
		// The initialization check comes before the email check.
		assertInitialized();

		// A null email is reported through the listener rather than thrown, and no lookup is
		// started.
		if (email == null)
		{
			callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
		}
		else
		{

			MidaLor.getManager().getUsersManager().setOperationCallback(new IOperationManager.IOperationCallback()
			{

				@Override
				public void error(int errorCode, String errorMsg)
				{

					callSafely(TAG, listener, false, false, createException(errorCode, errorMsg));

				}

				@Override
				public void publishResult(int id, Object result)
				{
					// Any non-empty list counts as an existing account; hasPassword is always
					// false on this path, and a non-list or empty result reports false, false.
					if (result instanceof List<?>)
					{
						if (((List<?>) result).size() > 0)
						{
							callSafely(TAG, listener, true, false, null);
							return;
						}
					}
					callSafely(TAG, listener, false, false, null);
				}
			});

			MidaLor.getManager().getUsersManager().checkUser(email);
		}
	}

	/**
	 * Note, this won't check if email has a valid email syntax or not.
	 * 
	 * @param email
	 *        The user email to verify with the third party source
	 * @param listener
	 *        A listener to call when the check completes
	 */
	@Override
	public void checkThirdPartyAccountExists(String email, final RaveAccountExistsListener listener)
	{
		assertInitialized();

		if (email == null)
		{
			callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
		}
		else
		{
			// Only a null source is rejected here.
			String thirdPartySource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
			if (thirdPartySource == null)
			{
				callSafely(TAG, listener, false, false, new RaveException("No RaveThirdPartySource set"));
				return;
			}
			String urlPath;
			try
			{
				urlPath = "/" + thirdPartySource + "/email/verify?email=" + URLEncoder.encode(email, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				callSafely(TAG, listener, false, false, new RaveException(e));
				return;
			}
			RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(urlPath, null, new RaveServerGateway.RaveServerJSONResponseHandler()
			{

				@Override
				public void onResponse(JSONObject response, RaveException exception)
				{
					if (exception != null)
					{
						callSafely(TAG, listener, false, false, exception);
					}
					else
					{
						try
						{
							// Both keys are required: if either is missing, getBoolean throws and
							// the listener gets false, false with the wrapped JSONException.
							boolean exists = response.getBoolean("exists");
							boolean hasPassword = response.getBoolean("has_password");
							callSafely(TAG, listener, exists, hasPassword, exception);
						}
						catch (JSONException e)
						{
							callSafely(TAG, listener, false, false, new RaveException(e));
						}
					}

				}
			});

			getServerGateway().queueRequest(request);
		}
	}

	/**
	 * Adapts an operation callback to an identities listener: errors are reported with null ids,
	 * and a list result is passed on when it is empty or its first element is a String. Only the
	 * first element is checked. Non-list results are dropped without calling the listener.
	 */
	protected IOperationManager.IOperationCallback createIdentitiesListenerCallbackAdapter(final RaveIdentitiesListener listener)
	{
		return new IOperationManager.IOperationCallback()
		{

			@Override
			public void error(int errorCode, String errorMsg)
			{

				if (listener != null)
				{
					callSafely(TAG, listener, null, createException(errorCode, errorMsg));
				}
			}

			@Override
			public void publishResult(int id, Object result)
			{
				if (listener != null)
				{
					if (result instanceof List<?>)
					{
						List<?> socialIds = (List<?>) result;
						if (((List<?>) socialIds).size() == 0 || socialIds.get(0) instanceof String)
						{
							callSafely(TAG, listener, (List<String>) result, null);

						}
					}
				}
			}
		};
	}

	/**
	 * Same adaptation for user lists: a list that is empty or whose first element is a DAO User is
	 * converted with convertUsers before being reported; other results are dropped.
	 */
	protected IOperationManager.IOperationCallback createUsersListenerCallbackAdapter(final RaveUsersListener listener)
	{
		return new IOperationManager.IOperationCallback()
		{

			@Override
			public void error(int errorCode, String errorMsg)
			{
				if (listener != null)
				{
					callSafely(TAG, listener, null, createException(errorCode, errorMsg));
				}
			}

			@Override
			public void publishResult(int id, Object result)
			{
				if (listener != null)
				{
					if (result instanceof List<?>)
					{
						List<?> daoUsers = (List<?>) result;
						if (daoUsers.size() == 0 || daoUsers.get(0) instanceof User)
						{
							List<RaveUser> raveUsers = convertUsers((List<User>) result);
							callSafely(TAG, listener, raveUsers, null);
						}
					}
				}
			}
		};
	}

	@Override
	public void fetchAccessToken(AccessTokenListener listener)
	{
		assertInitialized();

		RaveAccessTokenManager.fetchAccessToken(getContext(), listener);
	}

	@Override
	public void fetchIdentities(RaveIdentitiesListener listener)
	{
		assertInitialized();

		// The adapter is installed on the me manager before the identities request so its result
		// reaches this listener.
		MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
		MidaLor.getManager().getMeManager().getIdentities();

	}

	@Override
	public void fetchIdentitiesForApplication(RaveIdentitiesListener listener)
	{
		assertInitialized();

		MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
		MidaLor.getManager().getMeManager().getIdentitiesForApplication();

	}

	@Override
	public void fetchRandomUsersForApplication(RaveUsersListener listener)
	{
		assertInitialized();

		MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
		MidaLor.getManager().getMeManager().getRandomUsersForApplication();
	}

	@Override
	public void fetchRandomUsersForApplication(String applicationId, RaveUsersListener listener)
	{
		assertInitialized();

		MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
		MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationId);
	}

	/**
	 * applicationId, flag_a and count_users are passed to the me manager unchanged.
	 */
	@Override
	public void fetchRandomUsersForApplication(String applicationId, boolean flag_a, int count_users, RaveUsersListener listener)
	{
		assertInitialized();

		MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
		MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationId, flag_a, count_users);
	}

	/**
	 * This method is called by the managers. It notifies all registered observers of changes to a Rave user object. You should
	 * not call this method directly.
	 *
	 * @param changeSet
	 *        Holds the list of fields that have been changed in the user
	 */
	@Override
	public void fireUserDataChanged(Collection<String> changeSet)
	{
		HashSet<RaveCurrentUserObserver> observers;
		// Iterating a copy prevents ConcurrentModificationException when an observer registers or
		// unregisters during its callback.
		observers = new HashSet<RaveCurrentUserObserver>(userObservers);

		for (RaveCurrentUserObserver observer : observers)
		{
			try
			{
				observer.userChanged(changeSet);
			}
			catch (Throwable t)
			{
				RaveLog.e(TAG, "There was an exception calling RaveUserObserver [" + observer + "]", t);
				// We don't re-throw because that would prevent other observers
				// from being called.
			}
		}
	}

	/**
	 * Resolves the current user from the authentication meta-user id and the local cache only,
	 * with no network call. With no id it clears and returns null; a different id drops the old
	 * wrapper; a cache hit creates or refreshes the wrapper, while a cache miss keeps whatever
	 * same-id wrapper already exists. Example: cached wrapper for id "A", meta user now "B" with
	 * no cache entry: the wrapper is cleared and null is returned.
	 */
	@Override
	public RaveUserImpl getCurrent()
	{
		assertInitialized();
		String uuid = null;

		// The cast requires the authentication manager to implement RaveCoreAuthentication,
		// otherwise a ClassCastException is thrown.
		RaveMetaUser raveMetaUser = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
		if (raveMetaUser != null)
		{
			uuid = raveMetaUser.getRaveId();
		}

		if (uuid == null)
		{
			RaveLog.d(TAG, "uuid is null");
			currentUser = null;
		}

		if (uuid != null)
		{
			if (currentUser != null && !uuid.equals(currentUser.getRaveId()))
			{
				currentUser = null;
			}

			User daoUser = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);

			if (daoUser == null)
			{
				RaveLog.i(TAG, "No cached user for uuid [" + uuid + "]");
			}

			if (daoUser != null)
			{
				if (currentUser == null)
				{
					currentUser = new RaveUserImpl(daoUser);
				}
				else
				{
					currentUser.setUserData(daoUser);
				}
			}
		}

		return currentUser;
	}

	/**
	 * Cache-only lookup: returns a new wrapper on each call, or null when the id is not cached.
	 */
	@Override
	public RaveUser getUserById(String userId)
	{
		assertInitialized();
		User daoUser = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(userId);
		RaveUser raveUser = null;
		if (daoUser != null)
		{
			raveUser = new RaveUserImpl(daoUser);
		}
		return raveUser;
	}

	/**
	 * currentUser must be non-null, for example after getCurrent found a cached user, or
	 * getDaoUser throws NullPointerException.
	 */
	@Override
	public void pushCurrent(RaveCompletionListener listener)
	{
		assertInitialized();
		setUpdateCurrentUserListener(listener);
		MidaLor.getManager().getMeManager().putMe(currentUser.getDaoUser());
	}

	@Override
	public void pushProfilePicture(String path, RaveCompletionListener listener)
	{
		assertInitialized();
		setUpdateCurrentUserListener(listener);
		MidaLor.getManager().getMeManager().postProfileImage(path);
	}

	/**
	 * putOpt skips null values, so only fields set in changes are sent; for example, only
	 * displayName set gives {"user":{"display_name":...}}. The PUT response goes through
	 * handleMeResponse like a GET of "/me".
	 */
	@Override
	public void pushUserChanges(RaveUserChanges changes, final RaveCompletionListener listener)
	{
		JSONObject objectToPost = new JSONObject();
		JSONObject userElement = new JSONObject();
		try
		{
			userElement.putOpt("display_name", changes.displayName);
			userElement.putOpt("name", changes.realName);
			userElement.putOpt("email", changes.email);
			userElement.putOpt("gender", changes.gender);
			// The birthdate is converted to the server's date format only when present.
			userElement.putOpt("birthdate", changes.birthdate == null ? null : toServerDate(changes.birthdate));
			objectToPost.put("user", userElement);

		}
		catch (JSONException e)
		{
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest putRequest = getServerGateway().createJSONPUTRequest("/me", objectToPost, new RaveServerGateway.RaveServerJSONResponseHandler()
		{

			@Override
			public void onResponse(JSONObject object, RaveException exception)
			{
				handleMeResponse(object, exception, listener);
			}
		});

		getServerGateway().queueRequest(putRequest);

	}

	@Override
	public void removeCurrentUserObserver(RaveCurrentUserObserver observer)
	{
		userObservers.remove(observer);
	}

	@Override
	public void reportUser(String raveId, RaveCompletionListener listener)
	{
		reportUser(raveId, null, listener);
	}

	/**
	 * Returns early when either validator fails; both validators receive the listener.
	 */
	@Override
	public void reportUser(String raveId, String data, final RaveCompletionListener listener)
	{
		if (!(validateNotNull("raveId", raveId, listener) && validateRaveId("raveId", raveId, listener)))
		{
			return;
		}

		JSONObject objectToPost = new JSONObject();
		JSONObject userElement = new JSONObject();

		// Data is capped at 64 characters: a 100-character string is cut to its first 64, and a
		// null data omits the "data" key entirely.
		if (data != null && data.length() > 64)
		{
			data = data.substring(0, 64);
		}

		try
		{
			userElement.putOpt("uuid", raveId);
			objectToPost.put("user", userElement);
			if (data != null)
			{
				objectToPost.put("data", data);
			}
		}
		catch (JSONException e)
		{
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/me/report_user", objectToPost, new RaveServerGateway.RaveServerJSONResponseHandler()
		{
			@Override
			public void onResponse(JSONObject object, RaveException exception)
			{
				// Only the error, or null on success, is forwarded; the response body is not read.
				callSafely(TAG, listener, exception);
			}
		});

		getServerGateway().queueRequest(request);
	}

	/**
	 * With no third-party source (null or empty) the user is refreshed straight from "/me";
	 * otherwise the third-party info is fetched first, and only if that succeeds is "/me"
	 * requested. The connected flag and identity from that step are not used.
	 */
	@Override
	public void updateCurrent(final RaveCompletionListener listener)
	{
		assertInitialized(); // check if Rave.init() had been called

		String thirdPartySource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
		if (thirdPartySource == null || "".equals(thirdPartySource))
		{
			updateMe(listener);
		}
		else
		{
			// fetch third party info for updating current user.
			MidaLor.authenticationManager.fetchThirdPartyInfo(thirdPartySource, new RaveAuthenticationManager.RaveConnectStateListener()
			{
				@Override
				public void onComplete(boolean connected, String identity, RaveException exception)
				{
					if (exception != null)
					{
						callSafely(TAG, listener, exception);
					}
					else
					{
						updateMe(listener);
					}
				}
			});
		}
	}

	@Override
	public void updateUserById(String userId, RaveCompletionListener listener)
	{
		assertInitialized();

		// The completion callback is installed on the users manager before the lookup by uuid is
		// started.
		MidaLor.getManager().getUsersManager().setOperationCallback(createCompletionCallback(TAG, listener));
		MidaLor.getManager().getUsersManager().getUsersByUuid(userId);
	}

}
