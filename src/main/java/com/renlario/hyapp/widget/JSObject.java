/*
 * Bridges JavaScript in a page to the hosting BaseActivity. Each @JavascriptInterface method is
 * called from the page off the UI thread, so it posts its work to the activity with runOnUiThread.
 * The page can reload the stored URL, open wireless settings, close the activity or go back, show
 * images or a toast, open a URL, and start a QR scan. Scanning takes two steps: scanQRCode stores
 * the callback name and launches the scanner, and the host later passes the result to
 * onQRCodeScaned, which invokes that callback in the page.
 */
package com.renlario.hyapp.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.utils.StrUtils;
import com.tencent.smtt.sdk.WebView;

@SuppressLint("NewApi")
public class JSObject {


    /**
     * Set once by the constructor; loadUrl is the address that onReadWebView reloads.
     */
    WebView webView;
    BaseActivity mContxt;
    String loadUrl;

    public JSObject(BaseActivity mContxt, WebView webView, String loadUrl) {
        this.webView = webView;
        this.mContxt = mContxt;
        this.loadUrl = loadUrl;
    }

    /**
     * Reloads the URL captured at construction, which is the language-suffixed URL that
     * ProgressWebView passes in.
     */
    @JavascriptInterface
    public void onReadWebView() {
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(loadUrl);
            }
        });
    }

    @JavascriptInterface
    public void netSetting() {
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // Above API 10 the public wireless-settings action is used; older systems target
                // the settings activity by explicit class name.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    intent = new Intent(
                            android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName componentName = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.WirelessSettings");
                    intent.setComponent(componentName);
                    intent.setAction("android.intent.action.VIEW");
                }
                // If no activity accepts the intent, the exception is swallowed and the page gets
                // no feedback.
                try
                {
                    mContxt.startActivity(intent);
                }catch (Exception e){
                }
            }
        });
    }

    @JavascriptInterface
    public void close() {
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContxt.finish();
            }
        });
    }

    @JavascriptInterface
    public void back() {
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Routes a back press through the activity's own onKeyDown, so whatever back
                // handling it implements runs; the passed key code is KEYCODE_BACK even though the
                // event carries KEYCODE_UNKNOWN.
                mContxt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
            }
        });
    }

    @JavascriptInterface
    public void openImagesView(final String imgs) {
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // imgs is a ';'-separated list, so "a.jpg;b.jpg" gives two entries, and the viewer
                // opens at index 0.
                mContxt.goPhotosView(StrUtils.tripSplit(imgs, ";"), 0);
            }
        });
    }

    @JavascriptInterface
    public void toptip(final String msg) {
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContxt, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void open(final String url) {
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContxt.handleUrl(url);
            }
        });
    }


    /**
     * Name of the page function that receives the scan result; each scanQRCode call overwrites it,
     * so only the latest callback is used.
     */
    private String scanQRCodeCbk = null;

    @JavascriptInterface
    public void scanQRCode(String scanQRCodeCbk) {
        // Stored before the scanner starts, so it is already set when the result comes back.
        this.scanQRCodeCbk = scanQRCodeCbk;
        mContxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scanner result returns through the activity's onActivityResult, which
                // ProgressWebView forwards to onQRCodeScaned.
                IntentIntegrator integrator = new IntentIntegrator(mContxt);
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(true);
                integrator.setPrompt("");
                integrator.initiateScan();
            }
        });

    }

    /**
     * Escapes backslash, quote and line breaks so the text stays inside a single-quoted JS
     * literal; for example it's becomes it\'s, and empty or null contents give ''.
     */
    public void onQRCodeScaned(String contents) {
        //调用扫码回调，内容转义后放入 JS 字符串

        String escaped = StrUtils.isEmpty(contents) ? "" : contents.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // A javascript: URL runs the call in the current page, e.g. cb('text').
        webView.loadUrl("javascript:" + scanQRCodeCbk + "('" + escaped + "')");
    }
}
