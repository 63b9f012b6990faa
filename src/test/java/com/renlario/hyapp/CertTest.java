/*
 * Checks image picking and upload and the driver and shipper certification forms, using
 * Robolectric against the test server. Each test starts with home, which logs in and builds the
 * tab host so the platform config the forms read is loaded. pick stands in for the gallery by
 * answering the form's request with a file Uri, and route does the same for the address editor. A
 * form test then submits and checks the dialog or toast shown. It either reopens a fresh form to
 * see the saved data or asks the server that nothing was stored.
 */
package com.renlario.hyapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.renlario.hyapp.activity.ChooseCertActivity;
import com.renlario.hyapp.activity.DeliveryInfoEditActivity;
import com.renlario.hyapp.activity.DriverCertActivity;
import com.renlario.hyapp.activity.ShipperCertActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.activity.WebViewActivity;
import com.renlario.hyapp.view.UploadImageView;
import com.renlario.hyapp.view.UploadImagesView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Image upload and certification. */
public class CertTest extends AppTest {

    /** Logs in and opens the app's tab host, which loads the platform config (car types) the forms read. */
    private static Activity home(String phone) {
        login(phone);
        // The tab host is returned so a test can click its tabs; tests that only need the loaded
        // config ignore it.
        Activity main = Robolectric.buildActivity(V2MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Taps an upload tile, picks "gallery" and hands back a picture as the gallery does. */
    private static void pick(Activity a, int tileId) throws Exception {
        // A real 60 by 40 PNG is written so bitmap decoding succeeds. createTempFile gives each
        // call its own file.
        File f = File.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", f);
        pick(a, tileId, f);
    }

    private static void pick(Activity a, int tileId, File f) {
        // The tile opens a chooser dialog, and item 0 is the gallery entry. Clicking it makes the
        // form start a picker for a result.
        a.findViewById(tileId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The request the form started is taken, so the answer goes back under the form's own
        // request code.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // As a gallery does, the result carries only the file Uri as its data. settle runs before
        // the caller reads the thumbnails or the upload URL.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
    }

    /** Hands an address editor's answer (request 1017 departure, 1018 destination) to the form. */
    private static void route(Activity a, int viewId, String city) {
        // Clicking the field makes the form start the address editor for a result. The answer is a
        // JSON string under the "addr" extra. Unlike pick, this does not settle afterwards.
        a.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("addr", city));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        // After a successful submit, the most recent dialog is the success notice, and only its
        // message text is read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pickedImageIsUploadedAndShownAsThumbnail() throws Exception {
        home(newAccount("shipper"));
        DeliveryInfoEditActivity edit = Robolectric.buildActivity(DeliveryInfoEditActivity.class).setup().get();
        settle();
        pick(edit, R.id.rl_addimage);

        UploadImagesView images = edit.findViewById(R.id.uisv_images);
        // getSrcs is expected to hold a single URL under the server's upload path after one pick.
        String url = images.getSrcs();
        assertTrue(url, url.startsWith(server().baseUrl() + "/upload/file/"));
        assertEquals(1, ((ViewGroup) images.findViewById(R.id.ll_images)).getChildCount());
        // The server's action log must include getUploadToken, so the upload went through the
        // token request.
        assertTrue(server().actions().contains("getUploadToken"));
        try (InputStream in = new URL(url).openStream()) {
            // The picked file was a PNG, so the JPEG marker FF D8 in the first two bytes shows the
            // image was re-encoded before upload.
            byte[] jpeg = in.readAllBytes();
            assertEquals(0xFF, jpeg[0] & 0xFF);
            assertEquals(0xD8, jpeg[1] & 0xFF);
        }
    }

    @Test
    public void pickedFileThatIsNoImageIsNotUploaded() throws Exception {
        home(newAccount("shipper"));
        DeliveryInfoEditActivity edit = Robolectric.buildActivity(DeliveryInfoEditActivity.class).setup().get();
        settle();
        File f = File.createTempFile("pick", ".txt");
        Files.write(f.toPath(), "not an image".getBytes());
        // Robolectric by default accepts any bytes as a bitmap. Turning that off makes the text
        // file fail to decode as it would on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pick(edit, R.id.rl_addimage, f);
        // No thumbnail appears for the file that could not be decoded.
        assertEquals(0, ((ViewGroup) edit.findViewById(R.id.ll_images)).getChildCount());
    }

    @Test
    public void certRowOffersTheMissingRoleAndTheExplanation() {
        Activity main = home(newAccount("driver"));
        // The Me tab holds the certification row.
        main.findViewById(R.id.rb_bottom_me).performClick();
        settle();
        main.findViewById(R.id.ll_sfrz).performClick();
        // A driver account is offered only the role it lacks, so the chooser must list shipper and
        // not driver certification.
        Intent next = shadowOf(main).getNextStartedActivity();
        ChooseCertActivity choose = Robolectric.buildActivity(ChooseCertActivity.class, next).setup().get();
        List<String> texts = texts(choose.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Shipper certification"));
        assertFalse(texts.toString(), texts.contains("Driver certification"));

        choose.findViewById(R.id.tv_certexplain).performClick();
        next = shadowOf(choose).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        settle();
        // wv_main is a container, and the WebView is its first child, which is where the loaded
        // URL is read.
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.wv_main)).getChildAt(0);
        String loaded = shadowOf(page).getLastLoadedUrl();
        // startsWith allows anything, such as query parameters, after the page path.
        assertTrue(loaded, loaded.startsWith(server().baseUrl() + "/page/certexplain.html"));

        choose.findViewById(R.id.ll_shippercert).performClick();
        assertEquals(ShipperCertActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        // Choosing a role starts that role's form and also closes the chooser.
        assertTrue(choose.isFinishing());
    }

    @Test
    public void driverCertWithPhotosIsApprovedAndShownWhenReopened() throws Exception {
        // The account is made without a role argument, unlike the other tests, and the driver form
        // is opened directly.
        home(newAccount());
        DriverCertActivity cert = Robolectric.buildActivity(DriverCertActivity.class).setup().get();
        settle();
        // rb_person selects the individual form filled below. The next test uses rb_group to
        // switch to the company fields.
        cert.findViewById(R.id.rb_person).performClick();
        // Cities go in as JSON with id and name. Kunming and Honghe are expected again on the
        // reopened form.
        route(cert, R.id.tv_departure, "{\"city\":{\"id\":1101,\"name\":\"Kunming\"}}");
        route(cert, R.id.tv_destination, "{\"city\":{\"id\":1102,\"name\":\"Honghe\"}}");
        type(cert, R.id.et_name, "Wang Wu");
        type(cert, R.id.et_idcardno, "530102199001011234");
        type(cert, R.id.et_carlicense, "YN-A1234");
        type(cert, R.id.et_driverlicense, "DL-77");
        type(cert, R.id.et_driverlicensedate, "2015-06-01");
        // The car type picker opens two dialogs in turn. Item 0 of the first and then item 1 of
        // the second are chosen, and the reopened form is expected to show "Van 6.8m".
        cert.findViewById(R.id.cs_cartype).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // All four photo tiles of the individual form are filled, each by its own pick and upload.
        for (int id : new int[]{R.id.uiv_driverlicence, R.id.uiv_idcard, R.id.uiv_vehiclelicence, R.id.uiv_insurance}) {
            pick(cert, id);
        }
        // The licence URL is kept to prove the reopened form loads the saved photo into the tile.
        String licence = ((UploadImageView) cert.findViewById(R.id.uiv_driverlicence)).getSrc();
        cert.findViewById(R.id.cb_agreeprotocol).performClick();
        cert.findViewById(R.id.btn_submit).performClick();
        settle();

        assertEquals(cert.getString(R.string.drivercertsubmitsuccess), dialogMessage());
        // Both the stored user and the activity's own check must report the driver role once the
        // form is approved.
        assertTrue(cert.getUser_2().isDriver());
        assertTrue(cert.checkIsDriver());

        // A new instance has to load the saved application from the server, so matching texts show
        // the data made the round trip.
        DriverCertActivity again = Robolectric.buildActivity(DriverCertActivity.class).setup().get();
        settle();
        List<String> texts = texts(again.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Wang Wu", "YN-A1234", "Van 6.8m", "Kunming", "Honghe")));
        assertEquals(licence, ((UploadImageView) again.findViewById(R.id.uiv_driverlicence)).getSrc());
    }

    @Test
    public void driverCertFormRefusesARouteOrPhotoOrAgreementLeftOut() throws Exception {
        home(newAccount());
        DriverCertActivity cert = Robolectric.buildActivity(DriverCertActivity.class).setup().get();
        settle();
        cert.findViewById(R.id.rb_person).performClick();
        // Submitting an empty form stops at the route check first, so the toast is the line hint.
        cert.findViewById(R.id.btn_submit).performClick();
        assertEquals(cert.getString(R.string.hint_line), ShadowToast.getTextOfLatestToast());

        route(cert, R.id.tv_departure, "{\"city\":{\"id\":1101,\"name\":\"Kunming\"}}");
        route(cert, R.id.tv_destination, "{\"city\":{\"id\":1102,\"name\":\"Honghe\"}}");
        for (int id : new int[]{R.id.et_name, R.id.et_idcardno, R.id.et_carlicense, R.id.et_driverlicense,
                R.id.et_driverlicensedate}) {
            // Placeholder text passes every text check, so the next rule to fail is the missing
            // licence photo.
            type(cert, id, "x1");
        }
        cert.findViewById(R.id.btn_submit).performClick();
        assertEquals(cert.getString(R.string.uploadtip_driverlicence), ShadowToast.getTextOfLatestToast());

        // Switching to group brings up the company fields. With both company photos picked, only
        // the unchecked agreement box is left to refuse.
        cert.findViewById(R.id.rb_group).performClick();
        for (int id : new int[]{R.id.et_companyname, R.id.et_corplicense, R.id.et_legalperson,
                R.id.et_legalpersonidcard, R.id.et_address}) {
            type(cert, id, "x1");
        }
        pick(cert, R.id.uiv_legalpersonidcardimg);
        pick(cert, R.id.uiv_corplicenseimg);
        cert.findViewById(R.id.btn_submit).performClick();
        assertEquals(cert.getString(R.string.error_agreeprotocol), ShadowToast.getTextOfLatestToast());
        settle();
        // After all three refusals the server answers code 0 with no data, meaning no application
        // was stored.
        assertEquals("{\"code\":0,\"msg\":\"\"}", api(cert.getUser_2().token, "getDriverApply").toString());
    }

    @Test
    public void shipperCertIsApprovedAndShownWhenReopened() throws Exception {
        home(newAccount());
        ShipperCertActivity cert = Robolectric.buildActivity(ShipperCertActivity.class).setup().get();
        settle();
        // With rb_company, et_name and et_idcardno take the company name and number, and the
        // reopened form labels them "Company name".
        cert.findViewById(R.id.rb_company).performClick();
        type(cert, R.id.et_name, "Red River Trading");
        type(cert, R.id.et_idcardno, "91530100MA");
        // The company variant fills a single photo tile.
        pick(cert, R.id.uiv_idcard);
        cert.findViewById(R.id.cb_agreeprotocol).performClick();
        cert.findViewById(R.id.btn_submit).performClick();
        settle();

        assertEquals(cert.getString(R.string.shippercertsubmitsuccess), dialogMessage());
        assertTrue(cert.getUser_2().isShipper());
        assertTrue(cert.checkIsShipper());

        ShipperCertActivity again = Robolectric.buildActivity(ShipperCertActivity.class).setup().get();
        settle();
        List<String> texts = texts(again.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Company name", "Red River Trading", "91530100MA")));
    }

    @Test
    public void shipperCertFormRefusesAMissingNameOrPhoto() {
        home(newAccount());
        ShipperCertActivity cert = Robolectric.buildActivity(ShipperCertActivity.class).setup().get();
        settle();
        cert.findViewById(R.id.rb_company).performClick();
        cert.findViewById(R.id.btn_submit).performClick();
        // Empty form: the company name is the first field refused.
        assertEquals(cert.getString(R.string.hint_companyname), ShadowToast.getTextOfLatestToast());
        type(cert, R.id.et_name, "Red River Trading");
        type(cert, R.id.et_idcardno, "91530100MA");
        cert.findViewById(R.id.btn_submit).performClick();
        // With both texts filled, the missing photo is refused next.
        assertEquals(cert.getString(R.string.uploadtip_companyno), ShadowToast.getTextOfLatestToast());
        settle();
        // Neither refusal stored an application, so the reply carries no data.
        assertEquals("{\"code\":0,\"msg\":\"\"}", api(cert.getUser_2().token, "getShipperApply").toString());
    }
}
