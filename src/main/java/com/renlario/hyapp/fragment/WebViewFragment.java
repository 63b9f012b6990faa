/*
 * Hosts a ProgressWebView that loads a start URL given through the chained setters, which must be
 * called before the view is created. Server URLs get the user's token and language appended. A
 * broadcast whose action is the upper-cased start URL reloads the page, and back presses step
 * through the web history first.
 */
package com.renlario.hyapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.net.Constants;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.widget.ProgressWebView;

public class WebViewFragment extends BaseFragment {
    /**
     * WEB内容
     */
    ProgressWebView webView = null;
    private String starturl;
    /**
     * Chooses the layout without a header; it is read only when the view is first built.
     */
    private boolean hideHead = false;

    /**
     * Zero means no title; a nonzero id is applied once the view is built.
     */
    private int titleId = 0;
    private BroadcastReceiver receiver = null;

    public WebViewFragment setHideHead(boolean hideHead) {
        this.hideHead = hideHead;
        return this;
    }

    public WebViewFragment setStarturl(String starturl) {
        this.starturl = starturl;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            // Layout choice and URL loading happen only on the first call; later calls return the
            // same view.
            if(hideHead) rootView = LinearLayout.inflate(getBaseActivity(), R.layout.activity_webview_nohead, null);
            else rootView = LinearLayout.inflate(getBaseActivity(), R.layout.activity_webview, null);
            webView = (ProgressWebView) rootView.findViewById(R.id.wv_main);
            if(starturl != null) {
                String url = StrUtils.getUrl(starturl);
                // Only server URLs get parameters. With token abc and lang en, S/page becomes
                // S/page?_token=abc&_lang=en; without a token it becomes S/page?&_lang=en.
                if(url.startsWith(Constants.getSerUrl())) {
                    User user = getUser();
                    if(user != null && !StrUtils.isNullOrEmpty(user.token)) {
                        // An existing _token is kept, so a URL is never given a second one.
                        if(!url.contains("_token")) {
                            if(url.contains("?")) url += "&_token=" + user.token;
                            else url += "?_token=" + user.token;
                        }
                    }
                    if(!url.contains("_lang=")) {
                        String lang = getBaseActivity().getLocalStore().lang;
                        if(!StrUtils.isEmpty(lang)) {
                            if(!url.contains("?")) url += "?";
                            url += "&_lang=" + lang;
                        }
                    }
                }
                webView.loadUrlByMyWebBView(url);
                if(titleId != 0) super.setTitle(titleId);
                // The action name is the raw start URL in upper case, not the URL built above, so
                // senders must match that form.
                getBaseActivity().registerReceiver(receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        webView.reload();
                    }
                }, new IntentFilter(starturl.toUpperCase()));
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reload receiver exists only when the view was built with a start URL.
        if(receiver != null)
            getBaseActivity().unregisterReceiver(receiver);
    }

    @Override
    public boolean whenBack() {
        // Returns false after stepping back in the page history; true means there was no web
        // history left to consume the press.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The QR scan and file chooser results reach the host activity, which passes them here.
        if (webView != null) webView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the title id instead of applying it, so it can be set before the view exists;
     * onCreateView applies it.
     */
    @Override
    public BaseFragment setTitle(int value) {
        this.titleId = value;
        return this;
    }
}
