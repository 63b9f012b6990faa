/*
 * A WebView that applies fixed settings, draws a thin progress bar across its top, and decides
 * which URLs stay inside it. Every constructor runs initView, which installs the settings, the
 * cookies, a chrome client (only for a BaseActivity context) and an anonymous WebViewClient that
 * routes navigation. loadUrlByMyWebBView appends the stored language, loads the page and exposes a
 * JSObject to it as "IRWebView". The host must forward onActivityResult for file-chooser and QR
 * results, and call onDestroy to unregister the payment receiver.
 */
package com.renlario.hyapp.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renlario.hyapp.R;
import com.renlario.hyapp.Values;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.model.WxPrePay;
import com.renlario.hyapp.utils.StrUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

public class ProgressWebView extends WebView {

    private static final String TAG = "ProgressWebView";

    /**
     * Cast to BaseActivity in loadUrlByMyWebBView, so that method needs a BaseActivity context.
     */
    private Context mContext;
    private ProgressBar progressbar;
    /**
     * Only read here: when it is non-null, onProgressChanged stops its refresh spinner once
     * loading completes.
     */
    private ScrollSwipeRL swipeRL;

    /**
     * Returned by getWebViewClient; it is not the client that initView installs with
     * setWebViewClient.
     */
    MViewClient mViewClient;

