/*
 * Holds one process-wide Volley request queue behind a lazily created singleton, built from the
 * first caller's application context. Requests go through addToRequestQueue, which first gives
 * most of them a longer retry policy.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class bfgVolley {

    private static volatile bfgVolley sInstance = null;
    private RequestQueue mRequestQueue;
    private static Context sCtx;
    public static final int TIMEOUT_MS = 60000;

    private bfgVolley(Context context) {
        sCtx = context;
        mRequestQueue = getRequestQueue();
    }

    /**
     * Only the first call's context is kept, and later contexts are ignored.
     */
    public static synchronized bfgVolley getInstance(Context context) {
        if (sInstance == null) {
            synchronized (bfgVolley.class) {
                if (sInstance == null) {
                    sInstance = new bfgVolley(context);
                }
            }
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(sCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Requests whose URL contains "/serviceCheck/v1/" keep their own retry policy. Others get
        // a 60000 ms timeout with one retry, and with multiplier 1 Volley doubles that retry's
        // timeout to 120000 ms.
        if(!req.getUrl().contains("/serviceCheck/v1/"))
            req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,1,1.f));
        getRequestQueue().add(req);
    }
}
