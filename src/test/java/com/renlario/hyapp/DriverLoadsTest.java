/*
 * Covers the driver's side of the load market. This includes the list filtered by departure,
 * paging and pull-to-refresh, and the detail screen with its images and bids. It also covers
 * grabbing or bidding through the dialog, giving up, and the my-bids tabs. Loads and bids are
 * created with the token and post helpers and direct api calls, screens are built with
 * Robolectric, and results are read back as visible texts through shown and page. pull fires the
 * refresh listener directly. post's bid flag chooses a fixed price (pricetype 0, 100 per ton) or
 * an open bid (pricetype 1, price 0).
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.AddressEditActivity;
import com.renlario.hyapp.activity.DeliveryInfoDetailActivity;
import com.renlario.hyapp.activity.DeliveryInfoListActivity;
import com.renlario.hyapp.activity.DeliveryOrderDetailActivity;
import com.renlario.hyapp.activity.DriverCertActivity;
import com.renlario.hyapp.activity.MyInfoBidsActivity;
import com.renlario.hyapp.activity.PhotoViewActivity;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Area;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.utils.StrUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver finds loads, views one, grabs or bids, gives up, and lists his bids. */
public class DriverLoadsTest extends AppTest {

    static String token(String phone) {
        // An empty token asks getUserToken for a new one, which is then logged in for the given
        // phone with the literal password and returned for api calls.
        String token = api("", "getUserToken").getAsJsonObject("data").get("token").getAsString();
        api(token, "login", "username", phone, "password", "secret1");
        return token;
    }

    /** A shipper's offer of 20 tons between two areas, one price (100/ton) or open to bids; its id. */
    static String post(String shipper, String goods, String dep, String des, boolean bid) {
        // Dotted names carry the nested departure and destination city ids. images holds two paths
        // joined by a semicolon, and the detail screen shows them as two thumbnails.
        JsonObject r = api(shipper, "saveDeliveryInfo", "departure.city_id", dep, "destination.city_id", des,
                "goods", goods, "quantity", "20", "unit_id", "21", "price", bid ? "0" : "100",
                "pricetype", bid ? "1" : "0", "goodsworth", "500", "images", "/img/banner1.png;/img/banner2.png");
        // A refused save fails here, with the whole reply as the message.
        assertEquals(r.toString(), 0, r.get("code").getAsInt());
        return r.getAsJsonObject("data").get("id").getAsString();
    }

    static Address address(long countryId, String country, long provinceId, String province) {
        // Only country and province are set. The list header later shows the province name, such
        // as "Vientiane".
        Address a = new Address();
        a.country = new Area();
        a.country.id = countryId;
        a.country.name = country;
        a.province = new Area();
        a.province.id = provinceId;
        a.province.name = province;
        return a;
    }

    static List<String> shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static Activity detail(String id, String param) {
        // The param "takebid" makes the detail screen open the bid dialog at once, and the bid
        // test relies on this; null opens the screen plainly.
        Intent it = new Intent().putExtra("id", id).putExtra("param", param);
        Activity a = Robolectric.buildActivity(DeliveryInfoDetailActivity.class, it).setup().get();
        settle();
        return a;
    }

