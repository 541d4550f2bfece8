/*
 * Keeps one lazily built Volley RequestQueue for the process, created on the application context
 * so that it holds no activity; getInstance is synchronized so two first callers can't build two
 * queues.
 */
package com.game.bolach5;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

// One Volley request queue for the whole app
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            // Only the first caller's context is used, and later contexts are ignored.
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
