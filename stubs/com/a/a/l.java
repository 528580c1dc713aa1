// Stand-in for obfuscated Volley Request: a com.android.volley.Request with the obfuscated hooks.
package com.a.a;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

public abstract class l<T> extends Request<T> {

    public l(int method, String url, final n.a_2 errorListener) {
        super(method, url, errorListener == null ? null : new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                errorListener.a(error instanceof s ? (s) error : new s(error));
            }
        });
    }

    protected abstract n<T> a(i response);

    protected abstract void a(T response);

    public void a(boolean shouldCache) {
        setShouldCache(shouldCache);
    }

    protected Map<String, String> m() {
        return null;
    }

    @Override
    protected Map<String, String> getParams() {
        return m();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        n<T> result = a(new i(response));
        return result == null ? null : result.response;
    }

    @Override
    protected void deliverResponse(T response) {
        a(response);
    }
}
