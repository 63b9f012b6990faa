// Stand-in for the Tencent X5 web view: hands each setting on to android.webkit.WebSettings.
package com.tencent.smtt.sdk;

/**
 * Passes settings straight to the wrapped android.webkit.WebSettings, except the render-priority,
 * password, form-data and geolocation-path setters, which are empty.
 */
public class WebSettings {
    public enum RenderPriority {
        NORMAL, HIGH, LOW
    }

    private final android.webkit.WebSettings s;

    WebSettings(android.webkit.WebSettings s) {
        this.s = s;
    }

    public String getUserAgentString() {
        return s.getUserAgentString();
    }

    public void setUserAgentString(String ua) {
        s.setUserAgentString(ua);
    }

    public void setCacheMode(int mode) {
        s.setCacheMode(mode);
    }

    public void setDefaultTextEncodingName(String encoding) {
        s.setDefaultTextEncodingName(encoding);
    }

    public void setMixedContentMode(int mode) {
        s.setMixedContentMode(mode);
    }

    public void setJavaScriptEnabled(boolean b) {
        s.setJavaScriptEnabled(b);
    }

    public void setAllowFileAccess(boolean b) {
        s.setAllowFileAccess(b);
    }

    public void setDomStorageEnabled(boolean b) {
        s.setDomStorageEnabled(b);
    }

    public void setSupportMultipleWindows(boolean b) {
        s.setSupportMultipleWindows(b);
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean b) {
        s.setJavaScriptCanOpenWindowsAutomatically(b);
    }

    public void setLoadWithOverviewMode(boolean b) {
        s.setLoadWithOverviewMode(b);
    }

    public void setRenderPriority(RenderPriority priority) {
    }

    public void setUseWideViewPort(boolean b) {
        s.setUseWideViewPort(b);
    }

    public void setSavePassword(boolean b) {
    }

    public void setSaveFormData(boolean b) {
    }

    public void setDatabaseEnabled(boolean b) {
        s.setDatabaseEnabled(b);
    }

    public void setGeolocationEnabled(boolean b) {
        s.setGeolocationEnabled(b);
    }

    public void setGeolocationDatabasePath(String path) {
    }

    public boolean getLoadsImagesAutomatically() {
        return s.getLoadsImagesAutomatically();
    }

    public void setLoadsImagesAutomatically(boolean b) {
        s.setLoadsImagesAutomatically(b);
    }
}
