/*
 * Drives the car team screens with Robolectric against the test server. Accounts and invitations
 * are set up with direct api calls. The team screen is then reached as a user reaches it, from the
 * services list through fromServices and carTeam. Rows and toasts on screen are checked, and so is
 * what the server reports afterwards. Each test that expects the driver in the list calls accept
 * after the invitation and before the list is loaded or reloaded.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renlario.hyapp.activity.AddTeamDriverActivity;
import com.renlario.hyapp.activity.CarTeamActivity;
import com.renlario.hyapp.activity.ServiceListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.renlario.hyapp.DriverTest.row;
import static com.renlario.hyapp.DriverTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car team list with its remove, and adding a team driver by phone. */
public class CarTeamTest extends AppTest {

    /** The driver answers the owner's invitation message with "accept". */
    static void accept(String driver) {
        // The driver's own token is used because the invitation sits in the driver's inbox. Every
        // message carrying an apply field is accepted, so a driver with several invitations joins
        // each of those teams.
        String t = token(driver);
        for (JsonElement m : api(t, "getMessages").getAsJsonObject("data").getAsJsonArray("items")) {
            JsonObject o = m.getAsJsonObject();
            if (o.has("apply")) api(t, "handleMessage", "msgid", o.get("id").getAsString(), "action", "accept");
        }
    }

    /** Opens a screen the way a person does: the platform services list, then the row with that name. */
    static Intent fromServices(String name) {
        // setup() takes the activity through create, start and resume, so the list exists before
        // settle and the row lookup.
        Activity services = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
        settle();
        // row can return null (the remove test relies on that), so a missing name makes this click
        // throw a NullPointerException instead of failing an assertion.
        row(services.getWindow().getDecorView(), name).performClick();
        // The click only records the intent in the shadow and does not create the target activity,
        // so callers build it themselves from this intent.
        return shadowOf(services).getNextStartedActivity();
    }

    static Activity carTeam() {
        Intent it = fromServices("Car team");
        // Checks that the services row routes to CarTeamActivity before building it, so a wrong
        // mapping fails here rather than in a later row lookup.
        assertEquals(CarTeamActivity.class.getName(), it.getComponent().getClassName());
        Activity team = Robolectric.buildActivity(CarTeamActivity.class, it).setup().get();
        settle();
        return team;
    }

    @Test
    public void teamRouteListsTheTeamAndRemoveTakesADriverOut() {
        String owner = newAccount("shipper"), driver = newAccount("driver");
        api(token(owner), "addTeamDriver", "numno", driver);
        accept(driver);
        login(owner);
        Activity team = carTeam();
        // Team rows read "Fleet " followed by the driver's phone as returned by newAccount. The
        // whole screen's texts serve as the failure message, so a miss shows what was listed.
        View r = row(team.getWindow().getDecorView(), "Fleet " + driver);
        assertNotNull(texts(team.getWindow().getDecorView()).toString(), r);

        r.findViewById(R.id.tv_remove_driver).performClick();
        // Removal asks for confirmation first. The positive button of the latest dialog sends the
        // remove, and settle runs before the checks so the reply is applied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(row(team.getWindow().getDecorView(), "Fleet " + driver));
        assertEquals(team.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
        // The server's total is checked as well, so a row hidden only on screen, without the
        // remove reaching the server, still fails.
        assertEquals(0, api(token(owner), "getTeamDrivers").getAsJsonObject("data").get("total").getAsInt());
    }

    @Test
    public void addByPhoneInvitesTheDriverAndTheTeamReloadsOnReturn() {
        String owner = newAccount("shipper"), driver = newAccount("driver");
        login(owner);
        Activity team = carTeam();
        // The header's right button opens the add screen. The intent is kept because the same
        // object is handed back through receiveResult further down.
        team.findViewById(R.id.ib_head_right).performClick();
        Intent it = shadowOf(team).getNextStartedActivity();
        assertEquals(AddTeamDriverActivity.class.getName(), it.getComponent().getClassName());

        Activity add = Robolectric.buildActivity(AddTeamDriverActivity.class, it).setup().get();
        ((EditText) add.findViewById(R.id.et_driver_phone)).setText(driver);
        add.findViewById(R.id.btn_submit).performClick();
        settle();
        // A successful invite finishes the add screen with RESULT_OK, the result the team screen
        // is fed below.
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        accept(driver);
        // Robolectric does not deliver the add screen's result, so it is handed to the team screen
        // by hand. accept runs first, so the reload this triggers already includes the driver.
        shadowOf(team).receiveResult(it, Activity.RESULT_OK, null);
        settle();
        assertNotNull(row(team.getWindow().getDecorView(), "Fleet " + driver));
    }

    @Test
    public void anUnknownPhoneIsRefusedWithTheServerMessage() {
        login(newAccount("shipper"));
        // Built with no intent and no team screen behind it, since only the refusal is checked.
        Activity add = Robolectric.buildActivity(AddTeamDriverActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_driver_phone)).setText("13000000000");
        add.findViewById(R.id.btn_submit).performClick();
        settle();
        // Compared with a literal rather than a string resource, so the toast must carry the
        // server's message text.
        assertEquals("No certified driver has this phone number", ShadowToast.getTextOfLatestToast());
        // A refused number leaves the add screen open for correction.
        assertFalse(add.isFinishing());
    }
}
