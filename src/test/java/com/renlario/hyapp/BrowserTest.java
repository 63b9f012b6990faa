/*
 * Tests how the tab host's handleUrl sends paths either to native screens or to the in-app
 * browser, and how that browser's web view client treats special schemes, history and load errors.
 * It also covers the JavaScript bridge a page reaches as IRWebView. browser() clears any queued
 * activity starts, routes one path and builds the browser from the intent that produces. The tests
 * then call the shadow's web view client, chrome client and bridge directly, and check the intents
 * started and the URLs loaded.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.activity.WebViewActivity;
import com.renlario.hyapp.widget.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.renlario.hyapp.TabsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** URL routing, navigate:// links, the in-app browser and its JavaScript bridge. */
public class BrowserTest extends AppTest {

    static WebViewActivity browser(String path) {
        V2MainActivity main = v2();
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // The queue was emptied just before, so the next started intent is the one this path
        // produced.
        main.handleUrl(path);
        return start(WebViewActivity.class, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void routesOpenTheirScreensOthersTheBrowser() {
        login(newAccount("driver"));
        V2MainActivity main = v2();
        String[][] routes = {
                {server().baseUrl() + "/deliveryinfo/5", "DeliveryInfoDetailActivity"},
                {"/deliveryorder/7", "DeliveryOrderDetailActivity"}, {"/me/teammanage/", "CarTeamActivity"},
                {"/service/", "ServiceListActivity"}, {"/delivery/", "DeliveryInfoEditActivity"},
                {"/login/", "LoginActivity"}, {"/finddelivery/", "DeliveryInfoListActivity"},
                {"/me/infobids/", "MyInfoBidsActivity"}, {"/me/follows/", "MyFollowsActivity"},
                {"/me/money/", "MyWalletActivity"}, {"/me/deliveryinfo/", "MyDeliveryInfosActivity"},
                {"/deliveryorder/", "DeliveryOrdersActivity"},
                {"/about.html", "WebViewActivity " + url("/about.html")},
                {"https://example.org/a?b=1", "WebViewActivity https://example.org/a?b=1"}};
        // Each route must be handled, and must start the named screen or the browser at the
        // expected URL. A server-absolute /deliveryinfo link goes to the same screen as a relative
        // one, and an outside https link also opens in the browser.
        for (String[] r : routes) {
            assertTrue(main.handleUrl(r[0]));
            assertEquals(r[0], r[1], next());
        }
        // This path switches the bottom tab instead of starting a screen.
        main.handleUrl("/news-tab/");
        assertTrue(checked(main, R.id.rb_bottom_news));
        // With the second argument true, a page on the server is left for the web view to load
        // itself, while an app route still opens its screen.
        assertFalse("a web page keeps its own links", main.handleUrl(server().baseUrl() + "/news/1.html", true));
        assertEquals("DeliveryInfoDetailActivity", main.handleUrl("/deliveryinfo/9", true) ? next() : null);
    }

    @Test
    public void navigateLinkOpensTheMapApp() {
        WebViewActivity page = browser("/about.html");
        WebView web = web(page);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "navigate://25.04,102.71?q=Kunming"));
        Intent it = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("geo:25.04,102.71?q=Kunming", it.getDataString());
        shadowOf(app()).checkActivities(true);
        // With activity checking on, no app takes the weixin link, yet the client still reports
        // the link as handled.
        assertTrue("no app takes the link", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/scan"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
    }

    @Test
    public void browserLoadsTitlesGoesBackAndShowsErrors() throws Exception {
        login(newAccount());
        WebViewActivity page = browser("/about.html");
        WebView web = web(page);
        ShadowWebView sw = shadowOf(web);
        String start = sw.getLastLoadedUrl();
        // The browser appends a language parameter to the routed URL.
        assertEquals(url("/about.html") + "&_lang=en", start);
        // The page's real title is cut from the server's HTML and fed to the chrome client, which
        // shows it in the header.
        sw.getWebChromeClient().onReceivedTitle(web, get(start).replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        assertEquals("About", text(page, R.id.tv_head_title));

        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("tel:10086", shadowOf(app()).getNextStartedActivity().getDataString());
        String link = server().baseUrl() + "/page/protocol/register.html";
        // Two history entries let back go back inside the page: one goBack call is made and the
        // screen stays open.
        sw.pushEntryToHistory(start);
        assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(web, link));
        web.loadUrl(link);
        sw.pushEntryToHistory(link);
        back(page);
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After a load error the web view shows the bundled empty.html, whose asset must exist.
        // Two further backs then close the screen.
        sw.getWebViewClient().onReceivedError(web, -2, "unreachable", link);
        assertEquals("file:///android_asset/empty.html", sw.getLastLoadedUrl());
        assertNotNull(page.getAssets().open("empty.html"));
        back(page);
        back(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageBridgeCallsTheApp() {
        login(newAccount());
        WebViewActivity page = browser("/scan.html");
        WebView web = web(page);
        ShadowWebView sw = shadowOf(web);
        String start = sw.getLastLoadedUrl();
        JSObject js = (JSObject) sw.getJavascriptInterface("IRWebView");
        js.toptip("hi");
        show();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        js.open("/deliveryinfo/5");
        show();
        assertEquals("DeliveryInfoDetailActivity", next());
        js.openImagesView("/img/a.png;/img/b.png");
        show();
        assertEquals("PhotoViewActivity", next());
        js.netSetting();
        show();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, next());
        js.scanQRCode("onScan");
        show();
        Intent scan = shadowOf(app()).getNextStartedActivity();
        // The scan result is passed back to the named JavaScript function, with its single quote
        // escaped so the javascript: URL stays a valid string literal.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "it's"));
        assertEquals("javascript:onScan('it\\'s')", sw.getLastLoadedUrl());
        js.onReadWebView();
        show();
        // onReadWebView reloads the page's start URL.
        assertEquals(start, sw.getLastLoadedUrl());
        sw.pushEntryToHistory(start);
        sw.pushEntryToHistory(start + "#2");
        // The bridge's back goes back in the web history once the history holds two entries; close
        // then finishes the screen.
        js.back();
        show();
        assertEquals(1, sw.getGoBackInvocations());
        js.close();
        show();
        assertTrue(page.isFinishing());
    }
}
