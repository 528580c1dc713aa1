package com.obnoro.tvbrowser.bean;

/**
 * One favourite: page name, address, a remote image URL or the page snapshot bytes. The href is
 * the row key of the favourites table.
 */
public class WebItem {

    private String name;
    private String href;
    private String image;
    private byte[] imageData;
    private int index = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    /**
     * The position in the favourites grid.
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
