/*
 * Sends a body that was already serialised as JSON text, so callers build the JSON themselves.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

/**
 * A request sending a JSON body and reading the answer as a String.
 */
public class bfgPostRequest extends StringRequest {
    private final String mBody;

    public bfgPostRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The listener gets the response as text, and the error listener gets any failure.
        super(method, url, listener, errorListener);
        mBody = body;
    }

    @Override
    public byte[] getBody() {
        // A null body sends nothing; otherwise the text is encoded as UTF-8, the charset
        // getBodyContentType declares.
        return mBody == null ? null : mBody.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
