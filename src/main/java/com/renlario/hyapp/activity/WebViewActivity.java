package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.widget.ProgressWebView;

/**
 * In-app browser for the "url" extra (absolute, with _token already added for the own server);
 * the screen form of WebViewFragment. The page title goes into the header.
 */
public class WebViewActivity extends BaseActivity {

    ProgressWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initHead(R.mipmap.head_back, 0);
        webView = (ProgressWebView) findViewById(R.id.wv_main);
        webView.setTitleView((TextView) findViewById(R.id.tv_head_title));
        webView.loadUrlByMyWebBView(getIntent().getStringExtra("url"));
    }

    /**
     * Back, also from the page's IRWebView.back(), steps back in the page history and closes the
     * screen at its start.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The QR scan and file chooser results come back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        webView.onDestroy();
        super.onDestroy();
    }
}
