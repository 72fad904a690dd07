/*
 * Receives the request ids sent, the ids that failed, and any error of a share.
 */
package co.midalor.sdk.connect;

import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveConnectPluginShareRequestsListener {
    void onComplete(List<String> requestIds, List<String> failedIds, RaveException exception);
}
