package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.server.AppServer;

/** SadadActivity (payments), and PaidActivity and AdslActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SadadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private JSONObject account;
    private SadadActivity a;

    @Before
    public void setUp() {
        server = AppServer.start();
        Screens.grantPermissions();
        // A device has an ANDROID_ID (the app's device number falls back to it); Robolectric's is unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4086");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() throws Exception {
        account = Screens.logIn(server);
        a = Robolectric.buildActivity(SadadActivity.class).setup().get();
        Screens.idleUntil(() -> text(R.id.txtbalance).equals("الرصيد المتاح: 50000"));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void type(int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** The child of the group whose tag starts with tag (a selected one has "_selected" added). */
    private View tagged(int group, String tag) {
        ViewGroup g = (ViewGroup) a.findViewById(group);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (String.valueOf(g.getChildAt(i).getTag()).startsWith(tag)) {
                return g.getChildAt(i);
            }
        }
        throw new AssertionError("no " + tag);
    }

    /** Taps an operator, then a sub-type (or none). */
    private void pick(String operator, String sub) {
        tagged(R.id.linfbtns, operator).performClick();
        if (sub != null) {
            tagged(R.id.linsecond, sub).performClick();
        }
    }

    /** A button of a row of buttons inside a panel, as the layout orders them. */
    private View child(int panel, int... path) {
        View v = a.findViewById(panel);
        for (int i : path) {
            v = ((ViewGroup) v).getChildAt(i);
        }
        return v;
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private View popup(int id) {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private String popupText(int id) {
        return ((TextView) popup(id)).getText().toString();
    }

    /** Taps a pay button, OKs the confirm popup and waits for the server's answer. */
    private String pay(View button) throws Exception {
        button.performClick();
        popup(R.id.btnok).performClick();
        return reply();
    }

    private String reply() throws Exception {
        Screens.idleUntil(() -> !text(R.id.txtResponsebaga).startsWith("جاري"));
        return text(R.id.txtResponsebaga);
    }

    private int tiles(int count) throws Exception {
        GridLayout grid = (GridLayout) a.findViewById(R.id.linunits);
        Screens.idleUntil(() -> grid.getChildCount() == count);
        return count;
    }

    private void chooseOffer(int position) {
        Spinner spinner = (Spinner) a.findViewById(R.id.listOffers);
        spinner.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks Yemen Mobile by hand, types the number and queries it (loads its packages). */
    private void queryYem(String number) throws Exception {
        pick("yem", null);
        type(R.id.numbertel, number);
        a.findViewById(R.id.mbtnquery).performClick();
        Screens.idleUntil(() -> text(R.id.txtStatusMobile).contains(number));
    }

    private static void assertStarts(String prefix, String actual) {
        assertTrue(actual, actual.startsWith(prefix));
    }

    private int operations() {
        JSONArray ops = server.state.optJSONArray("operations");
        return ops == null ? 0 : ops.length();
    }

    private JSONObject line(String mobile) throws Exception {
        JSONArray lines = server.state.getJSONArray("sadad_lines");
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getString("mobile").equals(mobile)) {
                return lines.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void opensLoginWithoutSessionAndShowsBalanceWithOne() throws Exception {
        SadadActivity out = Robolectric.buildActivity(SadadActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertTrue(out.isFinishing());

        open();
        assertEquals("getBalance", server.lastMethod);
    }

    @Test
    public void detectsOperatorFromPrefixAndByHand() throws Exception {
        open();
        type(R.id.numbertel, "73");
        assertEquals("ام تي ان", text(R.id.txtsrvcname));
        assertFalse(shown(R.id.linfbtns));
        type(R.id.numbertel, "01");
        assertEquals("والانترنت الارضي", text(R.id.txtsrvcname));
        type(R.id.numbertel, "0");
        assertTrue(shown(R.id.linfbtns));
        assertFalse(shown(R.id.linsecond));

        type(R.id.numbertel, "");
        pick("mtn", null);
        type(R.id.numbertel, "771234567");
        assertEquals("ام تي ان", text(R.id.txtsrvcname));
        pick("saba", null);
        assertEquals("سبافون", text(R.id.txtsrvcname));
        assertEquals("", text(R.id.numbertel));
        pick("saba", null);
        assertFalse(shown(R.id.linsecond));
        assertEquals("saba", tagged(R.id.linfbtns, "saba").getTag());
    }

    @Test
    public void picksNumberFromContacts() throws Exception {
        open();
        tagged(R.id.linmobile, "mobileimg").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());

        Uri contact = ContentUris.withAppendedId(Phone.CONTENT_URI, 5);
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(Phone.NUMBER, Contacts.DISPLAY_NAME));
        row.setResults(new Object[][] {{"+967 (77) 123-4567", "أحمد علي"}});
        shadowOf(a.getContentResolver()).setCursor(contact, row);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));

        assertEquals("771234567", text(R.id.numbertel));
        assertEquals("أحمد علي", text(R.id.lblcontactname));
        assertEquals("يمن موبايل", text(R.id.txtsrvcname));
    }

    @Test
    public void subTypesShowTheirPanels() throws Exception {
        open();
        pick("yem", "rasid");
        assertTrue(shown(R.id.linpaid) && shown(R.id.btnbillsms) && !shown(R.id.scrollunits));
        assertEquals("المبلغ", ((EditText) a.findViewById(R.id.amount)).getHint().toString());
        tagged(R.id.linsecond, "fore").performClick();
        assertTrue(shown(R.id.scrollunits) && shown(R.id.btnbillf) && !shown(R.id.linpaid));
        tagged(R.id.linsecond, "offer").performClick();
        assertTrue(shown(R.id.linyem) && shown(R.id.listOffers) && shown(R.id.mbtnquery));
        tagged(R.id.linsecond, "gomla").performClick();
        assertTrue(shown(R.id.linpaid) && !shown(R.id.mbtnquery) && !shown(R.id.linyem));
        assertEquals("الكمية", ((EditText) a.findViewById(R.id.amount)).getHint().toString());

        pick("mtn", null);
        assertEquals(View.GONE, tagged(R.id.linsecond, "rasid").getVisibility());
        pick("why", null);
        assertEquals(View.GONE, tagged(R.id.linsecond, "offer").getVisibility());
    }

    @Test
    public void loadsCachesAndSelectsUnitTiles() throws Exception {
        open();
        String[][] cases = {{"yem", "2", "getmobile"}, {"mtn", "1", "getmtn"}, {"saba", "1", "getsaba"},
                {"why", "1", "getwhy"}};
        for (String[] c : cases) {
            pick(c[0], "fore");
            tiles(Integer.parseInt(c[1]));
        }
        pick("adsl", "rasid");
        tiles(2);
        assertTrue(shown(R.id.scrollunits) && shown(R.id.linpaid));
        GridLayout grid = (GridLayout) a.findViewById(R.id.linunits);
        assertEquals("باقة 4 ميجا\n5500YER", ((TextView) grid.getChildAt(1)).getText().toString());
        grid.getChildAt(1).performClick();
        assertEquals("5500", text(R.id.amount));
        assertTrue(grid.getChildAt(1).getTag().toString().endsWith("_selected"));

        DbHelper db = new DbHelper(app);
        for (String table : new String[] {"getmobile", "getmtn", "getsaba", "getwhy", "getadslwliner"}) {
            assertTrue(table, db.countRows(table) > 0);
        }
    }

    @Test
    public void packagesInSpinnerAndDialogSetPriceAndFilterByType() throws Exception {
        open();
        pick("yem", "offer");
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", alert());
        Spinner spinner = (Spinner) a.findViewById(R.id.listOffers);
        Screens.idleUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 4);
        chooseOffer(2);
        assertEquals("3000.0", text(R.id.amount));
        assertEquals("سيتم تسديد الرقم بملغ:3000.0. يمكنك تعديل المبلغ!", text(R.id.txtnoteprice));

        pick("saba", "offer");
        Screens.idleUntil(() -> spinner.getAdapter().getCount() == 3 && shown(R.id.seltype));
        a.findViewById(R.id.rdtypepost).performClick();
        assertEquals(View.GONE, spinner.getAdapter().getView(1, null, spinner).getVisibility());
        assertEquals(View.VISIBLE, spinner.getAdapter().getView(2, null, spinner).getVisibility());

        pick("mtn", "offer");
        Screens.idleUntil(() -> shown(R.id.seltype));
        child(R.id.linmtnoffer, 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.linoffers).findViewWithTag("cmvs").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.linmtnoffer)).getChildCount());
        a.findViewById(R.id.rdtypepost).performClick();
        child(R.id.linmtnoffer, 1).performClick();
        ViewGroup rows = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.linoffers)).getChildAt(0);
        // header, then radio and row per offer: the prepaid row is hidden, the postpaid one shown
        assertEquals(View.GONE, rows.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(4).getVisibility());
    }

    @Test
    public void queriesYemLineAdslAndSabaNumbers() throws Exception {
        open();
        queryYem("771234567");
        assertTrue(text(R.id.txtStatusMobile).contains("دفع مسبق"));
        ViewGroup cards = (ViewGroup) a.findViewById(R.id.listQueryBagat);
        assertEquals(2, cards.getChildCount());
        assertTrue(Screens.visibleTexts(a).contains("تاريخ الاشتراك:2024-01-01 08:00:00"));
        type(R.id.numbertel, "7712");
        a.findViewById(R.id.mbtnquery).performClick();
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", alert());

        String[][] lines = {{"line", "01234567", "3500"}, {"adsl", "01765432", "6000"}};
        for (String[] l : lines) {
            pick(l[0], null);
            type(R.id.numbertel, "");
            a.findViewById(R.id.mbtnquery).performClick();
            assertEquals("اكتب رقم الهاتف من فضلك!", alert());
            type(R.id.numbertel, l[1]);
            a.findViewById(R.id.mbtnquery).performClick();
            assertTrue(reply().contains("المبلغ المستحق: " + l[2]));
            assertEquals(l[2], text(R.id.amount));
            assertEquals(l[0].equals("line") ? "4" : "5", server.lastParams.get("numtype"));
        }

        pick("saba", "rasid");
        type(R.id.numbertel, "712345678");
        a.findViewById(R.id.mbtnquery).performClick();
        assertEquals("من فضلك اختر النوع.", alert());
        a.findViewById(R.id.rdsabarasid).performClick();
        a.findViewById(R.id.mbtnquery).performClick();
        assertEquals("لا يتوفر الاستعلام في هذه الخدمة!", alert());
        a.findViewById(R.id.rdsababill).performClick();
        a.findViewById(R.id.mbtnquery).performClick();
        assertTrue(reply().contains("المبلغ المستحق: 2500"));
    }

    @Test
    public void cancelsRenewsAndActivatesYemPackages() throws Exception {
        open();
        queryYem("771234567");
        ViewGroup cards = (ViewGroup) a.findViewById(R.id.listQueryBagat);
        ((ViewGroup) ((ViewGroup) cards.getChildAt(0)).getChildAt(2)).getChildAt(0).performClick();
        assertEquals("تم الغاء مزايا الشهرية. ", reply());
        assertEquals("Remove", server.lastParams.get("action"));
        ((ViewGroup) ((ViewGroup) cards.getChildAt(1)).getChildAt(2)).getChildAt(1).performClick();
        assertEquals("تم تجديد نت 1 جيجا. ", reply());
        JSONArray offers = line("771234567").getJSONArray("offers");
        assertEquals(1, offers.length());
        assertFalse(offers.getJSONObject(0).getString("offerEndDate").startsWith("2024"));

        chooseOffer(1);
        child(R.id.linyem, 4, 1).performClick();
        assertEquals("تم تفعيل مزايا الشهرية للرقم 771234567. ", reply());
        assertEquals(2, line("771234567").getJSONArray("offers").length());
    }

    @Test
    public void paysYemPackageAfterConfirmWithSavedPriceFactor() throws Exception {
        ApiUtil.saveServerSettings(new JSONObject().put("yem_price", "0.98"), app);
        open();
        queryYem("771234567");
        child(R.id.linyem, 4, 0).performClick();
        assertEquals("من فضلك اختر الباقة المطلوبة", text(R.id.txtResponsebaga));
        chooseOffer(2);
        child(R.id.linyem, 4, 0).performClick();
        assertEquals("نت 1 جيجا", popupText(R.id.item));
        assertEquals("0.98 %", popupText(R.id.prcnt));
        assertEquals("2940.0 ريال يمني", popupText(R.id.paid));
        popup(R.id.btnok).performClick();
        assertStarts(". تم تسديد نت 1 جيجا للرقم 771234567", reply());
        assertEquals("الرصيد المتاح: 47000", text(R.id.txtbalance));
        assertEquals("", text(R.id.amount));
        assertEquals("47000", account.getString("balance"));
        assertEquals("yem/offer", server.state.getJSONArray("operations").getJSONObject(0).getString("opitem_typeoperation"));
    }

    @Test
    public void paysCreditBulkLineAdslAndSabaAfterConfirm() throws Exception {
        open();
        View payButton = child(R.id.linpaid, 2);
        type(R.id.numbertel, "771234567");
        tagged(R.id.linsecond, "rasid").performClick();
        type(R.id.amount, "1000");
        assertStarts("تم تسديد 1000 ريال للرقم 771234567", pay(payButton));
        tagged(R.id.linsecond, "gomla").performClick();
        type(R.id.amount, "5000");
        assertStarts("تم تقديم طلب جملة yem للرقم 771234567", pay(payButton));

        type(R.id.numbertel, ""); // shows the operator row again
        pick("line", "rasid");
        type(R.id.numbertel, "01234567");
        type(R.id.amount, "1500");
        assertStarts("تم تسديد 1500 ريال للرقم 01234567", pay(payButton));
        assertEquals("2000", line("01234567").getString("due"));
        pick("adsl", "rasid");
        tiles(2);
        type(R.id.numbertel, "01765432");
        type(R.id.amount, "6000");
        assertStarts("تم تسديد 6000 ريال للرقم 01765432", pay(a.findViewById(R.id.btnbillf)));

        pick("saba", "rasid");
        type(R.id.numbertel, "712345678");
        a.findViewById(R.id.rdsababill).performClick();
        type(R.id.amount, "1");
        assertStarts("تم تسديد 2500 ريال للرقم 712345678", pay(payButton));
        assertEquals("0", line("712345678").getString("due"));
        a.findViewById(R.id.rdsabarasid).performClick();
        type(R.id.amount, "400");
        assertStarts("تم تقديم طلب رصيد saba", pay(payButton));

        assertEquals("الرصيد المتاح: 33600", text(R.id.txtbalance));
        assertEquals(6, operations());
    }

    @Test
    public void buysSelectedUnitAndPackageThroughServer() throws Exception {
        open();
        pick("yem", "fore");
        type(R.id.numbertel, "771234567");
        tiles(2);
        a.findViewById(R.id.btnbillf).performClick();
        assertEquals("من فضلك اختر الفئة", alert());
        ((GridLayout) a.findViewById(R.id.linunits)).getChildAt(0).performClick();
        a.findViewById(R.id.btnbillf).performClick();
        assertEquals("120 ريال يمني", popupText(R.id.amount));
        popup(R.id.btnok).performClick();
        assertStarts("تم تقديم طلب 100 وحدة للرقم 771234567", reply());
        assertEquals("1", server.lastParams.get("unit_id"));

        pick("mtn", "offer");
        type(R.id.numbertel, "731234567");
        Screens.idleUntil(() -> shown(R.id.seltype));
        child(R.id.linmtnoffer, 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.linoffers).findViewWithTag("cmvs").performClick();
        assertStarts("تم تقديم طلب نت 1 جيجا دفع مسبق", pay(a.findViewById(R.id.btnbillf)));
        assertEquals("الرصيد المتاح: 48380", text(R.id.txtbalance));
    }

    @Test
    public void paysBySmsToSettingsReceiverOrToastsWithoutSmsApp() throws Exception {
        ApiUtil.saveServerSettings(new JSONObject().put("sms_rcvr", "777000999"), app);
        open();
        type(R.id.numbertel, "771234567");
        tagged(R.id.linsecond, "rasid").performClick();
        type(R.id.amount, "500");
        a.findViewById(R.id.btnbillsms).performClick();
        popup(R.id.btnok).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:777000999", sms.getDataString());
        String[] f = sms.getStringExtra("sms_body").split("@", -1);
        assertEquals(Arrays.asList("##", ApiUtil.md5(f[2] + "tk7" + "771234567"), f[2], "771234567", "500", "", "Y", "N"),
                Arrays.asList(f));

        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.btnbillsms).performClick();
        popup(R.id.btnok).performClick();
        assertEquals("لا يوجد تطبيق افتراضي للرسايل في جهازك!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksLoanTogglesItsAmountAndPreviewsTax() throws Exception {
        open();
        queryYem("771234567");
        chooseOffer(1);
        assertEquals("1200.0", text(R.id.amount));
        child(R.id.linyem, 2, 1).performClick();
        Screens.idleUntil(() -> text(R.id.amount).equals("1320.0"));
        View loan = a.findViewById(R.id.checksolfa);
        loan.performClick();
        assertEquals("1200.0", text(R.id.amount));
        loan.performClick();
        assertEquals("سيتم تسديد الرقم بملغ:1320.0. يمكنك تعديل المبلغ!", text(R.id.txtnoteprice));

        tagged(R.id.linsecond, "rasid").performClick();
        type(R.id.amount, "1000");
        assertTrue(shown(R.id.infoprcnt));
        assertEquals("المبلغ بعد خصم الضريبة الحكومية: 851.10 ريال", text(R.id.infoprcnt));
    }

    @Test
    public void refreshReloadsTheListFromServerAndBellOpensNotes() throws Exception {
        open();
        pick("yem", "fore");
        tiles(2);
        server.state.getJSONObject("sadad_units").getJSONArray("yem").remove(1);
        pick("mtn", "fore");
        tiles(1);
        pick("yem", "fore");
        tiles(2);
        ViewGroup bar = (ViewGroup) a.getActionBar().getCustomView();
        bar.getChildAt(2).performClick();
        tiles(1);
        assertEquals("1", server.lastParams.get("isserver"));

        bar.getChildAt(0).performClick();
        assertEquals(NotesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidAndAdslActivitiesOpenWithTheirServiceChosen() throws Exception {
        Screens.logIn(server);
        HashMap<String, String> group = new HashMap<>();
        group.put("id", "5");
        group.put("group_name", "الشرائح");
        group.put("group_ids", "153");
        group.put("group_network", "sim");
        new DbHelper(app).saveTable("getgroups", new java.util.ArrayList<>(Arrays.asList(group)));
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        Screens.idleUntil(() -> groups.groupsList.getAdapter() != null);
        String[] labels = {"يمن موبايل", "والانترنت الارضي"};
        for (int row = 0; row < 2; row++) {
            shadowOf(groups.groupsList).performItemClick(row);
            Intent next = shadowOf(groups).getNextStartedActivity();
            a = (SadadActivity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            assertEquals(row == 0 ? PaidActivity.class : AdslActivity.class, a.getClass());
            assertEquals(labels[row], text(R.id.txtsrvcname));
            assertTrue(shown(R.id.linsecond));
        }

        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.linitems)).getChildAt(1).performClick();
        String started = "";
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            started += i.getComponent().getClassName() + " ";
        }
        assertTrue(started, started.contains(AdslActivity.class.getName()));
    }

    @Test
    public void paymentChecksStopBadNumbersAmountsAndMissingTypes() throws Exception {
        open();
        View payButton = child(R.id.linpaid, 2);
        type(R.id.numbertel, "771234567");
        tagged(R.id.linsecond, "rasid").performClick();
        type(R.id.amount, "0");
        payButton.performClick();
        assertEquals("المبلغ غير صحيح", text(R.id.txtResponsebaga));
        tagged(R.id.linsecond, "gomla").performClick();
        payButton.performClick();
        assertEquals("من فضلك اكتب الكمية !", alert());
        type(R.id.numbertel, "");
        pick("mtn", "gomla");
        type(R.id.numbertel, "7312345");
        type(R.id.amount, "100");
        payButton.performClick();
        assertEquals("رقم التلفون غير صحيح", alert());

        pick("line", "rasid");
        type(R.id.numbertel, "01234567");
        payButton.performClick();
        assertEquals("من فضلك اكتب المبلغ !", alert());
        pick("saba", "rasid");
        type(R.id.numbertel, "712345678");
        type(R.id.amount, "100");
        payButton.performClick();
        assertEquals("من فضلك اختر النوع", alert());
        a.findViewById(R.id.btnbillsms).performClick();
        assertEquals("اختر النوع من فضلك", alert());
        assertEquals(0, operations());
    }

    @Test
    public void serverRefusesShortBalanceUnknownLinesAndNoSession() throws Exception {
        open();
        account.put("balance", "100");
        pick("line", "rasid");
        type(R.id.numbertel, "01999999");
        a.findViewById(R.id.mbtnquery).performClick();
        assertEquals("الرقم غير موجود", reply());
        type(R.id.numbertel, "01234567");
        type(R.id.amount, "500");
        assertEquals("رصيدك غير كاف", pay(child(R.id.linpaid, 2)));
        assertEquals("error:رصيدك غير كاف", ShadowToast.getTextOfLatestToast());
        assertEquals("3500", line("01234567").getString("due"));

        account.put("session", "");
        type(R.id.amount, "50");
        assertEquals("انتهت الجلسة، سجل الدخول من جديد", pay(child(R.id.linpaid, 2)));
        assertEquals(0, operations());
    }
}
