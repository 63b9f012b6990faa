// Stand-in for the Tencent X5 web view: an SSL error (type only).
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
}
