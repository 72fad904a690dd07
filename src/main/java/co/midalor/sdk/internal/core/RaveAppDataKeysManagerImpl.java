/*
 * Keeps the current user's app data keys in a local table, where each row holds a key plus
 * selected, last-selected, rejected and unresolved flags, and keeps that table in step with the
 * server through requests queued on the server gateway. When the table is empty, fetchAvailable
 * and fetchCurrentState first seed it with a random key. fetchCurrentState is the central step: it
 * compares the local selection with the server's, settles any mismatch by creating, selecting or
 * unresolving keys, rewrites the local rows and reports the result. updateStatus runs that step
 * and forwards changes to the registered state observer, and it runs again whenever the current
 * user's raveId changes. In offline mode, and after a no-network error, results come from the
 * local table instead of the server.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.dao.AppDataKey;
import co.midalor.sdk.internal.dao.AppDataKeyDao;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.ui.util.RaveUtils;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveAppDataKeysManagerImpl extends RaveCoreSupport implements RaveAppDataKeysManager, RaveCoreAppDataKeys, RaveUsersManager.RaveCurrentUserObserver {

	private static final String TAG = "RaveAppDataKeysManager";

	/**
	 * Set only through setStateObserver. While it is null, updateStatus completes its listener
	 * without contacting the server.
	 */
	private RaveAppDataKeysStateObserver stateObserver;

	/**
	 * Last values passed to the observer, kept so that notifyState can skip a repeat of the same
	 * state.
	 */
	private String lastNotifiedSelectedKey;
	private List<String> lastNotifiedUnresolvdKeys;

	/**
	 * Registers this instance as a current-user observer, so userChanged is called whenever the
	 * current user's fields change.
	 */
	public RaveAppDataKeysManagerImpl(Context context) {
		super(context);
		RaveUsers.addCurrentUserObserver(this);
	}

	/**
	 * Each callSafely overload skips a null listener and catches any Throwable the listener
	 * throws, so a faulty callback cannot break the response handler that called it.
	 */
	private void callSafely(final String tag, final AppDataKeyListListener listener, final List<String> keys, final RaveException error) {
		if (listener != null) {
			try {
				listener.onComplete(keys, error);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	private void callSafely(final String tag, final RaveAppDataKeysStateListener listener, final String selectedKey, final List<String> rejectedKeys,
			final List<String> unresolvedKeys, final RaveException error) {
		if (listener != null) {
			try {
				listener.onComplete(selectedKey, rejectedKeys, unresolvedKeys, error);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	@Override
	protected void callSafely(final String tag, final AppDataKeyListener listener, final String key, final RaveException error) {
		if (listener != null) {
			try {
				listener.onComplete(key, error);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	@Override
	protected void callSafely(final String tag, final AppDataKeySetListener listener, final List<RaveAppDataKeyUserPair> keys, final RaveException error) {
		if (listener != null) {
			try {
				listener.onComplete(keys, error);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener" + listener.getClass().getName(), t);
			}
		}
	}

	/**
	 * Registers a key on the server with a POST of its uuid. The local table is not changed here.
	 * Only the reconciliation in fetchCurrentState calls this.
	 */
	private void createKey(final String key, final RaveCompletionListener listener) {
		if (!validateNotNull("key", key, listener)) {
			return;
		}
		if (!validateRaveId("key", key, listener)) {
			return;
		}
		JSONObject postData = new JSONObject();
		try {
			postData.put("uuid", key);
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/me/application/save_keys", postData, new RaveServerGateway.RaveServerJSONResponseHandler() {

			@Override
			public void onResponse(JSONObject response, RaveException error) {
				callSafely(TAG, listener, error);
			}
		});

		getServerGateway().queueRequest(request);
	}

	/**
	 * Removes every local row holding this key, whatever its flags.
	 */
	private void deleteKey(final String key) {
		if (key != null) {
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(key)).buildDelete().executeDeleteWithoutDetachingEntities();
		}
	}

	private AppDataKeyDao getDAO() {
		return MidaLor.getManager().getMediator().getDaoSession().getAppDataKeyDao();
	}

	/**
	 * Only when the table holds no rows at all does this store a new key as selected. The key is a
	 * random UUID with its four dashes removed, so 32 hex characters. Nothing is sent to the
	 * server here; the server learns the key later, when fetchCurrentState finds a local selection
	 * that the server lacks and calls createKey.
	 */
	private void insureKey() {
		if (loadAllAvailableKeys().isEmpty() && loadSelectedKey() == null) {
			saveSelectedKey(UUID.randomUUID().toString().replace("-", ""));
		}
	}

	/**
	 * Returns the key of every row, including selected, rejected and unresolved ones. The result
	 * is empty, never null, when the table is empty.
	 */
	private ArrayList<String> loadAllAvailableKeys() {
		List<AppDataKey> keys;
		keys = getDAO().queryBuilder().build().list();
		ArrayList<String> allKeys = new ArrayList<String>();
		if (keys != null && keys.size() > 0) {
			for (AppDataKey appDataKey : keys) {
				allKeys.add(appDataKey.getKey());
			}
		}
		return allKeys;
	}

	/**
	 * Reads the LastSelected flag, while loadSelectedKey reads Selected. limit(1) takes the first
	 * match if several rows carry the flag.
	 */
	private String loadLastSelectedKey() {
		List<AppDataKey> keys;
		keys = getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(Boolean.TRUE)).limit(1).build().list();
		return keys != null && keys.size() > 0 ? keys.get(0).getKey() : null;
	}

	private ArrayList<String> loadRejectedKeys() {
		List<AppDataKey> keys;
		keys = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(Boolean.TRUE)).build().list();
		ArrayList<String> rejectedKeys = new ArrayList<String>();
		if (keys != null && keys.size() > 0) {
			for (AppDataKey appDataKey : keys) {
				rejectedKeys.add(appDataKey.getKey());
			}
		}
		return rejectedKeys;
	}

	private String loadSelectedKey() {
		List<AppDataKey> keys;
		keys = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(Boolean.TRUE)).limit(1).build().list();
		return keys != null && keys.size() > 0 ? keys.get(0).getKey() : null;
	}

	private ArrayList<String> loadUnresolvedKeys() {
		List<AppDataKey> keys;
		keys = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(Boolean.TRUE)).build().list();
		ArrayList<String> unresolvedKeys = new ArrayList<String>();
		if (keys != null && keys.size() > 0) {
			for (AppDataKey appDataKey : keys) {
				unresolvedKeys.add(appDataKey.getKey());
			}
		}
		return unresolvedKeys;
	}

	/**
	 * Notifies the observer only when the selected key or the unresolved list differs from the
	 * last values sent, compared with RaveUtils.equals. For example, two updates that both carry
	 * "a" and [] notify once. The stored values are updated before the observer is called.
	 */
	private void notifyState(final String selectedKey, final List<String> unresolvedKeys) {
		if (RaveUtils.equals(selectedKey, lastNotifiedSelectedKey) && RaveUtils.equals(unresolvedKeys, lastNotifiedUnresolvdKeys)) {
			return;
		}
		lastNotifiedSelectedKey = selectedKey;
		lastNotifiedUnresolvdKeys = unresolvedKeys;
		stateObserver.appDataKeyStateChanged(selectedKey, unresolvedKeys);
	}

	/**
	 * Makes the table match the server's available list. Rows whose key is missing from the list
	 * are deleted whatever their flags, and keys the table lacks get plain unflagged rows. For
	 * example, local {a,b} and server [b,c] delete a, insert c and keep b's row with its flags
	 * untouched.
	 */
	private void saveAllAvailableKeys(final ArrayList<String> keys) {
		if (keys != null) {
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.notIn(keys)).buildDelete().executeDeleteWithoutDetachingEntities();

			List<AppDataKey> currentKeys = getDAO().queryBuilder().build().list();
			HashSet<String> saved = new HashSet<String>();
			for (AppDataKey key : currentKeys) {
				saved.add(key.getKey());
			}

			for (String key : keys) {
				if (!saved.contains(key)) {
					AppDataKey appDataKey = new AppDataKey();
					appDataKey.setKey(key);
					getDAO().insert(appDataKey);
				}
			}
		}
	}

	/**
	 * Rewrites the table from a server state. First the rows flagged selected, rejected or
	 * unresolved are dropped.
	 */
	private void saveAllUsedKeys(final String selectedKey, final List<String> rejectedKeys, final List<String> unresolvedKeys) {

		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(Boolean.TRUE)).buildDelete().executeDeleteWithoutDetachingEntities();

		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(Boolean.TRUE)).buildDelete().executeDeleteWithoutDetachingEntities();

		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(Boolean.TRUE)).buildDelete().executeDeleteWithoutDetachingEntities();

		List<String> list = new ArrayList<String>();
		list.add(selectedKey);
		list.addAll(rejectedKeys);
		list.addAll(unresolvedKeys);

		// Then any other row holding one of these keys, such as a plain available row, is dropped,
		// so each key ends up with exactly one freshly flagged row after the inserts below.
		getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.in(list)).buildDelete().executeDeleteWithoutDetachingEntities();

		if (selectedKey != null) {
			// Clears older last-selected rows so that only the new selection carries that flag.
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(Boolean.TRUE)).buildDelete().executeDeleteWithoutDetachingEntities();
			AppDataKey key = new AppDataKey();
			key.setKey(selectedKey);
			key.setSelected(true);
			key.setLastSelected(true);
			getDAO().insert(key);
		}

		if (rejectedKeys != null) {
			for (String rejectedKey : rejectedKeys) {
				AppDataKey key = new AppDataKey();
				key.setKey(rejectedKey);
				key.setRejected(true);
				getDAO().insert(key);
			}
		}

		if (unresolvedKeys != null) {
			for (String unresolvedKey : unresolvedKeys) {
				AppDataKey key = new AppDataKey();
				key.setKey(unresolvedKey);
				key.setUnresolved(true);
				getDAO().insert(key);
			}
		}

	}

	/**
	 * Replaces any existing row for the key. Rows previously flagged selected or last-selected
	 * keep their place but lose both flags through update rather than deletion.
	 */
	private void saveSelectedKey(final String selectedKey) {
		if (selectedKey != null) {
			getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(selectedKey)).buildDelete().executeDeleteWithoutDetachingEntities();
			List<AppDataKey> currentKeys = getDAO().queryBuilder().whereOr(AppDataKeyDao.Properties.Selected.eq(Boolean.TRUE), AppDataKeyDao.Properties.LastSelected.eq(Boolean.TRUE)).build().list();
			if (currentKeys != null) {
				for (AppDataKey key : currentKeys) {
					key.setSelected(Boolean.FALSE);
					key.setLastSelected(Boolean.FALSE);
					getDAO().update(key);
				}
			}
			AppDataKey key = new AppDataKey();
			key.setKey(selectedKey);
			key.setSelected(Boolean.TRUE);
			// Only a non-empty key is also marked last-selected.
			if (key.getKey().length() > 0) {
				key.setLastSelected(Boolean.TRUE);
			}
			getDAO().insert(key);
		}
	}

	/**
	 * Empties the local table, so the next fetchAvailable or fetchCurrentState seeds a new random
	 * key through insureKey.
	 */
	@Override
	public void clearCache() {
		getDAO().deleteAll();
	}

	/**
	 * Sends a DELETE for the key. The local row is removed only after the server reports success.
	 */
	@Override
	public void deactivateKey(final String key, final RaveCompletionListener listener) {
		if (!validateNotNull("key", key, listener)) {
			return;
		}
		if (!validateRaveId("key", key, listener)) {
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONDELETERequest(String.format("/me/application/save_keys/%s", key), null,
				new RaveServerGateway.RaveServerJSONResponseHandler() {

					@Override
					public void onResponse(JSONObject response, RaveException error) {
						if (error == null) {
							deleteKey(key);
						}
						callSafely(TAG, listener, error);
					}
				});
		getServerGateway().queueRequest(request);
	}

	/**
	 * Calls insureKey first, so the offline answer always holds at least one key.
	 */
	@Override
	public void fetchAvailable(final AppDataKeyListListener listener) {
		insureKey();
		if (MidaLor.isOfflineMode()) {
			callSafely(TAG, listener, loadAllAvailableKeys(), null);
		} else {
			RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest("/me/application/save_keys/available", null, new RaveServerGateway.RaveServerJSONResponseHandler() {

				@Override
				public void onResponse(JSONObject response, RaveException error) {
					if (error != null) {
						// A no-network error falls back to the local list and reports no error.
						// Any other error passes through with a null list.
						if (error instanceof RaveNoNetworkException) {
							callSafely(TAG, listener, loadAllAvailableKeys(), null);
						} else {
							callSafely(TAG, listener, null, error);
						}
						return;
					}
					try {
						ArrayList<String> keys = toStringArrayList(response.getJSONArray("uuids"));
						// The server list replaces the local available set before the listener
						// sees it.
						saveAllAvailableKeys(keys);
						callSafely(TAG, listener, keys, null);
					} catch (JSONException e) {
						callSafely(TAG, listener, null, new RaveException(e));
						return;
					}
				}
			});

			getServerGateway().queueRequest(request);
		}
	}

	@Override
	public void fetchCurrentState(final RaveAppDataKeysStateListener listener) {
		insureKey();
		if (MidaLor.isOfflineMode()) {
			// Offline mode answers with the last-selected key, while the no-network fallback below
			// answers with the Selected flag.
			callSafely(TAG, listener, loadLastSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
		} else {
			RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest("/me/application/save_keys", null, new RaveServerGateway.RaveServerJSONResponseHandler() {

				@Override
				public void onResponse(JSONObject response, RaveException error) {
					if (error != null) {
						if (error instanceof RaveNoNetworkException) {
							callSafely(TAG, listener, loadSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
						} else {
							callSafely(TAG, listener, null, null, null, error);
						}
						return;
					}
					String selectedKey;
					ArrayList<String> rejectedKeys;
					ArrayList<String> unresolvedKeys;
					try {
						selectedKey = (response.isNull("selected") ? null : response.getString("selected"));
						rejectedKeys = toStringArrayList(response.getJSONArray("rejected"));
						unresolvedKeys = toStringArrayList(response.getJSONArray("unresolved"));
					} catch (JSONException e) {
						callSafely(TAG, listener, null, null, null, new RaveException(e));
						return;
					}

					// Reconciles the local selection with the server's and rewrites the table
					// through saveAllUsedKeys in each branch. With no local selection, the server
					// state is adopted as it is.
					final String localSelectedKey = loadSelectedKey();
					if (localSelectedKey == null) {
						saveAllUsedKeys(selectedKey, rejectedKeys, unresolvedKeys);
						callSafely(TAG, listener, selectedKey, rejectedKeys, unresolvedKeys, null);
						return;
					}
					if (selectedKey == null) {
						// The server holds the local key as unresolved, so the local selection is
						// dropped and only the server's lists are stored.
						if (unresolvedKeys.contains(localSelectedKey)) {
							saveAllUsedKeys(null, rejectedKeys, unresolvedKeys);
							callSafely(TAG, listener, null, rejectedKeys, unresolvedKeys, null);
							return;
						}
						// The server rejected the local key. It is selected again on the server,
						// removed from the rejected list and stored as selected, but the listener
						// still gets a null selected key.
						if (rejectedKeys.contains(localSelectedKey)) {
							selectKey(localSelectedKey, null);
							rejectedKeys.remove(localSelectedKey);
							saveAllUsedKeys(localSelectedKey, rejectedKeys, unresolvedKeys);
							callSafely(TAG, listener, null, rejectedKeys, unresolvedKeys, null);
							return;
						}
						// The server does not know the local key. It is created there, and
						// selectKey runs in the callback whatever error createKey reported. The
						// local row stays selected meanwhile.
						createKey(localSelectedKey, new RaveCompletionListener() {

							@Override
							public void onComplete(RaveException error) {
								selectKey(localSelectedKey, null);
							}
						});
						saveAllUsedKeys(localSelectedKey, rejectedKeys, unresolvedKeys);
						callSafely(TAG, listener, null, rejectedKeys, unresolvedKeys, null);
					} else {
						if (localSelectedKey.equals(selectedKey)) {
							saveAllUsedKeys(selectedKey, rejectedKeys, unresolvedKeys);
							callSafely(TAG, listener, selectedKey, rejectedKeys, unresolvedKeys, null);
							return;
						}
						// Local and server selections differ, so both become unresolved. For
						// example, local "a", server "b" and unresolved [] give [a, b], which is
						// sent to the server and stored with no local selection.
						unresolvedKeys.add(localSelectedKey);
						unresolvedKeys.add(selectedKey);
						unresolveKeys(null, unresolvedKeys);
						saveAllUsedKeys(null, rejectedKeys, unresolvedKeys);
						callSafely(TAG, listener, null, rejectedKeys, unresolvedKeys, null);
					}
				}
			});

			getServerGateway().queueRequest(request);
		}
	}

	/**
	 * Offline mode reads the last-selected key. Online, the request goes through the full
	 * reconciliation of fetchCurrentState, and a no-network error falls back to the Selected flag.
	 */
	@Override
	public void fetchSelected(final AppDataKeyListener listener) {
		insureKey();
		if (MidaLor.isOfflineMode()) {
			callSafely(TAG, listener, loadLastSelectedKey(), null);
		} else {
			fetchCurrentState(new RaveAppDataKeysStateListener() {
				@Override
				public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException error) {
					if (error instanceof RaveNoNetworkException) {
						callSafely(TAG, listener, loadSelectedKey(), null);
					} else {
						callSafely(TAG, listener, selectedKey, error);
					}
				}
			});
		}
	}

	/**
	 * Calls no insureKey here; online, fetchCurrentState does so first.
	 */
	@Override
	public void fetchUnresolved(final AppDataKeyListListener listener) {
		if (MidaLor.isOfflineMode()) {
			callSafely(TAG, listener, loadUnresolvedKeys(), null);
		} else {
			fetchCurrentState(new RaveAppDataKeysStateListener() {
				@Override
				public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException error) {
					if (error instanceof RaveNoNetworkException) {
						callSafely(TAG, listener, loadUnresolvedKeys(), null);
					} else {
						callSafely(TAG, listener, unresolvedKeys, error);
					}
				}
			});
		}
	}

	/**
	 * Looks up another user's key after validating the raveId. A response without "uuid" or with a
	 * bad value reaches the listener as a RaveException.
	 */
	@Override
	public void fetchUserKey(final String raveId, final AppDataKeyListener listener) {
		if (!validateNotNull("raveId", raveId, listener)) {
			return;
		}
		if (!validateRaveId("raveId", raveId, listener)) {
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(String.format("/users/%s/save_key", raveId), null, new RaveServerGateway.RaveServerJSONResponseHandler() {

			@Override
			public void onResponse(JSONObject response, RaveException error) {
				if (error != null) {
					callSafely(TAG, listener, null, error);
				} else {
					try {
						callSafely(TAG, listener, response.getString("uuid"), error);
					} catch (Exception e) {
						callSafely(TAG, listener, null, new RaveException(e));
					}
				}
			}
		});
		getServerGateway().queueRequest(request);
	}

	/**
	 * Sends all ids in one POST, and an empty list is still sent. A malformed entry in key_sets
	 * fails the whole call rather than being skipped.
	 */
	@Override
	public void fetchUserKeySet(final List<String> raveIds, final AppDataKeySetListener listener) {
		if (!validateNotNull("raveIds", raveIds, listener)) {
			return;
		}
		JSONObject postData = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (String raveId : raveIds) {
			jsonArray.put(raveId);
		}
		try {
			postData.put("user_uuids", jsonArray);
		} catch (JSONException e) {
			callSafely(TAG, listener, null, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/application/users/save_keys", postData, new RaveServerGateway.RaveServerJSONResponseHandler() {

			@Override
			public void onResponse(JSONObject response, RaveException error) {
				if (error != null) {
					callSafely(TAG, listener, null, error);
				} else {
					try {
						List<RaveAppDataKeyUserPair> pairs = new ArrayList<RaveAppDataKeyUserPair>();
						JSONArray keySets = response.getJSONArray("key_sets");
						for (int i = 0; i < keySets.length(); i++) {
							JSONObject jsonObject = keySets.getJSONObject(i);
							pairs.add(new RaveAppDataKeyUserPair(jsonObject.getString("user_uuid"), jsonObject.getString("app_data_key_uuid")));
						}
						callSafely(TAG, listener, pairs, error);
					} catch (Exception e) {
						callSafely(TAG, listener, null, new RaveException(e));
					}
				}
			}
		});
		getServerGateway().queueRequest(request);
	}

	/**
	 * Collects the raveId of every contact, in contact order, and passes the list to
	 * fetchUserKeySet.
	 */
	@Override
	public void fetchUserKeySetForContacts(final AppDataKeySetListener listener) {
		List<String> raveIds = new ArrayList<String>();
		for (RaveContact contact : MidaLor.contactsManager.getAll()) {
			raveIds.add(contact.getUser().getRaveId());
		}
		fetchUserKeySet(raveIds, listener);
	}

	@Override
	public String getLastSelectedKey() {
		return loadLastSelectedKey();
	}

	/**
	 * Marks the key selected on the server with a PUT. The local table is updated through
	 * saveSelectedKey only on success.
	 */
	@Override
	public void selectKey(final String key, final RaveCompletionListener listener) {
		if (!validateNotNull("key", key, listener)) {
			return;
		}
		if (!validateRaveId("key", key, listener)) {
			return;
		}
		JSONObject postData = new JSONObject();
		try {
			postData.put("selected", true);
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPUTRequest(String.format("/me/application/save_keys/%s", key), postData,
				new RaveServerGateway.RaveServerJSONResponseHandler() {

					@Override
					public void onResponse(JSONObject response, RaveException error) {
						if (error == null) {
							saveSelectedKey(key);
						}
						callSafely(TAG, listener, error);
					}
				});
		getServerGateway().queueRequest(request);
	}

	/**
	 * Stores the observer, null included. A non-null observer set after SDK initialization
	 * triggers updateStatus at once, so it receives the current state without waiting for a
	 * change.
	 */
	@Override
	public void setStateObserver(final RaveAppDataKeysStateObserver observer) {
		if (observer != this.stateObserver) {
			this.stateObserver = observer;
		}
		if (observer == null || !MidaLor.isInitialized()) {
			return;
		}

		updateStatus(null);
	}

	/**
	 * Reads each element with getString, so any element that cannot be read as a string throws
	 * JSONException. An empty array gives an empty list.
	 */
	protected ArrayList<String> toStringArrayList(final JSONArray jsonArray) throws JSONException {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			result.add(jsonArray.getString(i));
		}
		return result;
	}

	@Override
	public void unresolveKeys(final RaveCompletionListener listener, final List<String> keys) {
		// A null or empty list returns at once and does not call the listener.
		if (keys == null || keys.size() < 1) {
			return;
		}
		JSONObject postData = new JSONObject();
		try {
			postData.put("app_data_keys", new JSONArray(keys));
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}

		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPUTRequest("/me/application/save_keys/unresolve", postData,
				new RaveServerGateway.RaveServerJSONResponseHandler() {

					@Override
					public void onResponse(JSONObject response, RaveException error) {
						callSafely(TAG, listener, error);
					}
				});

		getServerGateway().queueRequest(request);
	}

	/**
	 * Without an observer, the listener completes with no error and nothing is fetched. Otherwise
	 * the listener gets the fetch result first, and the observer is notified only on success.
	 */
	@Override
	public void updateStatus(final RaveCompletionListener listener) {
		if (stateObserver == null) {
			callSafely(TAG, listener, null);
			return;
		}
		fetchCurrentState(new RaveAppDataKeysStateListener() {

			@Override
			public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException error) {
				callSafely(TAG, listener, error);
				if (error == null) {
					notifyState(selectedKey, unresolvedKeys);
				}
			}
		});
	}

	/**
	 * Only a raveId change triggers a refresh, since a new user has a different key state; changes
	 * to other fields are ignored.
	 */
	@Override
	public void userChanged(Collection<String> changedFields) {
		if (changedFields.contains("raveId")) {
			updateStatus(null);
		}
	}
}
