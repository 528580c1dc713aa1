// Stand-in for obfuscated Volley NetworkResponse; b is the body (NetworkResponse.data).
package com.a.a;

import com.android.volley.NetworkResponse;

public class i extends NetworkResponse {
    public final byte[] b;

    public i(NetworkResponse r) {
        super(r.statusCode, r.data, r.headers, r.notModified, r.networkTimeMs);
        b = r.data;
    }
}
