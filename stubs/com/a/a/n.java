// Stand-in for obfuscated Volley Response, wrapping com.android.volley.Response; b_2 = Listener, a_2 = ErrorListener.
package com.a.a;

import com.android.volley.Cache;
import com.android.volley.Response;

public class n<T> {
    final Response<T> response;

    private n(Response<T> response) {
        this.response = response;
    }

    public static <T> n<T> a(T result, Cache.Entry entry) {
        return new n<>(Response.success(result, entry));
    }

    public static <T> n<T> a(s error) {
        return new n<>(Response.<T>error(error));
    }

    public interface b_2<T> {
        void a(T response);
    }

    public interface a_2 {
        void a(s error);
    }
}
