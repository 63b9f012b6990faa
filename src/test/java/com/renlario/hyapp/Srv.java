package com.renlario.hyapp;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hyserver.HyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one replacement server for the run, pointed at by the app's server setting before the
 * app's first request, and the bounded wait for what Volley hands to the main looper.
 */
public final class Srv {
    private static HyServer server;

    public static synchronized HyServer get() {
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

    /** Idles until the server has received the given number of actions and no new one comes for a while. */
    public static void settle() {
        int[] last = {-1};
        long[] since = {System.nanoTime()};
        idleUntil(() -> {
            int n = get().actions().size();
            if (n != last[0]) {
                last[0] = n;
                since[0] = System.nanoTime();
            }
            return System.nanoTime() - since[0] > 300_000_000L;
        }, 10000);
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
