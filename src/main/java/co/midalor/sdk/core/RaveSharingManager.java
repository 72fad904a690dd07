/*
 * The contract for sharing through a source; shareVia reports each request it sent, paired with
 * that request's source.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveSharingManager {
    /** One request sent through a plugin, e.g. an app invite. */
    class RaveShareRequest {
        /**
         * Identifies which plugin sent the request with this id.
         */
        public final String source;
        public final String requestId;

        public RaveShareRequest(String source, String requestId) {
            this.source = source;
            this.requestId = requestId;
        }
    }

    interface RaveShareRequestsListener {
        void onComplete(List<RaveShareRequest> requests, RaveException exception);
    }

    void shareVia(String source, List<RaveContact> contacts, String subject, String shareExtras, RaveShareRequestsListener listener);
}
