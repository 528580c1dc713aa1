package com.obnoro.tvbrowser.request;

import com.a.a.a.e;
import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;
import com.google.gson.JsonSyntaxException;
import com.quamerio.lib.android.util.GsonUtils;

import java.nio.charset.Charset;

/**
 * A Volley request whose response body is parsed by Gson into the given class.
 */
public class JsonRequest<T> extends l<T> {

    private final Class<T> clazz;
    private final n.b_2<T> listener;

    public JsonRequest(int method, String url, Class<T> clazz, n.b_2<T> listener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    protected n<T> a(i response) {
        try {
            return n.a(GsonUtils.getGson().fromJson(new String(response.b, Charset.forName("UTF-8")), clazz), e.a(response));
        } catch (JsonSyntaxException exception) {
            return n.a(new k(exception));
        }
    }

    @Override
    protected void a(T response) {
        if (listener != null) {
            listener.a(response);
        }
    }
}
