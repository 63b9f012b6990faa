package com.renlario.hyapp;

import android.app.ActivityThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlario.hyapp.activity.LoginActivity;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.utils.StrUtils;

import hyserver.HyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: one replacement server for the run, pointed at by the app's server setting before the
 * app's first request, and the bounded wait for what Volley hands to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    private static HyServer server;

    @BeforeClass
    public static void startServer() {
        server();
    }

    public static synchronized HyServer server() {
        if (server == null) {
            try {
                server = HyServer.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            System.setProperty("hyapp.serUrl", server.baseUrl());
        }
        return server;
    }

    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Posts one action to the server as the app does (a form body); the answer's JSON. For fixtures only. */
    public static JsonObject api(String token, String action, String... kv) {
        try {
            StringBuilder body = new StringBuilder("_token=" + URLEncoder.encode(token, "UTF-8"));
            for (int i = 0; i + 1 < kv.length; i += 2) {
                body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/api/" + action).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int accounts;

    /**
     * A new account on the server with the given roles ("driver", "shipper", both or none) and its password
     * "secret1"; its phone number is returned. The roles are certified with complete company applications.
     */
    public static String newAccount(String... roles) {
        String phone = String.format("139%08d", (System.nanoTime() / 1000 + ++accounts) % 100000000);
        String token = api("", "getUserToken").getAsJsonObject("data").get("token").getAsString();
        api(token, "sendVerifyPhone", "phone", phone, "usetype", "register");
        api(token, "register", "username", phone, "password", "secret1", "phoneverify", server().code(phone));
        api(token, "login", "username", phone, "password", "secret1");
        for (String role : roles) {
            JsonObject r = "driver".equals(role)
                    ? api(token, "saveDriverApply", "drivertype", "2", "name", "Fleet " + phone, "corplicense", "C1",
                    "legalperson", "Lee", "legalpersonidcard", "ID1", "address", "Kunming",
                    "legalpersonidcardimg", "/img/a.png", "corplicenseimg", "/img/b.png")
                    : api(token, "saveShipperApply", "shippertype", "2", "name", "Cargo " + phone,
                    "certificateno", "S1", "address", "Kunming", "certificateimg", "/img/c.png");
            if (r.get("code").getAsInt() != 0) throw new IllegalStateException(r.toString());
        }
        return phone;
    }

    /** Logs the running app in as that account, as LoginActivity does with the server's answer. */
    public static User login(String phone) {
        Application app = (Application) RuntimeEnvironment.getApplication();
        idleUntil(() -> app.getUser_2().token != null, 10000);
        JsonObject r = api(app.getUser_2().token, "login", "username", phone, "password", "secret1");
        app.setUser(StrUtils.Str2Obj(r.get("data").toString(), User.class));
        return app.getUser_2();
    }

    /**
     * A phone is worked by touch. Robolectric keeps the touch mode from one test to the next, and a list
     * outside touch mode holds its selected row on a reload: each test starts in touch mode.
     */
    @Before
    public void touchMode() {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
    }

    /**
     * The app keeps its user and preferences in static fields, and its location timer thread outlives the
     * test: a new test starts from a fresh install, with the old process gone (and no late answer of it
     * reaching the next test's user).
     */
    @After
    public void freshInstall() throws Exception {
        settle();
        ((Application) RuntimeEnvironment.getApplication()).timer.cancel();
        LoginActivity.isLogining = false;
        for (String name : new String[]{"user", "preferences"}) {
            Field f = Application.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Idles until the app has no request in flight (Volley keeps each until its answer is handed on) and
     * the server has been quiet for 300 ms.
     */
    public static void settle() {
        int[] last = {-1};
        long[] since = {System.nanoTime()};
        idleUntil(() -> {
            int n = server().actions().size();
            if (n != last[0] || inFlight() > 0) {
                last[0] = n;
                since[0] = System.nanoTime();
            }
            return System.nanoTime() - since[0] > 300_000_000L;
        }, 15000);
    }

    private static int inFlight() {
        try {
            Application app = (Application) RuntimeEnvironment.getApplication();
            Field f = Application.class.getDeclaredField("requestQueue");
            f.setAccessible(true);
            Object queue = f.get(app);
            if (queue == null) return 0;
            Field current = queue.getClass().getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue);
            synchronized (requests) {
                return requests.size();
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts a person sees in the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
