package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnovia.gharasimobile.server.AppServer;

/** The paged account lists: daily entries, payments and commissions. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest {

    private AppServer server;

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
    public void dailyEntriesPageByPageAndRefreshFromTheTitleBar() throws Exception {
        for (int id = 1; id <= 12; id++) {
            entry(id, "0", "150");
        }
        DailyActivity daily = Robolectric.buildActivity(DailyActivity.class).setup().get();
        ListView list = daily.findViewById(R.id.listnotes);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        scrollToEnd(list);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("3", server.lastParams.get("lastid"));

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
        for (int id = 3; id <= 12; id++) {
            Screens.addRow(server, "paids", "paids_id", "" + id, "client_id", "7", "paids_date", "2024-07-01 09:00:00",
                    "paids_amount", "100", "paids_note", "تأمين " + id);
        }
        PaidsActivity paids = Robolectric.buildActivity(PaidsActivity.class).setup().get();
        ListView list = paids.findViewById(R.id.listnotes);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        assertTrue(Screens.visibleTexts(paids).contains("المبلغ: 100 ريال يمني \nالبيان: تأمين 12"));
        scrollToEnd(list);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals(list.getAdapter().getItem(11).toString(), "20000",
                ((Map<?, ?>) list.getAdapter().getItem(11)).get("paids_amount"));

        refresh(paids);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("", server.lastParams.get("lastid"));
    }

    @Test
    public void commissionsPageByPageShowEachRowsValuesAndRefreshReloadsThem() throws Exception {
        for (int id = 1; id <= 11; id++) {
            Screens.addRow(server, "operations", "opitem_id", "" + id, "client_id", "7", "opitem_date_posted",
                    "2024-07-01 09:00:00", "operation_name", "رصيد يمن موبايل", "opitem_price", "1000");
        }
        MyPrcntsActivity prcnts = Robolectric.buildActivity(MyPrcntsActivity.class).setup().get();
        ListView list = prcnts.findViewById(R.id.listnotes);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtprcnt)).getText().toString();
        assertTrue(row, row.contains("id: 11") && row.contains("العمولة: 20") && row.contains("المبلغ: 1000")
                && row.contains("الخدمة: رصيد يمن موبايل"));
        scrollToEnd(list);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 11);

        refresh(prcnts);
        Screens.idleUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("getMyPrcnts", server.lastMethod);
        assertEquals("", server.lastParams.get("lastid"));
    }

    private void entry(int id, String toYou, String mustYou) throws Exception {
        Screens.addRow(server, "entries", "daily_id", "" + id, "client_id", "7", "daily_date", "2024-07-01 09:00:00",
                "daily_note", "قيد " + id, "daily_toyou", toYou, "daily_mustyou", mustYou);
    }

    /** The user drags the list to its last row, as the list reports it to its scroll listener. */
    private static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        int count = list.getAdapter().getCount();
        listener.onScroll(list, count - 4, 4, count);
    }

    /** The title bar's refresh label (setupActionBar: bell, title, refresh). */
    private static void refresh(Activity activity) {
        ((ViewGroup) activity.getActionBar().getCustomView()).getChildAt(2).performClick();
    }
}
