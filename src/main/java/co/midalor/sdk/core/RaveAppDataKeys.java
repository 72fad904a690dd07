package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;

import java.util.List;

/**
 * Static entry points that pass every call unchanged to MidaLor.appDataKeysManager. No argument
 * is checked here, so null or empty input reaches the manager as given. Results arrive only
 * through the listener, except for getLastSelectedKey.
 */
public class RaveAppDataKeys {
	
    /**
     * Allows you to check which App Data Keys are currently supported by the application.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides a list for the Core User IDs of 
     * all Core Users that are associated with the supported App Data Keys as well as
     * an error, if any occurred.
     */
	public static void fetchAvailable(RaveAppDataKeysManager.AppDataKeyListListener listener) {	
		MidaLor.appDataKeysManager.fetchAvailable(listener);
	}
        
    /**
     * Fetches the App Data Keys of the given users.
     * @param raveIds The Core User IDs of those Core Users from which the desired
     * App Data Keys are required.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides a mapping from Core User IDs to their
     * associated App Data Key along with an error, if any.
     */
	public static void fetchUserKeySet(List<String> raveIds, 
            RaveAppDataKeysManager.AppDataKeySetListener listener) {	
		// The list is forwarded as is; neither null nor empty lists are screened at this level.
		MidaLor.appDataKeysManager.fetchUserKeySet(raveIds, listener);
	}

    /**
     * Fetches the App Data Keys of the current user's contacts.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides a mapping from Core User IDs to their
     * associated App Data Key along with an error, if any.
     */
	public static void fetchUserKeySetForContacts(RaveAppDataKeysManager.AppDataKeySetListener listener) {	
		MidaLor.appDataKeysManager.fetchUserKeySetForContacts(listener);
	}
        
    /**
     * Fetches the App Data Key of a single user.
     * @param raveId The Core User ID of that Core User for which the desired
     * App Data Key is required.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides the App Data Key of the user
     * associated with the specified Core User ID.
     */
	public static void fetchUserKey(String raveId, 
            RaveAppDataKeysManager.AppDataKeyListener listener) {	
		MidaLor.appDataKeysManager.fetchUserKey(raveId, listener);
	}
	
    /**
     * Allows to check which keys are selected for the current user
     * of the application. 
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides the currently selected
     * App Data Key along with an error, if any.
     */
	public static void fetchSelected(RaveAppDataKeysManager.AppDataKeyListener listener) {	
		MidaLor.appDataKeysManager.fetchSelected(listener);
	}
	
    /**
     * Allows you to check unresolved keys for the current user 
     * of the application. This obtains all unresolved keys, which means 
     * keys for which the Core Server 
     * A) does not know the Core User ID, or 
     * B) does not know the App Data Key
     * Such key pair might occur, for example, if an item was awarded to a user 
     * who has not yet joined the game.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides a list of unresolved keys along 
     * with an error, if any.
     */
	public static void fetchUnresolved(RaveAppDataKeysManager.AppDataKeyListListener listener) {	
		MidaLor.appDataKeysManager.fetchUnresolved(listener);
	}

    /**
     * Allows you to check the AppDataKeys for the current user
     * of the application. This obtains all current keys.
     * @param listener A listener to be notified once the request completes.
     */
    public static void fetchCurrentState(RaveAppDataKeysManager.RaveAppDataKeysStateListener listener) {
        MidaLor.appDataKeysManager.fetchCurrentState(listener);
    }
	
    /**
     * Allows you to select an keys for the current user 
     * of the application. To deselect a key that is currently selected, 
     * pass nil in the parameter key.
     * @param key The key to select. Pass nil to unselect
     * the currently selected key, if any.
     * @param listener A listener to be notified once the request completes.
     */
	public static void selectKey(String key, 
            RaveCompletionListener listener) {	
		// A null key is forwarded as well. The doc above defines null as clearing the current
		// selection.
		MidaLor.appDataKeysManager.selectKey(key, listener);
	}
	
    /**
     * Allows you to check which keys are selected for the current user
     * of the application. 
     */
	public static String getLastSelectedKey() {	
		// Returns right away from the manager instead of through a listener, so it makes no use of
		// a completion callback like fetchSelected does.
		return MidaLor.appDataKeysManager.getLastSelectedKey();
	}

	
    /**
     * Allows you to deactivate a key of the current user
     * of the application. A deactivated key cannot be selected
     * as the user's key anymore. Any attempts to do so will result
     * in an error.
     * @param key The key to deactivate.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any.
     */
    public static void deactivateKey(String key, 
            RaveCompletionListener listener) {	
        // Once deactivated, the same key passed to selectKey is meant to complete with an error.
        MidaLor.appDataKeysManager.deactivateKey(key, listener);
    }

    /**
     * Set an observer to be informed when the user's AppDataKey state changes.
     * @param observer The observer that will be informed when the state has changes.
     * Pass null to stop observing the user's AppDataKey state.
     */
    public static void setStateObserver(RaveAppDataKeysManager.RaveAppDataKeysStateObserver observer) {
        // Unlike the user observers in RaveUsers, this is a set rather than an add. Null is the
        // way to stop observing.
        MidaLor.appDataKeysManager.setStateObserver(observer);
    }
}
