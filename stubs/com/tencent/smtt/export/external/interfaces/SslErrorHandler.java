/*
 * Only cancel is passed on in this stub; the SDK's handler also has proceed.
 */
package com.tencent.smtt.export.external.interfaces;

/**
 * Stand-in for the X5 web view SDK's SSL error handler (not served by any registry).
 * It hands on to Android's own android.webkit.SslErrorHandler.
 */
public class SslErrorHandler {
    private final android.webkit.SslErrorHandler handler;

    public SslErrorHandler(android.webkit.SslErrorHandler handler) {
        this.handler = handler;
    }

    public void cancel() {
        handler.cancel();
    }
}
