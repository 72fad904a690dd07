/*
 * Maps each current-user operation to an HTTP method and path and hands it to the base class's
 * call. That call sends it through the RAVE server and gives the callback either the caller's
 * parser result or the error code and message. Methods without a body pass null, and query values
 * are built into the path.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import android.net.Uri;

import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * The current user's calls on the login server. Answers: identities {"identities":[...]}, users
 * {"users":[...]}, the user {"user":{...}}, contact lists {"contacts":[{"source","user"}]}.
 */
public class MeApiController extends AbsApiController<RaveServer> {
    /**
     * Public and taking only the ServiceManager, as ManagersController.addToRegistry requires.
     */
    public MeApiController(ManagersController.ServiceManager services) {
        super(services, ServerType.RAVE);
    }

    public void getIdentities(boolean forApplication, IOperationManager.IOperationCallback callback, ResultParser parser) {
        // forApplication picks the application-scoped path over the account-wide one; no body is
        // sent.
        call(Request.Method.GET, forApplication ? "/me/application/identities" : "/me/identities", null, callback, parser);
    }

    public void getRandomUsers(String appId, boolean includeSelf, int limit, IOperationManager.IOperationCallback callback,
            ResultParser parser) {
        // appId is URI-encoded and the flags are written as text: appId "a b", true and 10 give
        // /applications/a%20b/users/random?include_self=true&limit=10.
        call(Request.Method.GET, "/applications/" + Uri.encode(appId) + "/users/random?include_self=" + includeSelf + "&limit=" + limit,
                null, callback, parser);
    }

    /** PUT /me with {"user":{...}}. */
    public void putMe(JSONObject body, IOperationManager.IOperationCallback callback, ResultParser parser) {
        call(Request.Method.PUT, "/me", body, callback, parser);
    }

    /** POST /me/profile_image with {"image": base64 data}. */
    public void postProfileImage(JSONObject body, IOperationManager.IOperationCallback callback, ResultParser parser) {
        call(Request.Method.POST, "/me/profile_image", body, callback, parser);
    }

    /** POST /me/contacts with {"source":"gg"|"contacts"|"facebook"[, "usernames"|"emails":[...]]}. */
    public void postContacts(JSONObject body, IOperationManager.IOperationCallback callback, ResultParser parser) {
        call(Request.Method.POST, "/me/contacts", body, callback, parser);
    }

    public void deleteContact(String raveId, IOperationManager.IOperationCallback callback, ResultParser parser) {
        // Encoding keeps an id containing a slash or space inside one path segment.
        call(Request.Method.DELETE, "/me/contacts/" + Uri.encode(raveId), null, callback, parser);
    }

    /** GET /me/contacts, optionally for one source or only those using an application. */
    public void getContacts(String source, String applicationId, IOperationManager.IOperationCallback callback, ResultParser parser) {
        // Uri.Builder encodes the query values and leaves out null ones: source "facebook" with no
        // application gives /me/contacts?source=facebook, and both null give plain /me/contacts.
        Uri.Builder path = Uri.parse("/me/contacts").buildUpon();
        if (source != null) {
            path.appendQueryParameter("source", source);
        }
        if (applicationId != null) {
            path.appendQueryParameter("application_id", applicationId);
        }
        call(Request.Method.GET, path.build().toString(), null, callback, parser);
    }

    public void getFacebookContacts(IOperationManager.IOperationCallback callback, ResultParser parser) {
        call(Request.Method.GET, "/me/contacts/facebook", null, callback, parser);
    }

    /** POST /me/facebook/post with {"message"[, "image": base64 data]}. */
    public void postFacebookMessage(JSONObject body, IOperationManager.IOperationCallback callback, ResultParser parser) {
        call(Request.Method.POST, "/me/facebook/post", body, callback, parser);
    }
}
