package com.obnoro.tvbrowser.bean;

import java.util.List;

/**
 * The detail of one shopping item (Gson bean of the detail response): image URLs, comments and
 * the URL of the buy QR image.
 */
public class ShoppingItemDetail {

    private List<String> images;
    private List<ShoppingComment> comments;
    private String qrcode;

    public List<String> getImages() {
        return images;
    }

    public List<ShoppingComment> getComments() {
        return comments;
    }

    public String getQrcode() {
        return qrcode;
    }
}
