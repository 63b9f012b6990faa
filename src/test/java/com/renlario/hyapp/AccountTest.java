/*
 * Drives the account screens end to end against the test server. Each test builds the activities
 * with Robolectric, types into fields and taps views through the helpers, and lets settle() finish
 * the app's requests after every click. It then checks toasts, finishing state, result codes and
 * the me tab's texts. Some tests also count the server's received actions, to prove that a form
 * was refused locally, or read the server directly with api(). Where one screen starts another,
 * the started intent is taken from the shadow and built into the next activity. A result is handed
 * back with receiveResult.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.ChangePwdActivity;
import com.renlario.hyapp.activity.ForgotePwdActivity;
import com.renlario.hyapp.activity.LoginActivity;
import com.renlario.hyapp.activity.MyInfoActivity;
import com.renlario.hyapp.activity.RegisterActivity;
import com.renlario.hyapp.activity.SettingActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.activity.WebViewActivity;
import com.renlario.hyapp.model.LocalStore;
import com.renlario.hyapp.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, reset and change the password, settings, log out, edit my profile. */
public class AccountTest extends AppTest {

    /**
     * Set by openMe and by the first test; me() reads the tab content from it.
     */
    private V2MainActivity main;

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Settling after each tap lets any request the tap sent reach the server and its answer reach
     * the screen before the test checks anything.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /**
     * Taking the count before a tap and comparing it after shows whether the tap sent that action
     * to the server at all.
     */
    private static int sent(String action) {
        return Collections.frequency(server().actions(), action);
    }

    private static void okDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Opens the tab host on the me tab and taps that entry there; the screen it starts. */
    private Intent openMe(int entry) {
        main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        click(main, R.id.rb_bottom_me);
        // Tapping the me tab may itself start a screen; clearing the queue makes sure the intent
        // returned is the one started by the entry.
        shadowOf(main).clearNextStartedActivities();
        click(main, entry);
        return shadowOf(main).getNextStartedActivity();
    }

    private List<String> me() {
        return texts(main.findViewById(R.id.fl_container));
    }

    /**
     * The phone is "137" plus the microsecond clock modulo 10^8, zero-padded. A clock of
     * 123456789012 µs gives 13756789012. newAccount uses "139", so the two never clash.
     */
    private static String freshPhone() {
        return String.format("137%08d", System.nanoTime() / 1000 % 100000000);
    }

    @Test
    public void logInFromTheUserCenterShowsTheUserAndTheFormAndServerRefusalsStopIt() {
        String phone = newAccount();
        main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        click(main, R.id.rb_bottom_me);
        // With no user logged in, tapping the me tab starts the login screen, and this builds it
        // from that intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        int before = sent("login");
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        // An empty phone number is caught on the screen: the hint is toasted and the unchanged
        // count shows no login request went out.
        assertEquals(login.getString(R.string.hint_username), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sent("login"));
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, "wrong11");
        click(login, R.id.btn_login);
        // A wrong password is refused by the server, whose message is toasted, and the screen
        // stays open.
        assertEquals("Wrong phone number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // After a good login the me tab content lists the phone number.
        assertTrue(me().toString(), me().contains(phone));
    }

