// Stand-in for obfuscated Volley ParseError.
package com.a.a;

public class k extends s {
    public k(Throwable cause) {
        super(cause);
    }
}
