package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Stand-in for the X5 web view SDK's cookie sync manager (not served by any registry).
 * It hands on to Android's own android.webkit.CookieSyncManager.
 */
public class CookieSyncManager {
    private static CookieSyncManager instance;

    public static synchronized CookieSyncManager createInstance(Context context) {
        android.webkit.CookieSyncManager.createInstance(context);
        if (instance == null) {
            instance = new CookieSyncManager();
        }
        return instance;
    }

    public static synchronized CookieSyncManager getInstance() {
        return instance;
    }

    public void sync() {
        android.webkit.CookieSyncManager.getInstance().sync();
    }
}
