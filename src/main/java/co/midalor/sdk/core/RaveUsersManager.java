/*
 * Declares the operations that RaveUsers forwards to: user lookup, fetching and pushing user data,
 * account checks, random user queries, reporting, access tokens and current-user observers.
 * Asynchronous operations report back through the nested listener interfaces or
 * RaveCompletionListener, while getUserById and getCurrent return their answer directly.
 * RaveUserChanges carries the fields of a partial update passed to pushUserChanges.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.core.RaveUserImpl;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface RaveUsersManager {
	
	/**
	 * Mutable holder for pushUserChanges; each setter only assigns its public field, so writing
	 * the field directly has the same effect.
	 */
	public class RaveUserChanges {
		public void setDisplayName(String aNewDisplayName) {
			this.displayName = aNewDisplayName;
		}
		
		public void setEmail(String aNewEmail) {
			this.email = aNewEmail;
		}
		
		public void setGender(String aNewGender) {
			this.gender = aNewGender;
		}
		
		public void setBirthdate(Date aNewBirthdate) {
			this.birthdate = aNewBirthdate;
		}

        public void setRealName(String aNewRealName) {
            this.realName = aNewRealName;
        }
		
		// Allows to update users display name.
		// The new display name.
		public String displayName;
		
		// The new email address.
		public String email;
		
		// The new gender.
		public String gender;
		
		// The new birth date.
		public Date birthdate;
		
		// Real name
		public String realName;
	} 
	
	/**
	 * Receives the Core User IDs from fetchIdentities and fetchIdentitiesForApplication, or the
	 * exception that ended the request.
	 */
	public interface RaveIdentitiesListener {
		void onComplete(List<String> coreUserIDs, RaveException exception);
	}
	
	public interface RaveAccountExistsListener {
		/**
		 * Shared by checkAccountExists and checkThirdPartyAccountExists; both booleans are passed
		 * together with the exception.
		 */
		void onComplete(boolean accountExists, boolean account, RaveException exception);
	}
	
	/**
	 * Registered through addCurrentUserObserver and removed through removeCurrentUserObserver; it
	 * receives the IDs that changed rather than the user objects.
	 */
	public interface RaveCurrentUserObserver {
		void userChanged(Collection<String> changedIDs);
	}

    public interface RaveUsersListener {
        void onComplete(List<RaveUser> users, RaveException error);
    }
	
	public void updateUserById(String userId, RaveCompletionListener listener);
	public RaveUser getUserById(String userId);
	/**
	 * Declared with the implementation type, which RaveUsers.getCurrent returns as a plain
	 * RaveUser.
	 */
	public RaveUserImpl getCurrent();
	public void updateCurrent(RaveCompletionListener listener);
	public void pushCurrent(RaveCompletionListener listener);
	public void pushUserChanges(RaveUserChanges userChanges, RaveCompletionListener listener);
	public void pushProfilePicture(String localImagePath, RaveCompletionListener listener);
	public void checkAccountExists(String aliasPhonePair, RaveAccountExistsListener listener);
	public void checkThirdPartyAccountExists(String thirdPartyId, RaveUsersManager.RaveAccountExistsListener listener);
	public void fetchIdentities(RaveIdentitiesListener listener);
	public void fetchIdentitiesForApplication(RaveIdentitiesListener listener);
    public void fetchRandomUsersForApplication(RaveUsersListener listener);
    public void fetchRandomUsersForApplication(String applicationId, RaveUsersListener listener);
    /**
     * RaveUsers passes its limit argument as this count.
     */
    public void fetchRandomUsersForApplication(String applicationId, boolean includeSelf, int count, RaveUsersListener listener);
    public void reportUser(String userId, RaveCompletionListener listener);
    public void reportUser(String userId, String reason, RaveCompletionListener listener);
    public void fetchAccessToken(AccessTokenListener listener);
    public void addCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer);
    public void removeCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer);
}
