/*
 * Follows a cold start: the welcome screen is created, ten seconds of main-looper time pass, and
 * the intent it starts is used to build the main tab host. The home's texts must then include a
 * news title served by the test server, and the server must have logged getIndexDataV2. The user
 * stored in preferences under user must carry a token equal to the application's in-memory user.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.activity.WelcomeActivity;
import com.renlario.hyapp.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, from the launcher to the home tab with the server's data. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensTheTabHostWithHomeDataAndKeepsTheToken() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        settle();
        // Ten seconds of looper time let any delayed start from the welcome screen run before its
        // next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(V2MainActivity.class.getName(), next.getComponent().getClassName());

        // The tab host is built from the very intent welcome started, so its extras reach it as in
        // a real launch.
        Activity main = Robolectric.buildActivity(V2MainActivity.class, next).setup().get();
        settle();
        List<String> texts = texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Hekou border port extends its opening hours"));
        assertTrue(server().actions().contains("getIndexDataV2"));

        // The token must be both persisted and held by the current user, and the two must be
        // equal.
        Application app = (Application) main.getApplication();
        User stored = app.getPreferencesWarp().getObj("user", User.class);
        assertNotNull(stored.token);
        assertEquals(stored.token, app.getUser_2().token);
    }
}
