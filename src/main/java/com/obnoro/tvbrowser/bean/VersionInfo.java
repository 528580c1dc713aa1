package com.obnoro.tvbrowser.bean;

/**
 * The upgrade check response (Gson bean). verType 1 is a forced upgrade; url is the APK.
 */
public class VersionInfo {

    private int verCode;
    private int verType;
    private String verName;
    private String summary;
    private String packageName;
    private String url;

    public int getVerCode() {
        return verCode;
    }

    public int getVerType() {
        return verType;
    }

    public String getVerName() {
        return verName;
    }

    public String getSummary() {
        return summary;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }
}
