/*
 * Robolectric tests of the wallet, bill, bank card, withdrawal and score screens, run against a
 * test server that api(...) calls and server() seeds or inspects. Each test first builds its data
 * on the server, often through a separate session from token(). It then logs the app in and builds
 * the first screen; each later screen is opened by next() from whatever the last click started.
 * Checks read the exact texts under a window and the latest toast, and confirm the server side
 * with fresh api calls or the server's recorded actions.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.AddBankcardActivity;
import com.renlario.hyapp.activity.BankCardActivity;
import com.renlario.hyapp.activity.BillDetailActivity;
import com.renlario.hyapp.activity.DrawMoneyActivity;
import com.renlario.hyapp.activity.MainActivity;
import com.renlario.hyapp.activity.MyWalletActivity;
import com.renlario.hyapp.activity.ScoreActivity;
import com.renlario.hyapp.activity.WebViewActivity;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.Score;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.utils.StrUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet, bills, bank cards, drawing money and the score list. */
public class WalletTest extends AppTest {

    /** A session of its own on the server for that account (fixtures). */
    private static String token(String phone) {
        // A token is fetched with no session and then bound to the account by a login with the
        // fixed password. The same string can then make calls as that user while the app keeps its
        // own login.
        String t = api("", "getUserToken").getAsJsonObject("data").get("token").getAsString();
        api(t, "login", "username", phone, "password", "secret1");
        return t;
    }

