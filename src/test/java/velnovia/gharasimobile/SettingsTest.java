/*
 * Robolectric tests that drive the settings screen, the logout service, the passcode pad on the
 * home screen and the push-token service against a local AppServer. Each test then checks two
 * things: the fake server's JSON state, and the shared preferences the app reads through ApiUtil.
 * Every test gets a freshly started server and granted permissions in setUp, and the server is
 * stopped in tearDown. The started helper drains the shadow application's queue of started
 * activities until one of the wanted class appears, so earlier launches do not fail a check.
 * Dialog tests find fields by id on the latest shown dialog and type into them directly.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.server.AppServer;
import velnovia.gharasimobile.settings.LogoutService;
import velnovia.gharasimobile.settings.SettingsActivity;

/** Logging out, auto-logout, the settings switches, the passcode gate and the push token. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Fresh per test; the tests read its lastMethod, lastParams and state to see what the app
     * sent.
     */
    private AppServer server;
    /**
     * The Robolectric application whose shadow records started activities and services, and whose
     * preferences ApiUtil reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Started before any screen is built, so the app's requests have somewhere to go.
        server = AppServer.start();
        Screens.grantPermissions();
    }

    @After
    public void tearDown() {
        // Stopped after each test, so the next setUp starts from a new server.
        server.stop();
    }

    /** Waits until a screen of this type is started, skipping others (the launcher's splash screen). */
    private Intent started(Class<?> type) throws Exception {
        // A one-slot array lets the lambda hand the matched intent back out.
        Intent[] next = new Intent[1];
        // Each poll pops one intent off the queue, so non-matching intents are discarded and
        // cannot be checked later. The wait ends on the first intent whose component class name
        // equals the wanted type's name.
        Screens.idleUntil(() -> {
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && type.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    /** The login a logout opens starts a new task, so no signed-in screen stays behind it. */
    private void loginAlone() throws Exception {
        // FLAG_ACTIVITY_CLEAR_TASK is a single bit, so the mask is nonzero only when the login
        // intent carries it.
        assertTrue((started(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private String pref(String key) {
        // Uses the same accessor the app uses, so the assertions check the keys the code actually
        // reads.
        return ApiUtil.getGeneralPref(app, key);
    }

    /**
     * Sets the text directly, with no key events; the cast fails if the id is not an EditText.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void logoutEndsThisDeviceSessionAndLogoutAllEndsEvery() throws Exception {
        // logIn returns the server-side account object, which later assertions read after the
        // app's requests have changed it.
        JSONObject account = Screens.logIn(server);
        // Adds a second session from another device, which a plain logout must leave alone.
        account.put("sessions", new JSONArray().put("other-device"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.clickText(settings.getWindow().getDecorView(), "تسجيل الخروج");
        loginAlone();
        // Only this device's session is emptied, while the other-device entry stays at index 0.
        assertEquals("", account.getString("session"));
        assertEquals("other-device", account.getJSONArray("sessions").getString(0));

        // Logs in again so there is a session for logout-all to end; the same settings activity is
        // reused.
        Screens.logIn(server);
        Screens.clickText(settings.getWindow().getDecorView(), "تسجيل الخروج من جميع الاجهزة");
        started(LoginActivity.class);
        // The logout-all request carries all=1, and afterwards both the session and the sessions
        // list are empty.
        assertEquals("1", server.lastParams.get("all"));
        assertEquals("", account.getString("session"));
        assertEquals(0, account.getJSONArray("sessions").length());
    }

    @Test
    public void removingTheTaskLogsOutOnlyWithAutoLogoutOn() throws Exception {
        Screens.logIn(server);
        // Building the home screen starts LogoutService, which is then the next service in the
        // shadow queue.
        Robolectric.buildActivity(Main3Activity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LogoutService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would
        // after startService.
        LogoutService service = Robolectric.buildService(LogoutService.class, intent).create().startCommand(0, 1).get();
        // With isauto_logout unset, removing the task must keep the user logged in.
        service.onTaskRemoved(new Intent());
        assertTrue(ApiUtil.isLoggedIn(app));

        // Turns auto-logout on with the same "1" the switch writes.
        ApiUtil.savePref(app, "isauto_logout", "1");
        // The second task removal now logs out: it opens a fresh-task login, clears the local
        // login, shows a toast and sends logout, which empties the server account's session.
        service.onTaskRemoved(new Intent());
        loginAlone();
        assertFalse(ApiUtil.isLoggedIn(app));
        assertTrue(ShadowToast.showedToast("تم الخروج!"));
        assertEquals("logout", server.lastMethod);
        assertEquals("", server.state.getJSONArray("accounts").getJSONObject(0).getString("session"));
    }

    @Test
    public void switchesKeepTheirStateInThePrefsTheCodeReads() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each click on the finger switch toggles isfinger between "1" and "0".
        settings.findViewById(R.id.finger).performClick();
        assertEquals("1", pref("isfinger"));
        settings.findViewById(R.id.finger).performClick();
        assertEquals("0", pref("isfinger"));
        // One click on auto-logout stores "1", the value the task-removal test relies on.
        settings.findViewById(R.id.autologoutb).performClick();
        assertEquals("1", pref("isauto_logout"));

        // With no passcode set, the passcode switch opens a set dialog; a six-digit code turns
        // ispass_code on and stores the code.
        settings.findViewById(R.id.passcode).performClick();
        Dialog set = ShadowDialog.getLatestDialog();
        type(set, R.id.passcode, "123456");
        set.findViewById(R.id.dialog_ok).performClick();
        assertEquals("1", pref("ispass_code"));
        assertEquals("123456", pref("pass_code"));

        // The change dialog takes the current code, the new code and a confirmation; on success it
        // reports in txtlblres and stores the new code.
        Screens.clickText(settings.getWindow().getDecorView(), "تغيير الرمز السري");
        Dialog change = ShadowDialog.getLatestDialog();
        type(change, R.id.passcode, "123456");
        type(change, R.id.npasscode, "654321");
        type(change, R.id.cnpasscode, "654321");
        change.findViewById(R.id.dialog_ok).performClick();
        assertEquals("تم تغيير الرمز السري بنجاح!", ((TextView) change.findViewById(R.id.txtlblres)).getText().toString());
        assertEquals("654321", pref("pass_code"));

        // Clicking the switch while a code is set asks for that code; the right one sets
        // ispass_code to an empty string, not "0", and closes the dialog.
        settings.findViewById(R.id.passcode).performClick();
        Dialog off = ShadowDialog.getLatestDialog();
        type(off, R.id.passcode, "654321");
        off.findViewById(R.id.dialog_ok).performClick();
        assertEquals("", pref("ispass_code"));
        assertFalse(off.isShowing());
    }

    @Test
    public void passcodeDialogsRefuseShortWrongAndMismatchedCodes() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.passcode).performClick();
        Dialog set = ShadowDialog.getLatestDialog();
        // Four digits break the six-digit rule and raise an alert; the same dialog is reused for
        // the next try.
        type(set, R.id.passcode, "1234");
        set.findViewById(R.id.dialog_ok).performClick();
        assertEquals("الرمز السري يجب ان يكون ستة ارقام!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With pass_code already stored as 111111, entering 222222 does not turn the passcode on.
        ApiUtil.savePref(app, "pass_code", "111111");
        type(set, R.id.passcode, "222222");
        set.findViewById(R.id.dialog_ok).performClick();
        assertEquals("", pref("ispass_code"));

        Screens.clickText(settings.getWindow().getDecorView(), "تغيير الرمز السري");
        Dialog change = ShadowDialog.getLatestDialog();
        // Each row holds the current code, the confirmation and the expected message prefix, with
        // 333333 always typed as the new code. The three rows cover an empty current code, a
        // confirmation of 444444 that does not match 333333, and a wrong current code of 999999.
        String[][] cases = {{"", "333333", "جميع الحقول مطلوبة!"}, {"111111", "444444", "تأكيد الرمز السري غير مطابق!"},
                {"999999", "333333", "الرمز السري الحالي غير صحيح!"}};
        for (String[] c : cases) {
            type(change, R.id.passcode, c[0]);
            type(change, R.id.npasscode, "333333");
            type(change, R.id.cnpasscode, c[1]);
            change.findViewById(R.id.dialog_ok).performClick();
            // Only the prefix is compared, so any text the label adds after the message does not
            // matter.
            assertTrue(((TextView) change.findViewById(R.id.txtlblres)).getText().toString().startsWith(c[2]));
        }
        // None of the refused changes touched the stored code.
        assertEquals("111111", pref("pass_code"));
    }

    /**
     * Presses one keypad button per digit, found by tag inside linnums; a digit with no tagged
     * button makes findViewWithTag return null and the click throw.
     */
    private static void enter(Dialog pad, String code) {
        for (char digit : code.toCharArray()) {
            pad.findViewById(R.id.linnums).findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    @Test
    public void passcodeGateRefusesAWrongCodeAndLetsTheRightOneLoadTheHome() throws Exception {
        Screens.logIn(server);
        // With ispass_code on and a code stored, building the home screen shows the keypad dialog
        // before anything loads.
        ApiUtil.savePref(app, "ispass_code", "1");
        ApiUtil.savePref(app, "pass_code", "246810");
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        Dialog pad = ShadowDialog.getLatestDialog();
        // A wrong six-digit code raises an alert, keeps the pad up, starts no activity and sends
        // no request, so lastMethod stays empty.
        enter(pad, "111111");
        assertEquals("الرمز السري غير صحيح!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(pad.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("", server.lastMethod);

        // The right code closes the pad, starts StartActivity and lets the home screen make its
        // getAds request.
        enter(pad, "246810");
        assertFalse(pad.isShowing());
        started(StartActivity.class);
        Screens.idleUntil(() -> "getAds".equals(server.lastMethod));
    }

    @Test
    public void refreshedPushTokenIsSentToTheServer() throws Exception {
        Screens.logIn(server);
        // A token refresh sends the current Firebase token; the wait lasts until the server's
        // push_tokens array exists and holds a row.
        FirebaseIDService service = Robolectric.buildService(FirebaseIDService.class).create().get();
        service.onTokenRefresh();
        Screens.idleUntil(() -> server.state.has("push_tokens") && server.state.getJSONArray("push_tokens").length() > 0);
        String token = FirebaseInstanceId.getInstance().getToken();
        JSONObject row = server.state.getJSONArray("push_tokens").getJSONObject(0);
        // The row's token must match, and ApiUtil.getDta must return the same token stored
        // locally.
        assertEquals(token, row.getString("token"));
        assertEquals("7", row.getString("client_id"));
        assertEquals(token, ApiUtil.getDta(app));
    }
}
