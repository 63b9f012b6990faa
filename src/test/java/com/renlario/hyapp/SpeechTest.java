/*
 * Drives the app's text-to-speech and voice-command paths under Robolectric and checks the results
 * through SpeechSynthesizer.spokenTexts, toasts, started intents and the home header. Each speech
 * test speaks once, flips a switch on a throwaway settings screen, and then expects silence, so
 * the steps must run in that order. The voice helpers open the home and tap its right header,
 * which opens the latest alert dialog. They then type into that dialog's edit text and confirm,
 * and the command shows up as a toast, a started screen or a new area title.
 */
package com.renlario.hyapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.SpeechSynthesizer;
import com.renlario.hyapp.activity.DeliveryInfoListActivity;
import com.renlario.hyapp.activity.SettingActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.Message;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text to speech and the home's voice command. */
public class SpeechTest extends AppTest {

    /**
     * Walks the view tree depth first and collects, in tree order, every view whose tag is a
     * Message; message rows carry their Message as tag, which is how the test finds them and reads
     * back their content.
     */
    static void rows(View v, List<View> out) {
        if (v.getTag() instanceof Message) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Builds a fresh settings screen and clicks the given switch; the click changes a stored
     * setting that later screens read, so its effect outlives this activity.
     */
    static void toggle(int id) {
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(id).performClick();
    }

    @Test
    public void tappedUnreadMessageIsReadAloudOnlyWhileSpeechIsOn() {
        // The account has both driver and shipper roles, and this app's package is put on top so
        // the foreground speech rule applies.
        login(newAccount("driver", "shipper"));
        PushTest.onTop(RuntimeEnvironment.getApplication().getPackageName());
        V2MainActivity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.rb_bottom_msg).performClick();
        settle();
        // The extra 100 ms of main-looper time lets the message list lay out its rows before they
        // are collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<View> rows = new ArrayList<>();
        rows(main.getWindow().getDecorView(), rows);
        // Exactly two rows are expected: the first is tapped while speech is on, the second after
        // it is switched off.
        assertEquals(2, rows.size());

        rows.get(0).performClick();
        settle();
        assertTrue(SpeechSynthesizer.spokenTexts.contains(((Message) rows.get(0).getTag()).content));
        // Switching speech off between the two taps is the only difference, so the second row's
        // content must be missing from spokenTexts.
        toggle(R.id.tb_speakable);
        rows.get(1).performClick();
        settle();
        assertFalse(SpeechSynthesizer.spokenTexts.contains(((Message) rows.get(1).getTag()).content));
    }

    @Test
    public void inTheBackgroundSpeechFollowsItsOwnSetting() {
        // A launcher package on top makes the app count as in the background, so the background
        // speech switch applies instead of the foreground one.
        PushTest.onTop("com.android.launcher3");
        // A push of type speak carries the text to read in its value field.
        PushAgent.deliverMessage(PushTest.push("{\"type\":\"speak\",\"value\":\"Order 5 loaded\"}", null));
        settle();
        assertTrue(SpeechSynthesizer.spokenTexts.contains("Order 5 loaded"));
        // Only the background switch is turned off; the next push of the same type must then not
        // be spoken.
        toggle(R.id.tb_backspeakable);
        PushAgent.deliverMessage(PushTest.push("{\"type\":\"speak\",\"value\":\"Order 5 delivered\"}", null));
        settle();
        assertFalse(SpeechSynthesizer.spokenTexts.contains("Order 5 delivered"));
    }

    static V2MainActivity home() {
        V2MainActivity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        return main;
    }

    /**
     * The header's right side opens a dialog whose view is an edit text; the words are typed
     * there, the positive button confirms them, and settle lets the command act.
     */
    static void say(V2MainActivity main, String words) {
        main.findViewById(R.id.ll_head_right).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(words);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void saidRouteOpensTheInfoListFilteredByBothPlaces() {
        V2MainActivity main = home();
        // A phrase naming two places is taken as a route: the words come back as a toast, and the
        // info list starts with departure and destination extras checked as Kunming and Hanoi.
        say(main, "昆明到河内");
        assertEquals("昆明到河内", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeliveryInfoListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("departure"), next.getStringExtra("departure").contains("Kunming"));
        assertTrue(next.getStringExtra("destination"), next.getStringExtra("destination").contains("Hanoi"));
    }

    @Test
    public void saidPlaceBecomesTheHomeAreaAndAnUnknownOneIsRefused() {
        V2MainActivity main = home();
        // A single known place replaces the header's area title, checked as Hekou.
        say(main, "河口");
        TextView area = (TextView) main.findViewById(R.id.tv_head_left_title);
        assertEquals("Hekou", area.getText().toString());

        // An unknown place shows the location error toast and leaves the earlier title untouched.
        say(main, "火星");
        assertEquals(main.getString(R.string.err_getlocation), ShadowToast.getTextOfLatestToast());
        assertEquals("Hekou", area.getText().toString());
    }
}
