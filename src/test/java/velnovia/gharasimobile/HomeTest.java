/*
 * Drives the launcher Main3Activity under Robolectric against a local AppServer, covering the
 * permission gate, the splash, the summary figures computed from server operations, the ad ticker
 * and popups, the service tile strip, the navigation drawer and the custom title bar. Most tests
 * go through home(), which grants permissions, logs in, builds the launcher, waits for its balance
 * and consumes the splash launch. After that, started-activity checks see only what the test's own
 * taps start. Server edits made before home() shape the first load, and edits made later are
 * picked up by triggering a refresh through the refresh view, the title-bar button or
 * refreshMyData.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.server.AppServer;
import velnovia.gharasimobile.settings.SettingsActivity;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;

/** The launcher, Main3Activity: start-up, figures, ads, service tiles, drawer, title bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private AppServer server;
    /**
     * Server-side JSON of the logged-in account; tests change its balance and then refresh to see
     * the new value.
     */
    private JSONObject account;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in, opens the launcher as a user does and waits for its figures; drops the splash. */
    private Main3Activity home() throws Exception {
        Screens.grantPermissions();
        account = Screens.logIn(server);
        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        // The launcher loads its figures asynchronously, so it counts as ready once the balance
        // text carries the currency suffix the figures are formatted with.
        Screens.idleUntil(() -> text(home, R.id.balance).contains("ريال"));
        // getNextStartedActivity also removes the splash launch from the queue, so later
        // nextStarted calls return only launches the test causes.
        assertEquals(StartActivity.class.getName(), nextStarted(home));
        return home;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started activity, or returns null when nothing was started since the last pop.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Searches depth-first for the first TextView whose whole text equals the given string,
     * checking the view itself before its children. It returns null when none matches, so a
     * caller's performClick throws on a missing label.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * First robot ad in server state; the server updates its shows and clicks counters when the
     * app reports them.
     */
    private JSONObject robotAd() throws Exception {
        return server.state.getJSONArray("robot_ads").getJSONObject(0);
    }

    @Test
    public void withoutPermissionsTheLauncherAsksForThemAndCloses() {
        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();

        // Permissions are not granted here, so the launcher requests them with code 1. containsAll
        // lets the request carry more than these five.
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE)));
        assertEquals("يجب اتاحة الصلاحيات للتطبيق!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(home.isFinishing());
    }

    @Test
    public void withPermissionsAndSessionTheSplashClosesItselfOverTheHome() throws Exception {
        Screens.grantPermissions();
        Screens.logIn(server);
        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();

        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), splash.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, splash).setup().get();
        // Advancing the splash's clock four seconds lets its delayed close run, while the home
        // stays open with its tile strip visible.
        shadowOf(start.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(start.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.linitems).getVisibility());
    }

    @Test
    public void summaryFiguresComeFromTheServerAndTheRefreshLabelReloadsThem() throws Exception {
        // Client 7's two prices sum to 3500 collections. Only the priced row with a SIM number
        // counts as SIM sales, giving 1500, and the amount row gives 30000 transfers. Client 8's
        // 900 is left out because the session belongs to client 7, as the title bar shows.
        server.state.put("operations", new JSONArray()
                .put(new JSONObject().put("client_id", "7").put("opitem_price", "1500").put("opitem_number_sim", "771234567"))
                .put(new JSONObject().put("client_id", "7").put("opitem_price", "2000"))
                .put(new JSONObject().put("client_id", "7").put("opitem_amount", "30000"))
                .put(new JSONObject().put("client_id", "8").put("opitem_price", "900")));
        Main3Activity home = home();

        assertEquals("الرصيد الحالي \n50000 ريال ", text(home, R.id.balance));
        assertEquals("3500 | تحصيلات ", text(home, R.id.priceallops));
        assertEquals("1500 | شرائح ", text(home, R.id.pricesim));
        assertEquals("30000 | تحويلات ", text(home, R.id.transfers));
        // The total is collections plus transfers, 3500 + 30000 = 33500; the SIM 1500 is already
        // inside the collections and is not added again.
        assertEquals("33500 | الاجمالي", text(home, R.id.sum));

        // Changing the account after the first load shows that the refresh label triggers a new
        // fetch.
        account.put("balance", "42000");
        home.findViewById(R.id.refresh).performClick();
        Screens.idleUntil(() -> text(home, R.id.balance).contains("42000"));
    }

    @Test
    public void adsTickerAndANewAdsPopupThatClosingKeepsFromShowingAgain() throws Exception {
        Main3Activity home = home();
        // The popup appears only after the ads fetch completes, so the test waits for a dialog
        // first.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        // The ticker joins every ad text, each followed by "@ ". It must be selected for a
        // TextView marquee to scroll.
        assertEquals("خصم على باقات الانترنت@ خدمة سداد فواتير الكهرباء@ ", text(home, R.id.adswidget));
        assertTrue(home.findViewById(R.id.adswidget).isSelected());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup shows the newest ad. Closing it marks that ad's id as seen under the adid2
        // key, and sms_rcvr is stored too.
        assertEquals("خدمة سداد فواتير الكهرباء", ((TextView) popup.findViewById(R.id.txtnotepopup)).getText().toString());
        popup.findViewById(R.id.btnclose).performClick();
        assertFalse(popup.isShowing());
        assertEquals("seen", ApiUtil.getGeneralPref(home, "adid2"));
        assertEquals("777555444", ApiUtil.getGeneralPref(home, "sms_rcvr"));

        // A second load after ad 2 is marked seen must not reopen the popup. Waiting for the robot
        // ad's show count and then idling the main looper gives the reload time to post any dialog
        // before counting.
        home.refreshMyData(null);
        Screens.idleUntil(() -> robotAd().optInt("shows") == 1);
        ShadowLooper.idleMainLooper();
        long notePopups = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.txtnotepopup) != null).count();
        // Exactly one dialog holding the note text view, among all dialogs shown, means the closed
        // popup never came back.
        assertEquals(1, notePopups);
    }

    @Test
    public void theRobotAdShowsAtMostOnceInTenMinutesAndReportsItsClick() throws Exception {
        // Marking ad 2 seen beforehand keeps the new-ads popup away, so the latest dialog is the
        // robot ad.
        ApiUtil.savePref(RuntimeEnvironment.getApplication(), "adid2", "seen");
        Main3Activity home = home();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.titlead) != null);

        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("عرض اليوم", ((TextView) ad.findViewById(R.id.titlead)).getText().toString());
        assertEquals("اشحن رصيدك واحصل على هدية", ((TextView) ad.findViewById(R.id.txtad)).getText().toString());
        // Tapping the link opens the ad's URL in a browser and reports the click to the server,
        // where it is counted asynchronously.
        ad.findViewById(R.id.btngotourl).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://offers.example/today", browser.getDataString());
        Screens.idleUntil(() -> robotAd().optInt("clicks") == 1);

        // lastrad records the robot ad's last showing. A reload right after must leave both it and
        // the server's show count unchanged.
        String lastRobotAd = ApiUtil.getGeneralPref(home, "lastrad");
        // Adding ad 3 and marking it seen gives the reload a visible sign of completion in the
        // ticker without opening a popup.
        server.state.getJSONArray("ads").put(new JSONObject().put("ad_id", "3").put("ad_text", "جديد").put("path_img", ""));
        ApiUtil.savePref(home, "adid3", "seen");
        home.refreshMyData(null);
        Screens.idleUntil(() -> text(home, R.id.adswidget).contains("جديد"));
        assertEquals(lastRobotAd, ApiUtil.getGeneralPref(home, "lastrad"));
        assertEquals(1, robotAd().optInt("shows"));
    }

    @Test
    public void serviceTilesOpenTheirScreensAndTheArrowsScrollTheStrip() throws Exception {
        Main3Activity home = home();
        ViewGroup tiles = home.findViewById(R.id.linitems);
        Class<?>[] screens = {SadadActivity.class, AdslActivity.class, OperationActivity.class,
                ServiceActivity.class, TransferActivity.class, ClientsActivity.class};
        // The strip holds six screen tiles plus a last tile that starts nothing when tapped.
        assertEquals(screens.length + 1, tiles.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            tiles.getChildAt(i).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The operations tile passes its operation id and field list, and the ServiceActivity
            // tile passes its name extra.
            if (i == 2) {
                assertEquals("156", next.getStringExtra("op_id"));
                assertEquals("tel,anothersum", next.getStringExtra("op_fields"));
            } else if (i == 3) {
                assertEquals("الشرائح", next.getStringExtra("name"));
            }
        }
        tiles.getChildAt(screens.length).performClick();
        assertNull(nextStarted(home));
        // A view carrying this label, found anywhere in the window, opens SadadActivity.
        withText(home.getWindow().getDecorView(), "كبينة الاتصالات").performClick();
        assertEquals(SadadActivity.class.getName(), nextStarted(home));

        HorizontalScrollView strip = home.findViewById(R.id.scrolle);
        // Tapping ">" scrolls the strip to 800 and tapping "<" scrolls it back to 0.
        withText(home.getWindow().getDecorView(), ">").performClick();
        assertEquals(800, strip.getScrollX());
        withText(home.getWindow().getDecorView(), "<").performClick();
        assertEquals(0, strip.getScrollX());
    }

    @Test
    public void everyViewAUserCanTapOnTheHomeHasItsHandler() throws Exception {
        Main3Activity home = home();
        // Every shown, clickable view under the content is tapped, and the launcher must neither
        // crash nor finish.
        tapAll(home.findViewById(R.id.content));
        assertFalse(home.isFinishing());
    }

    /**
     * Parents are tapped before their children. Hidden views are skipped because isShown is false
     * whenever the view or any ancestor is not visible.
     */
    private static void tapAll(View view) {
        if (view.isShown() && view.isClickable()) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tapAll(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void theToolbarIconOpensTheDrawerWhoseItemsStartTheirScreensAndExitLogsOut() throws Exception {
        Main3Activity home = home();
        ViewGroup toolbar = home.findViewById(R.id.toolbar);
        View navigation = home.findViewById(R.id.navigation_view);
        // The toolbar's navigation icon is an ImageButton, and tapping it opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(navigation));

        // LinkedHashMap keeps insertion order, so the items are tapped in the order listed.
        Map<Integer, Class<? extends Activity>> items = new LinkedHashMap<>();
        items.put(R.id.nav_main, MainActivity.class);
        items.put(R.id.nav_ops, OpsActivity.class);
        items.put(R.id.nav_report, ReportActivity.class);
        items.put(R.id.nav_daily, DailyActivity.class);
        items.put(R.id.nav_paids, PaidsActivity.class);
        items.put(R.id.nav_my_prcnt, MyPrcntsActivity.class);
        items.put(R.id.nav_clients, ClientsActivity.class);
        items.put(R.id.nav_sim, SimActivity.class);
        items.put(R.id.nav_notes, NotesActivity.class);
        items.put(R.id.nav_wifi, MyWifiNetsActivity.class);
        items.put(R.id.nav_device, ProductsActivity.class);
        items.put(R.id.nav_profile, EditProfile.class);
        items.put(R.id.nav_place, PlaceActivity.class);
        items.put(R.id.nav_verify, NumberDevice.class);
        items.put(R.id.nav_settings, SettingsActivity.class);
        items.put(R.id.nav_manage, InfoBank.class);
        items.put(R.id.nav_info, InfoActivity.class);
        items.put(R.id.nav_web, WebAccessActivity.class);
        items.put(R.id.nav_web1, WebActivity.class);
        items.put(R.id.nav_map, MapsActivity.class);
        items.put(R.id.nav_update, UpdateActivity.class);
        items.put(R.id.nav_about, AbountActivity.class);
        Menu menu = ((NavigationView) navigation).getMenu();
        for (Map.Entry<Integer, Class<? extends Activity>> item : items.entrySet()) {
            // Each item is tapped through its label view inside the drawer, found by the menu
            // item's title.
            withText(navigation, menu.findItem(item.getKey()).getTitle().toString()).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(item.getValue().getName(), next.getComponent().getClassName());
            // Each target screen is also built with its launch intent to check that it starts.
            // Clearing the queued starts afterwards keeps any launch that screen makes from being
            // read as the next item's.
            Robolectric.buildActivity(item.getValue(), next).setup();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        }

        // Exit logs out asynchronously: it ends the local session, empties the account's session
        // on the server and starts LoginActivity.
        withText(navigation, menu.findItem(R.id.nav_exit).getTitle().toString()).performClick();
        Screens.idleUntil(() -> LoginActivity.class.getName().equals(nextStarted(home)));
        assertFalse(ApiUtil.isLoggedIn(home));
        assertEquals("", server.state.getJSONArray("accounts").getJSONObject(0).getString("session"));
    }

    @Test
    public void theTitleBarShowsTheClientAndItsBellAndRefreshWork() throws Exception {
        Main3Activity home = home();
        // The custom bar's children are, in order, the bell, the client's name with its id, and
        // the refresh button.
        ViewGroup bar = (ViewGroup) home.getActionBar().getCustomView();

        assertEquals("علي صالح | 7", ((TextView) bar.getChildAt(1)).getText().toString());
        bar.getChildAt(0).performClick();
        assertEquals(NotesActivity.class.getName(), nextStarted(home));

        // The changed balance shows up only after the bar's refresh button triggers a reload.
        account.put("balance", "12500");
        bar.getChildAt(2).performClick();
        Screens.idleUntil(() -> text(home, R.id.balance).contains("12500"));
    }
}
