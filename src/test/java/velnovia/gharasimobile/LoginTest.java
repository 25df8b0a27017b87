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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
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
    private Application app;

    @Before
    public void setUp() {
        server = AppServer.start();
        Screens.grantPermissions();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, String text) {
        Screens.clickText(screen.getWindow().getDecorView(), text);
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private JSONObject account(int index) throws Exception {
        return server.state.getJSONArray("accounts").getJSONObject(index);
    }

    @Test
    public void passwordLoginSavesSessionAndOpensLauncher() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.clientlogin, "ali");
        type(login, R.id.clientpass, "secret1");
        login.findViewById(R.id.btnlogin).performClick();
        Screens.idleUntil(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("ali", next.getStringExtra("un"));
        assertEquals("secret1", next.getStringExtra("up"));
        assertEquals("7", ApiUtil.getClientInfo(app).get("client_id"));
        assertEquals(account(0).getString("session"), ApiUtil.getClientInfo(app).get("session"));
        assertEquals("دخول", ((Button) login.findViewById(R.id.btnlogin)).getText().toString());
    }

    @Test
    public void emptyFieldsAlertWithoutRequestAndWrongPasswordShowsServerError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.clientpass, "secret1");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة اسم الدخول", alert());
        type(login, R.id.clientlogin, "ali");
        type(login, R.id.clientpass, "");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة كلمة المرور", alert());
        assertNotEquals("login", server.lastMethod);

        type(login, R.id.clientpass, "wrong");
        login.findViewById(R.id.btnlogin).performClick();
        TextView status = login.findViewById(R.id.lblresultlogin);
        Screens.idleUntil(() -> status.getText().length() > 0);
        assertEquals("اسم الدخول أو كلمة المرور غير صحيحة", status.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(ApiUtil.isLoggedIn(app));
    }

    @Test
    public void placesFromServerAreSavedAsCustomerInfoTheLastWinning() throws Exception {
        JSONArray places = server.state.getJSONArray("places");
        places.put(new JSONObject(places.getJSONObject(0).toString()).put("customer_id", "45")
                .put("customer_terms", "شروط الفرع").put("customer_bank", "بنك التضامن 9"));
        Robolectric.buildActivity(LoginActivity.class).setup();
        Screens.idleUntil(() -> !ApiUtil.getGeneralPref(app, "bank").isEmpty());

        assertEquals("45", ApiUtil.getGeneralPref(app, "customer_key"));
        assertEquals("الصرافة المركزية صنعاء Central 01234567", ApiUtil.getGeneralPref(app, "customer_name"));
        assertEquals("01234567", ApiUtil.getGeneralPref(app, ApiUtil.cachedTelKey));
        assertEquals("شروط الفرع", ApiUtil.getGeneralPref(app, ApiUtil.cachedTermsKey));
        assertEquals("بنك التضامن 9", ApiUtil.getGeneralPref(app, "bank"));
    }

    private static ShadowFingerprintManager finger(FingerprintManager manager) {
        return Shadow.extract(manager);
    }

    /** A device with a sensor, one enrolled finger and a secure lock screen. */
    private FingerprintManager sensor() {
        AndroidKeyStoreStandIn.install();
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        finger(manager).setIsHardwareDetected(true);
        finger(manager).setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ApiUtil.savePref(app, "isfinger", "1");
        return manager;
    }

    @Test
    public void recognisedFingerLogsInWithStoredLogin() throws Exception {
        FingerprintManager manager = sensor();
        ApiUtil.savePref(app, "un", "ali");
        ApiUtil.savePref(app, "up", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View print = login.findViewById(R.id.imgprint);
        assertEquals(View.VISIBLE, print.getVisibility());
        print.performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).isShown());

        finger(manager).authenticationSucceeds();
        assertEquals(View.GONE, login.loginInput.getVisibility());
        Screens.idleUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("ali", next.getStringExtra("un"));
        assertEquals(account(0).getString("session"), ApiUtil.getClientInfo(app).get("session"));
    }

    @Test
    public void fingerprintStopsWithItsToastWhenTheDeviceCannotOrTheFingerIsWrong() throws Exception {
        FingerprintManager manager = sensor();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات", ShadowToast.getTextOfLatestToast());

        finger(manager).setIsHardwareDetected(false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("الجهاز لا يدعم البصمة", ShadowToast.getTextOfLatestToast());

        sensor();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        finger(manager).authenticationFails();
        assertEquals("فشل التحقق من البصمة", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.loginInput.getVisibility());
        assertFalse(login.isFinishing());
    }

    private registerActivity openRegister() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "تسجيل حساب جديد");
        registerActivity register = open(registerActivity.class, shadowOf(login).getNextStartedActivity());
        type(register, R.id.email, "sami");
        type(register, R.id.pass, "pw1");
        type(register, R.id.name_u, "سامي أحمد");
        type(register, R.id.name_f, "محل سامي");
        type(register, R.id.tel, "777123456");
        return register;
    }

    @Test
    public void registerSendsTheFormAndShowsTheReplyWithRegisterLabels() throws Exception {
        registerActivity register = openRegister();
        ((CheckBox) register.findViewById(R.id.chboxagreeterms)).setChecked(true);
        Button send = register.findViewById(R.id.btnreg);
        send.performClick();
        assertEquals("جاري التسجيل... ", send.getText().toString());
        TextView result = register.findViewById(R.id.lblresultRegister);
        Screens.idleUntil(() -> result.getText().length() > 0);

        assertEquals("تم التسجيل بنجاح", result.getText().toString());
        assertEquals("تسجيل", send.getText().toString());
        assertEquals("8", account(1).getString("client_id"));
        assertEquals("pw1", account(1).getString("password"));
        assertEquals("محل سامي", account(1).getString("name_f"));
    }

    @Test
    public void registerRefusesUncheckedTermsAndATakenLogin() throws Exception {
        registerActivity register = openRegister();
        register.findViewById(R.id.btnreg).performClick();
        assertEquals("من فضلك يجب الموافقة على الشروط والتعليمات لاستخدام النظام", alert());

        ((CheckBox) register.findViewById(R.id.chboxagreeterms)).setChecked(true);
        type(register, R.id.email, "ali");
        register.findViewById(R.id.btnreg).performClick();
        TextView result = register.findViewById(R.id.lblresultRegister);
        Screens.idleUntil(() -> result.getText().length() > 0);
        assertEquals("اسم الدخول مستخدم من قبل", result.getText().toString());
        assertEquals(1, server.state.getJSONArray("accounts").length());
    }

    @Test
    public void resetPasswordSendsTheMobileAndShowsTheReply() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "نسيت كلمة المرور؟");
        ResetPassActivity reset = open(ResetPassActivity.class, shadowOf(login).getNextStartedActivity());
        type(reset, R.id.mobilefield, "777000111");
        click(reset, "استعادة");
        Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("تم ارسال كلمة المرور الجديدة الى رقم الموبايل", alert());
        JSONObject sent = server.state.getJSONArray("password_resets").getJSONObject(0);
        assertEquals("777000111", sent.getString("mobile"));
        assertEquals(sent.getString("password"), account(0).getString("password"));
    }

    @Test
    public void resetPasswordChecksTheMobileBeforeSending() throws Exception {
        String[][] cases = {{"", "من فضلك اكتب رقم الموبايل"}, {"77700011", "رقم الموبايل يجب ان يكون تسعة ارقام"},
                {"77700011a", "رقم الموبايل يجب ان يكون فقط ارقام"}};
        for (String[] c : cases) {
            ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
            type(reset, R.id.mobilefield, c[0]);
            click(reset, "استعادة");
            assertEquals(c[1], alert());
        }
        assertEquals("", server.lastMethod);

        ResetPassActivity reset = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
        type(reset, R.id.mobilefield, "711111111");
        click(reset, "استعادة");
        Screens.idleUntil(() -> "رقم الموبايل غير مسجل".equals(alert()));
        assertEquals("secret1", account(0).getString("password"));
    }

    @Test
    public void aboutShowsTheTermsTheServerSent() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.idleUntil(() -> !ApiUtil.getGeneralPref(app, ApiUtil.cachedTermsKey).isEmpty());
        click(login, "حول");
        AbountActivity about = open(AbountActivity.class, shadowOf(login).getNextStartedActivity());
        assertEquals("الشروط والأحكام", ((TextView) about.findViewById(R.id.infobank)).getText().toString());

        registerActivity register = Robolectric.buildActivity(registerActivity.class).setup().get();
        register.findViewById(R.id.txtterms).performClick();
        open(AbountActivity.class, shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void siteAndPrivacyLinksOpenTheAppSite() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (String link : new String[] {"الموقع", "سياسة الخصوصية"}) {
            click(login, link);
            Intent web = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(ApiUtil.baseUrl, web.getDataString());
        }
    }
}
