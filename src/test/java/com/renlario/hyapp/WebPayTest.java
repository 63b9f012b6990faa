/*
 * Robolectric tests of the app's web screens. A page's scanQRCode call through the "IRWebView"
 * bridge starts the barcode capture screen for a result, and the outcome reaches the page as a
 * javascript: URL calling the named callback. The pay test feeds wxapppay: links to the web view
 * client. A link with another app id is refused with a toast, while the page's own link starts
 * WXPayEntryActivity, whose outcome is loaded into the page and leaves the fee unpaid.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.renlario.hyapp.activity.DeliveryInfoDetailActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.activity.WebViewActivity;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.widget.JSObject;
import com.renlario.hyapp.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A page's QR scan and its WeChat pay. */
public class WebPayTest extends AppTest {

    /** The browser view inside the screen's ProgressWebView. */
    static WebView page(View v) {
        // The search goes depth-first over the children in order, so the first WebView found wins;
        // it gives null when the tree holds none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = page(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * The bridge method is called as the page's script would call it. The capture intent is then
     * taken off the started-for-result queue and returned so that a result can be delivered to
     * that request.
     */
    static Intent scan(Activity host, WebView page, String callback) {
        ((JSObject) shadowOf(page).getJavascriptInterface("IRWebView")).scanQRCode(callback);
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    @Test
    public void scanFromTheScanPageHandsTheResultToItsCallback() {
        V2MainActivity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.rb_bottom_me).performClick();
        settle();
        main.findViewById(R.id.iv_sys).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = page(web.getWindow().getDecorView());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/scan.html"));

        Intent scan = scan(web, page, "onScan");
        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "it's 5"));
        // The apostrophe in "it's 5" is escaped with a backslash, so the single-quoted JavaScript
        // string arrives intact.
        assertEquals("javascript:onScan('it\\'s 5')", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void cancelledScanInTheNewsTabReachesThePageEmpty() {
        V2MainActivity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.rb_bottom_news).performClick();
        settle();
        // The news tab's page sits inside the main screen's container, so the main activity
        // receives the scan result.
        WebView page = page(main.findViewById(R.id.fl_container));
        Intent scan = scan(main, page, "cb");
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled scan with no data still calls back, passing an empty string.
        assertEquals("javascript:cb('')", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void wechatPayFromThePayPageTellsThePageItIsUnpaid() throws Exception {
        User u = login(newAccount("shipper"));
        String info = api(u.token, "saveDeliveryInfo", "departure.city_id", "1101", "destination.province_id", "21",
                "goods", "Tea", "quantity", "10", "price", "100", "goodsworth", "5000", "isinfofee", "true")
                .getAsJsonObject("data").get("id").getAsString();
        DeliveryInfoDetailActivity detail = Robolectric.buildActivity(DeliveryInfoDetailActivity.class,
                new Intent().putExtra("id", info)).setup().get();
        settle();
        // Pay opens an amount field; 50 is entered and confirmed, which starts the web pay page.
        detail.findViewById(R.id.btn_pay).performClick();
        ((EditText) detail.findViewById(R.id.et_shipperpaymoney)).setText("50");
        detail.findViewById(R.id.btn_payok).performClick();
        settle();
        Intent open = shadowOf(detail).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView page = page(web.getWindow().getDecorView());

        String other = Base64.encodeToString("{\"appid\":\"wx-other\"}".getBytes(), Base64.NO_WRAP);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wxapppay:" + other);
        // The toast reads, in Chinese, that the WeChat app pay APPID is set wrongly; no activity
        // is started.
        assertEquals("微信APP支付APPID设置错误！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getNextStartedActivity());

        String html;
        // The page's HTML is fetched straight from its URL to find the real wxapppay link in it.
        try (InputStream in = new URL(open.getStringExtra("url")).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("wxapppay:[A-Za-z0-9+/=]+").matcher(html);
        assertTrue(html, link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group());
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(web).getNextStartedActivity()).create();
        settle();
        assertEquals("javascript:whenWxAppPayResult(-2)", shadowOf(page).getLastLoadedUrl());
        // The server still counts 50 as unpaid, the amount entered above.
        assertEquals(50, api(u.token, "getDeliveryInfoDetail", "infoid", info).getAsJsonObject("data")
                .getAsJsonObject("payment").get("unpaidfee").getAsInt());
    }
}
