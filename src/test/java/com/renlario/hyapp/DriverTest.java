/*
 * Drives the driver screens under Robolectric against accounts and positions set up through api
 * calls, then checks what the screens draw and which activity a tap starts. Fixtures chain token,
 * which logs a fresh token in, and uid, which reads the id back; driverAt adds a locationTicks
 * report between them. The lookups row and map walk the decor view depth first. tapMarker turns a
 * marker's coordinates into a touch, so a marker tap reaches the map as a finger's would. The
 * third test also listens on the app's request queue to count getNearbyDrivers calls.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.renlario.hyapp.activity.DriverListActivity;
import com.renlario.hyapp.activity.DriverMapActivity;
import com.renlario.hyapp.activity.FindDriverActivity;
import com.renlario.hyapp.activity.UserDetailActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Area;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver list, the find-drivers tabs and the nearby drivers map. */
public class DriverTest extends AppTest {

    /** A session token logged in as that account, for fixtures. */
    static String token(String phone) {
        // The token is requested first and then handed to login, so that same string carries the
        // session that is returned.
        String t = api("", "getUserToken").getAsJsonObject("data").get("token").getAsString();
        api(t, "login", "username", phone, "password", "secret1");
        return t;
    }

    /**
     * Tests compare this id with the id extra that a detail intent carries.
     */
    static String uid(String token) {
        return api(token, "getUserInfo").getAsJsonObject("data").get("id").getAsString();
    }

