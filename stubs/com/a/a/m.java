// Stand-in for obfuscated Volley RequestQueue: a started com.android.volley queue; a(l) adds.
package com.a.a;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

public class m {
    private final RequestQueue queue;

    public m(Context context) {
        VolleyLog.DEBUG = t.b;
        queue = Volley.newRequestQueue(context);
    }

    public <T> l<T> a(l<T> request) {
        queue.add(request);
        return request;
    }
}
