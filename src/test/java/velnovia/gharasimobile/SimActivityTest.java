/*
 * Robolectric tests of the SIM numbers screen against a local AppServer, with a fresh server per
 * test stopped in tearDown. The first test opens the screen from the home drawer and walks through
 * the per-client totals, the numbers list with its filter, select-all delete and the client picker
 * popup. The second test adds a range of numbers and checks field validation and duplicates. Both
 * compare visible text joined by Screens.visibleTexts and read the fake server's sims array to see
 * what the app changed.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SimActivityTest {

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

    @Test
    public void drawerOpensTotalsThenNumbersWithFilterSelectAllDeleteAndClientPick() throws Exception {
        SimActivity sim = Screens.fromDrawer(server, "الشرائح", SimActivity.class);
        View root = sim.getWindow().getDecorView();
        // Waiting for the last client's amount means the whole totals list has loaded before the
        // joined text is compared.
        Screens.idleUntil(() -> Screens.visibleTexts(sim).contains("700YER"));
        assertTrue(Screens.visibleTexts(sim).contains("سالم أحمد\nالعدد: 2\n1000YER\nفهد ناصر\nالعدد: 1\n700YER"));

        // btnargam switches to the numbers list; the checky tap then filters it, hiding 700100300
        // and leaving a sold row.
        sim.findViewById(R.id.btnargam).performClick();
        Screens.idleUntil(() -> Screens.visibleTexts(sim).contains("700100300"));
        sim.findViewById(R.id.checky).performClick();
        Screens.idleUntil(() -> !Screens.visibleTexts(sim).contains("700100300"));
        assertTrue(Screens.visibleTexts(sim).contains("سالم أحمد\n700100201\nتم البيع"));
        Screens.withText(root, "الكل").performClick();
        // Select-all then delete removes the one number shown, so the server's sims drop to 2 and
        // the alert reports a count of 1.
        Screens.withText(root, "حذف المحدد").performClick();
        Screens.idleUntil(() -> server.state.getJSONArray("sims").length() == 2);
        Screens.idleUntil(() -> Screens.alert().equals("تم حذف 1 رقم"));

        // A second tap toggles the filter back off before a client is picked.
        sim.findViewById(R.id.checky).performClick();
        Screens.withText(root, "اختيار").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View list = popup.getContentView().findViewById(R.id.linlist);
        // The popup list fills asynchronously; its child at index 2 takes the search text.
        Screens.idleUntil(() -> Screens.withText(list, "9/محل الريان/فهد ناصر") != null);
        ((TextView) ((ViewGroup) list).getChildAt(2)).setText("ا"); // typed quickly: two searches at once
        ((TextView) ((ViewGroup) list).getChildAt(2)).setText("النور");
        // The two searches overlap, and the wait passes only once the later search's result
        // replaces the earlier one.
        Screens.idleUntil(() -> Screens.withText(list, "9/محل الريان/فهد ناصر") == null
                && Screens.withText(list, "8/بقالة النور/سالم أحمد") != null);
        // Four children remain once only the single matching client row is listed.
        assertEquals(4, ((ViewGroup) list).getChildCount());
        Screens.withText(list, "8/بقالة النور/سالم أحمد").performClick();
        assertFalse(popup.isShowing());
        // Choosing a client closes the popup, fills fieldclnts and reloads numbers for that client
        // only, so 700100300 is gone.
        assertEquals("8/بقالة النور/سالم أحمد", ((TextView) sim.findViewById(R.id.fieldclnts)).getText().toString());
        Screens.idleUntil(() -> Screens.visibleTexts(sim).contains("700100200\nلم يبتاع"));
        assertFalse(Screens.visibleTexts(sim).contains("700100300"));
        sim.findViewById(R.id.checky).performClick(); // its sold numbers: none left
        Screens.idleUntil(() -> !Screens.visibleTexts(sim).contains("700100200"));
        // With the filter on, this client has no matching numbers, so the list empties and a
        // no-data toast appears.
        assertEquals("لم يتم العثور على بيانات", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingChecksFieldsCountsTheRangeAndRefusesNumbersAlreadyHeld() throws Exception {
        Screens.logIn(server);
        SimActivity sim = Robolectric.buildActivity(SimActivity.class).setup().get();
        sim.findViewById(R.id.btnadd).performClick();
        // The add button is found by its text inside the linadd panel that btnadd shows.
        View add = Screens.withText(sim.findViewById(R.id.linadd), "اضافة");
        add.performClick();
        // Empty range fields fail first. Once from and to are typed, txtres counts the range
        // inclusively: 700200000 to 700200004 gives 5.
        assertEquals("البيانات المطلوبة غير صحيحة", Screens.alert());
        Screens.type(sim, R.id.frmnum, "700200000");
        Screens.type(sim, R.id.tonum, "700200004");
        assertEquals("العدد: 5", ((TextView) sim.findViewById(R.id.txtres)).getText().toString());
        add.performClick();
        // A range alone is not enough, since a missing price gets its own alert.
        assertEquals("سعر الشريحة مطلوب", Screens.alert());

        Screens.type(sim, R.id.simprice, "600");
        Screens.type(sim, R.id.childid, "9");
        add.performClick();
        // With a price and child id 9, the five numbers in the range are added, bringing the
        // server's sims to 8.
        Screens.idleUntil(() -> server.state.getJSONArray("sims").length() == 8);
        // Adding the same range again is refused at its first number, which the toast names as
        // already held.
        add.performClick();
        Screens.idleUntil(() -> "الرقم موجود مسبقاً: 700200000".equals(ShadowToast.getTextOfLatestToast()));

        sim.findViewById(R.id.btnargam).performClick();
        // The new numbers show in the list under child 9's client, marked unsold.
        Screens.idleUntil(() -> Screens.visibleTexts(sim).contains("فهد ناصر\n700200004\nلم يبتاع"));
    }
}
