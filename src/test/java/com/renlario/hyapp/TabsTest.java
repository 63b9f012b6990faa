/*
 * Exercises the home and user-center tabs of both main screens, the area picker, fast services,
 * the web tabs and the message tab against the test server. The helpers find a visible view by its
 * text, walk up to a clickable ancestor and click it. next() then reads the started intent from
 * the application shadow as a short class name plus any url extra. tap drains older started
 * intents first, so next() reports only what that click began. Server data is prepared through api
 * calls with fresh tokens before login, and show() gives each step time to load and lay out.
 */
package com.renlario.hyapp;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.*;
import com.renlario.hyapp.model.*;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.widget.ProgressWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home and user center tabs, areas, services, news and messages. */
public class TabsTest extends AppTest {

    /**
     * The application cast to the app's own class, which exposes stored preferences and the
     * current user.
     */
    static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** Lets the server answer and the screen lay out its list rows. */
    static void show() {
        // Called after each click and each screen start so later finds see the updated screen.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Depth-first search for the first visible view passing the test. A hidden view ends its
     * branch with null, so nothing under a gone or invisible parent is ever found; children are
     * tried in order and the first hit wins.
     */
    static View find(View v, Predicate<View> test) {
        if (v.getVisibility() != View.VISIBLE || test.test(v)) return v.getVisibility() == View.VISIBLE ? v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), test);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the visible text, or the row holding it; next() then gives the screen the tap starts. */
    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        // Matches the trimmed text exactly, so padding spaces are ignored but partial text never
        // matches; on failure the message lists every text on screen.
        View v = find(root, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString().trim()));
        assertNotNull(text + " not in " + texts(root), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        tap(v);
    }

    static void tap(View v) {
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        v.performClick();
        show();
    }

    /** The class (or action) of the next screen started, with its "url" extra if any. */
    static String next() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        if (i == null) return null;
        // An explicit intent is reduced to its simple class name by dropping everything up to the
        // last dot, and an implicit one falls back to its action; e.g. a component
        // .activity.WebViewActivity with url extra U gives "WebViewActivity U".
        String s = i.getComponent() != null ? i.getComponent().getShortClassName().replaceAll(".*\\.", "") : i.getAction();
        return i.getStringExtra("url") != null ? s + " " + i.getStringExtra("url") : s;
    }

    static String url(String path) {
        // Builds the url form the app opens for web pages: server base, path, then the current
        // user's token as _token, so next() results can be compared against it.
        return server().baseUrl() + path + "?_token=" + app().getUser_2().token;
    }

    static <T extends Activity> T start(Class<T> c, Intent it) {
        // setup runs create, start and resume; show then lets the screen's requests finish.
        T a = Robolectric.buildActivity(c, it).setup().get();
        show();
        return a;
    }

    static V2MainActivity v2() {
        return start(V2MainActivity.class, null);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity a, int id) {
        return ((RadioButton) a.findViewById(id)).isChecked();
    }

    static void back(Activity a) {
        // Sends the back key straight to onKeyDown, so the activity's own key handling is what
        // gets tested.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static WebView web(Activity a) {
        // The web view is the first child of the visible ProgressWebView; since find skips hidden
        // views, this is the web view of the tab now showing.
        return (WebView) ((ViewGroup) find(a.getWindow().getDecorView(), x -> x instanceof ProgressWebView)).getChildAt(0);
    }

    static void okDialog(String message) {
        // Checks the latest dialog's message text and confirms it with the positive button.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static String token(String phone) {
        // A token is first fetched with an empty one, then bound to the account by logging in with
        // the shared test password, so the returned token acts as that user in api calls.
        String t = api("", "getUserToken").getAsJsonObject("data").get("token").getAsString();
        api(t, "login", "username", phone, "password", "secret1");
        return t;
    }

    static String get(String url) throws Exception {
        // Reads a whole page through a plain URL connection and decodes it as UTF-8.
        return new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void v2HomeShowsDataAndShipperPanels() {
        login(newAccount("shipper"));
        V2MainActivity main = v2();
        List<String> t = texts(main.getWindow().getDecorView());
        // A shipper's v2 home shows the shop product and has no find entry.
        assertTrue(t.toString(), t.contains("Pu'er tea") && !t.contains(main.getString(R.string.find)));
        // The banner's first page sits two groups deep; tapping it opens its news page in the web
        // screen.
        tap(((ViewGroup) ((ViewGroup) main.findViewById(R.id.sl_banner)).getChildAt(0)).getChildAt(0));
        assertEquals("WebViewActivity " + url("/news/1.html"), next());
        tap(main, "New cold-chain route from Kunming to Bangkok");
        assertEquals("WebViewActivity " + url("/news/2.html"), next());
        tap(main, "Pu'er tea");
        assertEquals("WebViewActivity " + url("/shop/product/1.html"), next());
        // For a shipper the delivery entry opens the edit screen directly.
        tap(main, main.getString(R.string.delivery));
        assertEquals("DeliveryInfoEditActivity", next());
        tap(main.findViewById(R.id.ll_drivers_more));
        assertEquals("DriverListActivity", next());
        // More and the news arrow switch tabs inside the host instead of starting a screen, so the
        // bottom radio buttons are checked rather than next().
        tap(main, main.getString(R.string.more));
        assertTrue(checked(main, R.id.rb_bottom_shop));
        tap(main.findViewById(R.id.iv_news_more));
        assertTrue(checked(main, R.id.rb_bottom_news));
    }

    @Test
    public void v2UserCenterEntriesAndLanguage() {
        String phone = newAccount("driver");
        login(phone);
        V2MainActivity main = v2();
        // A driver without the shipper role gets no delivery entry on the home.
        assertFalse(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.delivery)));
        tap(main, main.getString(R.string.usercenter));
        assertTrue(texts(main.getWindow().getDecorView()).contains(phone));
        tap(main.findViewById(R.id.ll_sfrz));
        assertEquals("ChooseCertActivity", next());
        tap(main, main.getString(R.string.mygrab));
        assertEquals("MyInfoBidsActivity", next());
        tap(main.findViewById(R.id.ll_jf));
        assertEquals("WebViewActivity " + url("/me/score/"), next());
        tap(main, main.getString(R.string.mysources));
        // Without the shipper role, my sources shows a notice dialog whose confirmation starts
        // shipper certification.
        okDialog(main.getString(R.string.notshipper));
        assertEquals("ShipperCertActivity", next());
        tap(main, "English");
        // The first item of the language chooser restarts the main screen and stores zh_CN as the
        // language.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("V2MainActivity", next());
        assertEquals("zh_CN", app().getPreferencesWarp().getObj("localstore", LocalStore.class).lang);
    }

    @Test
    public void v1HomeShowsIndexDataAndShortcuts() {
        String driver = newAccount("driver");
        // The driver account exists only so a fleet row naming it appears; the logged-in user has
        // no role, so my grab asks for driver certification.
        login(newAccount());
        MainActivity main = start(MainActivity.class, null);
        List<String> t = texts(main.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("Logistics services") && t.contains("Fleet " + driver));
        tap(main, main.getString(R.string.find));
        assertEquals("DeliveryInfoListActivity", next());
        tap(main, main.getString(R.string.mygrab));
        okDialog(main.getString(R.string.notdriver));
        assertEquals("DriverCertActivity", next());
    }

    @Test
    public void v1UserCenterShowsServerMenus() {
        String phone = newAccount("driver", "shipper");
        login(phone);
        MainActivity main = start(MainActivity.class, null);
        tap(main, main.getString(R.string.usercenter));
        assertTrue(texts(main.getWindow().getDecorView()).contains(phone));
        // A user with both roles gets no certification row in the v1 user center.
        assertEquals(View.GONE, main.findViewById(R.id.ll_cert).getVisibility());
        tap(main, "My car team");
        assertEquals("CarTeamActivity", next());
        tap(main.findViewById(R.id.ll_score));
        assertEquals("ScoreActivity", next());
        tap(main, "English");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("MainActivity", next());
        assertEquals("zh_CN", app().getPreferencesWarp().getObj("localstore", LocalStore.class).lang);
    }

    /**
     * Selects the area with exactly that name from the picker's current level and waits for the
     * next level to load; fails if the name is absent.
     */
    static void pick(AddressEditActivity a, String name) {
        ListView lv = (ListView) a.findViewById(R.id.lv_areas);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(((Area) lv.getAdapter().getItem(i)).name)) {
                lv.performItemClick(null, i, i);
                show();
                return;
            }
        }
        fail(name + " not listed");
    }

    @Test
    public void homeHeaderSetsTheArea() {
        login(newAccount("shipper"));
        V2MainActivity main = v2();
        assertEquals("Kunming", text(main, R.id.tv_head_left_title));
        tap(main.findViewById(R.id.ll_head_left));
        // The picker is built from the intent the header started, and its result is handed back to
        // the home with receiveResult under the same intent.
        Intent it = shadowOf(app()).getNextStartedActivity();
        AddressEditActivity edit = start(AddressEditActivity.class, it);
        tap(edit, "Kunming");
        pick(edit, "Honghe");
        edit.findViewById(R.id.btn_submit).performClick();
        shadowOf(main).receiveResult(it, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        show();
        assertEquals("Honghe", text(main, R.id.tv_head_left_title));
        assertEquals("Honghe", ShadowToast.getTextOfLatestToast());
        // Choosing an area also changes the departure city the server holds for the user's
        // delivery info.
        JsonObject info = api(app().getUser_2().token, "getDeliveryInfo").getAsJsonObject("data");
        assertEquals("Honghe", info.getAsJsonObject("departure").get("city_name").getAsString());
        tap(main.findViewById(R.id.ll_head_right));
        AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(voice).getView()).setText("Hekou");
        tap(voice.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Hekou", text(main, R.id.tv_head_left_title));
    }

    @Test
    public void addressEditDrillsLocatesAndKeepsDetail() {
        V2MainActivity main = v2();
        AddressEditActivity edit = start(AddressEditActivity.class,
                AddressEditActivity.buildWithParams(main, R.string.departure, true, null));
        List<String> t = texts(edit.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("China") && t.contains("Vietnam") && t.contains("Yunnan"));
        // Drills from country to city to district; the right header button then returns the lists
        // to the located place, checked as Yunnan and Kunming.
        tap(edit, "Vietnam");
        pick(edit, "Hanoi");
        pick(edit, "Ba Dinh");
        tap(edit.findViewById(R.id.ib_head_right));
        t = texts(edit.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("Yunnan") && t.contains("Kunming"));
        ((TextView) edit.findViewById(R.id.et_address)).setText("12 Dock Road");
        edit.findViewById(R.id.btn_submit).performClick();
        String addr = shadowOf(edit).getResultIntent().getStringExtra("addr");
        assertTrue(addr, addr.contains("\"city_name\":\"Kunming\"") && addr.contains("12 Dock Road"));
        // With mustleaf, a city without counties (Nanning) is the last level, so it is accepted,
        // also on a second open, when its lists come from the cache.
        Address nanning = StrUtils.Str2Obj("{country:{id:1},province:{id:12},city:{id:1201,name:Nanning}}", Address.class);
        for (int i = 0; i < 2; i++) {
            edit = start(AddressEditActivity.class, AddressEditActivity.buildWithParams(main, R.string.departure, false, nanning, true));
            edit.findViewById(R.id.btn_submit).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        }
    }

    @Test
    public void fastServiceOpensChildrenAndLinks() {
        login(newAccount());
        MainActivity main = start(MainActivity.class, null);
        // Searching only inside the fast-services container picks that entry rather than any other
        // label with the same text.
        tap(main.findViewById(R.id.ll_fastservices), "Logistics services");
        // The service list is built from the started intent, and its title echoes the tapped
        // service.
        ServiceListActivity list = start(ServiceListActivity.class, shadowOf(app()).getNextStartedActivity());
        assertEquals("Logistics services", text(list, R.id.tv_head_title));
        tap(list, "Customs declaration");
        assertEquals("WebViewActivity " + url("/service/wlyh/"), next());
        tap(main, "Car team");
        assertEquals("CarTeamActivity", next());
    }

    @Test
    public void newsAndShopTabsShowPagesAndGoBack() throws Exception {
        login(newAccount());
        V2MainActivity main = v2();
        tap(main, main.getString(R.string.shop));
        String shop = shadowOf(web(main)).getLastLoadedUrl();
        // The shop tab loads a tokened /shop/ url whose page, fetched directly from the server,
        // lists the product.
        assertTrue(shop, shop.startsWith(url("/shop/")) && get(shop).contains("Pu'er tea"));
        tap(main, main.getString(R.string.news));
        WebView web = web(main);
        ShadowWebView sw = shadowOf(web);
        String start = sw.getLastLoadedUrl(), link = url("/news/1.html");
        // The news page url carries the language parameter _lang=en, and its page links to the
        // first news item.
        assertTrue(start, start.startsWith(url("/news/")) && start.contains("&_lang=en"));
        assertTrue(get(start).contains(link.substring(server().baseUrl().length())));
        // A news link is not overridden, so the web view navigates itself; history entries are
        // then pushed so that goBack has a page to return to.
        assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(web, link));
        web.loadUrl(link);
        sw.pushEntryToHistory(start);
        sw.pushEntryToHistory(link);
        // The first back is spent on the web view's history and keeps the news tab; the second
        // returns to the home tab.
        back(main);
        assertEquals(1, sw.getGoBackInvocations());
        assertTrue(checked(main, R.id.rb_bottom_news));
        back(main);
        assertTrue(checked(main, R.id.rb_bottom_home));
    }

    @Test
    public void closingTheTabsDropsTheMessageAndNewsReloadReceivers() {
        login(newAccount());
        ActivityController<V2MainActivity> c = Robolectric.buildActivity(V2MainActivity.class).setup();
        show();
        tap(c.get(), c.get().getString(R.string.message));
        tap(c.get(), c.get().getString(R.string.news));
        // Opening the message and news tabs registers receivers for these actions; destroying the
        // host must unregister both.
        Intent[] reloads = {new Intent("MESSAGE"), new Intent("/NEWS/")};
        for (Intent it : reloads) assertTrue(shadowOf(app()).hasReceiverForIntent(it));
        c.destroy();
        for (Intent it : reloads) assertFalse(it.getAction(), shadowOf(app()).hasReceiverForIntent(it));
    }

    @Test
    public void messagesByTypeOpenMarkReadAndAnswer() {
        // Another driver grabs my delivery info and an owner invites me to a car team, so two
        // kinds of message wait for me.
        String me = newAccount("driver", "shipper"), other = newAccount("driver"), owner = newAccount();
        String info = api(token(me), "saveDeliveryInfo", "departure.city_id", "1101", "destination.city_id", "21",
                "quantity", "10", "price", "100", "goodsworth", "1000").getAsJsonObject("data").get("id").getAsString();
        api(token(other), "takeBid", "infoid", info);
        api(token(owner), "addTeamDriver", "numno", me);
        login(me);
        V2MainActivity main = v2();
        // The activity manager's task list is set with the main screen on top, so the app counts
        // as in the foreground while messages are handled.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        tap(main, main.getString(R.string.message));
        tap(main, "New grab");
        assertEquals("DeliveryInfoDetailActivity", next());
        // Opening a grab message marks it read on the server, checked through getMessages with the
        // deliveryorder tag.
        JsonObject read = api(app().getUser_2().token, "getMessages", "tag", "deliveryorder").getAsJsonObject("data");
        assertTrue(read.getAsJsonArray("items").get(0).getAsJsonObject().get("isreaded").getAsBoolean());
        tap(main, "Car team invitation");
        // Accepting the invitation puts exactly one driver in the owner's team.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, api(token(owner), "getTeamDrivers").getAsJsonObject("data").get("total").getAsInt());
        tap(main, main.getString(R.string.msg_tag_system));
        ViewPager vp = (ViewPager) main.findViewById(R.id.vp_main);
        // The pager lays its pages side by side, so the shown page is the direct child whose left
        // edge equals the current index times the pager width; e.g. index 2 on a 480-wide pager
        // means left 960.
        List<String> t = texts(find(vp, x -> x.getParent() == vp && x.getLeft() == vp.getCurrentItem() * vp.getWidth()));
        // The system tag page holds the invitation but not the grab.
        assertTrue(t.toString(), t.contains("Car team invitation") && !t.contains("New grab"));
    }
}