    public ProgressWebView(Context context) {
        super(context);
        initView(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyleAttr, Map<String, Object> javascriptInterfaces, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, javascriptInterfaces, privateBrowsing);
        initView(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        initView(context);
    }

    ShouldOverrideUrlImpl shouldOverrideUrl;

    public void setShouldOverrideUrl(ShouldOverrideUrlImpl shouldOverrideUrl) {
        this.shouldOverrideUrl = shouldOverrideUrl;
    }

    public void scrollTop() {
        scrollTo(0, 0);
    }

    /**
     * Rebuilt on every loadUrlByMyWebBView call; onActivityResult needs it to deliver scan
     * results.
     */
    private JSObject _JSObject = null;

    String loadUrl;

    public void loadUrlByMyWebBView(String loadUrl) {
        if (!loadUrl.contains("_lang=")) {
            String lang = ((BaseActivity) mContext).getLocalStore().lang;
            if (!StrUtils.isEmpty(lang)) {
                if (!loadUrl.contains("?")) {
                    loadUrl = loadUrl + "?";
                }
                loadUrl = loadUrl + "&_lang=" + lang;
            }
        }
        super.loadUrl(loadUrl);
        this.loadUrl = loadUrl;
        // Built with the final, suffixed URL, so the page's onReadWebView reloads exactly what was
        // loaded.
        _JSObject = new JSObject((BaseActivity) mContext, this, this.loadUrl);
        addJavascriptInterface(_JSObject, "IRWebView");
    }

    public void initView(Context mContext) {
        this.mContext = mContext;

        mViewClient = new MViewClient();

        // Full width and 5 px high, added as a child view so it overlays the top of the page.
        progressbar = new ProgressBar(mContext, null,
                android.R.attr.progressBarStyleHorizontal);
        progressbar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 5));
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.selector_progress_bar);
        progressbar.setProgressDrawable(drawable);
        addView(progressbar);

        WebSettings webSettings = getSettings();
        
        // Appends a token to the default user agent so servers and pages can tell they are inside
        // this view.
        String ua = webSettings.getUserAgentString() + " WebView/0.3.2";
        webSettings.setUserAgentString(ua);
        
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultTextEncodingName("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //解决https页面里嵌http图片
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setDomStorageEnabled(true);
        //新页面在新页面中打开
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setUseWideViewPort(true);

        //禁止保存密码
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        //自适应屏幕
        webSettings.setLoadWithOverviewMode(true);

        //开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);

        // The app-private "database" directory also serves as the geolocation database path.
        String cacheDirPath = getContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        //启用地理定位
        webSettings.setGeolocationEnabled(true);
        //设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(cacheDirPath);


        // Without a BaseActivity, clientEx stays null: progress and title updates never happen,
        // and onActivityResult skips the chrome client.
        if (getContext() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getContext();
            clientEx = new WebChromeClient(activity);
            setWebChromeClient(clientEx);
        }


        //同步cookie
        CookieManager.getInstance().setAcceptCookie(true);
        // Before Lollipop cookies are persisted through CookieSyncManager; later versions use
        // CookieManager.flush.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CookieManager.getInstance().setAcceptCookie(true);

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The activity's handleUrl is asked first; only URLs it declines fall through to
                // the scheme checks below.
                if (BaseActivity.getCurActivity().handleUrl(url, true)) {
                    return true;
                }
                // tel: links open the dialer via a VIEW intent instead of loading in the view.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                } else if(url.startsWith("wxapppay:")){

                    // The text after "wxapppay:" is trimmed and Base64-decoded, and Str2Obj turns
                    // it into a WxPrePay.
                    String payData=url.replace("wxapppay:","").trim();
                    final WxPrePay pay= com.sin.android.sinlibs.exutils.StrUtils.Str2Obj(new String(Base64.decode(payData, Base64.DEFAULT)),WxPrePay.class);
                    handleWxAppPay(pay);
                    return true;
                }else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // http and https fall back to the default handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Any other scheme goes to external apps; when none exists the error is logged,
                // and true is still returned so the view does not try to load it.
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "finish:" + url);
                CookieSyncManager.getInstance().sync();
                // Below KitKat pages start with image loading off (see the end of initView); it is
                // switched on once a page finishes.
                if (!getSettings().getLoadsImagesAutomatically()) {
                    getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with the bundled empty.html asset.
                view.loadUrl("file:///android_asset/empty.html");
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
                // SSL errors cancel the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSettings().setLoadsImagesAutomatically(true);
        } else {
            getSettings().setLoadsImagesAutomatically(false);
        }
    }

    /**
     * Rejects a payload whose appid differs from Values.WXPAYAPPID, showing a toast without
     * calling the page back. Otherwise it copies the fields into a PayReq, turning the timestamp
     * into a string, and sends it. On success, "ACT_WX_PAY" broadcasts pass their int "param"
     * (default 0) to the page's whenWxAppPayResult. On failure the page gets -1 at once.
     */
    private void handleWxAppPay(final WxPrePay pay){
        if(!Values.WXPAYAPPID.equals(pay.appid)){
            Toast.makeText(getContext(),"微信APP支付APPID设置错误！",Toast.LENGTH_LONG).show();
            return;
        }

        IWXAPI wxapi= WXAPIFactory.createWXAPI(getContext(),pay.appid);
        wxapi.registerApp(pay.appid);
        //调用微信支付
        PayReq req = new PayReq();
        req.appId = pay.appid;
        req.partnerId = pay.partnerid;
        req.prepayId = pay.prepayid;
        req.nonceStr = pay.noncestr;
        req.timeStamp = pay.timestamp+"";
        req.packageValue = pay.xpackage;
        req.sign = pay.sign;

        boolean isSend=wxapi.sendReq(req);
        Log.i("WXPAY","sendReq "+(isSend?"ok":"fail"));
        if(isSend) {
            // Created once and reused, so onDestroy has a single receiver to unregister.
            if (wxAppPayreceiver == null) {
                wxAppPayreceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int code = intent.getIntExtra("param", 0);
                        loadUrl("javascript:whenWxAppPayResult("+code+")");
                    }
                };
            }
            getContext().registerReceiver(wxAppPayreceiver,new IntentFilter("ACT_WX_PAY"));
        }else {
            Toast.makeText(getContext(),"打开微信失败！",Toast.LENGTH_LONG).show();
            loadUrl("javascript:whenWxAppPayResult(-1)");
        }


    }

    private BroadcastReceiver wxAppPayreceiver=null;
    /**
     * Must be called by the host before the view goes away; it only acts if a payment registered
     * the receiver.
     */
    public void onDestroy(){
        if(wxAppPayreceiver!=null)
            getContext().unregisterReceiver(wxAppPayreceiver);
    }


    /**
     * Only passes onPageStarted to the superclass; exposed through getWebViewClient.
     */
    private class MViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
        }

    }

    public void setTitleView(TextView text) {
        titleView = text;
    }

    public class WebChromeClient extends WebChromeClientEx {
        public WebChromeClient(Activity act) {
            super(act);
        }

        /**
         * Progress above 98 counts as done: 99 or 100 hides the bar and stops the swipe spinner,
         * while 50 shows the bar at 50.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress > 98) {
                if (swipeRL != null)
                    swipeRL.setRefreshing(false);
                progressbar.setVisibility(View.GONE);
            } else {
                if (progressbar.getVisibility() == View.GONE) {
                    progressbar.setVisibility(View.VISIBLE);
                }
                progressbar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // A title containing "html", "/" or "com" is skipped, so titles like "index.html" or
            // URLs never replace the header text.
            if (titleView != null && !title.contains("html") && !title.contains("/") && !title.contains("com"))
                titleView.setText(title);
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants a fixed quota whatever size is requested.
            quotaUpdater.updateQuota(204801L);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the required size, e.g. a request for 1000 is granted 2000.
            quotaUpdater.updateQuota(requiredStorage * 2);
        }
    }


    private TextView titleView;

    @Override
    public WebViewClient getWebViewClient() {
        return this.mViewClient;
    }

    /**
     * The chrome client sees every result first; parseActivityResult returns null for other
     * request codes, so only scanner results reach JSObject, and a cancelled scan yields empty
     * contents.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (clientEx != null)
            clientEx.onActivityResult(requestCode, resultCode, intent);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && _JSObject != null)
            _JSObject.onQRCodeScaned(result.getContents());
    }

    WebChromeClientEx clientEx = null;

    /**
     * Callback for URL decisions; it is stored by setShouldOverrideUrl.
     */
    public interface ShouldOverrideUrlImpl {
        public boolean result(WebView view, String url);
    }


}
