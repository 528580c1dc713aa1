package com.obnoro.tvbrowser.bean;

/**
 * One comment of a shopping item detail (Gson bean).
 */
public class ShoppingComment {

    private String user;
    private String content;

    public String getUser() {
        return user;
    }

    public String getContent() {
        return content;
    }
}
