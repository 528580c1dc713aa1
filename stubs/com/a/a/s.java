// Stand-in for obfuscated Volley VolleyError, on com.android.volley.VolleyError.
package com.a.a;

import com.android.volley.VolleyError;

public class s extends VolleyError {
    public s(Throwable cause) {
        super(cause);
    }
}
