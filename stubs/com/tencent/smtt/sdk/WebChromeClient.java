/*
 * Only these two callbacks exist in this stub; the SDK's client, like Android's, has many more,
 * such as onJsAlert.
 */
package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 web view SDK's chrome client (not served by any registry).
 * WebView hands Android's android.webkit.WebChromeClient callbacks on to it; the defaults do nothing, as Android's.
 */
public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }
}
