// Stand-in for obfuscated Volley HttpHeaderParser.
package com.a.a.a;

import com.a.a.i;
import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;

public class e {
    public static Cache.Entry a(i response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }
}
