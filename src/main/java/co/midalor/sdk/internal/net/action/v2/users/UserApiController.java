/*
 * Looks up other users by email or by id, each as a GET sent through the base class's call with no
 * body.
 */
package co.midalor.sdk.internal.net.action.v2.users;

import android.net.Uri;

import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import com.android.volley.Request;

/** Calls on other users: GET /users?email= gives {"users":[...]}, GET /users/{uuid} gives {"user"}. */
public class UserApiController extends AbsApiController<RaveServer> {
    public UserApiController(ManagersController.ServiceManager services) {
        super(services, ServerType.RAVE);
    }

    public void findByEmail(String email, IOperationManager.IOperationCallback callback, ResultParser parser) {
        // Encoding keeps a "+" or "&" in an address from changing the query: "a+b@c" goes out as
        // a%2Bb%40c.
        call(Request.Method.GET, "/users?email=" + Uri.encode(email), null, callback, parser);
    }

    public void getUser(String uuid, IOperationManager.IOperationCallback callback, ResultParser parser) {
        // The id is encoded so it stays one path segment.
        call(Request.Method.GET, "/users/" + Uri.encode(uuid), null, callback, parser);
    }
}
