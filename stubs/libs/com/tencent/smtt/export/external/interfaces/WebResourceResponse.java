// Stand-in for the Tencent X5 web view: a web response (type only).
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceResponse {
}
