/*
 * Logs a driver in through the login screen, then counts locationTicks entries in the server's
 * action log. The test checks that the position is sent repeatedly, that it carries the configured
 * latitude, and that sending stops once a shipper is logged in. Because ticks counts every entry
 * so far, each check compares against a count taken earlier.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A logged-in driver's position goes to the server once per configured period. */
public class LocationTicksTest extends AppTest {

    static int ticks() {
        return Collections.frequency(server().actions(), "locationTicks");
    }

    @Test
    public void driverPositionIsSentEachPeriodAfterPushRegistrationAndLoginButNotForOthers() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        String driver = newAccount("driver");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        // The period the server's platform config gives, shortened so the test need not wait minutes.
        app.getPlatformConfig().locationperiod = 1;
        ((EditText) login.findViewById(R.id.et_username)).setText(driver);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        settle();
        assertTrue(login.isFinishing());

        int before = ticks();
        // Two further ticks, not one, show that sending repeats instead of firing once at login.
        assertTrue(idleUntil(() -> ticks() >= before + 2, 20000));
        String token = app.getUser_2().token;
        JsonObject mine = api(token, "getDriverApply").getAsJsonObject("data");
        // The stored latitude must equal the hyapp.lat property, or 25.0389 when that is unset.
        assertEquals(Double.parseDouble(System.getProperty("hyapp.lat", "25.0389")), mine.get("latitude").getAsDouble(), 1e-6);

        login(newAccount("shipper"));
        settle();
        int after = ticks();
        // A predicate that never holds makes idleUntil run its full 2500 limit, which gives any
        // further tick time to show.
        idleUntil(() -> false, 2500);
        assertEquals(after, ticks());
    }
}
