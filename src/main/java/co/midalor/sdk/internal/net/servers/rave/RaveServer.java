package co.midalor.sdk.internal.net.servers.rave;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.net.RaveServerGateway;

import org.json.JSONObject;

/**
 * The login server as the API controllers reach it, through the system's gateway.
 */
public class RaveServer {
    public RaveServer(Context context) {
    }

    public void send(int method, String path, JSONObject body, RaveServerGateway.RaveServerJSONResponseHandler handler) {
        RaveServerGateway gateway = MidaLor.getManager().getServerGateway();
        gateway.queueRequest(gateway.createJSONRequest(method, path, body, handler));
    }
}
