// Stand-in for obfuscated Volley VolleyLog: the debug flag, handed to VolleyLog.DEBUG when a queue is made.
package com.a.a;

public class t {
    public static boolean b = com.android.volley.VolleyLog.DEBUG;
}
