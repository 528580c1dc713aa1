// Stand-in for obfuscated Volley StringRequest: body decoded with the response charset.
package com.a.a.a;

import com.a.a.i;
import com.a.a.l;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class n extends l<String> {
    private final com.a.a.n.b_2<String> listener;

    public n(int method, String url, com.a.a.n.b_2<String> listener, com.a.a.n.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public n(String url, com.a.a.n.b_2<String> listener, com.a.a.n.a_2 errorListener) {
        this(0, url, listener, errorListener);
    }

    @Override
    protected com.a.a.n<String> a(i response) {
        String parsed;
        try {
            parsed = new String(response.b, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException ex) {
            parsed = new String(response.b);
        }
        return com.a.a.n.a(parsed, e.a(response));
    }

    @Override
    protected void a(String response) {
        if (listener != null) {
            listener.a(response);
        }
    }
}
