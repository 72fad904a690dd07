// Stand-in for the Tune SDK's TuneListener (not served by a registry).
package com.tune;

import org.json.JSONObject;

public interface TuneListener {
    void enqueuedActionWithRefId(String refId);

    void enqueuedRequest(String url, JSONObject data);

    void didSucceedWithData(JSONObject data);

    void didFailWithError(JSONObject error);
}
