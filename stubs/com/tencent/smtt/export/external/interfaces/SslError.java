/*
 * In this stub it only holds Android's error and offers no getter such as getPrimaryError, unlike
 * the SDK's SslError.
 */
package com.tencent.smtt.export.external.interfaces;

/**
 * Stand-in for the X5 web view SDK's SSL error (not served by any registry).
 * It hands on Android's own android.net.http.SslError.
 */
public class SslError {
    private final android.net.http.SslError error;

    public SslError(android.net.http.SslError error) {
        this.error = error;
    }
}
