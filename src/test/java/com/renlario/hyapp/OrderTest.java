/*
 * Builds delivery orders through direct api calls: a shipper posts, a driver bids and the shipper
 * picks the bid. The test then opens the order list and detail screens under Robolectric to check
 * what they show and send. act and drive move the server state on behalf of the other party, and
 * detail reads it back, so most tests mix one side acting on screen with the other acting through
 * the api. login switches which user the app runs as, while every phone-taking helper logs that
 * account in afresh through token. Views are found by tag, id or a predicate search of the decor
 * view.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PolylineOptions;
import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.DeliveryOrderDetailActivity;
import com.renlario.hyapp.activity.DeliveryOrdersActivity;
import com.renlario.hyapp.activity.DriverDeliveryOrdersActivity;
import com.renlario.hyapp.activity.OrderMapActivity;
import com.renlario.hyapp.activity.ShipperDeliveryOrdersActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.DeliveryOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Delivery orders from both sides, through the order screens and the replacement server. */
public class OrderTest extends AppTest {

    /**
     * A fresh token is logged in on each call, so act and detail always run as the given phone.
     */
    static String token(String phone) {
        String t = api("", "getUserToken").getAsJsonObject("data").get("token").getAsString();
        api(t, "login", "username", phone, "password", "secret1");
        return t;
    }

    /** An order of 10 t at 100 (carriage 1000, raw forms required): posted, grabbed and chosen; its id. */
    static String order(String shipper, String driver) {
        // The info id feeds takeBid, the bid id feeds selectBid, and selectBid's order_id is the
        // order the tests work on.
        String st = token(shipper);
        String info = api(st, "saveDeliveryInfo", "departure.city_id", "1101", "destination.city_id", "1102",
                "goods", "Coffee", "quantity", "10", "price", "100", "goodsworth", "0", "requirerawform", "true",
                "loadercontact", "13800000001", "receivercontact", "13800000002").getAsJsonObject("data").get("id").getAsString();
        String bid = api(token(driver), "takeBid", "infoid", info).getAsJsonObject("data").get("id").getAsString();
        return api(st, "selectBid", "bidid", bid).getAsJsonObject("data").get("order_id").getAsString();
    }

    /**
     * driver picks which order action endpoint is called, and datajson is passed as a JSON string
     * such as {"accept":"false"}.
     */
    static JsonObject act(String phone, boolean driver, String id, String action, String datajson) {
        return api(token(phone), driver ? "doDriverOrderAction" : "doShipperOrderAction", "orderid", id,
                "action", action, "datajson", datajson);
    }

    static JsonObject detail(String phone, String id) {
        return api(token(phone), "getDeliveryOrderDetail", "orderid", id).getAsJsonObject("data");
    }

