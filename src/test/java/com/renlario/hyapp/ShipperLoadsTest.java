/*
 * Walks a shipper's delivery infos through the app's screens against the test server. It covers
 * posting from home's first panel, the form's checks, templates, contact picks, editing, choosing
 * and rejecting bids, the info fee, finishing, the orders map, the status tabs and another user's
 * view of the shipper. Fixtures are made straight through api with tokens from token, while the
 * screens run as the account passed to login or home, so both must name the same phone when the
 * test acts as owner. Screens that return a result are driven by hand: the caller's next
 * for-result intent opens the callee, and the callee's result code and intent go back through
 * receiveResult.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.AddressEditActivity;
import com.renlario.hyapp.activity.ChooseTemplateActivity;
import com.renlario.hyapp.activity.DeliveryInfoDetailActivity;
import com.renlario.hyapp.activity.DeliveryInfoEditActivity;
import com.renlario.hyapp.activity.InfoMapActivity;
import com.renlario.hyapp.activity.MyDeliveryInfosActivity;
import com.renlario.hyapp.activity.UserDeliveryinfoListActivity;
import com.renlario.hyapp.activity.UserDetailActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.Area;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shipper's loads, from the post form to the orders map. */
public class ShipperLoadsTest extends AppTest {

    private static <T extends Activity> T open(Class<T> c, Intent it) {
        // Callers pass a null intent where the screen needs no extras.
        T a = Robolectric.buildActivity(c, it).setup().get();
        settle();
        return a;
    }

    /** Home, which loads the platform config the forms use. */
    private static V2MainActivity home(String phone) {
        // Logging in first means home is built with the user already set.
        login(phone);
        return open(V2MainActivity.class, null);
    }

