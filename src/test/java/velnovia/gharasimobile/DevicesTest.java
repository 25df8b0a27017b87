/*
 * Robolectric tests of confirming devices: the NumberDevice screen, the device list opened from
 * settings, and web access by scanning a code. Tests open a screen from the drawer or after
 * logging in, type into fields and click buttons by their text through Screens helpers, then wait
 * for the server's reply. They check alerts, toasts, started intents and the server's devices and
 * deviceRequests arrays; the seeded server holds two devices, which the counts start from.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.server.AppServer;
import velnovia.gharasimobile.settings.MyDevicesActvity;
import velnovia.gharasimobile.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Handed back as the scan result of a QR code; the web test checks that the server then stores
     * it among the devices.
     */
    private static final String WEB = "f0e1d2c3b4a5968778695a4b3c2d1e0f";
    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private AppServer server;

    @Before
    public void setUp() {
        server = AppServer.start();
        Screens.grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int devices() throws Exception {
        // The count of confirmed devices in the server's state: two in the seed, three after one
        // add.
        return server.state.getJSONArray("devices").length();
    }

    @Test
    public void confirmDeviceShowsCopiesSendsSavesAndConfirmsByMobileInTwoSteps() throws Exception {
        NumberDevice screen = Screens.fromDrawer(server, "تأكيد الجهاز", NumberDevice.class);
        // The screen shows this device's id, and the copy button puts the same id on the
        // clipboard.
        assertEquals(Screens.DEVICE_ID, ((TextView) screen.findViewById(R.id.txtdevicenumber)).getText().toString());
        Screens.click(screen, "نسخ رقم الجهاز");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Screens.DEVICE_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast());
        Screens.click(screen, "ارسال رقم الجهاز للادارة");
        // The send button starts a chooser; the SENDTO intent it wraps is in EXTRA_INTENT, and its
        // text carries the device id and account 7.
        Intent sms = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains("رقم جهازي: " + Screens.DEVICE_ID + "\nرقم حسابي: 7"));

        // The direct path: a typed device number is confirmed by one save, and the field is
        // cleared afterwards.
        Screens.type(screen, R.id.devicenum, "55aa66bb77");
        Screens.click(screen, "حفظ");
        Screens.idleUntil(() -> Screens.alert().equals("تم تأكيد الجهاز بنجاح"));
        assertEquals("", ((TextView) screen.findViewById(R.id.devicenum)).getText().toString());

        // The mobile path takes two steps: ask for a code, which reveals the confirm row, then
        // send that code back.
        Screens.type(screen, R.id.devicenumt, "868000000000001");
        Screens.type(screen, R.id.mobile, "777000111");
        Screens.click(screen, "طلب رمز التأكيد");
        Screens.idleUntil(() -> screen.findViewById(R.id.lineconfirm).getVisibility() == View.VISIBLE);
        assertEquals("تم ارسال الرمز السري الى رقم الموبايل 777000111", Screens.alert());
        // The code is read from the server's first device request, as the user would receive it.
        Screens.type(screen, R.id.passcode, server.state.getJSONArray("deviceRequests").getJSONObject(0).getString("passcode"));
        Screens.click(screen, "تأكيد");
        Screens.idleUntil(() -> server.state.getJSONArray("devices").toString().contains("868000000000001"));
        // Once the device is stored, the passcode field is emptied.
        Screens.idleUntil(() -> ((TextView) screen.findViewById(R.id.passcode)).getText().length() == 0);
    }

    @Test
    public void confirmDeviceChecksFieldsAndShowsTheServerRefusals() throws Exception {
        Screens.logIn(server);
        NumberDevice screen = Robolectric.buildActivity(NumberDevice.class).setup().get();
        // Field checks run before any request: the device number first, then a nine-digit mobile
        // ("77700011" has eight).
        Screens.click(screen, "طلب رمز التأكيد");
        assertEquals("من فضلك اكتب رقم الجهاز", Screens.alert());
        Screens.type(screen, R.id.devicenumt, "868000000000001");
        Screens.type(screen, R.id.mobile, "77700011");
        Screens.click(screen, "طلب رمز التأكيد");
        assertEquals("رقم الموبايل يجب ان يكون تسعة ارقام", Screens.alert());
        Screens.type(screen, R.id.mobile, "777999999");
        Screens.click(screen, "طلب رمز التأكيد");
        // A well-formed mobile that the server does not know is refused with the server's text.
        Screens.idleUntil(() -> Screens.alert().equals("رقم الموبايل غير مسجل لدينا"));

        Screens.type(screen, R.id.mobile, "777000111");
        Screens.click(screen, "طلب رمز التأكيد");
        Screens.idleUntil(() -> screen.findViewById(R.id.lineconfirm).getVisibility() == View.VISIBLE);
        // A wrong code gets a toast and adds no device, so the count stays at the seeded two.
        Screens.type(screen, R.id.passcode, "000000");
        Screens.click(screen, "تأكيد");
        Screens.idleUntil(() -> "الرمز السري غير صحيح".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, devices());
    }

    @Test
    public void myDevicesFromSettingsListsAddsAndDeletesAfterTheConfirm() throws Exception {
        Screens.logIn(server);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((View) Screens.withText(settings.getWindow().getDecorView(), "الاجهزة المؤكدة").getParent()).performClick();
        // The settings click only records an intent; the test builds the device list screen from
        // that intent.
        MyDevicesActvity screen = Robolectric.buildActivity(MyDevicesActvity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Both seeded devices are listed with their types, one app and one web.
        Screens.idleUntil(() -> Screens.visibleTexts(screen).contains("الرقم: a1b2c3d4e5f60718 النوع: تطبيق"));
        assertTrue(Screens.visibleTexts(screen).contains("الرقم: 0123456789abcdef0123456789abcdef النوع: ويب"));

        Screens.type(screen, R.id.dvnum, "99887766");
        Screens.click(screen, "اضافة");
        // The new device appears in the list and the server's count goes from two to three.
        Screens.idleUntil(() -> Screens.visibleTexts(screen).contains("الرقم: 99887766\n"));
        assertEquals("تم تأكيد الجهاز بنجاح", Screens.alert());
        assertEquals(3, devices());

        View row = (View) Screens.withText(screen.getWindow().getDecorView(), "الرقم: a1b2c3d4e5f60718 النوع: تطبيق").getParent();
        // Delete asks first; only the positive button of the confirm sends the request.
        row.findViewById(R.id.btndelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> !Screens.visibleTexts(screen).contains("a1b2c3d4e5f60718"));
        assertEquals(2, devices());
        assertEquals("تم حذف رقم الجهاز", Screens.alert());
    }

    @Test
    public void myDevicesRefusesShortAndKnownNumbers() throws Exception {
        Screens.logIn(server);
        MyDevicesActvity screen = Robolectric.buildActivity(MyDevicesActvity.class).setup().get();
        Screens.idleUntil(() -> Screens.visibleTexts(screen).contains("a1b2c3d4e5f60718"));
        // "1234" is refused on the screen, while a number already confirmed gets the server's
        // refusal; neither adds a device.
        Screens.type(screen, R.id.dvnum, "1234");
        Screens.click(screen, "اضافة");
        assertEquals("اكتب رقم الجهاز من فضلك", Screens.alert());
        Screens.type(screen, R.id.dvnum, "a1b2c3d4e5f60718");
        Screens.click(screen, "اضافة");
        Screens.idleUntil(() -> Screens.alert().equals("رقم الجهاز مؤكد مسبقاً"));
        assertEquals(2, devices());
    }

    /** Installs zxing's Barcode Scanner app, which IntentIntegrator asks for a scan. */
    private static void installScanner() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the scanner activity for the SCAN intent with the default category, so the
        // scan request resolves and is started for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);
    }

    @Test
    public void webAccessFromDrawerScansTheCodeAndConfirmsTheWebSession() throws Exception {
        installScanner();
        WebAccessActivity screen = Screens.fromDrawer(server, "الدخول عبر الويب", WebAccessActivity.class);
        // Opening web access starts the scan at once; the test answers it with a QR result that
        // carries WEB.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", WEB).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        Screens.idleUntil(() -> Screens.alert().equals("تم تأكيد الجهاز بنجاح يمكنك الان الدخول لحسابك عبر رابط الويب المؤكد"));
        assertTrue(server.state.getJSONArray("devices").toString().contains(WEB));
    }

    @Test
    public void settingsScanWaitsForTheCameraPermissionAndIgnoresACancelledScan() throws Exception {
        installScanner();
        // With the camera denied, the first tap shows the permissions alert and asks for them
        // instead of scanning.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Screens.logIn(server);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = (View) Screens.withText(screen.getWindow().getDecorView(), "الدخول عبر الويب (قراءة الباركود)").getParent();
        row.performClick();
        assertTrue(Screens.alert().startsWith("اذونات"));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // Once the permission is granted, the same tap starts the scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        row.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // A cancelled scan sends nothing, so lastMethod stays empty.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        Screens.idleUntil(() -> true);
        assertEquals("", server.lastMethod);
    }
}