    @Test
    public void registerWithACodeThenTheLoginIsPrefilledAndLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_register);
        Intent it = shadowOf(login).getNextStartedActivity();
        // The controller is kept so the screen can be destroyed once it finishes, before its
        // result goes back to the login screen.
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, it).setup();
        RegisterActivity reg = c.get();
        String phone = freshPhone();
        type(reg, R.id.et_phonenum, phone);
        click(reg, R.id.btn_getauthcode);
        assertEquals(reg.getString(R.string.verifycodesended), ShadowToast.getTextOfLatestToast());
        // The code is whatever the server issued for this phone when the code button was tapped.
        type(reg, R.id.et_authcode, server().code(phone));
        type(reg, R.id.et_password, "secret1");
        int before = sent("register");
        click(reg, R.id.btn_register);
        // Without the agreement box ticked, registration is stopped on the screen and no register
        // request is sent.
        assertEquals(reg.getString(R.string.error_agreeprotocol), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sent("register"));
        reg.findViewById(R.id.cb_agreeprotocol).performClick();
        click(reg, R.id.btn_register);
        okDialog();
        assertTrue(reg.isFinishing());
        c.destroy();
        // Handing RESULT_OK back to the login screen fills in the registered phone, as the next
        // line expects.
        shadowOf(login).receiveResult(it, Activity.RESULT_OK, null);
        assertEquals(phone, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        assertTrue(login.isFinishing());
        assertEquals(phone, ((Application) login.getApplication()).getUser_2().phone);
    }

    @Test
    public void resetAForgottenPasswordWithACode() {
        String phone = newAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forgot);
        Intent it = shadowOf(login).getNextStartedActivity();
        ActivityController<ForgotePwdActivity> c = Robolectric.buildActivity(ForgotePwdActivity.class, it).setup();
        ForgotePwdActivity f = c.get();
        type(f, R.id.et_phonenum, phone);
        click(f, R.id.btn_getauthcode);
        type(f, R.id.et_password, "newpass9");
        // "x" is sent and refused by the server, whose message is toasted; the real code follows.
        type(f, R.id.et_authcode, "x");
        click(f, R.id.btn_submit);
        assertEquals("Wrong or expired verification code", ShadowToast.getTextOfLatestToast());
        type(f, R.id.et_authcode, server().code(phone));
        click(f, R.id.btn_submit);
        okDialog();
        assertTrue(f.isFinishing());
        c.destroy();
        shadowOf(login).receiveResult(it, Activity.RESULT_OK, null);
        assertEquals(phone, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        // The old password no longer works and the screen stays open; the new one logs in and
        // finishes it.
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        assertFalse(login.isFinishing());
        type(login, R.id.et_password, "newpass9");
        click(login, R.id.btn_login);
        assertTrue(login.isFinishing());
    }

    @Test
    public void changePasswordChecksTheRepeatAndTheOldOne() {
        String phone = newAccount();
        login(phone);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, openMe(R.id.ll_setting)).setup().get();
        click(s, R.id.ll_changepwd);
        ChangePwdActivity c = Robolectric.buildActivity(ChangePwdActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        type(c, R.id.et_oldpassword, "secret1");
        type(c, R.id.et_newpassword, "newpass9");
        type(c, R.id.et_repassword, "newpass8");
        int before = sent("changePassword");
        click(c, R.id.btn_submit);
        // A repeat that differs from the new password is caught on the screen, and the count shows
        // no changePassword request went out.
        assertEquals(c.getString(R.string.tip_repasswordnoteq), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sent("changePassword"));
        type(c, R.id.et_repassword, "newpass9");
        type(c, R.id.et_oldpassword, "secret2");
        click(c, R.id.btn_submit);
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        type(c, R.id.et_oldpassword, "secret1");
        click(c, R.id.btn_submit);
        okDialog();
        assertTrue(c.isFinishing());
        // Logging in through the API with the new password proves the server stored it; code 0 is
        // what newAccount also takes as success.
        assertEquals(0, api("", "login", "username", phone, "password", "newpass9").get("code").getAsInt());
    }

    @Test
    public void settingsTogglesPersistAndAboutOpensTheInAppBrowser() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, openMe(R.id.ll_setting)).setup();
        SettingActivity s = c.get();
        // This test logs no one in, so the logout button and the password entry are hidden.
        assertEquals(View.GONE, s.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.ll_changepwd).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_backspeakable).getVisibility());
        click(s, R.id.tb_speakable);
        click(s, R.id.tb_pushable);
        // Turning speaking off hides the background-speaking row.
        assertEquals(View.GONE, s.findViewById(R.id.ll_backspeakable).getVisibility());
        click(s, R.id.ll_about);
        Intent web = shadowOf(s).getNextStartedActivity();
        c.destroy();
        LocalStore stored = ((Application) s.getApplication()).getPreferencesWarp().getObj("localstore", LocalStore.class);
        assertFalse(stored.speakable);
        assertFalse(stored.pushable);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        settle();
        // The browser's web view is the first child of the wv_main container.
        android.webkit.WebView wv = (android.webkit.WebView) ((ViewGroup) w.findViewById(R.id.wv_main)).getChildAt(0);
        // Only the start of the URL is compared, because the loaded address carries extra query
        // parameters.
        assertTrue(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getLastLoadedUrl().startsWith(server().baseUrl() + "/about.html"));
    }

    @Test
    public void logOutClearsTheUserAndHidesTheAccountEntries() {
        User u = login(newAccount());
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, openMe(R.id.ll_setting)).setup().get();
        assertTrue(me().contains(u.phone));
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_changepwd).getVisibility());
        click(s, R.id.btn_logout);
        okDialog();
        assertEquals(View.GONE, s.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.ll_changepwd).getVisibility());
        User now = ((Application) s.getApplication()).getUser_2();
        assertFalse(now.isLogined());
        // Logging out keeps the token while isLogined turns false.
        assertEquals(u.token, now.token);
        assertFalse(me().contains(u.phone));
        assertTrue(me().contains(s.getString(R.string.lbl_tologin)));
        // The server now answers getUserInfo for that token with code 2001.
        assertEquals(2001, api(u.token, "getUserInfo").get("code").getAsInt());
    }

    @Test
    public void editMyProfileWithANewAvatarAndTheUserCenterShowsIt() {
        // The shipper role is given so that the profile screen has the shipper address field this
        // test fills in.
        User u = login(newAccount("shipper"));
        MyInfoActivity m = Robolectric.buildActivity(MyInfoActivity.class, openMe(R.id.iv_icon)).setup().get();
        type(m, R.id.et_name, "");
        int before = sent("saveUserInfo");
        click(m, R.id.btn_submit);
        // An empty name is caught on the screen and no saveUserInfo request goes out.
        assertEquals(m.getString(R.string.hint_name), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sent("saveUserInfo"));
        type(m, R.id.et_name, "Li Na");
        type(m, R.id.et_shipper_address, "Hekou");
        click(m, R.id.ll_userinfo);
        // Tapping the profile row opens a dialog; its second item starts the photo intent taken on
        // the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(m).getNextStartedActivity();
        Bitmap photo = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        // The picture comes back as a 90×90 bitmap in the "data" extra of the result.
        shadowOf(m).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        settle();
        click(m, R.id.btn_submit);
        assertTrue(m.isFinishing());
        assertTrue(me().contains("Li Na"));
        JsonObject saved = api(u.token, "getUserInfo").getAsJsonObject("data");
        // The saved icon path contains /upload/file/, so the new picture reached the server's
        // upload store before the profile was saved.
        assertTrue(saved.toString(), saved.get("icon").getAsString().contains("/upload/file/"));
        assertEquals("Hekou", saved.getAsJsonObject("shipper").get("address").getAsString());
    }
}
