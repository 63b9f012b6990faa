/*
 * Checks the version prompt at two points, when the main screen starts and when the Settings check
 * button is clicked, and checks the newest-version toast when nothing newer is published. The
 * newer version and Values.LastVer are shared across tests, so they are set before the first test
 * and restored in its finally block. idleUntil waits up to ten seconds for each asynchronous check
 * to finish.
 */
package com.renlario.hyapp;

import android.app.AlertDialog;

import com.renlario.hyapp.activity.SettingActivity;
import com.renlario.hyapp.activity.V2MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at start and from Settings. */
public class UpdateTest extends AppTest {

    /**
     * True only while the latest dialog is showing with exactly that title; a dismissed or missing
     * dialog counts as false.
     */
    static boolean prompted(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
    }

    @Test
    public void newerVersionIsNotedAtStartAndOfferedFromSettings() {
        // Clearing LastVer makes the start-up check fill it afresh, which gives the test a value
        // to wait on.
        Values.LastVer = null;
        server().publishVersion("hxhy", "0.3.3", "Faster lists");
        try {
            Robolectric.buildActivity(V2MainActivity.class).setup();
            assertTrue(idleUntil(() -> "0.3.3".equals(Values.LastVer), 10000));
            assertTrue(prompted("New version 0.3.3"));
            // Dismissing the start prompt means the next prompted() can only pass if Settings
            // shows a new dialog.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.btn_checkupdate).performClick();
            assertTrue(idleUntil(() -> prompted("New version 0.3.3"), 10000));
        } finally {
            // Restores the published version and clears LastVer whether the test passes or not, so
            // other tests see the current release.
            server().publishVersion("hxhy", "0.3.2", "Current release.");
            Values.LastVer = null;
        }
    }

    @Test
    public void settingsSaysWhenThisIsTheNewestVersion() {
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.btn_checkupdate).performClick();
        // With no newer release published, the check ends in this toast instead of a dialog.
        assertTrue(idleUntil(() -> "This is the newest version".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
