/*
 * Builds and queues Volley JSON requests for the login server's API controllers. createJSONRequest
 * and its per-method shortcuts join the ServerURL setting with a path and wrap the handler.
 * queueRequest then hands the request to this gateway's own queue. Each RaveJsonObjectRequest
 * fixes its session token when it is built but reads the application id again whenever headers are
 * asked for. It turns each Volley outcome into a single handler call through toException.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends JSON requests to the login server (setting General.ServerURL plus the path) on a Volley
 * queue. Requests carry the session ("Authorization: Bearer <token>") and the application id
 * ("X-Rave-Application") as headers. Failures reach the handler as RaveException: no answer gives
 * RaveNoNetworkException (code 3); an error answer {"error":{"code","message"}} gives its code and
 * message, else the HTTP status.
 */
public class RaveServerGateway {
    public static final String HEADER_APPLICATION = "X-Rave-Application";

    /**
     * Gets one call per request: on success a non-null response and a null error (an empty body
     * arrives as {}), on failure a null response and the mapped exception.
     */
    public interface RaveServerJSONResponseHandler {
        void onResponse(JSONObject response, RaveException error);
    }

    public static class RaveJsonObjectRequest extends JsonObjectRequest {
        private final String sessionToken;

        RaveJsonObjectRequest(int method, String url, JSONObject body, final RaveServerJSONResponseHandler handler) {
            super(method, url, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handler.onResponse(response, null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handler.onResponse(null, toException(error));
                }
            });
            // The token is read once, here, so a request built before a login or logout keeps the
            // session it saw; with no authentication manager or no meta user the request goes out
            // without Authorization.
            RaveMetaUser metaUser = MidaLor.authenticationManager == null ? null
                    : ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
            sessionToken = metaUser == null ? null : metaUser.getSessionToken();
            // Responses are never stored in Volley's cache, so each call reaches the server.
            setShouldCache(false);
            // A 10-second timeout with zero retries and a backoff multiplier of 1, so a slow
            // server fails once and at once; a timeout carries no network response, so toException
            // reports it as no network.
            setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<String, String>();
            if (sessionToken != null) {
                headers.put("Authorization", "Bearer " + sessionToken);
            }
            // Read on every header request, unlike the token, so a changed application id applies
            // to requests not yet sent.
            String applicationId = RaveSettings.get(RaveSettings.General.ApplicationID);
            if (applicationId != null) {
                headers.put(HEADER_APPLICATION, applicationId);
            }
            return headers;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // An empty body, as a 204 gives, would fail JSON parsing and become a ParseError; it
            // is answered as an empty object instead, so success handlers get a non-null response.
            if (response.data == null || response.data.length == 0) {
                return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
            }
            return super.parseNetworkResponse(response);
        }
    }

    private final RequestQueue queue;

    public RaveServerGateway(Context context) {
        // The application context keeps the queue from holding an activity; Volley.newRequestQueue
        // also starts the queue, so requests run as soon as they are added.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    static RaveException toException(VolleyError error) {
        // Checked before the response test, so a success body that is not valid JSON becomes a
        // plain RaveException instead of being taken for a lost connection.
        if (error instanceof ParseError) {
            return new RaveException(error);
        }
        // No response at all, as on a refused connection or a timeout.
        if (error.networkResponse == null) {
            return new RaveNoNetworkException("No connection to the server: " + error);
        }
        int code = error.networkResponse.statusCode;
        String message = "HTTP " + code;
        try {
            // Example: 401 with {"error":{"code":12,"message":"Bad token"}} gives 12 and "Bad
            // token"; 403 with {"error":"Forbidden"} keeps 403 with "Forbidden"; a 500 HTML page
            // or a null body throws here and leaves 500 and "HTTP 500".
            JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
            JSONObject detail = body.optJSONObject("error");
            code = detail == null ? code : detail.optInt("code", code);
            message = detail == null ? body.optString("error", message) : detail.optString("message", message);
        } catch (Exception notJson) {
            // keep the HTTP status
        }
        return RaveException.exception(code, message);
    }

    public RaveJsonObjectRequest createJSONRequest(int method, String path, JSONObject body, RaveServerJSONResponseHandler handler) {
        // The path is appended as is, with no separator added, so paths start with a slash, as the
        // controllers' "/me" and "/users/..." do.
        return new RaveJsonObjectRequest(method, RaveSettings.get(RaveSettings.General.ServerURL) + path, body, handler);
    }

    public RaveJsonObjectRequest createJSONGETRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
        return createJSONRequest(Request.Method.GET, path, body, handler);
    }

    public RaveJsonObjectRequest createJSONPOSTRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
        return createJSONRequest(Request.Method.POST, path, body, handler);
    }

    public RaveJsonObjectRequest createJSONPUTRequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
        return createJSONRequest(Request.Method.PUT, path, body, handler);
    }

    public RaveJsonObjectRequest createJSONDELETERequest(String path, JSONObject body, RaveServerJSONResponseHandler handler) {
        return createJSONRequest(Request.Method.DELETE, path, body, handler);
    }

    public void queueRequest(RaveJsonObjectRequest request) {
        // Returns at once; Volley runs the request on its worker threads and delivers the handler
        // call on the main thread.
        queue.add(request);
    }
}