    /** The platform config as the home tab stores it on the app's start (the dictionaries of the card form). */
    private static void homeLoaded() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The token is read from getUser_2(), so a login must come first, as in the card test.
        // toString() re-serialises the platformconfig subtree so that Str2Obj can parse it into
        // the model.
        String pc = api(app.getUser_2().token, "getIndexDataV2").getAsJsonObject("data").get("platformconfig").toString();
        app.setPlatformConfig(StrUtils.Str2Obj(pc, PlatformConfig.class));
    }

    private static void addCard(String token, String cardno) {
        api(token, "saveBankCard", "cardno", cardno, "bankcardtype_id", "61", "banktype_id", "52");
    }

    /** Opens the screen the last click started, as the system would. */
    private static Activity next(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
        // is opened once. If nothing was started, the intent is null and classOf fails with a
        // NullPointerException. The activity is built with that same intent, so its extras reach
        // it.
        Intent i = shadowOf(from).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(classOf(i), i).setup().get();
        settle();
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent i) {
        try {
            // This works only for explicit intents; an intent without a component makes
            // getComponent() return null.
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<String> shown(Activity a) {
        // List.contains on this result matches whole strings, so an expected value such as "120.0"
        // must be the entire text of one view.
        return texts(a.getWindow().getDecorView());
    }

    private static void choose(int index) {
        // This picks from the most recently shown dialog, so it must come right after the click
        // that opens the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void walletLinkOpensTheWalletWithBalanceAndBills() {
        String phone = newAccount();
        User u = login(phone);
        server().credit(phone, 120);
        Intent web = new Intent().putExtra("url", server().baseUrl() + "/me/wallet/?_token=" + u.token);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The wallet page's link to /me/money/, tapped: the web view asks its client whether to load it.
        WebView wv = (WebView) ((ViewGroup) page.findViewById(R.id.wv_main)).getChildAt(0);
        // true means the client handled the link itself and started a native screen instead of
        // loading it; next() then opens that screen.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, server().baseUrl() + "/me/money/"));
        Activity wallet = next(page);
        assertTrue(wallet instanceof MyWalletActivity);
        assertTrue(shown(wallet).toString(), shown(wallet).contains("120.0"));

        wallet.findViewById(R.id.ll_bill_detail).performClick();
        Activity bills = next(wallet);
        assertTrue(bills instanceof BillDetailActivity);
        // The credit of 120 appears in the bill list as a "Credit" row with the signed amount
        // "+120.0".
        assertTrue(shown(bills).toString(), shown(bills).containsAll(List.of("Credit", "+120.0")));
    }

    @Test
    public void addCardFromTheCardListRefusesAnEmptyNumberThenSavesAndShowsIt() {
        String phone = newAccount();
        login(phone);
        // This runs before the form opens, so the form's type and bank drop-downs have entries to
        // choose from.
        homeLoaded();
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.ll_my_card).performClick();
        BankCardActivity cards = (BankCardActivity) next(wallet);
        assertTrue(shown(cards).toString(), shown(cards).contains("No data"));
        cards.findViewById(R.id.ib_head_right).performClick();
        // The form is started for a result. Its intent is kept so the result can be handed back to
        // the list by hand further down.
        Intent add = shadowOf(cards).getNextStartedActivityForResult().intent;
        ActivityController<AddBankcardActivity> form = Robolectric.buildActivity(AddBankcardActivity.class, add).setup();
        Activity f = form.get();

        // Only actions recorded after this count are checked, which shows that the empty number
        // never reached saveBankCard.
        int before = server().actions().size();
        f.findViewById(R.id.ddv_bankcardtype).performClick();
        choose(0);
        f.findViewById(R.id.ddv_banktype).performClick();
        choose(1);
        f.findViewById(R.id.btn_submit).performClick();
        settle();
        assertEquals("Enter a card number of 16 to 19 digits", ShadowToast.getTextOfLatestToast());
        assertFalse(server().actions().subList(before, server().actions().size()).contains("saveBankCard"));

        ((EditText) f.findViewById(R.id.et_bankcard_cardno)).setText("6222000011112222");
        f.findViewById(R.id.btn_submit).performClick();
        settle();
        assertTrue(f.isFinishing());
        // Robolectric does not deliver activity results on its own; the form's result code is
        // passed to the list here before its texts are checked.
        shadowOf(cards).receiveResult(add, shadowOf(f).getResultCode(), null);
        settle();
        // The names are the dictionary entries chosen above, at index 0 for the card type and
        // index 1 for the bank.
        assertTrue(shown(cards).toString(), shown(cards).containsAll(List.of("Bank of China", "Debit card", "6222000011112222")));
    }

    @Test
    public void removeCardAsksThenDeletesIt() {
        String phone = newAccount();
        // The card is saved through its own session before the app logs in, so the list gets it
        // from the server when it is created.
        addCard(token(phone), "6222000033334444");
        login(phone);
        Activity cards = Robolectric.buildActivity(BankCardActivity.class).setup().get();
        settle();
        assertTrue(shown(cards).contains("6222000033334444"));
        cards.findViewById(R.id.tv_remove_bankcard).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Removed", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(cards).toString(), shown(cards).contains("No data"));
        // The server is asked directly, with a new session, so this check does not depend on the
        // list screen.
        assertEquals(0, api(token(phone), "getBankCardList").getAsJsonObject("data").get("total").getAsInt());
    }

    @Test
    public void drawMoneyLowersTheBalanceWritesABillAndRefusesMoreThanTheBalance() {
        String phone = newAccount();
        addCard(token(phone), "6222000055556666");
        server().credit(phone, 100);
        login(phone);
        // The controller is kept so the wallet can be paused and resumed later to show the new
        // balance.
        ActivityController<MyWalletActivity> back = Robolectric.buildActivity(MyWalletActivity.class).setup();
        Activity wallet = back.get();
        wallet.findViewById(R.id.ll_drawmoney).performClick();
        Activity draw = next(wallet);
        assertTrue(draw instanceof DrawMoneyActivity);
        draw.findViewById(R.id.sv_bankcard).performClick();
        // The account has one card, at index 0. It shows as the bank name plus the last four
        // digits, 6666.
        choose(0);
        assertTrue(shown(draw).toString(), shown(draw).contains("Bank of China(6666)"));
        EditText amount = (EditText) draw.findViewById(R.id.et_drawmoney);

        // 500 exceeds the 100 credited, so the request is refused and the screen stays open.
        amount.setText("500");
        draw.findViewById(R.id.btn_drawmoney).performClick();
        settle();
        assertEquals("Your balance is not enough", ShadowToast.getTextOfLatestToast());
        assertFalse(draw.isFinishing());

        amount.setText("30");
        draw.findViewById(R.id.btn_drawmoney).performClick();
        settle();
        assertEquals("Withdrawal request submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(draw.isFinishing());
        // After the pause and resume, the expected balance is 100 − 30 = 70, shown as "70.0".
        back.pause().resume();
        settle();
        assertTrue(shown(wallet).toString(), shown(wallet).contains("70.0"));
        // The first item of the money list is taken as the newest bill, which is the withdrawal
        // just made.
        JsonObject bill = api(token(phone), "getMoneyList").getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Withdraw to card ****6666", bill.get("reason").getAsString());
    }

    /** An order of that shipper carried to delivery by that driver, who then comments on it (score +1). */
    static void commentedOrder(String st, String dt) {
        // The shipper posts one unit at price 100 with no goods value. The id that comes back is
        // what the driver bids on.
        String info = api(st, "saveDeliveryInfo", "departure.city_id", "1101", "destination.city_id", "1102",
                "quantity", "1", "price", "100", "goodsworth", "0").getAsJsonObject("data").get("id").getAsString();
        String bid = api(dt, "takeBid", "infoid", info).getAsJsonObject("data").get("id").getAsString();
        String order = api(st, "selectBid", "bidid", bid).getAsJsonObject("data").get("order_id").getAsString();
        // The driver's actions are sent in this order. load and deliver carry their quantities as
        // JSON; the others send an empty datajson.
        for (String[] step : new String[][]{{"load", "{\"loadedquantity\":1}"}, {"depart", ""}, {"unload", ""},
                {"deliver", "{\"unloadquantity\":1,\"damagevalue\":0}"}})
            api(dt, "doDriverOrderAction", "orderid", order, "action", step[0], "datajson", step[1]);
        api(dt, "addDeliveryOrderComment", "orderid", order, "star", "5", "content", "Fine");
    }

    @Test
    public void userCenterShowsTheScoreAndItsRowOpensTheScoreList() {
        // Score is earned by a comment on a delivered order.
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        // The tokens act for the shipper and the driver on the server. login(driver) afterwards
        // makes the driver the app's user, whose score is shown.
        commentedOrder(token(shipper), token(driver));
        login(driver);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.rb_bottom_me)).setChecked(true);
        settle();
        // The user centre shows the score with two decimals, "1.00", while the score list shows
        // "1.0".
        assertTrue(shown(main).toString(), shown(main).containsAll(List.of("Points", "1.00")));
        main.findViewById(R.id.ll_score).performClick();
        Activity score = next(main);
        assertTrue(score instanceof ScoreActivity);
        assertTrue(shown(score).toString(), shown(score).containsAll(List.of("1.0", "+1.0")));
        assertTrue(shown(score).toString(), shown(score).stream().anyMatch(s -> s.startsWith("Comment on order")));
    }

    @Test
    public void scoresComeAPageAtATimeAndLoadMoreAddsTheRestOnce() {
        String shipper = newAccount("shipper"), driver = newAccount("driver");
        String st = token(shipper), dt = token(driver);
        for (int i = 0; i < 11; i++) commentedOrder(st, dt);
        login(driver);
        Activity score = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        settle();
        // Without loading more, only the first 10 of the 11 rows are listed.
        assertEquals(10, UserTest.listed(score, false).size());
        List<Long> ids = new ArrayList<>();
        for (Object s : UserTest.listed(score, true)) ids.add(((Score) s).id);
        assertEquals(11, ids.size());
        // Eleven distinct ids show that loading more added the one missing row and repeated none
        // from the first page.
        assertEquals(11, new HashSet<>(ids).size());
    }
}
