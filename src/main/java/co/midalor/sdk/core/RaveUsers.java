package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;

/**
 * Static entry points that pass every call unchanged to MidaLor.usersManager. Nothing is
 * validated here, and asynchronous results arrive only through the given listener.
 */
public class RaveUsers {
	
	/**
	 * Updates a user from the Core Server.
	 * @param userId The User ID of that user which should be updated.
	 * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any.
     */
    public static void updateUserById(String userId, RaveCompletionListener listener) {	
		MidaLor.usersManager.updateUserById(userId, listener);
	}
	
    /**
     * Retrieves a user.
     * @param userId The Core User ID of that user which is required.
     * @return The user associated with the specified User ID.
     */
    public static RaveUser getUserById(String userId) {	
		// Answers at once with whatever the manager holds for this ID. Call updateUserById first
		// to refresh that user from the Core Server.
		return MidaLor.usersManager.getUserById(userId);
	}

    /**
     * Retrieves the current user.
     * @return The currently registered user, if any, or null if no user has
     * registered yet.
     */
	public static RaveUser getCurrent() {
		// The manager returns a RaveUserImpl; it is exposed here only as the public RaveUser type.
		return MidaLor.usersManager.getCurrent();
	}

    /**
     * Updates the data of the currently registered user, if any, from the
     * Core Server.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any occurred.
     */
	public static void updateCurrent(RaveCompletionListener listener) {
		MidaLor.usersManager.updateCurrent(listener);
	}
	
    /**
     * Updates the Cora Server with the current users data.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any occurred.
     */
	public static void pushCurrent(RaveCompletionListener listener) {
		// Preferred over pushUserChanges when several fields change, so that they reach the Core
		// Server as one consistent change.
		MidaLor.usersManager.pushCurrent(listener);
	}

    /**
     * Updates the profile picture of the currently registered user, if any.
     * @param localImagePath The path of an image on the device. The image is
     * stored on the Core Server as the new profile picture of the current
     * user.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any. 
     */
	public static void pushProfilePicture(String localImagePath, RaveCompletionListener listener) {
		MidaLor.usersManager.pushProfilePicture(localImagePath, listener);
	}

    /**
     * Pushes changes to the user's state to the Core Server. Please note that it
     * is preferred to call the 'pushCurrent' method to push all changes of the
     * current user as one consistent change.
     * @param userChanges An object describing the changed content. The content
     * is updated on the Core Server which affects the current user.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any occurred.
     */
	public static void pushUserChanges(RaveUsersManager.RaveUserChanges userChanges, RaveCompletionListener listener) {
		MidaLor.usersManager.pushUserChanges(userChanges, listener);
	}
	
    /**
     * Checks if a specified user account already exists on the Core Server.
     * @param aliasPhonePair The name of the user account to check.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides information about the
     * account existence along with an error, if any.
     */
	public static void checkAccountExists(String aliasPhonePair, RaveUsersManager.RaveAccountExistsListener listener) {
		MidaLor.usersManager.checkAccountExists(aliasPhonePair, listener);
	}
	
	/**
	 * Same check as checkAccountExists, but keyed by a third-party ID, and reported through the
	 * same listener type.
	 */
	public static void checkThirdPartyAccountExists(String thirdPartyId, RaveUsersManager.RaveAccountExistsListener listener) {
		MidaLor.usersManager.checkThirdPartyAccountExists(thirdPartyId, listener);
	}
	
    /**
     * Returns the user IDs of currently registered users.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides all user IDs associated 
     * with the application.
     */
	public static void fetchIdentities(RaveUsersManager.RaveIdentitiesListener listener) {
		MidaLor.usersManager.fetchIdentities(listener);
	}

    /**
     * Returns all Core Users associated with the application.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides all user (IDs) associated 
     * with the application.
     */
	public static void fetchIdentitiesForApplication(RaveUsersManager.RaveIdentitiesListener listener) {
		MidaLor.usersManager.fetchIdentitiesForApplication(listener);
	}

    /**
     * Returns random Core Users associated with the application.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provide these random users associated 
     * with the application.
     */
    public static void fetchRandomUsersForApplication(RaveUsersManager.RaveUsersListener listener) {	
        // The shorter overloads leave the application ID, includeSelf and limit to whatever the
        // manager chooses.
        MidaLor.usersManager.fetchRandomUsersForApplication(listener);
	}

    /**
     * Returns random Core Users associated with the application.
     * @param applicationId The applicationId defines the app whose users should be retrieved.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provide these random users associated
     * with the application.
     */
    public static void fetchRandomUsersForApplication(String applicationId, RaveUsersManager.RaveUsersListener listener) {
        MidaLor.usersManager.fetchRandomUsersForApplication(applicationId, listener);
    }

    /**
     * Returns random Core Users associated with the application.
     * @param includeSelf Whether to include the current user in the result.
     * @param limit The maximum number of users to return.
     * @param applicationId The applicationId defines the app whose users should be retrieved.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provide these random users associated
     * with the application.
     */
    public static void fetchRandomUsersForApplication(String applicationId, boolean includeSelf, int limit,
            RaveUsersManager.RaveUsersListener listener) {
        // The manager names this value count; it is the same maximum number of users.
        MidaLor.usersManager.fetchRandomUsersForApplication(applicationId, includeSelf, limit, listener);
    }
	
    /**
     * Reports a user. If the current user is not logged in,
     * this operation will have no effect.
     * @param userId The user that should be reported. Required.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any occurred.
     */
    public static void reportUser(String userId, 
                                  RaveCompletionListener listener) {
        // Without a message, the report carries no reason text; use the three-argument overload to
        // send one.
        MidaLor.usersManager.reportUser(userId, listener);
    }

    /**
     * Reports a user. If the current user is not logged in,
     * this operation will have no effect.
     * @param userId The user that should be reported. Required.
     * @param message A textual description of what makes the reported user inappropriate.
     * @param listener A listener to be notified once the request completes.
     * The callback's onComplete() method provides an error, if any occurred.
     */
    public static void reportUser(String userId, String message,
                                  RaveCompletionListener listener) {
        MidaLor.usersManager.reportUser(userId, message, listener);
    }

    /**
     * Returns the currently logged in user's access token.
     * @param listener A listener to be notified once the request completes.
     */
	public static void fetchAccessToken(AccessTokenListener listener){
		MidaLor.usersManager.fetchAccessToken(listener);
	}

    /**
     * Add an observer that will be informed when the current user has changed data.
     * @param observer The observer to be informed of changes.
     */
    public static void addCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer) {
        // Observers receive the IDs that changed, not the changed user objects.
        MidaLor.usersManager.addCurrentUserObserver(observer);
    }

    /**
     * Remove an observer from the list of observers that will be informed when the current user has changed data.
     * @param observer The observer to be removed.
     */
    public static void removeCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer) {
        // Pass the same observer instance that was given to addCurrentUserObserver.
        MidaLor.usersManager.removeCurrentUserObserver(observer);
    }
}
