package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 web view SDK's download listener (not served by any registry).
 * It is Android's own android.webkit.DownloadListener.
 */
public interface DownloadListener extends android.webkit.DownloadListener {
}