    /** The post form, opened from home's first panel, "Ship cargo". */
    private static DeliveryInfoEditActivity form(String phone) {
        V2MainActivity main = home(phone);
        // The first child of ll_panels is a row, and its first child is the "Ship cargo" panel.
        // Its title is checked before the tap, so a change in panel order fails here.
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.ll_panels)).getChildAt(0);
        assertEquals(main.getString(R.string.delivery), ((TextView) row.getChildAt(0).findViewById(R.id.tv_title)).getText());
        row.getChildAt(0).performClick();
        return open(DeliveryInfoEditActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private static String toast() {
        // The latest toast of the whole test, not only of the last step. Assertions must directly
        // follow the step that shows it.
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog dialog() {
        // Assumes the latest dialog is an AlertDialog; any other kind fails the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void ok() {
        // Confirms the latest dialog, then settles before the next check reads the screen or the
        // server.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the view, then the given items of the lists it opens. */
    private static void tap(Activity a, int id, int... items) {
        // No settle follows. Each item index is clicked in whichever dialog is latest at that
        // moment, so tap(edit, R.id.cs_cartype, 0, 1) clicks item 0 and then item 1 of the
        // chooser. With no items it only taps the view.
        a.findViewById(id).performClick();
        for (int i : items) shadowOf(dialog()).clickOnItem(i);
    }

    /** Opens the area chooser from the view, taps the areas by name, submits, and hands its answer back. */
    private static void chooseArea(Activity caller, int viewId, String detail, String... names) {
        caller.findViewById(viewId).performClick();
        IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        AddressEditActivity a = open(AddressEditActivity.class, req.intent);
        ListView lv = a.findViewById(R.id.lv_areas);
        // Each name must appear in the list left showing after the previous tap. The settle after
        // each name lets that list reload before the next search, and a name that is missing
        // clicks nothing.
        for (String name : names) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (name.equals(((Area) lv.getAdapter().getItem(i)).name)) lv.performItemClick(null, i, i);
            settle();
        }
        fill(a, R.id.et_address, detail);
        tap(a, R.id.btn_submit);
        // The request intent is passed back with the result so that the result reaches the request
        // the caller made.
        shadowOf(caller).receiveResult(req.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    /** A delivery info posted with the shipper's token (a fixture); its id. */
    private static long postInfo(String token, String goods, String... more) {
        // Default fields of a valid posted info. more must be further key-value pairs in order,
        // and they are appended after these defaults.
        List<String> kv = new ArrayList<>(Arrays.asList("departure.city_id", "1101", "destination.county_id", "110201",
                "goods", goods, "quantity", "20", "unit_id", "21", "price", "300", "pricetype", "1", "worthcurrency_id", "41"));
        kv.addAll(Arrays.asList(more));
        return api(token, "saveDeliveryInfo", kv.toArray(new String[0])).getAsJsonObject("data").get("id").getAsLong();
    }

    private static String token(String phone) {
        // Logs in through the API alone and returns the token from the response.
        return api("", "login", "username", phone, "password", "secret1").getAsJsonObject("data").get("token").getAsString();
    }

    private static DeliveryInfoDetailActivity detail(long id) {
        // The id travels as a string extra, so detail(0) sends "0".
        return open(DeliveryInfoDetailActivity.class, new Intent().putExtra("id", id + ""));
    }

    private static String shown(Activity a) {
        // The texts of the whole window as one string, used both for contains checks and as the
        // failure message.
        return texts(a.getWindow().getDecorView()).toString();
    }

    private static String items(String token, String action, String... kv) {
        // The data's items array turned back into JSON text, so checks are substring matches such
        // as "\"isinsurance\":true".
        return api(token, action, kv).getAsJsonObject("data").getAsJsonArray("items").toString();
    }

    @Test
    public void shipperPostsCargoThatShowsInMyCargoAndTheDriversList() throws Exception {
        // The phone in the goods name keeps this test's info apart from infos other tests left on
        // the same server.
        String phone = newAccount("shipper"), goods = "Bananas " + phone;
        DeliveryInfoEditActivity edit = form(phone);
        chooseArea(edit, R.id.tv_departure, "Dock 3", "Yunnan", "Kunming");
        chooseArea(edit, R.id.tv_destination, "Gate 1", "Yunnan", "Honghe", "Hekou");
        assertTrue(shown(edit), shown(edit).contains("Kunming"));
        fill(edit, R.id.et_goods, goods);
        tap(edit, R.id.ddv_goodstype, 1);
        fill(edit, R.id.et_quantity, "20");
        ((RadioGroup) edit.findViewById(R.id.rg_units)).getChildAt(0).performClick();
        fill(edit, R.id.et_startdate, "2030-05-01");
        tap(edit, R.id.ddv_worthcurrency, 0);
        tap(edit, R.id.cs_cartype, 0, 1);
        fill(edit, R.id.et_price, "300");
        tap(edit, R.id.tb_isinsurance);
        // Tapping the add-image view and then item 0 leads the form to ask for a picture for its
        // result.
        tap(edit, R.id.rl_addimage, 0);
        File png = new File(edit.getCacheDir(), "crate.png");
        // A real 8×8 PNG in the cache dir gives the form a file URI it can read and upload.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle();
        fill(edit, R.id.et_receiver, "Lee");
        tap(edit, R.id.cb_agreeprotocol);
        click(edit, R.id.btn_submit);

        // After a successful save, the form must open the shipper's own list, and that list must
        // show the new goods.
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(MyDeliveryInfosActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shown(open(MyDeliveryInfosActivity.class, next)).contains(goods));
        String list = items("", "getDeliveryInfos");
        // The public list must hold the goods, "Van", the insurance flag and an uploaded file
        // path, which shows that every part of the form reached the server.
        assertTrue(list, list.contains(goods) && list.contains("Van") && list.contains("\"isinsurance\":true")
                && list.contains("/upload/file/"));
    }

    /** What the post form and the server refuse. */
    @Test
    public void formRefusesAMissingCurrencyOrAgreementAndShowsTheServersRefusal() {
        DeliveryInfoEditActivity edit = form(newAccount("shipper"));
        // Other tests share the server, so save calls are counted from here rather than from zero.
        int saves = Collections.frequency(server().actions(), "saveDeliveryInfo");
        fill(edit, R.id.et_goods, "Rice");
        // The form checks the currency before the agreement. Neither refusal may send a save, as
        // the unchanged count below shows.
        click(edit, R.id.btn_submit);
        assertEquals(edit.getString(R.string.hint_currency), toast());
        tap(edit, R.id.ddv_worthcurrency, 0);
        click(edit, R.id.btn_submit);
        assertEquals(edit.getString(R.string.error_agreeprotocol), toast());
        assertEquals(saves, Collections.frequency(server().actions(), "saveDeliveryInfo"));
        tap(edit, R.id.cb_agreeprotocol);
        // With both local checks passed, the refusal comes back as a literal message rather than a
        // resource string, and the form must stay open.
        click(edit, R.id.btn_submit);
        assertEquals("Choose the departure and the destination", toast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void templateFillsANewFormAndCanBeDeleted() {
        String phone = newAccount("shipper"), token = token(phone);
        // A template info carrying a start date, used to check which fields the form copies.
        postInfo(token, "Tea " + phone, "istemplate", "TRUE", "startdate", "2030-01-02");
        DeliveryInfoEditActivity edit = form(phone);
        tap(edit, R.id.ib_head_right);
        IntentForResult req = shadowOf(edit).getNextStartedActivityForResult();
        ChooseTemplateActivity choose = open(ChooseTemplateActivity.class, req.intent);
        ListView lv = choose.findViewById(android.R.id.list);
        // getView builds a fresh row and clicks the row itself, so the row's own click handler
        // picks the template, not the list's item click.
        lv.getAdapter().getView(0, null, lv).performClick();
        shadowOf(edit).receiveResult(req.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        settle();
        // The goods are copied, while the start date and the template flag are cleared.
        assertEquals("Tea " + phone, text(edit, R.id.et_goods));
        assertEquals("", text(edit, R.id.et_startdate));
        assertFalse(((Checkable) edit.findViewById(R.id.tb_istemplate)).isChecked());

        // Reopening the chooser with the same request intent gives a fresh list to delete from.
        lv = open(ChooseTemplateActivity.class, req.intent).findViewById(android.R.id.list);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_remove).performClick();
        ok();
        // Footer views are subtracted, so only template rows count.
        assertEquals(0, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        assertEquals("[]", items(token, "getMyDeliveryInfoTemplates"));
    }

    /** The contacts app answers with one phone entry; a cancel shows no tip. */
    @Test
    public void contactPickFillsTheLoaderAndACancelFillsNothing() {
        DeliveryInfoEditActivity edit = form(newAccount("shipper"));
        Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        // The cursor has one row: moveToNext is true only on the first call from row -1. Column 0
        // returns the phone and every other column returns the name.
        shadowOf(edit.getContentResolver()).setCursor(picked, new BaseCursor() {
            int row = -1;
            @Override public boolean moveToNext() { return ++row == 0; }
            @Override public String getString(int column) { return column == 0 ? "13912345678" : "Zhang San"; }
            @Override public void close() { }
        });
        tap(edit, R.id.iv_select_loadercontact);
        IntentForResult req = shadowOf(edit).getNextStartedActivityForResult();
        // An OK result with the picked URI must fill the loader's name and phone from that cursor.
        shadowOf(edit).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Zhang San", text(edit, R.id.et_loader));
        assertEquals("13912345678", text(edit, R.id.et_loadercontact));

        tap(edit, R.id.iv_select_receivercontact);
        req = shadowOf(edit).getNextStartedActivityForResult();
        // A cancel arrives with no data. It must not show the contacts permission tip and must
        // leave the receiver empty.
        shadowOf(edit).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertFalse(edit.getString(R.string.tip_allow_read_contact).equals(message()));
        assertEquals("", text(edit, R.id.et_receiver));
    }

    @Test
    public void ownerEditsTheInfoAndTheDetailShowsTheChange() {
        String phone = newAccount("shipper");
        long id = postInfo(token(phone), "Coal " + phone);
        // Home is opened only to load the platform config that the edit form uses.
        home(phone);
        DeliveryInfoDetailActivity d = detail(id);
        tap(d, R.id.ib_head_right);
        IntentForResult req = shadowOf(d).getNextStartedActivityForResult();
        DeliveryInfoEditActivity edit = open(DeliveryInfoEditActivity.class, req.intent);
        assertEquals("Coal " + phone, text(edit, R.id.et_goods));
        fill(edit, R.id.et_goods, "Coke " + phone);
        click(edit, R.id.btn_submit);
        // A successful save finishes the form. Its result is handed back so the detail shows the
        // changed goods.
        assertTrue(edit.isFinishing());
        shadowOf(d).receiveResult(req.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        settle();
        assertTrue(shown(d), shown(d).contains("Coke " + phone));
    }

    @Test
    public void shipperSelectsABidIntoAnOrderForBothAndRejectsAnother() {
        String phone = newAccount("shipper"), token = token(phone), goods = "Steel " + phone;
        long id = postInfo(token, goods);
        String t1 = token(newAccount("driver")), t2 = token(newAccount("driver"));
        // Two drivers bid on the same info with different prices.
        api(t1, "takeBid", "infoid", id + "", "quantity", "5", "price", "280");
        api(t2, "takeBid", "infoid", id + "", "quantity", "5", "price", "320");
        login(phone);
        DeliveryInfoDetailActivity d = detail(id);
        ViewGroup bids = d.findViewById(R.id.ll_infobids_inner);
        // The test takes child 0 of the bid container as the first bid and child 2 as the other.
        bids.getChildAt(0).findViewById(R.id.btn_select).performClick();
        ok();
        assertEquals(d.getString(R.string.success), toast());
        bids.getChildAt(2).findViewById(R.id.btn_reject).performClick();
        ok();
        // The chosen bid's button must now read viewdetail and the rejected one must read failed.
        // Both the shipper and the chosen driver must list the resulting order.
        assertEquals(d.getString(R.string.viewdetail), ((TextView) bids.getChildAt(0).findViewById(R.id.btn_select)).getText());
        assertEquals(d.getString(R.string.failed), ((TextView) bids.getChildAt(2).findViewById(R.id.btn_select)).getText());
        assertTrue(items(token, "getShipperDeliveryOrders").contains(goods));
        assertTrue(items(t1, "getDriverDeliveryOrders").contains(goods));
    }

    /** A wrong amount is refused; the pay page leaves the fee unpaid. */
    @Test
    public void shipperAsksToPayTheInfoFeeAndItStaysUnpaid() {
        String phone = newAccount("shipper"), token = token(phone);
        // An info posted with the info fee flag on, whose detail asks about paying as soon as it
        // opens.
        long id = postInfo(token, "Salt " + phone, "isinfofee", "TRUE");
        login(phone);
        DeliveryInfoDetailActivity d = detail(id);
        // Confirming that question must reveal the shipper pay panel.
        assertEquals(d.getString(R.string.query_payinfofee), message());
        ok();
        assertEquals(View.VISIBLE, d.findViewById(R.id.tl_actionshipperpay).getVisibility());
        // A non-number amount is refused with the amount hint and starts no page.
        fill(d, R.id.et_shipperpaymoney, "fifty");
        click(d, R.id.btn_payok);
        assertEquals(d.getString(R.string.hint_amount), toast());
        fill(d, R.id.et_shipperpaymoney, "50");
        click(d, R.id.btn_payok);
        Intent pay = shadowOf(d).getNextStartedActivity();
        // String.valueOf turns a missing url extra into "null", which fails the match instead of
        // throwing.
        assertTrue(pay.toString(), String.valueOf(pay.getStringExtra("url")).matches(".*/pay/\\d+.*"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_pay).getVisibility());
        // Opening the pay page pays nothing, so the server still reports 50 unpaid.
        assertEquals(50, api(token, "getDeliveryInfoDetail", "infoid", id + "").getAsJsonObject("data")
                .getAsJsonObject("payment").get("unpaidfee").getAsInt());
    }

    @Test
    public void shipperFinishesAnInfoAndItLeavesTheOpenLists() {
        String phone = newAccount("shipper"), goods = "Sand " + phone;
        long id = postInfo(token(phone), goods);
        login(phone);
        DeliveryInfoDetailActivity d = detail(id);
        // After the confirm, the finish button must disappear and the info must drop out of the
        // public list.
        click(d, R.id.btn_finish);
        ok();
        assertEquals(d.getString(R.string.success), toast());
        assertEquals(View.GONE, d.findViewById(R.id.btn_finish).getVisibility());
        assertFalse(items("", "getDeliveryInfos").contains(goods));
    }

    /** The driver has loaded and sent his position. */
    @Test
    public void ordersMapMarksTheDriverAndATapShowsHim() {
        String phone = newAccount("shipper"), token = token(phone), driver = newAccount("driver"), dt = token(driver);
        long id = postInfo(token, "Tin " + phone);
        JsonObject bid = api(dt, "takeBid", "infoid", id + "", "quantity", "5", "price", "280").getAsJsonObject("data");
        // The selection answers with the id of the order it created. The driver's load action and
        // position ticks then give the map a driver to mark.
        String order = api(token, "selectBid", "bidid", bid.get("id") + "").getAsJsonObject("data").get("order_id") + "";
        api(dt, "doDriverOrderAction", "orderid", order, "action", "load", "datajson", "{\"loadedquantity\":5}");
        api(dt, "locationTicks", "latitude", "25.04", "longitude", "102.71");
        login(phone);
        DeliveryInfoDetailActivity d = detail(id);
        tap(d, R.id.tv_deliveryinfos_orders);
        ActivityController<InfoMapActivity> mc = Robolectric.buildActivity(InfoMapActivity.class, shadowOf(d).getNextStartedActivity()).setup();
        settle();
        Activity map = mc.get();
        MapView mv = (MapView) ((ViewGroup) map.findViewById(R.id.ll_contain)).getChildAt(0);
        // Exactly one marker is expected, the single driver on this info's order.
        assertEquals(1, mv.getMap().getMarkers().size());
        // A down and up pair at the map view's centre taps it. The dialog that follows must name
        // the driver's fleet and Kunming.
        float x = mv.getWidth() / 2f, y = mv.getHeight() / 2f;
        mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        assertTrue(message(), message().contains("Fleet " + driver) && message().contains("Kunming"));
        // Leaving the map stops its minute reload, which would otherwise run in a later test, as its user.
        mc.destroy();
    }

    /** While the detail has no info (its load failed), its link and buttons do nothing. */
    @Test
    public void detailWithoutItsInfoIgnoresTaps() {
        login(newAccount("shipper"));
        // No info is loaded for id "0".
        DeliveryInfoDetailActivity d = detail(0);
        // btn_pay twice: the first tap opens the pay panel, the second submits it.
        for (int id : new int[]{R.id.tv_deliveryinfos_orders, R.id.btn_go, R.id.btn_editprice, R.id.btn_orderdetail,
                R.id.btn_pay, R.id.btn_pay})
            click(d, id);
        // None of the taps may start any activity.
        assertEquals(null, shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void myCargoListsTheShippersInfosByStatusTab() {
        String phone = newAccount("shipper"), token = token(phone);
        postInfo(token, "Open " + phone);
        // One open info and one finished info belong to this shipper.
        api(token, "finishDeliveryInfo", "infoid", postInfo(token, "Done " + phone) + "");
        login(phone);
        MyDeliveryInfosActivity mine = open(MyDeliveryInfosActivity.class, null);
        ViewPager vp = mine.findViewById(R.id.vp_main);
        // Some page must list both goods, Done before Open.
        assertTrue(pages(vp).toString(), pages(vp).contains(Arrays.asList("Done", "Open")));
        ((RadioGroup) mine.findViewById(R.id.rg_status)).getChildAt(2).performClick();
        settle();
        // Tapping the third status button must move the pager to page 2, and some page must list
        // only the finished info.
        assertEquals(2, vp.getCurrentItem());
        assertTrue(pages(vp).toString(), pages(vp).contains(Collections.singletonList("Done")));
        // The "param" extra opens the pager on its tab.
        mine = open(MyDeliveryInfosActivity.class, new Intent().putExtra("param", "1000"));
        assertEquals(2, ((ViewPager) mine.findViewById(R.id.vp_main)).getCurrentItem());
    }

    /** Per page of the pager, the goods it lists. */
    private static List<List<String>> pages(ViewPager vp) {
        // Only texts of the form "Open 139…" or "Done 139…" count, each cut to its first four
        // letters, so "Done 139…" gives "Done".
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < vp.getChildCount(); i++) {
            List<String> goods = new ArrayList<>();
            for (String t : texts(vp.getChildAt(i))) if (t.matches("(Open|Done) 139.*")) goods.add(t.substring(0, 4));
            out.add(goods);
        }
        return out;
    }

    @Test
    public void userDetailLeadsToTheShippersOpenInfos() {
        String phone = newAccount("shipper"), token = token(phone);
        postInfo(token, "Corn " + phone);
        // Corn stays open and Oats is finished, so another user's view of the shipper must list
        // only Corn.
        api(token, "finishDeliveryInfo", "infoid", postInfo(token, "Oats " + phone) + "");
        String uid = api(token, "getUserInfo").getAsJsonObject("data").get("id").getAsString();
        login(newAccount("driver"));
        // Opened as a driver, the shipper's detail leads to a list of only the shipper's open
        // infos.
        Activity user = open(UserDetailActivity.class, new Intent().putExtra("id", uid));
        click(user, R.id.tv_deliveryinfos_more);
        String list = shown(open(UserDeliveryinfoListActivity.class, shadowOf(user).getNextStartedActivity()));
        assertTrue(list, list.contains("Corn " + phone) && !list.contains("Oats " + phone));
    }
}
