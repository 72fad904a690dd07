package co.midalor.sdk.internal.net.controllers;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the API controllers: sends a call to the server of its type and reports the parsed
 * answer, or the error, through an operation callback (a null callback drops both).
 *
 * @param <T> the server type the controller talks to
 */
public abstract class AbsApiController<T> {

    /** Turns the server's answer into the result published. */
    public interface ResultParser {
        Object parse(JSONObject response) throws JSONException;
    }

    private final ManagersController.ServiceManager services;
    private final ServerType serverType;

    protected AbsApiController(ManagersController.ServiceManager services, ServerType serverType) {
        this.services = services;
        this.serverType = serverType;
    }

    @SuppressWarnings("unchecked")
    protected T getServer() {
        return (T) services.getServerByType(serverType);
    }

    protected void call(int method, String path, JSONObject body, final IOperationManager.IOperationCallback callback,
            final ResultParser parser) {
        ((RaveServer) getServer()).send(method, path, body, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.error(error.getErrorCode(), error.getMessage());
                    return;
                }
                Object result;
                try {
                    result = parser.parse(response);
                } catch (JSONException e) {
                    callback.error(0, e.getMessage());
                    return;
                }
                callback.publishResult(0, result);
            }
        });
    }
}
