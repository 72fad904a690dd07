// Stand-in for the Zendesk support SDK 1.x's StorageStore with its RequestStorage and
// IdentityStorage (not served by a registry): kept in memory.
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.access.Identity;

import java.util.HashMap;
import java.util.Map;

public class StorageStore {
    private final RequestStorage requestStorage = new RequestStorage();
    private final IdentityStorage identityStorage = new IdentityStorage();

    public RequestStorage requestStorage() {
        return requestStorage;
    }

    public IdentityStorage identityStorage() {
        return identityStorage;
    }

    public static class RequestStorage {
        private final Map<String, Integer> commentCounts = new HashMap<String, Integer>();

        public synchronized void setCommentCount(String requestId, int count) {
            commentCounts.put(requestId, count);
        }

        public synchronized Integer getCommentCount(String requestId) {
            return commentCounts.get(requestId);
        }
    }

    public static class IdentityStorage {
        private volatile Identity identity;

        public Identity getIdentity() {
            return identity;
        }

        public void storeIdentity(Identity identity) {
            this.identity = identity;
        }
    }
}
