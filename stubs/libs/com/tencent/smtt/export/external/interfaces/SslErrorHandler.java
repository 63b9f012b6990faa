// Stand-in for the Tencent X5 web view: answers an SSL error (handed on to android.webkit.SslErrorHandler).
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void cancel();
}
