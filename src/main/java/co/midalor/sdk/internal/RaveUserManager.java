/*
 * Requests about other users, sent through the UserApiController taken from the session mediator
 * on each call. Each call passes the callback's current value and a parser that turns the JSON
 * answer into users.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operations on other users, reporting through the callback set last before each call.
 */
public class RaveUserManager {
    private final RaveSessionMediator mediator;
    /**
     * Null until setOperationCallback runs; its value at the time of each call goes with that
     * request.
     */
    private IOperationManager.IOperationCallback callback;

    public RaveUserManager(RaveSessionMediator mediator) {
        this.mediator = mediator;
    }

    public void setOperationCallback(IOperationManager.IOperationCallback callback) {
        this.callback = callback;
    }

    private UserApiController api() {
        return mediator.getManagersController().getController(UserApiController.class);
    }

    /** Publishes the users having this email; empty when there is no account. */
    public void checkUser(String email) {
        api().findByEmail(email, callback, new AbsApiController.ResultParser() {
            @Override
            public Object parse(JSONObject response) throws JSONException {
                // Reuses RaveMeManager's list conversion, so each element of "users" must be a
                // JSON object.
                return RaveMeManager.users(response.getJSONArray("users"));
            }
        });
    }

    /** Fetches the user into the cache and publishes it. */
    public void getUsersByUuid(String uuid) {
        api().getUser(uuid, callback, new AbsApiController.ResultParser() {
            @Override
            public Object parse(JSONObject response) throws JSONException {
                User user = RaveUserImpl.fromJSON(response.getJSONObject("user"));
                // Stored as an ACTIVE user through the global MidaLor manager's me-manager cache
                // rather than this class's mediator, before the parser returns it.
                MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
                return user;
            }
        });
    }
}