    /** The detail screen as an order row opens it. */
    static DeliveryOrderDetailActivity open(String id) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DeliveryOrderDetailActivity.class).putExtra("id", id);
        DeliveryOrderDetailActivity a = Robolectric.buildActivity(DeliveryOrderDetailActivity.class, it).setup().get();
        settle();
        return a;
    }

    static String status(Activity a) {
        // The status line is found by its tag, not by an id.
        return ((TextView) a.getWindow().getDecorView().findViewWithTag("{statusText}")).getText().toString();
    }

    static String go(Activity a) {
        // A hidden action button reads as the empty string, so tests can assert that no next step
        // is offered.
        View go = a.findViewById(R.id.btn_go);
        return go.getVisibility() == View.VISIBLE ? ((TextView) go).getText().toString() : "";
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void answer(int button) {
        // Acts on the most recent alert dialog, so one must have just been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    /**
     * True only when every given string occurs in the screen's collected text; with no strings it
     * is true.
     */
    static boolean shows(Activity a, String... text) {
        String t = texts(a.getWindow().getDecorView()).toString();
        for (String x : text) if (!t.contains(x)) return false;
        return true;
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        // getDeclaredField searches only c itself, so c must be the declaring class, as
        // SwipeRefreshLayout is for mListener.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The driver loads, then takes the given steps (through the server, as the detail screen sends them). */
    static void drive(String driver, String id, String... steps) {
        // Loading reports the full 10 ordered, and each later step sends an empty data object.
        act(driver, true, id, "load", "{\"loadedquantity\":\"10\"}");
        for (String step : steps) act(driver, true, id, step, "{}");
    }

    static View find(View v, Predicate<View> p) {
        // The view is tested before its children, so this is a preorder depth-first search that
        // returns the first match.
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    static View row(Activity a, String id) {
        // Rows are matched by the DeliveryOrder in their tag; "" + id turns that id into text to
        // compare with the api's string.
        return find(a.getWindow().getDecorView(), v -> v.getTag() instanceof DeliveryOrder
                && id.equals("" + ((DeliveryOrder) v.getTag()).id));
    }

    @Test
    public void myOrdersShowBothRolesTabsAndARowOpensTheDetail() {
        // The two-role account is the driver of one order and the shipper of the other, so each
        // list tab has one of them.
        String both = newAccount("driver", "shipper"), shipper = newAccount("shipper"), driver = newAccount("driver");
        String asDriver = order(shipper, both), asShipper = order(both, driver);
        login(both);
        V2MainActivity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        click(main, R.id.rb_bottom_me);
        settle();
        click(main, R.id.ll_wdyd);
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(DeliveryOrdersActivity.class.getName(), it.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(DeliveryOrdersActivity.class, it).setup().get();
        settle();
        // The driver tab shows first, with the shipper tab's label on screen.
        assertTrue(row(list, asDriver).isShown());
        assertTrue(shows(list, "Shipper orders"));
        click(list, R.id.rb_shipper_order);
        settle();
        assertTrue(row(list, asShipper).isShown());
        // After the switch, the driver order's row may be absent or just hidden, and either case
        // passes.
        assertFalse(row(list, asDriver) != null && row(list, asDriver).isShown());

        row(list, asShipper).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DeliveryOrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(asShipper, next.getStringExtra("id"));
    }

    @Test
    public void aStatusExtraOpensTheListOnThatStatusPage() {
        login(newAccount("driver", "shipper"));
        // With param "100" and the shipper tab opened, both role pages are expected in
        // fl_container, each pager on item 4.
        Intent it = new Intent().putExtra("param", "100");
        Activity list = Robolectric.buildActivity(DeliveryOrdersActivity.class, it).setup().get();
        click(list, R.id.rb_shipper_order);
        settle();
        ViewGroup pages = (ViewGroup) list.findViewById(R.id.fl_container);
        assertEquals(2, pages.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(4, ((ViewPager) pages.getChildAt(i).findViewById(R.id.vp_main)).getCurrentItem());
        }
    }

    @Test
    public void olderPerRoleListsShowTheSameOrders() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        login(driver);
        Activity d = Robolectric.buildActivity(DriverDeliveryOrdersActivity.class).setup().get();
        settle();
        assertTrue(row(d, id) != null);
        login(shipper);
        Activity s = Robolectric.buildActivity(ShipperDeliveryOrdersActivity.class).setup().get();
        settle();
        assertTrue(row(s, id) != null);
        // The "param" extra opens the pager on its tab: "0" is the second, "-1" the sixth.
        s = Robolectric.buildActivity(ShipperDeliveryOrdersActivity.class, new Intent().putExtra("param", "-1")).setup().get();
        settle();
        assertEquals(5, ((ViewPager) s.findViewById(R.id.vp_main)).getCurrentItem());
        login(driver);
        d = Robolectric.buildActivity(DriverDeliveryOrdersActivity.class, new Intent().putExtra("param", "0")).setup().get();
        settle();
        assertEquals(1, ((ViewPager) d.findViewById(R.id.vp_main)).getCurrentItem());
    }

    @Test
    public void detailShowsPartiesRouteSettlementsAndLogAndRefreshes() throws Exception {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        // The 300 credited covers the 300 paid from the balance, which gives the detail its
        // carriage payment entry.
        server().credit(shipper, 300);
        api(token(shipper), "payRequest", "payfor", "DeliveryOrder", "objids", id, "money", "300", "usemoney", "true");
        login(shipper);
        DeliveryOrderDetailActivity a = open(id);
        assertTrue(shows(a, "Kunming → Honghe", "Awaiting loading", "Carriage payment", driver, shipper, "Coffee"));

        // Both changes go through the api while the screen stays open, so only a refresh can bring
        // the rejection into its log.
        act(driver, true, id, "modify", "{\"totalcarriage\":\"1200\",\"remark\":\"Toll\"}");
        act(shipper, false, id, "handlemodify", "{\"accept\":\"false\"}");
        ((SwipeRefreshLayout.OnRefreshListener) field(a.findViewById(R.id.srl_main), SwipeRefreshLayout.class, "mListener")).onRefresh();
        settle();
        assertTrue(shows(a, "Driver asked to change the total carriage", "rejected"));
    }

    @Test
    public void detailOfAnotherUsersOrderClosesWithTheServersMessage() {
        String id = order(newAccount("shipper"), newAccount("driver"));
        // A third driver, party to neither side, opens the order.
        login(newAccount("driver"));
        DeliveryOrderDetailActivity a = open(id);
        assertTrue(a.isFinishing());
        assertEquals("This order is not yours", ShadowToast.getTextOfLatestToast());
    }

    static void addPhoto(Activity a, int strip) throws Exception {
        // Picking the first dialog item starts an activity for result, and that intent is answered
        // with a file Uri.
        a.findViewById(strip).findViewById(R.id.rl_addimage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File f = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
    }

    @Test
    public void driverLoadsDepartsUnloadsDeliversAndPosts() throws Exception {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        login(driver);
        DeliveryOrderDetailActivity a = open(id);
        assertEquals("Confirm loading", go(a));

        // Actions logged from this point must include no driver order action.
        int sent = server().actions().size();
        click(a, R.id.btn_go);
        // With no loaded quantity the button only shows a toast; with a quantity but no agreement
        // it only shows a dialog.
        assertEquals("Enter the loaded quantity", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_loadedquantity, "10");
        click(a, R.id.btn_go);
        assertEquals("Please read and accept the agreement", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server().actions().subList(sent, server().actions().size()).contains("doDriverOrderAction"));

        addPhoto(a, R.id.uisv_loadimgs);
        ((CheckBox) a.findViewById(R.id.cb_agreeprotocol)).setChecked(true);
        // Each pair holds the status after a confirmed click and the button text offered next; the
        // last pair leaves no button.
        String[][] steps = {{"Loaded", "Depart"}, {"In transit", "Confirm unloading"},
                {"Unloaded", "Confirm delivery handover"}, {"Delivered", "Post documents"}, {"Documents posted", ""}};
        for (String[] step : steps) {
            // The unload quantity and code must be typed before the handover click that leads to
            // Delivered; they reach the server as 9 and A7.
            if (step[0].equals("Delivered")) {
                type(a, R.id.et_unloadquantity, "9");
                type(a, R.id.et_delivercode, "A7");
            }
            click(a, R.id.btn_go);
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(step[0], status(a));
            assertEquals(step[1], go(a));
        }
        JsonObject o = detail(shipper, id);
        assertTrue(o.get("loadimgs").getAsString().contains("/upload/file/"));
        assertEquals(9, o.get("unloadquantity").getAsInt());
        assertEquals("A7", o.get("delivercode").getAsString());
    }

    @Test
    public void driverStepStillGoesOutAfterARefusedCarriageEdit() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        // With no steps, drive only loads the order, so the next driver step is depart.
        drive(driver, id);
        login(driver);
        DeliveryOrderDetailActivity a = open(id);
        click(a, R.id.ib_edittotalcarriage);
        // An empty total is refused, and that must not block the depart that follows.
        type(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.et_totalcarriage, "");
        answer(DialogInterface.BUTTON_POSITIVE);
        click(a, R.id.btn_go);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("In transit", status(a));
    }

    @Test
    public void shipperConfirmsDeliveryAndReceiptOfPapers() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        // The driver runs through post, which leaves the shipper its two confirmations.
        drive(driver, id, "depart", "unload", "deliver", "post");
        login(shipper);
        DeliveryOrderDetailActivity a = open(id);
        assertEquals("Confirm delivery", go(a));
        click(a, R.id.btn_go);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Confirm documents received", go(a));
        click(a, R.id.btn_go);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Documents received", status(a));
        assertEquals("", go(a));
        assertTrue(detail(driver, id).has("receipted"));
    }

    @Test
    public void cancelAsksFirstThenShowsCanceledWithoutButtons() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        login(shipper);
        DeliveryOrderDetailActivity a = open(id);
        click(a, R.id.btn_cancel);
        // The negative answer leaves the order unchanged; only the positive answer cancels it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Awaiting loading", status(a));
        click(a, R.id.btn_cancel);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Canceled", status(a));
        assertFalse(a.findViewById(R.id.ll_btnpanel).isShown());
        // The canceled order reads as status -1 on the server, seen from the driver's side.
        assertEquals(-1, detail(driver, id).get("status").getAsInt());
    }

    @Test
    public void carriageChangeIsAnsweredByTheOtherSideAndLogged() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        login(shipper);
        DeliveryOrderDetailActivity a = open(id);
        click(a, R.id.ib_edittotalcarriage);
        // An empty total only shows a toast; 900 with a remark is then sent as a shipper request.
        type(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.et_totalcarriage, "");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter the total freight", ShadowToast.getTextOfLatestToast());
        click(a, R.id.ib_edittotalcarriage);
        View dlg = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        type(dlg, R.id.et_totalcarriage, "900");
        type(dlg, R.id.et_remark, "Short route");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail(driver, id).has("shipperapply"));

        login(driver);
        DeliveryOrderDetailActivity d = open(id);
        // The driver's detail opens on the request with the amount shown to two decimals, and
        // accepting sets the server total.
        assertEquals("The shipper asks to change the total freight to 900.00：Short route",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(d, "900.0", "accepted", "Shipper asked to change the total carriage"));
        assertEquals(900, detail(shipper, id).get("totalcarriage").getAsInt());
    }

    @Test
    public void ratingAndCommentShowOnTheOrder() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        // The order is taken through delivery so the shipper can rate it.
        drive(driver, id, "depart", "unload", "deliver");
        login(shipper);
        DeliveryOrderDetailActivity a = open(id);
        ((RatingBar) a.findViewById(R.id.rb_comment)).setRating(4);
        type(a, R.id.et_comment_content, "Careful driver");
        click(a, R.id.btn_submitcomment);
        settle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(a, "Careful driver"));
        assertFalse(a.findViewById(R.id.btn_submitcomment).isShown());
        assertEquals(4, detail(driver, id).getAsJsonObject("shippercomment").get("star").getAsInt());
    }

    @Test
    public void callButtonsDialThePartysPhone() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        login(shipper);
        DeliveryOrderDetailActivity a = open(order(shipper, driver));
        int[] buttons = {R.id.btn_phone_driver, R.id.btn_phone_shipper, R.id.btn_phone_receiver};
        // The receiver's number is the receivercontact set in order().
        String[] phones = {driver, shipper, "13800000002"};
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            Intent dial = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + phones[i], dial.getDataString());
        }
    }

    @Test
    public void payRequestStaysUnpaidAndAnEmptyWalletIsRefused() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        login(shipper);
        DeliveryOrderDetailActivity a = open(id);
        // The first click opens the payment form, and later clicks submit it.
        click(a, R.id.btn_pay);
        type(a, R.id.et_shipperpaymoney, "500");
        ((CheckBox) a.findViewById(R.id.tb_mymoneypay)).setChecked(true);
        click(a, R.id.btn_pay);
        settle();
        // This shipper was never credited, so paying 500 from the balance is refused.
        assertEquals("Your balance is not enough", ShadowToast.getTextOfLatestToast());

        ((CheckBox) a.findViewById(R.id.tb_mymoneypay)).setChecked(false);
        click(a, R.id.btn_pay);
        settle();
        // Without the balance option the form closes and the pay button returns, but the order
        // stays unpaid.
        assertFalse(a.findViewById(R.id.tl_actionshipperpay).isShown());
        assertTrue(a.findViewById(R.id.btn_pay).isShown());
        JsonObject o = detail(shipper, id);
        assertFalse(o.get("is_payfinished").getAsBoolean());
        assertEquals(0, o.get("paymentvalue").getAsInt());
    }

    @Test
    public void orderMapDrawsTheDriversReportedPositions() throws Exception {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String id = order(shipper, driver);
        drive(driver, id);
        String dt = token(driver);
        // Three positions, 0.5 degrees apart in latitude, are reported with the gcj02 coordinate
        // type after loading.
        for (String lat : new String[]{"25.0", "24.5", "24.0"})
            api(dt, "locationTicks", "latitude", lat, "longitude", "103.0", "coordtype", "gcj02");
        login(shipper);
        DeliveryOrderDetailActivity a = open(id);
        click(a, R.id.tv_address);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderMapActivity.class.getName(), it.getComponent().getClassName());

        ActivityController<OrderMapActivity> mc = Robolectric.buildActivity(OrderMapActivity.class, it).setup();
        settle();
        MapView map = (MapView) find(mc.get().getWindow().getDecorView(), v -> v instanceof MapView);
        // BaiduMap keeps its polylines in a private list. The first polyline must have one point
        // per reported position, 3 here, next to a single marker.
        Object line = ((List<?>) field(map.getMap(), BaiduMap.class, "polylines")).get(0);
        assertEquals(3, ((List<?>) field(line, PolylineOptions.class, "points")).size());
        assertEquals(1, map.getMap().getMarkers().size());
        // Leaving the map stops its minute reload, which would otherwise run in a later test, as its user.
        mc.destroy();
    }

}
