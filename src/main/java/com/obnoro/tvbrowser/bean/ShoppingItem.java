package com.obnoro.tvbrowser.bean;

/**
 * One item of a shopping channel list (Gson bean of the list response, a JSON array of these).
 */
public class ShoppingItem {

    private String id;
    private String title;
    private String price;
    private String originPrice;
    private String discount;
    private int sales;
    private int comments;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginPrice() {
        return originPrice;
    }

    public String getDiscount() {
        return discount;
    }

    public int getSales() {
        return sales;
    }

    public int getComments() {
        return comments;
    }
}
