package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

/** The treasury (moving balance to a client's account in an app) and the manager's clients. */
@RunWith(RobolectricTestRunner.class)
public class KhaznaClientsTest {

    private AppServer server;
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
    public void treasuryShowsTheBalanceAndMovesAnAmountToAnAppsClient() throws Exception {
        KhaznaActivity khazna = openTreasury();
        assertEquals("الرصيد المتاح: 50000", ((TextView) khazna.findViewById(R.id.txtclntname)).getText().toString());
        pickApp(khazna, "ون", "ون كاش");
        type(khazna, R.id.cid, "6001");
        type(khazna, R.id.amount, "1000");
        send(khazna);
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtnotepopup) != null);
        Dialog summary = ShadowDialog.getLatestDialog();
        String info = ((TextView) summary.findViewById(R.id.txtnotepopup)).getText().toString();
        assertTrue(info, info.contains("إلى حساب/ منى سعيد") && info.contains("العمولة/ 20") && info.contains("الإجمالي/ 1020.0"));

        summary.findViewById(R.id.btncopy).performClick();
        Screens.idleUntil(() -> account.getString("balance").equals("48980")
                && ((TextView) khazna.findViewById(R.id.txtclntname)).getText().toString().equals("الرصيد المتاح: 48980"));
        assertEquals("تم تحويل 1000 إلى حساب منى سعيد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", ((TextView) khazna.findViewById(R.id.appname)).getText().toString());
    }

    @Test
    public void treasuryChecksAppAccountAndAmountThenTheServersRules() throws Exception {
        KhaznaActivity khazna = openTreasury();
        send(khazna);
        assertEquals("من فضلك اختر التطبيق", alert());
        pickApp(khazna, "", "جوالي");
        send(khazna);
        assertEquals("من فضلك اكتب رقم حساب العميل", alert());
        type(khazna, R.id.cid, "7777");
        send(khazna);
        assertEquals("من فضلك اكتب المبلغ", alert());

        type(khazna, R.id.amount, "100");
        send(khazna);
        Screens.idleUntil(() -> "رقم الحساب غير موجود في جوالي".equals(alert()));
        type(khazna, R.id.cid, "5001");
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
        Screens.idleUntil(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("بقالة النور", ((TextView) first.findViewById(R.id.tradename)).getText().toString());
        first.findViewById(R.id.infobtn).performClick();
        assertTrue(alert(), alert().startsWith("رقم الحساب: 8\nالاسم الرباعي: سالم أحمد\nالاسم التجاري: بقالة النور"));

        first.findViewById(R.id.btnreport).performClick();
        Intent report = shadowOf(clients).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("8", report.getStringExtra("childid"));
        assertEquals("سالم أحمد/ بقالة النور", report.getStringExtra("childname"));

        list.getChildAt(1).findViewById(R.id.activatebtn).performClick();
        Screens.idleUntil(() -> list.getChildAt(1) != null
                && list.getChildAt(1).findViewById(R.id.unactivatebtn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.activatebtn).getVisibility());
        assertEquals("1", server.state.getJSONArray("clients").getJSONObject(1).getString("active"));
    }

    private KhaznaActivity openTreasury() throws Exception {
        KhaznaActivity khazna = Robolectric.buildActivity(KhaznaActivity.class).setup().get();
        Screens.idleUntil(() -> ((TextView) khazna.findViewById(R.id.txtclntname)).getText().toString().contains(":"));
        return khazna;
    }

    /** Opens the apps picker (again, until the apps list has come), searches and taps the app. */
    private void pickApp(KhaznaActivity khazna, String search, String app) throws Exception {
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
        CharSequence message = ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return message == null ? null : message.toString();
    }
}
