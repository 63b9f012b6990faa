/*
 * Drives the app's push path end to end under Robolectric. The app's start registers a device
 * token with the server. Server calls made through api queue pushes for that token, and relay
 * hands them to the push agent. The tests then check the screens, the spoken text and the
 * notifications that follow. Call started before relay, because relay reads app.pushToken, which
 * the start is expected to have filled. onTop sets the task the activity manager reports as on top
 * before a push arrives. The last test checks that the start launches the background service and
 * that the service asks to be restarted.
 */
package com.renlario.hyapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.iflytek.cloud.SpeechSynthesizer;
import com.renlario.hyapp.activity.DeliveryInfoDetailActivity;
import com.renlario.hyapp.activity.DeliveryOrderDetailActivity;
import com.renlario.hyapp.activity.SettingActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.User;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, push messages and taps, the background service. */
public class PushTest extends AppTest {

    /** The app after its start, once the push service has handed it the device token. */
    static Application started() {
        // The cast relies on Robolectric having created the app's own Application class for the
        // test.
        Application app = (Application) RuntimeEnvironment.getApplication();
        settle();
        // Advancing the main looper's clock by two seconds runs any main-thread tasks the start
        // posted with a delay of up to two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        return app;
    }

    /** The push service's part: hands the pushes the server sent to this device to the push agent. */
    static void relay(Application app) {
        // Each queued push is a JSON string that Gson maps onto UMessage fields, so the server's
        // keys must match those field names. An empty list delivers nothing and leaves the screens
        // unchanged.
        for (String p : server().pushes(app.pushToken)) PushAgent.deliverMessage(new Gson().fromJson(p, UMessage.class));
        settle();
    }

    /**
     * Sets only the custom payload and the title. The tests pass both a JSON command and plain
     * text through it.
     */
    static UMessage push(String custom, String title) {
        UMessage m = new UMessage();
        m.custom = custom;
        m.title = title;
        return m;
    }

    /** What the device reports as the top of its task list: the app's own screen or another app's. */
    static void onTop(String pkg) {
        // The shadow activity manager then reports exactly this one task. The class part of the
        // component is just the package plus .Main.
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = new ComponentName(pkg, pkg + ".Main");
        Context c = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
    }

    static String token(String phone) {
        // A fresh token from getUserToken is logged in with the phone and the shared test
        // password, so the returned token belongs to that account on the server.
        String t = api("", "getUserToken").getAsJsonObject("data").get("token").getAsString();
        api(t, "login", "username", phone, "password", "secret1");
        return t;
    }

    static List<Notification> notifications() {
        Context c = RuntimeEnvironment.getApplication();
        // Every notification the shadow manager has recorded as posted. Tests compare sizes before
        // and after a push and take the last entry as the newest.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The start must already have sent registerPushToken. A shipper application saved for the
     * logged-in user then makes the server push to that token, and the relayed push must turn the
     * user-center badge from hidden to showing 1.
     */
    @Test
    public void deviceTokenIsKeptByTheServerSoItsPushRepaintsTheUserCenter() {
        Application app = started();
        assertTrue(server().actions().contains("registerPushToken"));
        User u = login(newAccount());
        V2MainActivity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.rb_bottom_me).performClick();
        settle();
        TextView badge = (TextView) main.findViewById(R.id.iv_msg_text);
        assertNotEquals(View.VISIBLE, badge.getVisibility());

        // The application is sent straight to the server, not through the UI, so only the push can
        // tell the open screen about it.
        api(u.token, "saveShipperApply", "shippertype", "2", "name", "Cargo Co", "certificateno", "S1",
                "address", "Kunming", "certificateimg", "/img/c.png");
        relay(app);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void serverPushesReloadTheOpenInfoAreSpokenAndTheirTapRoutes() throws Exception {
        Application app = started();
        // With the app's own package on top, the push arrives while the app counts as in the
        // foreground.
        onTop(app.getPackageName());
        String shipper = token(newAccount("shipper"));
        String info = api(shipper, "saveDeliveryInfo", "departure.city_id", "1101", "destination.province_id", "21",
                "goods", "Tea", "quantity", "10", "price", "100", "goodsworth", "5000")
                .getAsJsonObject("data").get("id").getAsString();
        User driver = login(newAccount("driver"));
        DeliveryInfoDetailActivity detail = Robolectric.buildActivity(DeliveryInfoDetailActivity.class,
                new Intent().putExtra("id", info)).setup().get();
        settle();
        // The driver's bid alone must not change the open detail. The selection by the shipper
        // below is what triggers the push.
        String bid = api(driver.token, "takeBid", "infoid", info).getAsJsonObject("data").get("id").getAsString();
        View root = detail.findViewById(R.id.srl_main);
        assertFalse(texts(root).contains(detail.getString(R.string.viewdetail)));

        api(shipper, "selectBid", "bidid", bid);
        // The relayed push must reload the open detail so that viewdetail appears, speak a text
        // containing "was chosen", and post a notification titled "New order".
        relay(app);
        assertTrue(texts(root).contains(detail.getString(R.string.viewdetail)));
        // The full spoken list serves as the failure message, and only its last entry is checked.
        assertTrue(SpeechSynthesizer.spokenTexts.toString(),
                SpeechSynthesizer.spokenTexts.get(SpeechSynthesizer.spokenTexts.size() - 1).contains("was chosen"));
        Notification n = notifications().get(notifications().size() - 1);
        assertEquals("New order", n.extras.getString(Notification.EXTRA_TITLE));

        // Firing the notification's PendingIntent must start the order detail screen.
        n.contentIntent.send();
        settle();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(DeliveryOrderDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pushSettingOnlyControlsTheNotification() {
        onTop(RuntimeEnvironment.getApplication().getPackageName());
        View toggle = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.tb_pushable);
        // The first tap turns notifications off. The setting must not stop the speak command in
        // the custom JSON from being spoken.
        toggle.performClick();
        int shown = notifications().size();
        PushAgent.deliverMessage(push("{\"type\":\"speak\",\"value\":\"Load 7 is ready\"}", "Reminder"));
        settle();
        assertTrue(SpeechSynthesizer.spokenTexts.contains("Load 7 is ready"));
        assertEquals(shown, notifications().size());

        // Tapping again turns notifications back on, so even a payload that is not JSON must post
        // exactly one notification.
        toggle.performClick();
        PushAgent.deliverMessage(push("not json", "Notice"));
        settle();
        assertEquals(shown + 1, notifications().size());
    }

    @Test
    public void backgroundServiceStartsWithTheAppAndKeepsRunning() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The service must have been started by the app's start alone, with no activity built.
        // Reading the next started service consumes it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HYService.class.getName(), started.getComponent().getClassName());
        // A non-null resolve means the service is declared in the manifest. START_STICKY asks the
        // system to recreate the service after it is killed.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        assertEquals(Service.START_STICKY, Robolectric.buildService(HYService.class, started).create().get()
                .onStartCommand(started, 0, 1));
    }
}