    /** Fills the open bid dialog (a null price for a grab) and presses OK. */
    static void answer(String quantity, String price) {
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.et_quantity)).setText(quantity);
        if (price != null) ((EditText) dlg.findViewById(R.id.et_price)).setText(price);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The end of a pull: SwipeRefreshLayout calls its listener when its spinner animation ends, which Robolectric does not draw. */
    static void pull(View srl) throws Exception {
        // The listener field is private, so reflection reads SwipeRefreshLayout's mListener. This
        // depends on that field name in the support library.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        settle();
    }

    static JsonObject myBid(String driverPhone, String infoId) {
        // mybid is the calling driver's own bid in the detail reply, so the driver's own token is
        // used.
        return api(token(driverPhone), "getDeliveryInfoDetail", "infoid", infoId).getAsJsonObject("data").getAsJsonObject("mybid");
    }

    @Test
    public void findsLoadsFromAChosenDepartureSwapsTheEndsAndOpensOne() {
        String shipper = token(newAccount("shipper"));
        // A per-run goods name keeps this load apart from loads other tests posted between the
        // same cities. nanoTime mod 100000 gives at most five digits.
        String goods = "Tin " + System.nanoTime() % 100000;
        String id = post(shipper, goods, "31", "1101", false);
        post(shipper, "Rice sacks", "1301", "1201", true);
        Activity list = Robolectric.buildActivity(DeliveryInfoListActivity.class).setup().get();
        settle();
        // With no departure chosen the list shows every load, including the one from the other
        // departure.
        assertTrue(shown(list).contains("Rice sacks 20ton"));

        list.findViewById(R.id.tv_departure).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AddressEditActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Province id 31 equals the departure city id the Tin load was posted with, so choosing it
        // filters the list down to that load.
        String vientiane = StrUtils.Obj2Str(address(3, "Laos", 31, "Vientiane"));
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("addr", vientiane));
        settle();
        List<String> t = shown(list);
        // The header reads departure, swap arrow, destination. An unset end shows its placeholder,
        // "To" or "From".
        assertEquals(Arrays.asList("Vientiane", "⇄", "To"), t.subList(0, 3));
        assertTrue(t.contains(goods + " 20ton"));
        assertFalse(t.contains("Rice sacks 20ton"));

        // Child 0 is the only load left after filtering, so its id must match the Tin load.
        View row = ((ListView) list.findViewById(android.R.id.list)).getChildAt(0);
        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(DeliveryInfoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("id"));
        // The row's own button opens the same detail screen, but with param "takebid".
        row.findViewById(R.id.btn_go).performClick();
        assertEquals("takebid", shadowOf(list).getNextStartedActivity().getStringExtra("param"));

        // Swapping moves Vientiane to the destination. The Tin load goes to 1101, not 31, so it
        // drops out.
        list.findViewById(R.id.tv_arrowto).performClick();
        settle();
        t = shown(list);
        assertEquals(Arrays.asList("From", "⇄", "Vientiane"), t.subList(0, 3));
        assertFalse(t.contains(goods + " 20ton"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingReloadsTheFirst() throws Exception {
        String shipper = token(newAccount("shipper"));
        // Eleven loads from one departure make a first page of ten, with one load left for the
        // next page.
        for (int i = 1; i <= 11; i++) post(shipper, "Jade " + i, "52", "1101", false);
        Intent it = new Intent().putExtra("departure", StrUtils.Obj2Str(address(5, "Myanmar", 52, "Mandalay")));
        Activity list = Robolectric.buildActivity(DeliveryInfoListActivity.class, it).setup().get();
        settle();
        ListView lv = list.findViewById(android.R.id.list);
        // getCount includes one extra row besides the loads, the footer that later reads "No
        // more", hence the minus one.
        assertEquals(10, lv.getCount() - 1);

        // Four screen heights of scrolling reach the end of page one, which loads the next page:
        // 10 + 1 = 11 loads.
        for (int i = 0; i < 4; i++) lv.scrollListBy(lv.getHeight());
        settle();
        assertEquals(11, lv.getCount() - 1);
        // Reaching the end again finds no further page. The footer shows "No more", and the oldest
        // load, Jade 1, is last.
        lv.scrollListBy(lv.getHeight());
        settle();
        assertTrue(shown(list).containsAll(Arrays.asList("Jade 1 20ton", "No more")));
        // Back to the top before pulling.
        for (int i = 0; i < 5; i++) lv.scrollListBy(-lv.getHeight());

        post(shipper, "Jade 12", "52", "1101", false);
        // The pull reloads page one, so the count falls back to ten and the newest load, Jade 12,
        // is first.
        pull(list.findViewById(R.id.srl_listview));
        assertEquals(10, lv.getCount() - 1);
        assertEquals("Jade 12", ((DeliveryInfo) lv.getItemAtPosition(0)).goods);
    }

    @Test
    public void detailShowsTheLoadItsImagesAndToTheOwnerTheBidsOnPull() throws Exception {
        String shipperPhone = newAccount("shipper");
        String id = post(token(shipperPhone), "Tea bricks", "1101", "1201", false);
        login(newAccount("driver"));
        Activity d = detail(id, null);
        // Cities show as country, province and city. Quantity 20 and the price of 100 per ton are
        // formatted with two decimals.
        assertTrue(shown(d).containsAll(Arrays.asList("China Yunnan Kunming", "China Guangxi Nanning",
                "Tea bricks 20ton", "20.00 ton", "Fixed price", "100.00/ton", shipperPhone, "Grab this load")));
        LinearLayout images = d.findViewById(R.id.ll_images);
        assertEquals(2, images.getChildCount());
        // The second thumbnail opens the viewer with both URLs, positioned at index 1.
        images.getChildAt(1).performClick();
        Intent photos = shadowOf(d).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(2, photos.getStringArrayExtra("URLS").length);
        Activity viewer = Robolectric.buildActivity(PhotoViewActivity.class, photos).setup().get();
        assertEquals(1, ((ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getCurrentItem());

        login(shipperPhone);
        Activity own = detail(id, null);
        // The owner sees no bid section while nobody has bid.
        assertEquals(View.GONE, own.findViewById(R.id.ll_infobids).getVisibility());
        String bidder = newAccount("driver");
        // The bid is placed through the api, so only the pull can bring it onto the open screen;
        // quantity 5 is shown as "5.0".
        api(token(bidder), "takeBid", "infoid", id, "quantity", "5");
        pull(own.findViewById(R.id.srl_main));
        assertEquals(View.VISIBLE, own.findViewById(R.id.ll_infobids).getVisibility());
        assertTrue(shown(own).containsAll(Arrays.asList(bidder, "5.0")));
    }

    @Test
    public void driverBidsFromTheListButtonChangesThePriceAndOnceChosenViewsTheOrder() throws Exception {
        String shipper = token(newAccount("shipper"));
        String id = post(shipper, "Rice sacks", "1301", "1201", true);
        String driver = newAccount("driver");
        login(driver);
        Activity d = detail(id, "takebid");
        // Opened with "takebid", the dialog is already up when this bids 5 tons at 90.
        answer("5", "90");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(d).containsAll(Arrays.asList("90.00", "× 5.00", "Awaiting confirmation", "Withdraw bid")));

        d.findViewById(R.id.btn_editprice).performClick();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog is prefilled with the current price of 90, formatted.
        assertEquals("90.00", ((EditText) dlg.findViewById(R.id.et_price)).getText().toString());
        answer("5", "80");
        assertTrue(shown(d).contains("80.00"));
        JsonObject bid = myBid(driver, id);
        assertEquals(80, bid.get("price").getAsDouble(), 0);
        // times counts price submissions: 90 and then 80 make 2.
        assertEquals(2, bid.get("times").getAsInt());

        // The shipper selecting the bid creates an order. After the pull, the go button opens that
        // order's detail instead of bidding.
        String order = api(shipper, "selectBid", "bidid", bid.get("id").getAsString()).getAsJsonObject("data").get("order_id").getAsString();
        pull(d.findViewById(R.id.srl_main));
        d.findViewById(R.id.btn_go).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(DeliveryOrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(order, open.getStringExtra("id"));
    }

    @Test
    public void bidDialogRefusesAnEmptyPriceAndPriceChangesStopAtTheConfiguredNumber() {
        String id = post(token(newAccount("shipper")), "Rice sacks", "1301", "1201", true);
        String driver = newAccount("driver");
        // Three api bids at 90, 85 and 80 come before the screen is opened. The hidden edit button
        // and the later refusal show that the configured number of changes is used up.
        for (String price : new String[]{"90", "85", "80"}) api(token(driver), "takeBid", "infoid", id, "quantity", "5", "price", price);
        login(driver);
        Application app = (Application) RuntimeEnvironment.getApplication();
        JsonObject home = api(app.getUser_2().token, "getIndexDataV2").getAsJsonObject("data");
        // No tab host is built in this test, so the platform config from the home data is set on
        // the application by hand before the detail reads it.
        app.setPlatformConfig(StrUtils.Str2Obj(home.get("platformconfig").toString(), PlatformConfig.class));
        Activity d = detail(id, null);
        assertEquals(View.GONE, d.findViewById(R.id.btn_editprice).getVisibility());

        // The takeBid count is taken before the dialogs, so an unchanged count proves the empty
        // price sent nothing.
        int bids = Collections.frequency(server().actions(), "takeBid");
        // ib_editprice still opens the dialog while btn_editprice is gone, which lets the refusals
        // be tested.
        d.findViewById(R.id.ib_editprice).performClick();
        answer("5", "");
        assertEquals("Enter the price", ShadowToast.getTextOfLatestToast());
        assertEquals(bids, Collections.frequency(server().actions(), "takeBid"));
        d.findViewById(R.id.ib_editprice).performClick();
        answer("5", "75");
        assertEquals("You cannot change your price any more", ShadowToast.getTextOfLatestToast());
        // The refused change leaves the last accepted price of 80 on the server.
        assertEquals(80, myBid(driver, id).get("price").getAsDouble(), 0);
    }

    @Test
    public void aNonDriverIsAskedToCertifyAndCannotGrab() {
        String id = post(token(newAccount("shipper")), "Tea bricks", "1101", "1201", false);
        login(newAccount("shipper"));
        Activity d = detail(id, null);
        // For an account that is not a driver, the go button is invisible and a prompt to certify
        // is shown.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.btn_go).getVisibility());
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dlg.getWindow().getDecorView()).contains("You are not a certified driver yet. Certify now?"));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(DriverCertActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void driverGrabsThenGivesTheGrabUp() {
        String id = post(token(newAccount("shipper")), "Tea bricks", "1101", "1201", false);
        String driver = newAccount("driver");
        login(driver);
        Activity d = detail(id, null);
        d.findViewById(R.id.btn_go).performClick();
        // A grab at the fixed price fills only the quantity.
        answer("5", null);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(d).containsAll(Arrays.asList("× 5.00", "Awaiting confirmation", "Give up")));

        d.findViewById(R.id.btn_giveup).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        List<String> t = shown(d);
        assertTrue(t.contains("Given up"));
        // contains matches whole strings, so "Given up" does not count as "Give up". The give-up
        // button text must be gone.
        assertFalse(t.contains("Give up"));
        // Status -2 is the same value the my-bids tab "-2" (given up) uses.
        assertEquals(-2, myBid(driver, id).get("status").getAsInt());
    }

    /** The page the pager shows: the child laid out at the current item's place. */
    static View page(Activity a) {
        ViewPager vp = a.findViewById(R.id.vp_main);
        // ViewPager keeps neighbouring pages as children, so the current page is the child whose
        // left edge equals the current item times the pager width. For example, with item 2 and
        // width 480 it is the child at left 960.
        for (int i = 0; i < vp.getChildCount(); i++)
            if (vp.getChildAt(i).getLeft() == vp.getCurrentItem() * vp.getWidth()) return vp.getChildAt(i);
        // Null when no child sits at that offset, such as before layout.
        return null;
    }

    static Activity myBids(String type) {
        // type "0" shows grabs, "1" shows bids, and a missing type shows both, as the checks below
        // expect.
        Activity a = Robolectric.buildActivity(MyInfoBidsActivity.class, new Intent().putExtra("type", type)).setup().get();
        settle();
        return a;
    }

    @Test
    public void myBidsListsGrabsBidsOrBothByStatusTab() {
        String shipper = token(newAccount("shipper"));
        String grab = post(shipper, "Tea bricks", "1101", "1201", false);
        String bid = post(shipper, "Rice sacks", "1301", "1201", true);
        String driver = newAccount("driver");
        String token = token(driver);
        // The grab is taken and then cancelled, which leaves it given up; the bid at 90 stays
        // open.
        api(token, "takeBid", "infoid", grab, "quantity", "5");
        api(token, "cancelBid", "infoid", grab);
        api(token, "takeBid", "infoid", bid, "quantity", "5", "price", "90");
        login(driver);

        Activity grabs = myBids("0");
        assertEquals("My grabs", shown(grabs).get(0));
        assertTrue(texts(page(grabs)).contains("Tea bricks 20ton"));
        assertFalse(texts(page(grabs)).contains("Rice sacks 20ton"));
        ((RadioGroup) grabs.findViewById(R.id.rg_status)).getChildAt(1).performClick();
        settle();
        assertTrue(texts(page(grabs)).contains("No data"));
        ((RadioGroup) grabs.findViewById(R.id.rg_status)).getChildAt(4).performClick();
        settle();
        assertTrue(texts(page(grabs)).contains("Tea bricks 20ton"));
        ((ListView) page(grabs).findViewById(android.R.id.list)).getChildAt(0).performClick();
        assertEquals(grab, shadowOf(grabs).getNextStartedActivity().getStringExtra("id"));

        Activity bids = myBids("1");
        assertEquals("My bids", shown(bids).get(0));
        List<String> t = texts(page(bids));
        assertTrue(t.contains("Rice sacks 20ton"));
        assertFalse(t.contains("Tea bricks 20ton"));
        // With no type, one list holds both the grab and the bid.
        assertTrue(texts(page(myBids(null))).containsAll(Arrays.asList("Tea bricks 20ton", "Rice sacks 20ton")));
        // The "param" extra opens the pager on its tab: "-2" (given up) is the fifth.
        Activity givenUp = Robolectric.buildActivity(MyInfoBidsActivity.class, new Intent().putExtra("param", "-2")).setup().get();
        settle();
        assertEquals(4, ((ViewPager) givenUp.findViewById(R.id.vp_main)).getCurrentItem());
    }
}
