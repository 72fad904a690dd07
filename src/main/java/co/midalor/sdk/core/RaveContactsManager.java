/*
 * The contract for the user's contacts. Getters return lists synchronously, while the update, add
 * and delete methods work asynchronously and report through a completion listener. External
 * contacts are fetched from one source or from all sources, narrowed by a filter on whether they
 * use the app. They can also be invited, or friend-synced per source.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveContactsManager {
    interface RaveContactsListener {
        void onComplete(List<RaveContact> contacts, RaveException exception);
    }

    /**
     * Whether external contacts already using the app are kept, dropped, or are the only ones
     * kept.
     */
    enum RaveContactsFilter { INCLUDE_ALL, EXCLUDE_USING_APP, INCLUDE_ONLY_USING_APP }

    List<RaveContact> getAll();
    List<RaveContact> getAllUsingApplication(String appId);
    List<RaveContact> getAllUsingThisApplication();
    List<RaveContact> getFacebook();
    RaveContact getContactByRaveId(String raveId);
    void updateAll(RaveCompletionListener listener);
    void updateAllUsingApplication(String appId, RaveCompletionListener listener);
    void updateAllUsingThisApplication(RaveCompletionListener listener);
    void updateFacebook(RaveCompletionListener listener);
    void addContactsByUsername(List<String> usernames, RaveCompletionListener listener);
    void addPhoneBookContactsByEmail(List<String> emails, RaveCompletionListener listener);
    void deleteContact(String raveId, RaveCompletionListener listener);
    void fetchExternalFrom(String source, RaveContactsFilter filter, RaveContactsListener listener);
    void fetchExternalFromAll(RaveContactsFilter filter, RaveContactsListener listener);
    void inviteToAppVia(String source, List<RaveContact> contacts, String shareExtras, RaveCompletionListener listener);
    boolean isFriendSyncEnabled(String source);
    void startFriendSyncFor(String source, RaveCompletionListener listener);
    void stopFriendSyncFor(String source);
}
