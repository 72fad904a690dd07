/*
 * Sends account requests (forgot password, sign-in, sign-up, username) to the Susi server through
 * the SusiServer singleton. Each public call wraps its work in a Runnable, and runTask runs it on
 * an AsyncTask background thread, so the blocking HTTP call stays off the caller's thread. The
 * result goes to sendResponse, which posts it to the listener through mHandler. A timeout arrives
 * as the exception argument, while other failures arrive as a null response with a null exception.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.AsyncTask;
import android.os.Handler;

import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.listener.UsernameListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.susi.model.UsernameResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * This is a singleton class used to send requests to the Susi server.
 * Each request runs in a background task; the parsed response, or the
 * timeout exception, is posted to the listener through the handler.
 */
public class SusiAPI {

    private static final String TAG = "SusiAPI";

    private static SusiAPI sInstance;

    private String mToken;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, which is the thread
     * that first calls getInstance. Listener callbacks run on that thread, and that thread needs a
     * Looper or construction throws.
     */
    private Handler mHandler = new Handler();

    /**
     * Don't instantiate directly!
     */
    private SusiAPI() {
        // Nothing here!
    }

    /**
     * Percent-encodes a query value as UTF-8 so it cannot break the query string; for example, "a
     * b&c" becomes "a+b%26c". If encoding throws, the raw input is returned.
     */
    private String enc(String str) {
        String ret = str;
        try {
            ret = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RaveLog.e(TAG, "Unsupported Encoding", e);
        }

        return ret;
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances, each with its own
     * Handler.
     */
    public static synchronized SusiAPI getInstance() {

        if (sInstance == null) {
            sInstance = new SusiAPI();
        }

        return sInstance;
    }

    /**
     * Returns null instead of throwing on any failure while building the body, such as a null
     * locale, and callers treat null as a failed request.
     */
    private JSONObject packSignUpData(String email, String password) {

        JSONObject json = new JSONObject();
        try {
            json.put("email", email);

            RaveLocale locale = MidaLor.getLocale();
            // The region is upper-cased, so language "en" with region "us" gives "en_US".
            String localeString = locale.getLanguage() + "_" + locale.getRegion().toUpperCase();
            json.put("locale", localeString);

            json.put("newsletter", RaveSettings.get("BigFishSettings.General.NewsletterName"));
            json.put("pass", password);

        } catch (Throwable t) {
            RaveLog.e(TAG, "Error creating request JSON", t);
            json = null;
        }
        return json;
    }

    /**
     * Does nothing when the listener is null. The values are copied into finals so the anonymous
     * Runnable can capture them, and they are delivered on the Handler's thread rather than the
     * background thread.
     */
    private <T> void sendResponse(T response, SocketTimeoutException exception, ResponseListener<T> listener) {
        if (listener != null) {
            final ResponseListener<T> finalListener = listener;
            final T finalResponse = response;
            final SocketTimeoutException finalException = exception;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalListener.onResponse(finalResponse, finalException);
                }
            });
        }
    }

    public void forgotPassword(final String email, final ForgotPasswordListener listener) {

        runTask(new Runnable() {
            @Override
            public void run() {
                ForgotPasswordResponse response = null;
                SocketTimeoutException exception = null;
                try {
                    // SusiServer.get appends "&responseformat=json" here because the path already
                    // contains a "?".
                    response = SusiServer.getInstance().get(
                            "/sallig/forgotpass/post?action=forgot_pass&email_forgot=" + enc(email),
                            ForgotPasswordResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);

            }
        });
    }

    /**
     * Reports nothing back itself; each runnable in this class passes its own result to
     * sendResponse.
     */
    public void runTask(final Runnable runnable) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };

        task.execute();
    }

    public void setToken(String token) {

        mToken = token;
    }

    public void signIn(final String user, final String pass, final SignInListener listener) {

        runTask(new Runnable() {
            @Override
            public void run() {
                SignInResponse response = null;
                SocketTimeoutException exception = null;
                try {
                    // Credentials travel as query parameters, and doHTTP logs only the URI path,
                    // so they stay out of that log line.
                    response = SusiServer.getInstance().get(
                            "/sallig/signin/post?action=login&email_login=" + enc(user) + "&pass=" + enc(pass) + "&persistent=yes",
                            SignInResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });

    }

    public void signUp(final String email, final String pw, final SignUpListener listener) {

        runTask(new Runnable() {
            @Override
            public void run() {
                SocketTimeoutException exception = null;
                SignUpResponse response = null;
                JSONObject jsonObj = packSignUpData(email, pw);
                // A body that could not be built reaches the listener as a null response and a
                // null exception, and the server is never contacted.
                if (jsonObj == null) {
                    sendResponse(response, exception, listener);
                    return;
                }
                try {
                    // post does not use buildFullURL, so no responseformat parameter is added, and
                    // the JSON is sent as the request body.
                    response = SusiServer.getInstance().post(
                            "/api/rave/signup", jsonObj, SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });

    }


    public void signUp(final String email, final String pw, final boolean optIn, final SignUpListener listener) {

        runTask(new Runnable() {
            @Override
            public void run() {
                // The opt-in flag is sent as the string "yes" or "no", not as a JSON boolean.
                String optInStr = optIn ? "yes" : "no";

                JSONObject jsonObj = packSignUpData(email, pw);
                SignUpResponse response = null;
                SocketTimeoutException exception = null;
                try {
                    // If packSignUpData returned null, this put throws a NullPointerException. The
                    // catch turns it into a null response to the listener, and no request is sent.
                    jsonObj.put("optIn", optInStr);
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error creating request JSON", t);
                    jsonObj = null;
                    sendResponse(response, exception, listener);
                    return;
                }

                try {
                    response = SusiServer.getInstance().post("/api/rave/signup", jsonObj, SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });

    }

    public void userName(final String username, final UsernameListener listener) {

        runTask(new Runnable() {
            @Override
            public void run() {
                SocketTimeoutException exception = null;
                UsernameResponse response = null;
                try {
                    // As with the other calls, the body is parsed by Jackson with unknown
                    // properties ignored, and a parse failure yields null.
                    response = SusiServer.getInstance().get(
                            "/sallig/username/post?action=upgrade&step=2&username=" + enc(username), UsernameResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });




    }
}
