/*
 * Drives the payment screen, its PaidActivity and AdslActivity subclasses, and the groups and home
 * screens that open them, with Robolectric against an in-process test server whose JSON state each
 * test seeds, mutates and reads back. Each test logs in through Screens, builds the activity and
 * waits for the balance label. It then works the screen by tag, id or child position and checks
 * labels, alerts, popups and the server's recorded state. Server replies arrive on real threads,
 * so every check that follows a request goes through Screens.idleUntil.
 */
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
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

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

/** SadadActivity (payments), PaidActivity and AdslActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SadadActivityTest {

    /**
     * The application whose shadow exposes popups and activity checks, and whose DbHelper cache
     * the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh server for each test, built in setUp and stopped in tearDown, so operations and dues
     * never carry over.
     */
    private AppServer server;
    /**
     * The same JSONObject that sits in server.state, so putting a balance or session on it changes
     * what the server answers next.
     */
    private JSONObject account;
    /**
     * The screen under test; a test can swap it for a subclass instance.
     */
    private SadadActivity a;

    /**
     * The phone needs its ANDROID_ID before any request builds its device id.
     */
    @Before
    public void setUp() {
        server = AppServer.start();
        Screens.grantPermissions();
    }

    /**
     * Without stopping, the server started for this test would outlive it.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs in before the build: with no stored session the activity sends the user to login and
     * finishes. The seeded account's balance, 50000, arrives by request, so the label is polled
     * until it shows it.
     */
    private void open() throws Exception {
        account = Screens.logIn(server);
        a = Robolectric.buildActivity(SadadActivity.class).setup().get();
        // Every balance check later is relative to this 50000.
        Screens.idleUntil(() -> text(R.id.txtbalance).equals("الرصيد المتاح: 50000"));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void number(String value) {
        ((EditText) a.findViewById(R.id.numbertel)).setText(value);
    }

    private void amount(String value) {
        ((EditText) a.findViewById(R.id.amount)).setText(value);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /** The child of the group whose tag starts with tag (a selected one has "_selected" added). */
    private View tagged(int group, String tag) {
        ViewGroup g = (ViewGroup) a.findViewById(group);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (String.valueOf(g.getChildAt(i).getTag()).startsWith(tag)) {
                return g.getChildAt(i);
            }
        }
        // Failing here names the missing tag instead of giving a bare null dereference later.
        throw new AssertionError("no " + tag);
    }

    private void sub(String tag) {
        tagged(R.id.linsecond, tag).performClick();
    }

    /**
     * A null subType only chooses the operator, leaving the sub-type row as the operator left it.
     */
    private void pick(String operator, String subType) {
        tagged(R.id.linfbtns, operator).performClick();
        if (subType != null) {
            sub(subType);
        }
    }

    /** A view inside a panel, by child positions (buttons the code finds by no id). */
    private View child(int panel, int... path) {
        View v = a.findViewById(panel);
        for (int i : path) {
            v = ((ViewGroup) v).getChildAt(i);
        }
        return v;
    }

    /**
     * Reads the newest alert only, so each check must follow the action that raised it.
     */
    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Confirm dialogs are popup windows, not alerts, so their views are looked up in the
     * application's latest popup.
     */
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

    /**
     * The response label holds an in-progress text while a request is out, so the wait ends on any
     * other text, whether success or refusal.
     */
    private String reply() throws Exception {
        Screens.idleUntil(() -> !text(R.id.txtResponsebaga).startsWith("جاري"));
        return text(R.id.txtResponsebaga);
    }

    /**
     * Waits on the tile count, because tiles for a service load by request and replace the old
     * ones.
     */
    private void tiles(int count) throws Exception {
        Screens.idleUntil(() -> ((ViewGroup) a.findViewById(R.id.linunits)).getChildCount() == count);
    }

    /**
     * The spinner's selection callback runs on the main looper, so it is idled for the amount
     * field to update before the check.
     */
    private void chooseOffer(int position) {
        ((Spinner) a.findViewById(R.id.listOffers)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Yemen Mobile by hand, types the number and queries it (loads its packages). */
    private void queryYem(String mobile) throws Exception {
        pick("yem", null);
        number(mobile);
        click(R.id.mbtnquery);
        // The status line names the queried number once its reply has been shown.
        Screens.idleUntil(() -> text(R.id.txtStatusMobile).contains(mobile));
    }

    /** A seeded line: 0 Yemen Mobile 771234567, 1 fixed 01234567, 2 ADSL 01765432, 3 Saba 712345678. */
    private JSONObject line(int i) throws Exception {
        return server.state.getJSONArray("sadad_lines").getJSONObject(i);
    }

    /**
     * The list is created on the first operation, so a missing key counts as none done.
     */
    private int operations() {
        return server.state.has("operations") ? server.state.optJSONArray("operations").length() : 0;
    }

    @Test
    public void opensLoginWithoutSessionAndShowsBalanceWithOne() throws Exception {
        SadadActivity out = Robolectric.buildActivity(SadadActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertTrue(out.isFinishing());

        open();
        // After login, the balance label is filled from a getBalance call.
        assertEquals("getBalance", server.lastMethod);
    }

    @Test
    public void detectsOperatorFromPrefixAndByHand() throws Exception {
        open();
        // Two digits are enough to name an operator, and the operator row then hides.
        number("73");
        assertEquals("ام تي ان", text(R.id.txtsrvcname));
        assertFalse(shown(R.id.linfbtns));
        number("01");
        assertEquals("والانترنت الارضي", text(R.id.txtsrvcname));
        // A lone "0" picks no service yet, so the operator row shows, with no sub-type row.
        number("0");
        assertTrue(shown(R.id.linfbtns));
        assertFalse(shown(R.id.linsecond));

        number("");
        pick("mtn", null);
        number("771234567");
        assertEquals("ام تي ان", text(R.id.txtsrvcname));
        // Choosing an operator that does not match the typed number clears the number.
        pick("saba", null);
        assertEquals("سبافون", text(R.id.txtsrvcname));
        assertEquals("", text(R.id.numbertel));
        // Tapping the chosen operator a second time leaves the sub-type row hidden.
        pick("saba", null);
        assertFalse(shown(R.id.linsecond));

        pick("mtn", null);
        number("731234567");
        pick("mtn", null);
        // The chosen operator is marked by its tag gaining "_selected".
        pick("saba", null); // chosen by hand while an MTN number is typed: the number goes, Saba stays chosen
        assertEquals("", text(R.id.numbertel));
        assertTrue(tagged(R.id.linfbtns, "saba").getTag().toString().endsWith("_selected"));
    }

    @Test
    public void picksNumberFromContacts() throws Exception {
        open();
        // The contact picker asks for phone rows, not whole contacts.
        tagged(R.id.linmobile, "mobileimg").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Phone.CONTENT_URI, pick.getData());

        Uri contact = ContentUris.withAppendedId(Phone.CONTENT_URI, 5);
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(Phone.NUMBER, Contacts.DISPLAY_NAME));
        // A formatted international number, to check that the screen keeps just the local digits.
        row.setResults(new Object[][] {{"+967 (77) 123-4567", "أحمد علي"}});
        shadowOf(a.getContentResolver()).setCursor(contact, row);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));

        // "+967 (77) 123-4567" loses its country code and punctuation and becomes 771234567, and
        // the 77 prefix then names Yemen Mobile.
        assertEquals("771234567", text(R.id.numbertel));
        assertEquals("أحمد علي", text(R.id.lblcontactname));
        assertEquals("يمن موبايل", text(R.id.txtsrvcname));
    }

    @Test
    public void subTypesShowTheirPanels() throws Exception {
        open();
        // Each sub-type swaps the panels. Credit and bulk share linpaid but differ in the amount
        // hint; units use the tile scroll; offers use the Yemen package panel with its query
        // button.
        pick("yem", "rasid");
        assertTrue(shown(R.id.linpaid) && shown(R.id.btnbillsms) && !shown(R.id.scrollunits));
        assertEquals("المبلغ", ((EditText) a.findViewById(R.id.amount)).getHint());
        sub("fore");
        assertTrue(shown(R.id.scrollunits) && shown(R.id.btnbillf) && !shown(R.id.linpaid));
        sub("offer");
        assertTrue(shown(R.id.linyem) && shown(R.id.listOffers) && shown(R.id.mbtnquery));
        sub("gomla");
        assertTrue(shown(R.id.linpaid) && !shown(R.id.mbtnquery) && !shown(R.id.linyem));
        assertEquals("الكمية", ((EditText) a.findViewById(R.id.amount)).getHint());

        // Sub-types an operator does not offer are hidden in the second row, not removed.
        pick("mtn", null);
        assertEquals(View.GONE, tagged(R.id.linsecond, "rasid").getVisibility());
        pick("why", null);
        assertEquals(View.GONE, tagged(R.id.linsecond, "offer").getVisibility());
    }

    @Test
    public void loadsCachesAndSelectsUnitTiles() throws Exception {
        open();
        // Yemen Mobile's seed has two unit tiles, the other three one each.
        for (String op : new String[] {"yem", "mtn", "saba", "why"}) {
            pick(op, "fore");
            tiles(op.equals("yem") ? 2 : 1);
        }
        // For ADSL the credit sub-type shows both tiles and the amount panel together.
        pick("adsl", "rasid");
        tiles(2);
        assertTrue(shown(R.id.scrollunits) && shown(R.id.linpaid));
        View tile = child(R.id.linunits, 1);
        // A tile's text is its name, a newline, then its price with "YER".
        assertEquals("باقة 4 ميجا\n5500YER", ((TextView) tile).getText().toString());
        // Tapping a tile copies its price into the amount field and tags it as selected.
        tile.performClick();
        assertEquals("5500", text(R.id.amount));
        assertTrue(tile.getTag().toString().endsWith("_selected"));

        // Each service's list is also stored in its own cache table, and all five tables must hold
        // rows.
        DbHelper db = new DbHelper(app);
        for (String table : new String[] {"getmobile", "getmtn", "getsaba", "getwhy", "getadslwliner"}) {
            assertTrue(table, db.countRows(table) > 0);
        }
    }

    @Test
    public void packagesInSpinnerAndDialogSetPriceAndFilterByType() throws Exception {
        open();
        // With no number typed, the package list still loads, though an alert asks for the number.
        pick("yem", "offer");
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", alert());
        Spinner spinner = (Spinner) a.findViewById(R.id.listOffers);
        Screens.idleUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 4);
        // Entry 2 is priced 3000, and the amount field shows it as a double.
        chooseOffer(2);
        assertEquals("3000.0", text(R.id.amount));

        pick("saba", "offer");
        Screens.idleUntil(() -> spinner.getAdapter().getCount() == 3 && shown(R.id.seltype));
        // Choosing postpaid hides prepaid packages in the spinner's row views.
        click(R.id.rdtypepost);
        assertEquals(View.GONE, spinner.getAdapter().getView(1, null, spinner).getVisibility());
        assertEquals(View.VISIBLE, spinner.getAdapter().getView(2, null, spinner).getVisibility());

        pick("mtn", "offer");
        Screens.idleUntil(() -> shown(R.id.seltype));
        // MTN packages are chosen from a dialog opened by the panel's second child; tapping a row
        // closes the dialog and adds a child to the panel.
        child(R.id.linmtnoffer, 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.linoffers).findViewWithTag("cmvs").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.linmtnoffer)).getChildCount());
        click(R.id.rdtypepost);
        child(R.id.linmtnoffer, 1).performClick();
        ViewGroup rows = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.linoffers)).getChildAt(0);
        // header, then radio and row per offer: the prepaid row is hidden, the postpaid one shown
        assertEquals(View.GONE, rows.getChildAt(2).getVisibility());
        // The dialog's header makes rows 2 and 4 the first two offers' rows.
        assertEquals(View.VISIBLE, rows.getChildAt(4).getVisibility());
    }

    @Test
    public void queriesYemLineAdslAndSabaNumbers() throws Exception {
        open();
        queryYem("771234567");
        assertTrue(text(R.id.txtStatusMobile).contains("دفع مسبق"));
        // The seeded line holds two packages, one card each; a number with none gives zero cards.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.listQueryBagat)).getChildCount());
        assertTrue(Screens.visibleTexts(a).contains("تاريخ الاشتراك:2024-01-01 08:00:00"));
        number("779999999");
        click(R.id.mbtnquery);
        Screens.idleUntil(() -> text(R.id.txtStatusMobile).contains("779999999"));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.listQueryBagat)).getChildCount());
        // A number shorter than nine digits is refused before any request.
        number("7712");
        click(R.id.mbtnquery);
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", alert());

        // Each entry is service tag, number and seeded due.
        String[][] lines = {{"line", "01234567", "3500"}, {"adsl", "01765432", "6000"}};
        for (String[] l : lines) {
            pick(l[0], null);
            number("");
            click(R.id.mbtnquery);
            assertEquals("اكتب رقم الهاتف من فضلك!", alert());
            number(l[1]);
            click(R.id.mbtnquery);
            assertTrue(reply().contains("المبلغ المستحق: " + l[2]));
            assertEquals(l[2], text(R.id.amount));
            // The query sends numtype 4 for a fixed line and 5 for ADSL.
            assertEquals(l[0].equals("line") ? "4" : "5", server.lastParams.get("numtype"));
        }

        pick("saba", "rasid");
        number("712345678");
        click(R.id.mbtnquery);
        // Saba needs a credit or bill type first, and only the bill type can be queried.
        assertEquals("من فضلك اختر النوع.", alert());
        click(R.id.rdsabarasid);
        click(R.id.mbtnquery);
        assertEquals("لا يتوفر الاستعلام في هذه الخدمة!", alert());
        click(R.id.rdsababill);
        click(R.id.mbtnquery);
        assertTrue(reply().contains("المبلغ المستحق: 2500"));
    }

    @Test
    public void cancelsRenewsAndActivatesYemPackages() throws Exception {
        open();
        queryYem("771234567");
        // A card's buttons sit in its third child: cancel at 0, renew at 1.
        child(R.id.listQueryBagat, 0, 2, 0).performClick(); // card 0's "الغاء"
        assertEquals("تم الغاء مزايا الشهرية. ", reply());
        child(R.id.listQueryBagat, 1, 2, 1).performClick(); // card 1's "تجديد"
        assertEquals("تم تجديد نت 1 جيجا. ", reply());
        JSONArray offers = line(0).getJSONArray("offers");
        assertEquals(1, offers.length());
        // After card 0 is cancelled, one offer is left, and renewing it moved its end date off the
        // seeded year.
        assertFalse(offers.getJSONObject(0).getString("offerEndDate").startsWith("2024"));

        chooseOffer(1);
        // The Yemen panel's fifth child holds pay at 0 and activate at 1.
        child(R.id.linyem, 4, 1).performClick();
        assertEquals("تم تفعيل مزايا الشهرية للرقم 771234567. ", reply());
        // Activation puts a second offer on the line.
        assertEquals(2, line(0).getJSONArray("offers").length());
    }

    @Test
    public void paysYemPackageAfterConfirmWithSavedPriceFactor() throws Exception {
        // the server's settings, saved as the home saves getAds' reply
        ApiUtil.saveServerSettings(server.state.getJSONObject("server_settings").put("yem_price", "0.98"), app);
        open();
        queryYem("771234567");
        // Paying with no package chosen only sets the response text.
        child(R.id.linyem, 4, 0).performClick();
        assertEquals("من فضلك اختر الباقة المطلوبة", text(R.id.txtResponsebaga));
        chooseOffer(2);
        child(R.id.linyem, 4, 0).performClick();
        assertEquals("نت 1 جيجا", popupText(R.id.item));
        assertEquals("0.98 %", popupText(R.id.prcnt));
        // The saved factor scales the package price: 3000 × 0.98 = 2940.0.
        assertEquals("2940.0 ريال يمني", popupText(R.id.paid));
        popup(R.id.btnok).performClick();
        assertTrue(reply().startsWith(". تم تسديد نت 1 جيجا"));
        // 50000 − 2940 = 47060; the amount field is then cleared.
        assertEquals("الرصيد المتاح: 47060", text(R.id.txtbalance));
        assertEquals("", text(R.id.amount));
    }

    @Test
    public void paysCreditBulkLineAdslAndSabaAfterConfirm() throws Exception {
        // Only the Saba bill gets a factor; the other payments here are charged at face value.
        ApiUtil.saveServerSettings(server.state.getJSONObject("server_settings").put("sabapost_price", "0.97"), app);
        open();
        // The credit pay button has no id and sits at the panel's third child.
        View payButton = child(R.id.linpaid, 2);
        number("771234567");
        sub("rasid");
        amount("1000");
        assertTrue(pay(payButton).startsWith("تم تسديد 1000 ريال"));
        sub("gomla");
        amount("5000");
        assertTrue(pay(payButton).startsWith("تم تقديم طلب جملة yem"));

        // Clearing the number shows the operator row, so another operator can be picked.
        number(""); // shows the operator row again
        pick("line", "rasid");
        number("01234567");
        amount("1500");
        assertTrue(pay(payButton).startsWith("تم تسديد 1500 ريال"));
        // The fixed line's due of 3500 drops to 2000 after paying 1500.
        assertEquals("2000", line(1).getString("due"));
        pick("adsl", "rasid");
        tiles(2);
        number("01765432");
        amount("6000");
        // ADSL with tiles shown pays from the tile panel's button.
        assertTrue(pay(a.findViewById(R.id.btnbillf)).startsWith("تم تسديد 6000 ريال"));

        pick("saba", "rasid");
        number("712345678");
        click(R.id.rdsababill);
        amount("2500");
        payButton.performClick();
        assertEquals("0.97 %", popupText(R.id.prcnt));
        popup(R.id.btnok).performClick();
        assertTrue(reply().startsWith("تم تسديد 2500 ريال"));
        // Paying the whole seeded 2500 leaves a due of 0.
        assertEquals("0", line(3).getString("due"));
        click(R.id.rdsabarasid);
        amount("400");
        assertTrue(pay(payButton).startsWith("تم تقديم طلب رصيد saba"));

        // 50000 − (1000 + 5000 + 1500 + 6000 + 2425 + 400) = 33675, where 2425 is 2500 × 0.97.
        assertEquals("الرصيد المتاح: 33675", text(R.id.txtbalance));
        // Six payments, each recorded as one operation.
        assertEquals(6, operations());
    }

    @Test
    public void buysSelectedUnitAndPackageThroughServer() throws Exception {
        open();
        pick("yem", "fore");
        number("771234567");
        tiles(2);
        click(R.id.btnbillf);
        // Buying units needs a chosen tile first.
        assertEquals("من فضلك اختر الفئة", alert());
        child(R.id.linunits, 0).performClick();
        click(R.id.btnbillf);
        assertEquals("120 ريال يمني", popupText(R.id.amount));
        popup(R.id.btnok).performClick();
        assertTrue(reply().startsWith("تم تقديم طلب 100 وحدة"));
        // The request names the tile by unit_id, not by price.
        assertEquals("1", server.lastParams.get("unit_id"));

        pick("mtn", "offer");
        number("731234567");
        Screens.idleUntil(() -> shown(R.id.seltype));
        child(R.id.linmtnoffer, 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.linoffers).findViewWithTag("cmvs").performClick();
        assertTrue(pay(a.findViewById(R.id.btnbillf)).startsWith("تم تقديم طلب نت 1 جيجا"));
        // The balance is 1620 below 50000 after the 120 unit and the MTN package.
        assertEquals("الرصيد المتاح: 48380", text(R.id.txtbalance));

        // Switching operator drops the chosen tile, so the button asks again.
        pick("yem", "fore"); // another operator: nothing is picked until a tile is
        number("771234567");
        tiles(2);
        click(R.id.btnbillf);
        assertEquals("من فضلك اختر الفئة", alert());
    }

    @Test
    public void paysBySmsToSettingsReceiverOrToastsWithoutSmsApp() throws Exception {
        // The SMS receiver number comes from the saved settings.
        ApiUtil.saveServerSettings(new JSONObject().put("sms_rcvr", "777000999"), app);
        open();
        number("771234567");
        sub("rasid");
        amount("500");
        click(R.id.btnbillsms);
        popup(R.id.btnok).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:777000999", sms.getDataString());
        // A limit of −1 keeps empty fields, so the empty sixth field survives the split.
        String[] f = sms.getStringExtra("sms_body").split("@", -1);
        // Field 2 is read back from the body, then the hash is checked as md5 of it, "tk7" and the
        // number.
        assertEquals(Arrays.asList("##", ApiUtil.md5(f[2] + "tk7" + "771234567"), f[2], "771234567", "500", "", "Y", "N"),
                Arrays.asList(f));

        // With activity checks on, an intent with no handling app fails, so the screen falls back
        // to a toast.
        shadowOf(app).checkActivities(true);
        click(R.id.btnbillsms);
        popup(R.id.btnok).performClick();
        assertEquals("لا يوجد تطبيق افتراضي للرسايل في جهازك!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksLoanTogglesItsAmountAndPreviewsTax() throws Exception {
        open();
        queryYem("771234567");
        chooseOffer(1);
        // Package 1 costs 1200.0.
        assertEquals("1200.0", text(R.id.amount));
        child(R.id.linyem, 2, 1).performClick();
        // The loan option raises it to 1320.0, 120 more; the second tap returns it to 1200.0.
        Screens.idleUntil(() -> text(R.id.amount).equals("1320.0"));
        View loan = a.findViewById(R.id.checksolfa);
        loan.performClick();
        assertEquals("1200.0", text(R.id.amount));
        loan.performClick();
        // Turning the loan on again puts the loaned price in the note.
        assertTrue(text(R.id.txtnoteprice).contains(":1320.0."));

        sub("rasid");
        amount("1000");
        // For a typed credit amount, a preview label shows a computed sum that ends the text.
        assertTrue(shown(R.id.infoprcnt));
        assertTrue(text(R.id.infoprcnt).endsWith(": 851.10 ريال"));
    }

    @Test
    public void refreshReloadsTheListFromServerAndBellOpensNotes() throws Exception {
        open();
        pick("yem", "fore");
        tiles(2);
        // Removing a unit on the server does not change the cached list: switching away and back
        // still shows two tiles.
        server.state.getJSONObject("sadad_units").getJSONArray("yem").remove(1);
        pick("mtn", "fore");
        tiles(1);
        pick("yem", "fore");
        tiles(2);
        ViewGroup bar = (ViewGroup) a.getActionBar().getCustomView();
        // The action bar's third view refreshes from the server, sending isserver=1, and the
        // removed tile goes.
        bar.getChildAt(2).performClick();
        tiles(1);
        assertEquals("1", server.lastParams.get("isserver"));

        // The first action bar view opens the notes screen.
        bar.getChildAt(0).performClick();
        assertEquals(NotesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidAndAdslActivitiesOpenWithTheirServiceChosen() throws Exception {
        Screens.logIn(server);
        // the groups list as an earlier load cached it (GroupsActivity reads getgroups from the cache)
        new DbHelper(app).saveTable("getgroups", ApiUtil.jsonToList(new JSONObject(
                "{data:[{id:'5',group_name:'الشرائح',group_ids:'153',group_network:'sim'}]}")));
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        Screens.idleUntil(() -> groups.groupsList.getAdapter() != null);
        String[] labels = {"يمن موبايل", "والانترنت الارضي"};
        for (int row = 0; row < 2; row++) {
            // Rows 0 and 1 start PaidActivity and AdslActivity; both are cast to SadadActivity and
            // open with their service named and the sub-type row shown.
            shadowOf(groups.groupsList).performItemClick(row);
            Intent next = shadowOf(groups).getNextStartedActivity();
            a = (SadadActivity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            assertEquals(row == 0 ? PaidActivity.class : AdslActivity.class, a.getClass());
            assertEquals(labels[row], text(R.id.txtsrvcname));
            assertTrue(shown(R.id.linsecond));
        }

        // The home screen's second item starts several activities, so every started intent is
        // drained and AdslActivity must be among them.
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
        number("771234567");
        sub("rasid");
        // An amount of 0 is refused in the response label, not in an alert.
        amount("0");
        payButton.performClick();
        assertEquals("المبلغ غير صحيح", text(R.id.txtResponsebaga));
        sub("gomla");
        payButton.performClick();
        // Bulk with amount 0 asks for a quantity instead.
        assertEquals("من فضلك اكتب الكمية !", alert());
        number("");
        pick("mtn", "gomla");
        number("7312345");
        amount("100");
        payButton.performClick();
        // A seven-digit MTN number fails the length check.
        assertEquals("رقم التلفون غير صحيح", alert());

        pick("line", "rasid");
        number("01234567");
        payButton.performClick();
        assertEquals("من فضلك اكتب المبلغ !", alert());
        pick("saba", "rasid");
        number("712345678");
        amount("100");
        payButton.performClick();
        // Saba without a credit or bill type is refused on both the pay and SMS buttons.
        assertEquals("من فضلك اختر النوع", alert());
        click(R.id.btnbillsms);
        assertEquals("اختر النوع من فضلك", alert());
        pick("yem", "fore");
        number("771234567");
        click(R.id.btnbillsms); // no unit chosen yet
        assertEquals("من فضلك اختر الفئة", alert());
        // None of these refusals reaches the server.
        assertEquals(0, operations());
    }

    @Test
    public void serverRefusesShortBalanceUnknownLinesAndNoSession() throws Exception {
        open();
        // The balance is changed on the server's own account object, so the next payment sees 100.
        account.put("balance", "100");
        pick("line", "rasid");
        number("01999999");
        click(R.id.mbtnquery);
        // A number not seeded in sadad_lines gets the server's not-found reply.
        assertEquals("الرقم غير موجود", reply());
        number("01234567");
        amount("500");
        assertEquals("رصيدك غير كاف", pay(child(R.id.linpaid, 2)));
        // The refused payment leaves the seeded due untouched.
        assertEquals("3500", line(1).getString("due"));

        // An empty session makes the server answer that the session has ended; no operation is
        // recorded.
        account.put("session", "");
        amount("50");
        assertEquals("انتهت الجلسة، سجل الدخول من جديد", pay(child(R.id.linpaid, 2)));
        assertEquals(0, operations());
    }
}
