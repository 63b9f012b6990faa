// Stand-in for the Tencent X5 web view: a FrameLayout holding an android.webkit.WebView, to which it hands
// every call on; android.webkit's callbacks are handed to the X5 WebViewClient and WebChromeClient set here.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.util.Map;

/**
 * Puts an android.webkit.WebView inside this FrameLayout in every constructor, forwards calls to
 * it, and passes its callbacks on to the X5-typed clients set here.
 */
public class WebView extends FrameLayout {
    private android.webkit.WebView web;
    private WebSettings settings;
    private WebViewClient client = new WebViewClient();

    public WebView(Context context) {
        super(context);
        init();
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, Map<String, Object> javascriptInterfaces, boolean privateBrowsing) {
        this(context, attrs, defStyleAttr);
        if (javascriptInterfaces != null) {
            for (Map.Entry<String, Object> e : javascriptInterfaces.entrySet()) {
                addJavascriptInterface(e.getValue(), e.getKey());
            }
        }
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        this(context, attrs, defStyleAttr);
    }

    private void init() {
        web = new android.webkit.WebView(getContext());
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new WebSettings(web.getSettings());
        web.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(WebView.this, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(android.webkit.WebView view, final android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                // The SslError passed on is empty, and the handler offers only cancel, so a client
                // here cannot proceed past the error as X5's handler allows.
                client.onReceivedSslError(WebView.this, new SslErrorHandler() {
                    @Override
                    public void cancel() {
                        handler.cancel();
                    }
                }, new SslError() {
                });
            }

            @Override
            public void onReceivedHttpError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
                // The request and response passed on are empty, so a client cannot read the url or
                // status here as it can under X5.
                client.onReceivedHttpError(WebView.this, new WebResourceRequest() {
                }, new WebResourceResponse() {
                });
            }
        });
    }

    public void loadUrl(String url) {
        web.loadUrl(url);
    }

    public void addJavascriptInterface(Object object, String name) {
        web.addJavascriptInterface(object, name);
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        this.client = client != null ? client : new WebViewClient();
    }

    public WebViewClient getWebViewClient() {
        return client;
    }

    public void setWebChromeClient(final WebChromeClient chromeClient) {
        if (chromeClient == null) {
            web.setWebChromeClient(null);
            return;
        }
        // Only progress, title and file chooser reach the X5 client; its quota callbacks are never
        // called here.
        web.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                chromeClient.onProgressChanged(WebView.this, newProgress);
            }

            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                chromeClient.onReceivedTitle(WebView.this, title);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return chromeClient.onShowFileChooser(WebView.this, filePathCallback, fileChooserParams);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void reload() {
        web.reload();
    }

    public boolean canGoBack() {
        return web.canGoBack();
    }

    public void goBack() {
        web.goBack();
    }

    @Override
    public void scrollTo(int x, int y) {
        if (web != null) {
            web.scrollTo(x, y);
        }
    }
}
