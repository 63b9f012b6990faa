package com.renlario.hyapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the replacement server on a free loopback port, then the launcher as a person opens the app,
 * followed to the main tab host; prints what the screen shows and the server actions, and writes a PNG
 * where native graphics loads. Run by the README's start command, not by the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + server().baseUrl());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("welcome opened: " + (next == null ? null : next.getComponent().getClassName()));
        Activity main = Robolectric.buildActivity(V2MainActivity.class, next).setup().get();
        settle();
        View root = main.getWindow().getDecorView();
        System.out.println("screen: " + main.getClass().getSimpleName());
        for (String t : texts(root)) System.out.println("  | " + t);
        System.out.println("server actions: " + server().actions());
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File f = new File(System.getProperty("hyapp.out", "target"), "start.png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + f.getAbsolutePath());
        } else {
            System.out.println("screenshot: none (native graphics does not load on this machine)");
        }
    }
}
