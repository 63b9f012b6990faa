// Stand-in for the Tencent X5 web view: sync() flushes android.webkit.CookieManager (no createInstance needed).
package com.tencent.smtt.sdk;

public class CookieSyncManager {
    private static CookieSyncManager instance = null;

    public static synchronized CookieSyncManager getInstance() {
        if (instance == null) {
            instance = new CookieSyncManager();
        }
        return instance;
    }

    public void sync() {
        android.webkit.CookieManager.getInstance().flush();
    }
}
