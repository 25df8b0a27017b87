package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.NumberWords;
import velnovia.gharasimobile.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private AppServer server;
    private final String today = ApiUtil.formatDateOffset("yyyy-MM-dd", 0);
    private final String yesterday = ApiUtil.formatDateOffset("yyyy-MM-dd", -1);

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        Screens.grantPermissions();
        Screens.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void statementAsListAndTableWithTotalsForThePickedRange() throws Exception {
        add("entries", "daily_id", "1", "client_id", "7", "daily_date", "2020-01-01 09:00:00", "daily_note", "قديم",
                "daily_toyou", "0", "daily_mustyou", "700");
        add("entries", "daily_id", "2", "client_id", "7", "daily_date", yesterday + " 10:00:00", "daily_note", "تسديد رصيد",
                "daily_toyou", "0", "daily_mustyou", "1500");
        add("entries", "daily_id", "3", "client_id", "7", "daily_date", today + " 11:00:00", "daily_note", "إيداع",
                "daily_toyou", "2000", "daily_mustyou", "0");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        report.findViewById(R.id.datefrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2021, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(report, "عرض");
        ViewGroup rows = report.findViewById(R.id.linrptdetail);
        Screens.idleUntil(() -> rows.getChildCount() > 0);
        assertEquals("2021-03-05", server.lastParams.get("datefrom"));
        assertEquals(today, server.lastParams.get("dateto"));
        String shown = Screens.visibleTexts(report);
        assertTrue(shown, shown.contains("حتى 2021-03-05") && shown.contains("+49500\nرصيد سابق") && shown.contains("-1500\nتسديد رصيد")
                && shown.contains("+2000\nإيداع"));

        click(report, "جدول");
        Screens.idleUntil(() -> rows.getChildAt(0) instanceof WebView
                && shadowOf((WebView) rows.getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf((WebView) rows.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("كشف حساب : علي صالح") && html.contains("50,000.00 " + NumberWords.toArabicWords(50000)));
        click(report, "الاجمالي");
        assertEquals(View.GONE, report.findViewById(R.id.lindetail).getVisibility());
        click(report, "عرض الاجمالي");
        TextView must = report.findViewById(R.id.lblsummustclient);
        Screens.idleUntil(() -> must.getText().toString().equals("عليك: 2200"));
        assertEquals("لك: 25000", ((TextView) report.findViewById(R.id.lblsumforclient)).getText().toString());
    }

    private void click(ReportActivity report, String text) {
        Screens.withText(report.getWindow().getDecorView(), text).performClick();
    }

    private void add(String list, String... keysValues) throws Exception {
        if (!server.state.has(list)) {
            server.state.put(list, new JSONArray());
        }
        JSONObject row = new JSONObject();
        for (int i = 0; i < keysValues.length; i += 2) {
            row.put(keysValues[i], keysValues[i + 1]);
        }
        server.state.getJSONArray(list).put(row);
    }
}
