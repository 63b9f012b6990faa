/*
 * Tests the follows list, the delivery-info photo viewer and the user detail screen against data
 * set up on the test server. postInfo creates an open info with two images through the api, and
 * userDetail opens a detail screen by user id. Tokens, uids and row lookup come from the driver
 * tests. The follows tests check the intent a row starts and the paging: ten rows at first, and
 * eleven unique rows once the list is scrolled to its end.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renlario.hyapp.activity.DeliveryInfoDetailActivity;
import com.renlario.hyapp.activity.MyFollowsActivity;
import com.renlario.hyapp.activity.PhotoViewActivity;
import com.renlario.hyapp.activity.UserDeliveryinfoListActivity;
import com.renlario.hyapp.activity.UserDetailActivity;
import com.renlario.hyapp.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.renlario.hyapp.CarTeamTest.fromServices;
import static com.renlario.hyapp.DriverTest.row;
import static com.renlario.hyapp.DriverTest.token;
import static com.renlario.hyapp.DriverTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My follows, the photo viewer and the user detail. */
public class UserTest extends AppTest {

    /** An open delivery info of that shipper with two images; its id. */
    static String postInfo(String shipper, String goods) {
        // Both places use city 1101, and the images field joins two paths with a semicolon; the
        // new info's id comes back in data.id.
        return api(token(shipper), "saveDeliveryInfo", "departure.city_id", "1101", "destination.city_id", "1101",
                "goods", goods, "quantity", "10", "price", "100", "goodsworth", "1000",
                "images", "/img/a.png;/img/b.png").getAsJsonObject("data").get("id").getAsString();
    }

    static Activity userDetail(String uid) {
        // The detail screen reads the user id from the id extra.
        Activity detail = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent().putExtra("id", uid)).setup().get();
        settle();
        return detail;
    }

    @Test
    public void followsRouteListsFollowedUsersAndARowOpensTheirDetail() {
        String me = newAccount(), followed = newAccount("driver");
        server().follow(me, followed);
        login(me);
        // The follows screen is reached through the services entry named My follows and then built
        // from that intent.
        Intent it = fromServices("My follows");
        assertEquals(MyFollowsActivity.class.getName(), it.getComponent().getClassName());
        Activity follows = Robolectric.buildActivity(MyFollowsActivity.class, it).setup().get();
        settle();
        row(follows.getWindow().getDecorView(), followed).performClick();
        Intent detail = shadowOf(follows).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the followed user's id as id, equal to the uid behind their
        // token.
        assertEquals(uid(token(followed)), detail.getStringExtra("id"));
    }

    /** The rows a screen's list holds, after scrolling it to its end when scroll is true. */
    static List<Object> listed(Activity a, boolean scroll) {
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        if (scroll) {
            // Scrolling by ten list heights reaches the end of the list so the next page loads;
            // null adapter items are left out so only data rows are counted.
            lv.scrollListBy(10 * lv.getHeight());
            settle();
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) != null) items.add(lv.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void followsComeAPageAtATimeAndLoadMoreAddsTheRestOnce() {
        String me = newAccount();
        // Eleven follows is one more than the first page of ten, so loading more must add exactly
        // one user.
        for (int i = 0; i < 11; i++) server().follow(me, newAccount());
        login(me);
        Activity follows = Robolectric.buildActivity(MyFollowsActivity.class).setup().get();
        settle();
        assertEquals(10, listed(follows, false).size());
        List<Long> ids = new ArrayList<>();
        for (Object u : listed(follows, true)) ids.add(((User) u).id);
        assertEquals(11, ids.size());
        // Eleven distinct ids show the extra page was appended once, with no repeated users.
        assertEquals(11, new HashSet<>(ids).size());
    }

    @Test
    public void aTappedInfoImageOpensTheViewerAtThatImage() {
        String id = postInfo(newAccount("shipper"), "Tea");
        Activity info = Robolectric.buildActivity(DeliveryInfoDetailActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        settle();
        ((ViewGroup) info.findViewById(R.id.ll_images)).getChildAt(1).performClick();
        Intent it = shadowOf(info).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), it.getComponent().getClassName());

        Activity photos = Robolectric.buildActivity(PhotoViewActivity.class, it).setup().get();
        // The viewer's pager is the first child of the content frame.
        ViewPager vp = (ViewPager) ((ViewGroup) photos.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, vp.getAdapter().getCount());
        assertEquals(1, vp.getCurrentItem());
    }

    @Test
    public void userDetailShowsTheShipperAndLeadsToTheirDeliveryInfos() {
        String phone = newAccount("driver", "shipper");
        postInfo(phone, "Tea " + phone);
        Activity detail = userDetail(uid(token(phone)));
        List<String> texts = texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Cargo " + phone));
        // A shipper's detail shows the link to their delivery infos, and it leads to a list
        // containing the posted goods.
        assertTrue(detail.findViewById(R.id.tv_deliveryinfos_more).isShown());
        detail.findViewById(R.id.tv_deliveryinfos_more).performClick();
        Intent it = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserDeliveryinfoListActivity.class.getName(), it.getComponent().getClassName());

        Activity infos = Robolectric.buildActivity(UserDeliveryinfoListActivity.class, it).setup().get();
        settle();
        assertTrue(texts(infos.getWindow().getDecorView()).toString().contains("Tea " + phone));
    }

    @Test
    public void aDriverWhoIsNoShipperHasNoDeliveryInfosLink() {
        String phone = newAccount("driver");
        Activity detail = userDetail(uid(token(phone)));
        List<String> texts = texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(phone));
        // Without the shipper role the link exists but is not shown.
        assertFalse(detail.findViewById(R.id.tv_deliveryinfos_more).isShown());
    }
}
