/*
 * Tests LoginActivity and the screens it links to, each against a fresh AppServer whose state
 * holds accounts, places and password resets. Helpers build a screen, type into fields by id,
 * follow a link by its text to the screen it starts, and read the latest alert. assertLoggedInTo
 * checks the hand-off to Main3Activity and that the saved session equals the server account's. The
 * fingerprint tests call sensor() before building the screen, because the secure-lock check and
 * the sensor setup are read while the screen is being created.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.keystore.AndroidKeyStoreStandIn;
import velnovia.gharasimobile.server.AppServer;

/** The login screen's jobs: password and fingerprint login, places, register, reset, about, links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AppServer server;
    /**
     * Preferences and client info are read through the application context, so they hold what any
     * screen saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = AppServer.start();
        Screens.grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Taps the link with this text and opens the screen it starts, checking its type. */
    private static <T extends Activity> T follow(Activity from, String link, Class<T> type) {
        // The link is found by its text, and the screen it started must be of the expected class
        // before it is built from that intent.
        Screens.clickText(from.getWindow().getDecorView(), link);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private JSONObject account(int index) throws Exception {
        // Index 0 is the seeded account (login ali, client 7); a registration adds index 1.
        return server.state.getJSONArray("accounts").getJSONObject(index);
    }

    private void assertLoggedInTo(LoginActivity login) throws Exception {
        // The login reply is asynchronous, so the wait lasts until the screen finishes before the
        // started intent is read.
        Screens.idleUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), next.getComponent().getClassName());
        // The launcher receives the login and password as the "un" and "up" extras.
        assertEquals("ali", next.getStringExtra("un"));
        assertEquals("secret1", next.getStringExtra("up"));
        // The session saved on the device must be the one the server holds for the account.
        assertEquals(account(0).getString("session"), ApiUtil.getClientInfo(app).get("session"));
    }

    @Test
    public void passwordLoginSavesSessionAndOpensLauncher() throws Exception {
        LoginActivity login = login();
        type(login, R.id.clientlogin, "ali");
        type(login, R.id.clientpass, "secret1");
        login.findViewById(R.id.btnlogin).performClick();
        assertLoggedInTo(login);
        assertEquals("7", ApiUtil.getClientInfo(app).get("client_id"));
    }

    @Test
    public void emptyFieldsAlertWithoutRequestAndWrongPasswordShowsServerError() throws Exception {
        LoginActivity login = login();
        // The empty login is reported first and the empty password next, and neither one sends a
        // login request to the server.
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة اسم الدخول", alert());
        type(login, R.id.clientlogin, "ali");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة كلمة المرور", alert());
        assertNotEquals("login", server.lastMethod);

        type(login, R.id.clientpass, "wrong");
        login.findViewById(R.id.btnlogin).performClick();
        TextView status = login.findViewById(R.id.lblresultlogin);
        // The server's refusal is written into the status label after the reply arrives, so the
        // wait lasts until the label has text.
        Screens.idleUntil(() -> status.getText().length() > 0);
        assertEquals("اسم الدخول أو كلمة المرور غير صحيحة", status.getText().toString());
        assertFalse(login.isFinishing() || ApiUtil.isLoggedIn(app));
    }

    @Test
    public void placesFromServerAreSavedAsCustomerInfoTheLastWinning() throws Exception {
        JSONArray places = server.state.getJSONArray("places");
        // The copy of place 0 gets its own customer id and terms and is appended, so the place
        // saved last is the one the prefs must show.
        places.put(new JSONObject(places.getJSONObject(0).toString()).put("customer_id", "45")
                .put("customer_terms", "شروط الفرع"));
        login();
        // The saved "bank" preference shows the places reply has been stored.
        Screens.idleUntil(() -> !ApiUtil.getGeneralPref(app, "bank").isEmpty());
        assertEquals("45", ApiUtil.getGeneralPref(app, "customer_key"));
        assertEquals("الصرافة المركزية صنعاء Central 01234567", ApiUtil.getGeneralPref(app, "customer_name"));
        assertEquals("شروط الفرع", ApiUtil.getGeneralPref(app, ApiUtil.cachedTermsKey));
    }

    /** A phone with a sensor, one enrolled finger and a secure lock screen; fingerprint login on. */
    private ShadowFingerprintManager sensor() {
        AndroidKeyStoreStandIn.install();
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled finger, so the fingerprint path is available rather than an enrolment
        // prompt.
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // Fingerprint login runs only with this preference set to "1".
        ApiUtil.savePref(app, "isfinger", "1");
        return sensor;
    }

    @Test
    public void recognisedFingerLogsInWithStoredLogin() throws Exception {
        ShadowFingerprintManager sensor = sensor();
        // The fingerprint path logs in with these stored credentials instead of the fields.
        ApiUtil.savePref(app, "un", "ali");
        ApiUtil.savePref(app, "up", "secret1");
        LoginActivity login = login();
        login.findViewById(R.id.imgprint).performClick();
        // Tapping the fingerprint image opens the scanning dialog with its cancel button shown.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).isShown());

        sensor.authenticationSucceeds();
        // Once the finger is recognised, the typed-credential input is hidden before the login
        // request goes out.
        assertEquals(View.GONE, login.loginInput.getVisibility());
        assertLoggedInTo(login);
    }

    @Test
    public void fingerprintStopsOnAnInsecurePhoneOrAWrongFinger() throws Exception {
        ShadowFingerprintManager sensor = sensor();
        // An insecure keyguard leads to a toast as soon as the screen is created.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        login();
        assertEquals("من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات", ShadowToast.getTextOfLatestToast());

        // Calling sensor() again makes the keyguard secure for the second screen.
        sensor();
        LoginActivity login = login();
        sensor.authenticationFails();
        // A wrong finger only shows a toast; the screen neither finishes nor logs in.
        assertEquals("فشل التحقق من البصمة", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    private registerActivity register(String email) {
        // The email field is used as the login name, so passing "ali" repeats the seeded account's
        // login.
        registerActivity register = follow(login(), "تسجيل حساب جديد", registerActivity.class);
        type(register, R.id.email, email);
        type(register, R.id.pass, "pw1");
        type(register, R.id.name_u, "سامي أحمد");
        type(register, R.id.name_f, "محل سامي");
        type(register, R.id.tel, "777123456");
        ((CheckBox) register.findViewById(R.id.chboxagreeterms)).setChecked(true);
        register.findViewById(R.id.btnreg).performClick();
        return register;
    }

    private static String result(registerActivity register) throws Exception {
        TextView result = register.findViewById(R.id.lblresultRegister);
        // The result label is filled after the server replies, so the wait lasts until it has
        // text.
        Screens.idleUntil(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void registerSendsTheFormAndShowsTheReplyWithRegisterLabels() throws Exception {
        registerActivity register = register("sami");
        Button send = register.findViewById(R.id.btnreg);
        // While the request is in flight, the button shows the sending label; it goes back to its
        // own text once the reply arrives.
        assertEquals("جاري التسجيل... ", send.getText().toString());
        assertEquals("تم التسجيل بنجاح", result(register));
        assertEquals("تسجيل", send.getText().toString());
        // The new account gets the next client id after the seeded 7 and keeps the password as
        // typed.
        assertEquals("8", account(1).getString("client_id"));
        assertEquals("pw1", account(1).getString("password"));
    }

    @Test
    public void registerRefusesATakenLoginAndUncheckedTerms() throws Exception {
        registerActivity register = register("ali");
        assertEquals("اسم الدخول مستخدم من قبل", result(register));
        // A taken login adds no account.
        assertEquals(1, server.state.getJSONArray("accounts").length());

        ((CheckBox) register.findViewById(R.id.chboxagreeterms)).setChecked(false);
        register.findViewById(R.id.btnreg).performClick();
        assertEquals("من فضلك يجب الموافقة على الشروط والتعليمات لاستخدام النظام", alert());
    }

    @Test
    public void resetPasswordSendsTheMobileAndShowsTheReply() throws Exception {
        ResetPassActivity reset = follow(login(), "نسيت كلمة المرور؟", ResetPassActivity.class);
        // The seeded account's nine-digit mobile is sent.
        type(reset, R.id.mobilefield, "777000111");
        Screens.clickText(reset.getWindow().getDecorView(), "استعادة");
        Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("تم ارسال كلمة المرور الجديدة الى رقم الموبايل", alert());
        JSONObject sent = server.state.getJSONArray("password_resets").getJSONObject(0);
        // The password the server records as sent is the one now saved on the account.
        assertEquals(sent.getString("password"), account(0).getString("password"));
    }

    @Test
    public void resetPasswordChecksTheMobileAndReportsAnUnknownOne() throws Exception {
        // The cases run in order: empty, eight digits, a letter among the digits, and a
        // well-formed number no account has.
        String[][] cases = {{"", "من فضلك اكتب رقم الموبايل"}, {"77700011", "رقم الموبايل يجب ان يكون تسعة ارقام"},
                {"77700011a", "رقم الموبايل يجب ان يكون فقط ارقام"}, {"711111111", "رقم الموبايل غير مسجل"}};
        ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
        for (String[] c : cases) {
            type(reset, R.id.mobilefield, c[0]);
            Screens.clickText(reset.getWindow().getDecorView(), "استعادة");
            // The alert for each case is awaited, since the last one needs a server reply.
            Screens.idleUntil(() -> c[1].equals(alert()));
        }
        // No case changed the seeded password.
        assertEquals("secret1", account(0).getString("password"));
    }

    @Test
    public void aboutShowsTheTermsTheServerSent() throws Exception {
        LoginActivity login = login();
        // The terms arrive with the login screen's startup request, so the about screen is opened
        // only once they are cached.
        Screens.idleUntil(() -> !ApiUtil.getGeneralPref(app, ApiUtil.cachedTermsKey).isEmpty());
        AbountActivity about = follow(login, "حول", AbountActivity.class);
        assertEquals("الشروط والأحكام", ((TextView) about.findViewById(R.id.infobank)).getText().toString());
        // The register screen's terms link opens the same about screen.
        follow(Robolectric.buildActivity(registerActivity.class).setup().get(), "الشروط والتعليمات", AbountActivity.class);
    }

    @Test
    public void siteAndPrivacyLinksOpenTheAppSite() {
        LoginActivity login = login();
        // Both links open the app's base url in a viewer.
        for (String link : new String[] {"الموقع", "سياسة الخصوصية"}) {
            Screens.clickText(login.getWindow().getDecorView(), link);
            Intent web = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(ApiUtil.baseUrl, web.getDataString());
        }
    }
}
