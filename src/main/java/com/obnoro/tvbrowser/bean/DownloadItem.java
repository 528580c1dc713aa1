/*
 * Holds one downloadable entry read from JSON by Gson. The @SerializedName keys map JSON fields
 * such as downloadUrl and isFixed onto the m-prefixed fields. The class has only getters and no
 * setters, so its values are filled in by deserialization.
 */
package com.obnoro.tvbrowser.bean;

import com.google.gson.annotations.SerializedName;

public class DownloadItem{

    /**
     * When the JSON leaves out a key, the initializer value stays: Gson uses the implicit
     * no-argument constructor, which runs these initializers.
     */
    @SerializedName("title")
    private String mItemTitle = null;
    @SerializedName("downloadUrl")
    private String mItemUrl = null;
    @SerializedName("packageName")
    private String mItemPackageName = null;
    @SerializedName("isFixed")
    private boolean mItemIsFixed = false;
    @SerializedName("isBackground")
    private boolean mItemIsBackground = false;
    @SerializedName("pic")
    private String mItemPic = null;

    public String getmItemTitle() {
        return mItemTitle;
    }

    public String getmItemUrl() {
        return mItemUrl;
    }

    public String getmItemPackageName() {
        return mItemPackageName;
    }

    public boolean ismItemIsFixed() {
        return mItemIsFixed;
    }

    public boolean ismItemIsBackground() {
        return mItemIsBackground;
    }

    public String getmItemPic() {
        return mItemPic;
    }
}
