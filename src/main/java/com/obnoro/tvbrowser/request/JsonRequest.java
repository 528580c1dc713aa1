/*
 * A generic Volley request: parseNetworkResponse decodes the body as JSON into a class the caller
 * gives, and deliverResponse hands the parsed value to the listener.
 */
package com.obnoro.tvbrowser.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.quamerio.lib.android.util.GsonUtils;

import java.nio.charset.Charset;

/**
 * A Volley request whose response body is parsed by Gson into the given class.
 */
public class JsonRequest<T> extends Request<T> {

    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public JsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always read as UTF-8, whatever charset the headers name. Cache headers
            // are taken from the response so Volley can cache the parsed result.
            return Response.success(GsonUtils.getGson().fromJson(new String(response.data, Charset.forName("UTF-8")), clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException exception) {
            return Response.error(new ParseError(exception));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener is allowed; the parsed value is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