    /** The first list row under root that shows the given text. */
    static View row(View root, String text) {
        // Only a ListView's direct children are checked, since those are its rows. Other groups
        // are searched depth first and the first hit wins. A ListView with no matching row yields
        // null, so the search moves on to its siblings.
        if (root instanceof ListView) {
            ListView lv = (ListView) root;
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (texts(lv.getChildAt(i)).contains(text)) return lv.getChildAt(i);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View r = row(((ViewGroup) root).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first MapView under root, or null when there is none.
     */
    static MapView map(View root) {
        if (root instanceof MapView) return (MapView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                MapView m = map(((ViewGroup) root).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    /** Taps the map where the marker of that user is drawn; null when there is none. */
    static Marker tapMarker(MapView mv, String userid) {
        // Each marker's extra info holds a userid, and the first marker whose userid matches is
        // tapped and returned.
        for (Marker m : mv.getMap().getMarkers()) {
            if (!userid.equals(m.getExtraInfo().getString("userid"))) continue;
            MapStatus s = mv.getMap().getMapStatus();
            // Longitude maps linearly across the visible bounds: bounds 102.6 to 102.8 on a
            // 1000-pixel-wide view put 102.7 at x 500.
            float x = (float) ((m.getPosition().longitude - s.bound.southwest.longitude)
                    / (s.bound.northeast.longitude - s.bound.southwest.longitude) * mv.getWidth());
            // Latitude is measured down from the northeast edge because screen y grows downward:
            // bounds 25.0 to 25.1 on an 800-pixel view put 25.06 at (25.1 - 25.06) / 0.1 * 800 =
            // 320.
            float y = (float) ((s.bound.northeast.latitude - m.getPosition().latitude)
                    / (s.bound.northeast.latitude - s.bound.southwest.latitude) * mv.getHeight());
            long t = SystemClock.uptimeMillis();
            // A down and an up at one point, 50 ms apart, make a tap rather than a drag.
            mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            return m;
        }
        return null;
    }

    /** A certified driver reporting a position; its user id. */
    static String driverAt(double lat, double lng) {
        String t = token(newAccount("driver"));
        api(t, "locationTicks", "latitude", "" + lat, "longitude", "" + lng);
        return uid(t);
    }

    @Test
    public void homeDriversMoreListsDriversAndARowOpensTheUserDetail() {
        String driver = newAccount("driver");
        login(newAccount("shipper"));
        Activity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.ll_drivers_more).performClick();
        // The intent the click started is only recorded, so the next screen is built from it by
        // hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DriverListActivity.class.getName(), next.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(DriverListActivity.class, next).setup().get();
        settle();
        View r = row(list.getWindow().getDecorView(), "Fleet " + driver);
        // The failure message is the whole visible text, so a missed row shows what the list did
        // draw.
        assertNotNull(texts(list.getWindow().getDecorView()).toString(), r);
        r.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(uid(token(driver)), detail.getStringExtra("id"));
    }

    @Test
    public void findDriversShowsTheListTabThenTheMapTabWithMarkers() {
        String driver = newAccount("driver");
        String uid = driverAt(25.06, 102.70);
        Activity find = Robolectric.buildActivity(FindDriverActivity.class).setup().get();
        settle();
        View root = find.getWindow().getDecorView();
        assertNotNull(texts(root).toString(), row(root, "Fleet " + driver));

        // rb_head_right switches to the map tab.
        find.findViewById(R.id.rb_head_right).performClick();
        settle();
        MapView mv = map(root);
        assertNotNull(mv);
        assertNotNull(tapMarker(mv, uid));
        Intent detail = shadowOf(find).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(uid, detail.getStringExtra("id"));
    }

    @Test
    public void mapTabAsksAtTheStoredPlaceMarksEachDriverOnceFollowsPansAndStopsWithItsScreen() {
        String uid = driverAt(25.0389, 102.7183);
        Application app = (Application) RuntimeEnvironment.getApplication();
        Address home = new Address();
        home.country = new Area();
        home.country.id = 1;
        home.latitude = 25.0389;
        home.longitude = 102.7183;
        app.getLocalStore().address = home;
        List<String> asked = new ArrayList<>();
        // Each body queued for getNearbyDrivers is recorded. getBody can throw the checked
        // AuthFailureError, which the lambda may not throw, so it is rethrown unchecked.
        app.getRequestQueue().addRequestEventListener((r, e) -> {
            try {
                if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().contains("getNearbyDrivers"))
                    asked.add(new String(r.getBody()));
            } catch (AuthFailureError x) {
                throw new RuntimeException(x);
            }
        });
        ActivityController<FindDriverActivity> gone = Robolectric.buildActivity(FindDriverActivity.class).setup();
        gone.get().findViewById(R.id.rb_head_right).performClick();
        // Running pending fragment transactions attaches the map tab at once, so the first request
        // built from the stored address is queued before asked is read.
        gone.get().getFragmentManager().executePendingTransactions();
        assertTrue(asked.get(0), asked.get(0).contains("latitude=25.0389"));
        // The screen is destroyed before settle; the count staying at 1 shows that it sends
        // nothing afterwards.
        gone.destroy();
        settle();
        assertEquals(1, asked.size());

        Activity find = Robolectric.buildActivity(FindDriverActivity.class).setup().get();
        find.findViewById(R.id.rb_head_right).performClick();
        settle();
        MapView mv = map(find.getWindow().getDecorView());
        // Exactly one marker per driver id.
        assertEquals(1, mv.getMap().getMarkers().stream().filter(m -> uid.equals(m.getExtraInfo().getString("userid"))).count());
        drag(mv, 20, 20);
        // The first pan is not counted: n is taken after it, so only the second pan must add
        // exactly one request.
        int n = asked.size();
        drag(mv, 20, 0);
        assertEquals(n + 1, asked.size());
    }

    static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down at (100, 100), a move by dx and dy after 50 ms, and an up there after 100 ms make
        // one drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        settle();
    }

    @Test
    public void nearbyMapMarksTheDriversAroundTheReportedPosition() {
        String near = driverAt(25.0300, 102.7300);
        // The two drivers are several degrees apart, so only one of them should fall within the
        // nearby map.
        String far = driverAt(30.5, 114.3);
        Activity act = Robolectric.buildActivity(DriverMapActivity.class).setup().get();
        settle();
        MapView mv = map(act.getWindow().getDecorView());
        // tapMarker returns null when no marker carries that userid, so this asserts that the far
        // driver was not drawn.
        assertNull(tapMarker(mv, far));
        assertNotNull(tapMarker(mv, near));
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(near, detail.getStringExtra("id"));
    }
}
