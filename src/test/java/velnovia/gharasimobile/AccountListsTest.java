/*
 * Robolectric tests drive the account list screens (daily entries, payments, commissions, clients)
 * and the treasury against a local AppServer. Each test starts the server, grants permissions and
 * logs in, seeds rows into the server's state, builds the activity, then waits with
 * Screens.idleUntil for the replies before asserting on views, on server.lastParams and on
 * server.state. Paging is driven by calling the list's own scroll listener, and refresh clicks the
 * third child of the action bar's custom view.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import velnovia.gharasimobile.server.AppServer;

/** The account lists (daily entries, payments, commissions, the manager's clients) and the treasury. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest {

    /**
     * A fresh server for each test, stopped in tearDown, so every test starts from the seeded
     * state plus its own rows.
     */
    private AppServer server;
    /**
     * The logged-in account row held in the server's state; the treasury tests read its balance
     * after a transfer.
     */
    private JSONObject account;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        Screens.grantPermissions();
        account = Screens.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dailyEntriesPageByPageAndRefreshFromTheTitleBar() throws Exception {
        // Twelve entries of 150 each on the mustyou side; entry 3 gets an empty note (see entry).
        for (int id = 1; id <= 12; id++) {
            entry(id, "0", "150");
        }
        DailyActivity daily = Robolectric.buildActivity(DailyActivity.class).setup().get();
        ListView list = daily.findViewById(R.id.listnotes);
        // The first page holds ten rows, newest first, so ids 12 down to 3.
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        scrollToEnd(list);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 12);
        // The next-page request carries the id of the last row shown, 3; the request after the
        // second page carries 1.
        assertEquals("3", server.lastParams.get("lastid"));
        // Position 9 is entry 3, whose empty note leaves the note view blank.
        assertEquals("", ((TextView) Screens.rebound(list, 0, 9).findViewById(R.id.payan)).getText().toString());
        scrollPastTheEnd(list, 12);
        assertEquals("1", server.lastParams.get("lastid"));

        // A new 5000 credit entry that must show after refresh, proving the reload asks the server
        // (isserver "1") and starts again at a first page of ten.
        entry(13, "5000", "0");
        refresh(daily);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("1", server.lastParams.get("isserver"));
        String shown = Screens.visibleTexts(daily);
        assertTrue(shown, shown.contains("سند قيد دائن رقم 13") && shown.contains("المبلغ: 5000 ريال يمني")
                && shown.contains("البيان: قيد 13"));
    }

    @Test
    public void paymentsPageByPageInPaymentRowsAndRefresh() throws Exception {
        // Ten payments of 100, ids 3 to 12, fill exactly the first page; payment 3 has an empty
        // note.
        for (int id = 3; id <= 12; id++) {
            Screens.addRow(server, "paids", "paids_id", "" + id, "client_id", "7", "paids_date", "2024-07-01 09:00:00",
                    "paids_amount", "100", "paids_note", id == 3 ? "" : "تأمين " + id);
        }
        PaidsActivity paids = Robolectric.buildActivity(PaidsActivity.class).setup().get();
        ListView list = paids.findViewById(R.id.listnotes);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        assertTrue(Screens.visibleTexts(paids).contains("المبلغ: 100 ريال يمني \nالبيان: تأمين 12"));
        assertEquals("", ((TextView) Screens.rebound(list, 0, 9).findViewById(R.id.payan)).getText().toString());
        scrollToEnd(list);
        // The two rows added by scrolling come from the server's own seeded payments, the last of
        // them for 20000.
        Screens.idleUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("20000", ((Map<?, ?>) list.getAdapter().getItem(11)).get("paids_amount"));
        scrollPastTheEnd(list, 12);

        refresh(paids);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 10);
        // Refresh restarts paging, so its request carries an empty lastid.
        assertEquals("", server.lastParams.get("lastid"));
    }

    @Test
    public void commissionsPageByPageShowEachRowsValuesAndRefreshReloadsThem() throws Exception {
        // Eleven commissions: one page of ten, then a single row after scrolling.
        for (int id = 1; id <= 11; id++) {
            Screens.addRow(server, "operations", "opitem_id", "" + id, "client_id", "7", "opitem_date_posted",
                    "2024-07-01 09:00:00", "operation_name", "رصيد يمن موبايل", "opitem_price", "1000");
        }
        MyPrcntsActivity prcnts = Robolectric.buildActivity(MyPrcntsActivity.class).setup().get();
        ListView list = prcnts.findViewById(R.id.listnotes);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Row 0 is the newest, id 11; its commission of 20 is the value the server reports for a
        // 1000 price.
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtprcnt)).getText().toString();
        assertTrue(row, row.contains("id: 11") && row.contains("العمولة: 20") && row.contains("المبلغ: 1000")
                && row.contains("الخدمة: رصيد يمن موبايل"));
        scrollToEnd(list);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 11);
        scrollPastTheEnd(list, 11);

        refresh(prcnts);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("getMyPrcnts", server.lastMethod);
        assertEquals("", server.lastParams.get("lastid"));
    }

    @Test
    public void treasuryShowsTheBalanceAndMovesAnAmountToAnAppsClient() throws Exception {
        // The seeded account starts with a balance of 50000.
        KhaznaActivity khazna = openTreasury();
        assertEquals("الرصيد المتاح: 50000", ((TextView) khazna.findViewById(R.id.txtclntname)).getText().toString());
        pickApp(khazna, "ون", "ون كاش");
        type(khazna, R.id.cid, "6001");
        type(khazna, R.id.amount, "1000");
        send(khazna);
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtnotepopup) != null);
        Dialog summary = ShadowDialog.getLatestDialog();
        String info = ((TextView) summary.findViewById(R.id.txtnotepopup)).getText().toString();
        // The summary only asks: its total 1020.0 is the 1000 amount plus the 20 commission, and
        // btncopy is what confirms the transfer.
        assertTrue(info, info.contains("إلى حساب/ منى سعيد") && info.contains("العمولة/ 20") && info.contains("الإجمالي/ 1020.0"));

        summary.findViewById(R.id.btncopy).performClick();
        // The balance drops by the total, 50000 - 1020 = 48980, both in the server's account row
        // and in the screen's label.
        Screens.idleUntil(() -> account.getString("balance").equals("48980")
                && ((TextView) khazna.findViewById(R.id.txtclntname)).getText().toString().equals("الرصيد المتاح: 48980"));
        assertEquals("تم تحويل 1000 إلى حساب منى سعيد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void treasuryChecksAppAccountAndAmountAndRefusesMoreThanTheBalance() throws Exception {
        KhaznaActivity khazna = openTreasury();
        // Each send with a field missing stops at a local alert, checked in order: app, then
        // client account, then amount.
        send(khazna);
        assertEquals("من فضلك اختر التطبيق", alert());
        pickApp(khazna, "", "جوالي");
        send(khazna);
        assertEquals("من فضلك اكتب رقم حساب العميل", alert());
        type(khazna, R.id.cid, "5001");
        send(khazna);
        assertEquals("من فضلك اكتب المبلغ", alert());

        // 60000 is more than the 50000 balance, yet the summary still opens; only the confirm
        // reaches the server, which refuses and leaves the balance as it was.
        type(khazna, R.id.amount, "60000");
        send(khazna);
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btncopy) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btncopy).performClick();
        Screens.idleUntil(() -> "رصيدك لا يكفي".equals(alert()));
        assertEquals("50000", account.getString("balance"));
    }

    @Test
    public void clientsListInfoReportAndActivation() throws Exception {
        ClientsActivity clients = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        ListView list = clients.findViewById(R.id.listclients);
        // The two clients come from the server's seed.
        Screens.idleUntil(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("بقالة النور", ((TextView) first.findViewById(R.id.tradename)).getText().toString());
        first.findViewById(R.id.infobtn).performClick();
        // The info button shows the account number, full name and trade name in an alert.
        assertTrue(alert(), alert().startsWith("رقم الحساب: 8\nالاسم الرباعي: سالم أحمد\nالاسم التجاري: بقالة النور"));

        first.findViewById(R.id.btnreport).performClick();
        Intent report = shadowOf(clients).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report screen gets the client's id and a "full name/ trade name" label.
        assertEquals("8", report.getStringExtra("childid"));
        assertEquals("سالم أحمد/ بقالة النور", report.getStringExtra("childname"));

        // Activating the second client swaps its button for the unactivate one and sets active to
        // "1" on the server.
        list.getChildAt(1).findViewById(R.id.activatebtn).performClick();
        Screens.idleUntil(() -> list.getChildAt(1) != null
                && list.getChildAt(1).findViewById(R.id.unactivatebtn).getVisibility() == View.VISIBLE);
        assertEquals("1", server.state.getJSONArray("clients").getJSONObject(1).getString("active"));
    }

    /**
     * One daily entry for client 7; entry 3 gets an empty note so the tests can check the blank
     * note view.
     */
    private void entry(int id, String toYou, String mustYou) throws Exception {
        Screens.addRow(server, "entries", "daily_id", "" + id, "client_id", "7", "daily_date", "2024-07-01 09:00:00",
                "daily_note", id == 3 ? "" : "قيد " + id, "daily_toyou", toYou, "daily_mustyou", mustYou);
    }

    /** The user drags the list to its last row, as the list reports it to its scroll listener. */
    private static void scrollToEnd(ListView list) {
        // The listener the screen itself registered on the list.
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        int count = list.getAdapter().getCount();
        // Reports the last four rows as visible: for a count of 10 the first visible is 6, and 6 +
        // 4 reaches the total, so the screen sees the end of its list.
        listener.onScroll(list, count - 4, 4, count);
    }

    /** Scrolls past the last page twice: the empty page leaves the list and its paging cursor as they are. */
    private static void scrollPastTheEnd(ListView list, int count) throws Exception {
        for (int i = 0; i < 2; i++) {
            // Captured before scrolling so the wait below can tell when the screen has swapped it.
            AbsListView.OnScrollListener before = shadowOf(list).getOnScrollListener();
            scrollToEnd(list);
            // A new listener marks that the page reply was handled; the unchanged count shows the
            // empty page added nothing.
            Screens.idleUntil(() -> shadowOf(list).getOnScrollListener() != before);
            assertEquals(count, list.getAdapter().getCount());
        }
    }

    /** The title bar's refresh label (setupActionBar: bell, title, refresh). */
    private static void refresh(Activity activity) {
        ((ViewGroup) activity.getActionBar().getCustomView()).getChildAt(2).performClick();
    }

    private KhaznaActivity openTreasury() throws Exception {
        KhaznaActivity khazna = Robolectric.buildActivity(KhaznaActivity.class).setup().get();
        // The balance label gets its "label: value" text only once the balance reply is handled.
        Screens.idleUntil(() -> ((TextView) khazna.findViewById(R.id.txtclntname)).getText().toString().contains(":"));
        return khazna;
    }

    /** Opens the apps picker (again, until the apps list has come), searches and taps the app. */
    private void pickApp(KhaznaActivity khazna, String search, String app) throws Exception {
        // A tap before the apps list has come opens a picker without both apps; that dialog is
        // dismissed and the picker reopened until two entries are there.
        Screens.idleUntil(() -> {
            khazna.findViewById(R.id.appname).performClick();
            boolean loaded = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linapps)).getChildCount() == 2;
            if (!loaded) {
                ShadowDialog.getLatestDialog().dismiss();
            }
            return loaded;
        });
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.inputsearch)).setText(search);
        // The app row is tapped by its text after the search filter has been typed.
        Screens.withText(picker.getWindow().getDecorView(), app).performClick();
        assertEquals(app, ((TextView) khazna.findViewById(R.id.appname)).getText().toString());
    }

    private static void type(KhaznaActivity khazna, int id, String text) {
        ((EditText) khazna.findViewById(id)).setText(text);
    }

    private static void send(KhaznaActivity khazna) {
        Screens.withText(khazna.getWindow().getDecorView(), "إرسال").performClick();
    }

    private static String alert() {
        // Gives null when no alert has been shown or it has no message, so callers can compare
        // with equals on the expected text.
        CharSequence message = ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return message == null ? null : message.toString();
    }
}
