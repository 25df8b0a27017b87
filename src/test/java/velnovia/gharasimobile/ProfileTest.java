/*
 * Robolectric tests that drive the profile screen against an AppServer started fresh for each
 * test, then check what the server holds. Each test logs in before the screen is built, either
 * directly or from the drawer, and waits for the form to appear. It then acts on the screen and
 * reads the stored record through the shared account field. The tests cover four things: the form
 * loading, saving fields and uploaded pictures, the gallery's picked paths reaching the profile,
 * and password changes that succeed or are refused.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private AppServer server;
    /**
     * First entry of the server's "accounts" array; read after each action to see which tel,
     * notes, path_img and password the server stored.
     */
    private JSONObject account;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        Screens.grantPermissions();
        account = server.state.getJSONArray("accounts").getJSONObject(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Casts to TextView, so it also reads EditText and Button views; any other view type throws
     * ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Logs in first, since the screen's load needs a session, then builds the activity through
     * create/start/resume.
     */
    private EditProfile loaded() throws Exception {
        Screens.logIn(server);
        EditProfile screen = Robolectric.buildActivity(EditProfile.class).setup().get();
        // The scroll container turning visible is the loaded signal; reading fields before it
        // would see the empty form.
        Screens.idleUntil(() -> screen.findViewById(R.id.scrollr).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Pictures a camera app put in the phone's media store; their file paths. */
    private static String[] images(int count) throws Exception {
        // Each row inserted here gets a file path from the media store. The file itself is then
        // written, so an upload has real bytes to send.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + i + ".jpg");
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            try (Cursor row = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                paths[i] = row.getString(0);
            }
            // The store only hands out a path, so its folder may not exist yet and ImageIO.write
            // would fail without it.
            new File(paths[i]).getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(paths[i]));
        }
        return paths;
    }

    @Test
    public void profileFromDrawerLoadsTheClientAndSavesItWithThePickedImagesAsFiles() throws Exception {
        // Opening via the drawer entry also covers the navigation path, so no explicit logIn call
        // is made here.
        EditProfile screen = Screens.fromDrawer(server, "البيانات الشخصية", EditProfile.class);
        Screens.idleUntil(() -> screen.findViewById(R.id.scrollr).getVisibility() == View.VISIBLE);
        assertEquals("ali|علي صالح|محل الأمانة|777000111", text(screen, R.id.email) + "|" + text(screen, R.id.name_u)
                + "|" + text(screen, R.id.name_f) + "|" + text(screen, R.id.tel));
        Screens.type(screen, R.id.tel, "777000222");
        Screens.type(screen, R.id.txt_notes, "فرع الحصبة");
        String[] images = images(2);
        screen.findViewById(R.id.btnselectimages).performClick();
        // Answers the pick request directly instead of running the gallery: "data" holds the
        // chosen paths joined by "|".
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", images[0] + "|" + images[1]));

        screen.findViewById(R.id.btnreg).performClick();
        Screens.idleUntil(() -> text(screen, R.id.lblresultRegister).equals("تم تحديث البيانات بنجاح"));
        assertEquals("تحديث", text(screen, R.id.btnreg));
        assertEquals("777000222|فرع الحصبة", account.getString("tel") + "|" + account.getString("notes"));
        // path_img holds one upload path per picture, joined by "@", under the client's folder
        // (client 7). The original file stem is kept, and ".*" allows anything the server adds
        // before the extension.
        assertTrue(account.getString("path_img").matches("uploads/clients/7/IMG_0.*jpg@uploads/clients/7/IMG_1.*jpg"));
        // the pictures answer at the addresses the app loads them from (baseUrl + path)
        for (int i = 0; i < 2; i++) {
            // Fetching baseUrl plus each stored path must return exactly the bytes of the local
            // file that was picked.
            assertArrayEquals(Files.readAllBytes(new File(images[i]).toPath()),
                    Screens.fetch(ApiUtil.baseUrl + account.getString("path_img").split("@")[i]));
        }
        // a reply that lacks some keys fills the fields it has
        HashMap<String, String> partial = new HashMap<>();
        partial.put("client_id", "7");
        partial.put("name", "علي");
        // Only "name" changes name_u; tel has no key here, so it keeps the 777000222 typed
        // earlier.
        EditProfile.fillForm(screen, partial);
        assertEquals("علي|777000222", text(screen, R.id.name_u) + "|" + text(screen, R.id.tel));
    }

    @Test
    public void galleryShowsThePhoneImagesAndHandsTheChosenOnesToTheProfile() throws Exception {
        String[] images = images(3);
        EditProfile profile = loaded();
        profile.findViewById(R.id.btnselectimages).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        custom_gallery gallery = Robolectric.buildActivity(custom_gallery.class, pick.intent).setup().get();
        GridView grid = gallery.findViewById(R.id.grdgallery);
        assertEquals(3, grid.getAdapter().getCount());
        // Clicks 0, 2, 0, 1: the second click on 0 unticks it, so the result lists 2 then 1 in
        // click order.
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(2);
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(1);
        gallery.findViewById(R.id.btnselectdone).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(images[2] + "|" + images[1], shadowOf(gallery).getResultIntent().getStringExtra("data"));

        // Passes the gallery's own result intent back, so the profile parses the real "data"
        // string rather than a hand-made one.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals(2, ((GridView) profile.findViewById(R.id.grddisplayimgs)).getAdapter().getCount());
    }

    @Test
    public void changingThePasswordShowsTheAnswerAndTheLoginTakesTheNewOne() throws Exception {
        EditProfile screen = loaded();
        Screens.type(screen, R.id.pass, "newpass9");
        Screens.type(screen, R.id.confirmpass, "newpass9");
        Screens.type(screen, R.id.currentpass, "secret1");
        screen.findViewById(R.id.btnupdatepass).performClick();
        Screens.idleUntil(() -> text(screen, R.id.lblupdatepass).equals("تم تغيير كلمة المرور بنجاح"));
        // "secret1" is the stored current password, as the refusal case confirms; success replaces
        // it and restores the button's label.
        assertEquals("newpass9", account.getString("password"));
        assertEquals("تحديث", text(screen, R.id.btnupdatepass));
    }

    @Test
    public void passwordMismatchStopsBeforeTheServerAndAWrongCurrentOneIsRefused() throws Exception {
        EditProfile screen = loaded();
        Screens.type(screen, R.id.pass, "newpass9");
        Screens.type(screen, R.id.confirmpass, "newpass8");
        Screens.type(screen, R.id.currentpass, "secret1");
        screen.findViewById(R.id.btnupdatepass).performClick();
        // The alert comes from the client-side check, so no request is sent and the password stays
        // unchanged.
        assertEquals("تأكيد كلمة المرور الجديدة غير متطابقة!",
                Screens.alert());
        Screens.type(screen, R.id.confirmpass, "newpass9");
        Screens.type(screen, R.id.currentpass, "secret2");
        screen.findViewById(R.id.btnupdatepass).performClick();
        // With matching new passwords but a wrong current one, the refusal comes from the server
        // and the stored "secret1" is kept.
        Screens.idleUntil(() -> text(screen, R.id.lblupdatepass).equals("كلمة المرور الحالية غير صحيحة"));
        assertEquals("secret1", account.getString("password"));
    }
}
