package com.renlario.hyapp.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Lets a page's &lt;input type=file&gt; pick a file through the activity. The result comes back
 * through the activity's onActivityResult, which the host passes on to
 * ProgressWebView.onActivityResult and so to onActivityResult here.
 */
public class WebChromeClientEx extends WebChromeClient {

    private static final int CODE_FILE_CHOOSER = 4260;

    private Activity activity;
    private ValueCallback<Uri[]> filePathCallback = null;

    public WebChromeClientEx(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called by the web view for a file input. Returns true: the callback is always answered,
     * with null when the choice is cancelled.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), CODE_FILE_CHOOSER);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != CODE_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        filePathCallback = null;
    }
}
