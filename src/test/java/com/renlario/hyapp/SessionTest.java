/*
 * Checks the tab host and the session rules through V2MainActivity and MainActivity. It covers
 * each bottom tab's screen, a guest or expired session, the driver and shipper certification
 * gates, the user-center repaint after a changed push, and the language switch. The main field
 * holds the activity under test, and tab and next both read it, so each test must build main
 * before calling them. next consumes one started activity from main's shadow, so tests clear that
 * queue first when earlier steps may have started others.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import com.renlario.hyapp.activity.DriverCertActivity;
import com.renlario.hyapp.activity.LoginActivity;
import com.renlario.hyapp.activity.MainActivity;
import com.renlario.hyapp.activity.MyDeliveryInfosActivity;
import com.renlario.hyapp.activity.MyInfoBidsActivity;
import com.renlario.hyapp.activity.ShipperCertActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.User;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs, session expiry and role gates, refresh broadcasts, the app language. */
public class SessionTest extends AppTest {

    private V2MainActivity main;

    /**
     * Taps the tab button and returns the texts under fl_container, the container every tab's
     * screen is shown in.
     */
    private List<String> tab(int id) {
        main.findViewById(id).performClick();
        settle();
        return texts(main.findViewById(R.id.fl_container));
    }

    private String next() {
        // Returns null when nothing was started. Each call takes one entry off the queue.
        Intent i = shadowOf(main).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void eachBottomTabShowsItsScreenAndAGuestIsAskedToLogIn() {
        main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        assertTrue(tab(R.id.rb_bottom_news).contains("News"));
        assertTrue(tab(R.id.rb_bottom_shop).contains("Shop"));
        // Clearing just before the Messages tab means next must see the login screen started by
        // that tab, not by an earlier step.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(tab(R.id.rb_bottom_msg).contains("Messages"));
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(tab(R.id.rb_bottom_me).contains("Tap to log in"));
    }

    @Test
    public void anExpiredSessionClearsTheUserKeepsTheTokenAndOpensLogin() {
        User u = login(newAccount());
        main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        // Logging out on the server behind the app leaves the app holding a token the server no
        // longer honours.
        api(u.token, "logout");
        shadowOf(main).clearNextStartedActivities();
        // Opening the Me tab makes the app meet the refused session. It must drop the logged-in
        // state and open login.
        tab(R.id.rb_bottom_me);
        assertEquals(LoginActivity.class.getName(), next());
        Application app = (Application) main.getApplication();
        assertFalse(app.getUser_2().isLogined());
        // The token survives the expiry unchanged; only the logged-in flag is cleared.
        assertEquals(u.token, app.getUser_2().token);
    }

    @Test
    public void roleOnlyEntriesAskForCertificationAndTheServerRefusalsOpenIt() {
        // A fresh account has neither role, so both gated entries refuse it.
        login(newAccount());
        main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        tab(R.id.rb_bottom_me);
        // Each row pairs an entry's view id with the message its dialog must show. certs holds the
        // certification screens at the same index.
        int[][] gates = {{R.id.ll_wdqd, R.string.notdriver}, {R.id.ll_wdhy, R.string.notshipper}};
        String[] certs = {DriverCertActivity.class.getName(), ShipperCertActivity.class.getName()};
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < 2; i++) {
            main.findViewById(gates[i][0]).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(gates[i][1]), shadowOf(d).getMessage().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(certs[i], next());
        }
        Application app = (Application) main.getApplication();
        Class<?>[] lists = {MyInfoBidsActivity.class, MyDeliveryInfosActivity.class};
        String[] urls = {"/me/infobids/", "/me/deliveryinfo/"};
        // handleUrl routes each path to its list screen. Building that list and letting it load
        // must start the same certification screen as the gate at index i, so url, list and cert
        // share the index.
        for (int i = 0; i < 2; i++) {
            app.handleUrl(urls[i]);
            Intent it = shadowOf(main).getNextStartedActivity();
            assertEquals(lists[i].getName(), it.getComponent().getClassName());
            Activity list = Robolectric.buildActivity((Class<? extends Activity>) lists[i], it).setup().get();
            settle();
            assertEquals(certs[i], shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aUserChangedPushRepaintsTheUserCenter() {
        User u = login(newAccount());
        main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        assertTrue(tab(R.id.rb_bottom_me).contains(u.phone));
        // The name is saved on the server directly, so only the push below can bring it to the
        // screen.
        api(u.token, "saveUserInfo", "name", "Wang Wei");
        UMessage m = new UMessage();
        // The key is "user" followed by the account id. For id 5 that gives "user5".
        m.custom = "{\"type\":\"changed\",\"key\":\"user" + u.id + "\"}";
        PushAgent.deliverMessage(m);
        settle();
        assertTrue(texts(main.findViewById(R.id.fl_container)).contains("Wang Wei"));
    }

    @Test
    public void aUserCenterViewBuiltAgainStillRepaints() {
        User u = login(newAccount());
        for (Class<? extends MainActivity> c : List.of(V2MainActivity.class, MainActivity.class)) {
            MainActivity m = Robolectric.buildActivity(c).setup().get();
            m.findViewById(R.id.rb_bottom_me).performClick();
            settle();
            Fragment me = m.getFragmentManager().findFragmentById(R.id.fl_container);
            // Detaching and then attaching with commitNow tears down the fragment's view and
            // builds it again at once. The repaint is therefore checked on a view built after the
            // first one.
            m.getFragmentManager().beginTransaction().detach(me).commitNow();
            m.getFragmentManager().beginTransaction().attach(me).commitNow();
            // The name carries the activity's simple name, so each round expects text that the
            // previous round could not have left behind.
            api(u.token, "saveUserInfo", "name", "Wang " + c.getSimpleName());
            UMessage msg = new UMessage();
            msg.custom = "{\"type\":\"changed\",\"key\":\"user" + u.id + "\"}";
            PushAgent.deliverMessage(msg);
            settle();
            assertTrue(texts(m.findViewById(R.id.fl_container)).contains("Wang " + c.getSimpleName()));
        }
    }

    @Test
    public void choosingALanguageInTheUserCenterRestartsTheTabHostInIt() {
        login(newAccount());
        main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        tab(R.id.rb_bottom_me);
        Application app = (Application) main.getApplication();
        // The language stored for a new install is "en".
        assertEquals("en", app.getLocalStore().lang);
        main.findViewById(R.id.sv_lang).performClick();
        // Item 0 of the language list is the one that stores "zh_CN", as the next assertion shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("zh_CN", app.getLocalStore().lang);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(V2MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set in the restart's flags, so the restarted tab host
        // replaces the old task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building from the restart intent stands in for the system relaunch. The new activity
        // must pick up the stored language.
        main = Robolectric.buildActivity(V2MainActivity.class, restart).setup().get();
        settle();
        assertEquals(Locale.SIMPLIFIED_CHINESE, main.getResources().getConfiguration().getLocales().get(0));
        // Both the rebuilt Me tab and the home tab label must come out in Chinese.
        assertTrue(tab(R.id.rb_bottom_me).contains("中文"));
        assertEquals("首页", ((TextView) main.findViewById(R.id.rb_bottom_home)).getText().toString());
    }
}
