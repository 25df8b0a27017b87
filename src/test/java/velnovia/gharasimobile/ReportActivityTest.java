/*
 * Robolectric tests that run the report screen against a fresh AppServer with a logged-in session.
 * Each test starts with four ledger entries: three for client 7 (old, yesterday, today) and one
 * for client 8 today. Tests click views found by their visible text and wait for rows under
 * linrptdetail. They then check the request parameters the server last received and the list text
 * or WebView HTML that came back. The statement, totals, transfers, services, charts, branch
 * picker, PDF printing, CSV export and the error for a client outside the manager's tree are
 * covered here.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.NumberWords;
import velnovia.gharasimobile.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private AppServer server;
    /**
     * Shared by seeded rows and by the expected "dateto" and "dt" parameters, so both must come
     * from the same day offset.
     */
    private final String today = ApiUtil.formatDateOffset("yyyy-MM-dd", 0);

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        Screens.grantPermissions();
        Screens.logIn(server);
        // Dated before any picked range, so it only feeds the previous balance, never a listed
        // row.
        entry("1", "7", "2020-01-01", "قديم", "0", "700");
        entry("2", "7", ApiUtil.formatDateOffset("yyyy-MM-dd", -1), "تسديد رصيد", "0", "1500");
        entry("3", "7", today, "إيداع", "2000", "0");
        // Belongs to client 8, so it shows only once that branch is picked.
        entry("4", "8", today, "تسديد فرع", "0", "400");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void statementAsListAndTableWithTotalsForThePickedRange() throws Exception {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        report.findViewById(R.id.datefrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here: (2021, 2, 5) becomes "2021-03-05" in datefrom.
        picker.updateDate(2021, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date listener queued by the dialog button, so the field holds the new date
        // before "عرض" is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click(report, "عرض");
        ViewGroup rows = report.findViewById(R.id.linrptdetail);
        Screens.idleUntil(() -> rows.getChildCount() > 0);
        assertEquals("2021-03-05", server.lastParams.get("datefrom"));
        assertEquals(today, server.lastParams.get("dateto"));
        String shown = Screens.visibleTexts(report);
        // The opening balance 49500, minus 1500 and plus 2000, gives the 50,000.00 closing figure
        // asserted in the table below.
        assertTrue(shown, shown.contains("حتى 2021-03-05") && shown.contains("+49500\nرصيد سابق")
                && shown.contains("-1500\nتسديد رصيد") && shown.contains("+2000\nإيداع"));

        click(report, "جدول");
        String html = statement(report, "كشف حساب : علي صالح");
        assertTrue(html, html.contains("50,000.00 " + NumberWords.toArabicWords(50000)));

        click(report, "الاجمالي");
        assertEquals(View.GONE, report.findViewById(R.id.lindetail).getVisibility());
        click(report, "عرض الاجمالي");
        TextView must = report.findViewById(R.id.lblsummustclient);
        // 2200 equals the 700 and 1500 debits seeded for client 7.
        Screens.idleUntil(() -> must.getText().toString().equals("عليك: 2200"));
        assertEquals("لك: 25000", ((TextView) report.findViewById(R.id.lblsumforclient)).getText().toString());
    }

    @Test
    public void transfersTabAndServicesTabFilteredByTheTickedService() throws Exception {
        Screens.addRow(server, "khazna_transfers", "id", "1", "client_id", "7", "date", today + " 09:00:00", "amount", "1010",
                "payan", "تحويل إلى حساب خالد محمد");
        // Operation ids 1 and 10; ticking "شريحة 171" must send only "10" as opids.
        operation("1", "7", "1", "باقات يمن موبايل", "3000", "771111111");
        operation("2", "7", "10", "شريحة 171", "800", "712222222");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();

        click(report, "الحوالات");
        // The transfers tab hides both the charts and the service picker.
        assertEquals(View.GONE, report.findViewById(R.id.linsadatcharts).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.btnselops).getVisibility());
        click(report, "جدول");
        assertTrue(statement(report, "كشف حساب إرسال واستلام الحوالات").contains("تحويل إلى حساب خالد محمد"));

        click(report, "الخدمات");
        click(report, "حدد الخدمات");
        Dialog services = ShadowDialog.getLatestDialog();
        Screens.withText(services.getWindow().getDecorView(), "شريحة 171").performClick();
        services.findViewById(R.id.btnbottom).performClick();
        String html = statement(report, "كشف حساب الخدمات");
        assertEquals("10", server.lastParams.get("opids"));
        assertTrue(html.contains("شريحة 171") && !html.contains("باقات يمن موبايل"));
    }

    @Test
    public void chartsShowTheServersFiguresByNetworkAndByBranch() throws Exception {
        operation("1", "7", "156", "رصيد", "3000", "771111111");
        operation("2", "7", "153", "رصيد", "800", "712222222");
        operation("3", "8", "160", "رصيد", "500", "701234567");
        // Has an amount but no price, so it adds nothing to the network figures.
        Screens.addRow(server, "operations", "opitem_id", "4", "client_id", "7", "opitem_date_posted", today + " 09:00:00",
                "operation_name", "ارسال حوالة", "opitem_amount", "20000", "opitem_tel", "731234567"); // charges nothing
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();

        click(report, "التسديدات حسب الشبكة");
        // 3000 and 800 are client 7's two prices. Client 8's 500 shows instead in the branch
        // table, under the branch name seeded for it.
        assertTrue(statement(report, "نسبة التسديدات حسب الشبكة").contains("data: [3000, 800, 0,0,0,0]"));
        assertEquals(today, server.lastParams.get("dt"));
        click(report, "تسديدات الفروع");
        String html = statement(report, "تسديدات الوكيل مع الفروع والنقاط");
        assertTrue(html, html.contains("\"الفرع\">بقالة النور</td>") && html.contains("\"واي\">500</td>")
                && html.contains("\"الفرع\">محل الريان</td>"));
    }

    @Test
    public void pickingABranchInThePopupMakesTheStatementThatBranchs() throws Exception {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        click(report, "اختر");
        ViewGroup popup = null;
        // The popup is a separate window, not inside the activity's view tree. The loop keeps the
        // last window holding linlist and leaves popup unchanged for the rest.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(report.getWindowManager())).getViews()) {
            popup = window.findViewById(R.id.linlist) != null ? window.findViewById(R.id.linlist) : popup;
        }
        // A final copy so the wait lambda can capture it; popup itself is reassigned and cannot
        // be.
        ViewGroup list = popup;
        Screens.idleUntil(() -> list.getChildCount() == 5);
        ((EditText) list.getChildAt(2)).setText("ا"); // typed quickly: two searches at once
        ((EditText) list.getChildAt(2)).setText("النور");
        // After the second search only one branch remains, leaving four children with the match at
        // index 3. The earlier, broader search must not overwrite that result.
        Screens.idleUntil(() -> list.getChildCount() == 4);
        list.getChildAt(3).performClick();
        assertEquals("8/بقالة النور/سالم أحمد", ((TextView) report.findViewById(R.id.fieldclnts)).getText().toString());

        click(report, "عرض");
        Screens.idleUntil(() -> Screens.visibleTexts(report).contains("-400\nتسديد فرع"));
        assertEquals("8", server.lastParams.get("childid"));
        // The statement is for child 8: 12400 previous minus 400 gives 12,000.00 in the table.
        assertTrue(Screens.visibleTexts(report).contains("+12400\nرصيد سابق"));
        click(report, "جدول");
        assertTrue(statement(report, "كشف حساب : 8/بقالة النور/سالم أحمد").contains("12,000.00"));
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void pdfSendsTheStatementsWebViewToThePrintManager() throws Exception {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        click(report, "جدول");
        // Waits for the table page so the PDF button has a loaded WebView to print.
        statement(report, "كشف حساب");
        click(report, "PDF");
        // The print job is named after the app name plus " تصدير".
        assertEquals(report.getString(R.string.app_name) + " تصدير", PrintRecorder.job);
    }

    @Test
    public void excelSavesTheStatementShownAndSaysWhere() throws Exception {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        click(report, "عرض");
        Screens.idleUntil(() -> Screens.visibleTexts(report).contains("إيداع"));
        click(report, "Excel");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The alert's text carries the saved file's path after the first ": ".
        File file = new File(message.substring(message.indexOf(": ") + 2));
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Debit rows fill the second amount column and credit rows leave it empty and fill the
        // third.
        assertTrue(csv, csv.contains("\"تسديد رصيد\",\"1500\",\n") && csv.contains("\"إيداع\",,\"2000\"\n"));
    }

    @Test
    public void aClientNotTheManagersShowsTheServersErrorAndNoStatement() throws Exception {
        // Client 99 is outside the logged-in manager's clients, so the server answers with an
        // error instead of rows.
        Intent intent = new Intent().putExtra("childid", "99").putExtra("childname", "غريب");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        TextView error = report.findViewById(R.id.txterrorreport);
        Screens.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(error.getText().toString(), ShadowToast.getTextOfLatestToast());
        assertEquals("العميل غير موجود ضمن نقاطك وفروعك", error.getText().toString());
        assertEquals(0, ((ViewGroup) report.findViewById(R.id.linrptdetail)).getChildCount());
    }

    /** The page loaded into the report's WebView, once it holds this text. */
    private String statement(ReportActivity report, String text) throws Exception {
        ViewGroup rows = report.findViewById(R.id.linrptdetail);
        Screens.idleUntil(() -> rows.getChildAt(0) instanceof WebView
                && shadowOf((WebView) rows.getChildAt(0)).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) rows.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf((WebView) rows.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Rows are stamped 10:00 on the given day; amounts are strings, with "0" for the unused side.
     */
    private void entry(String id, String clientId, String day, String note, String toYou, String mustYou)
            throws Exception {
        Screens.addRow(server, "entries", "daily_id", id, "client_id", clientId, "daily_date", day + " 10:00:00",
                "daily_note", note, "daily_toyou", toYou, "daily_mustyou", mustYou);
    }

    /**
     * Operations are all stamped today at 08:00, so they fall in a default range ending today.
     */
    private void operation(String id, String clientId, String operationId, String name, String price, String tel)
            throws Exception {
        Screens.addRow(server, "operations", "opitem_id", id, "client_id", clientId, "opitem_date_posted",
                today + " 08:00:00", "opitem_operation_id", operationId, "operation_name", name, "opitem_price", price,
                "opitem_tel", tel);
    }

    /**
     * Searches only the activity's own window; dialogs and popups need their own decor view.
     */
    private void click(ReportActivity report, String text) {
        Screens.withText(report.getWindow().getDecorView(), text).performClick();
    }

    /** Records the print job the app hands to the print manager. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static, so it keeps the job name from the last print call in this JVM until set again.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name; // Robolectric's WebView has no engine, so its print adapter is null here
            return null;
        }
    }
}
