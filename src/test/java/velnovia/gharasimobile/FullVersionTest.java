/*
 * Robolectric tests of MainActivity, the full version's home: a grid of service groups, an ad
 * ticker, a drawer and the stored place and customer info. Each test seeds or edits the AppServer
 * state, logs in, opens MainActivity with a plain intent and waits, through openLoaded, until
 * groups, settings and places have arrived. It then taps grid items, drawer items and buttons and
 * checks the intents started, the prefs stored through ApiUtil and the tables cached by DbHelper.
 * Several tests change the server's lists after loading to tell cached data from fresh data.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.server.AppServer;
import velnovia.gharasimobile.settings.SettingsActivity;
import velnovia.gharasimobile.wifi.KabinaWifi;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;

/** The full version (MainActivity), opened as the home drawer's "full version" item opens it. */
@RunWith(RobolectricTestRunner.class)
public class FullVersionTest {

    /**
     * The text errorNotes holds while a load is pending; tests wait for it to change before
     * reading the error.
     */
    private static final String LOADING = "جاري التحميل...";

    private AppServer server;
    /**
     * Context for reading prefs and opening DbHelper in assertions.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        Screens.grantPermissions();
        app = RuntimeEnvironment.getApplication();
        // The office's send-money code, which the seed's groups and services use.
        server.state.getJSONObject("server_settings").put("op_send_money", "msend");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Main3Activity's nav_main item: a plain intent for MainActivity. */
    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens the full version with a session and waits for its groups, ads and places. */
    private MainActivity openLoaded() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        // The grid matching the server's group count, plus a stored op_send_money and
        // customer_key, shows that the groups, settings and places replies have all been handled.
        Screens.idleUntil(() -> main.groupGrid.getCount() == server.state.getJSONArray("groups").length()
                && !pref("op_send_money").isEmpty() && !pref("customer_key").isEmpty());
        return main;
    }

    private static JSONObject ad(String id, String text) throws Exception {
        // An ad row with an empty image path, so only its text matters.
        return new JSONObject().put("ad_id", id).put("ad_text", text).put("path_img", "");
    }

    private String pref(String key) {
        return ApiUtil.getGeneralPref(app, key);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks the visible view under root whose text is this text. */
    private static boolean click(View root, String text) {
        // An invisible view hides its whole subtree, so a hidden match is never clicked.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            // Returns what performClick returns, false when the view has no click listener, in
            // which case the search goes on to the next sibling.
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first, stopping at the first click that was handled.
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the drawer with the toolbar's icon and taps the item with this title. */
    private static void tapDrawerItem(MainActivity main, String title) {
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's ImageButton is the drawer toggle; clicking it opens the drawer before
            // the item is searched.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Fails with the title as message when no visible item handled the click.
        assertTrue(title, click(main.findViewById(R.id.nav_view), title));
    }

    private static Intent tap(AdapterView<?> grid, int position, Activity activity) {
        // Returns the intent the item click started, or null if it started none.
        shadowOf(grid).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void closesOnIsCloseAndOpensLoginWithoutSession() {
        // The isclose extra "okis" makes the screen finish as soon as it is created.
        assertTrue(open(new Intent(app, MainActivity.class).putExtra("isclose", "okis")).isFinishing());

        MainActivity main = open(new Intent(app, MainActivity.class));
        // Without a session the login screen is brought to the front, while the home screen stays
        // open.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertFalse(main.isFinishing());
    }

    @Test
    public void groupsGridShowsTheGroupsAndEachOpensTheScreenItsNetworkNames() throws Exception {
        Screens.logIn(server);
        // Group 1 is switched to image display, so its grid cell shows the image view.
        server.state.getJSONArray("groups").getJSONObject(1).put("typedisplay", "img").put("path_img", "uploads/g.jpg");
        MainActivity main = openLoaded();
        assertEquals(View.GONE, main.errorNotes.getVisibility());
        assertTrue(Screens.visibleTexts(main).contains("الخزنة"));
        assertEquals(View.VISIBLE, Screens.rebound(main.groupGrid, 0, 1).findViewById(R.id.img).getVisibility());

        // Grid position i must open screens[i]; the same class can serve two groups, as
        // ServiceActivity does at positions 4 and 10.
        Class<?>[] screens = {PaidActivity.class, AdslActivity.class, TransferActivity.class, SadadActivity.class,
                ServiceActivity.class, KabinaWifi.class, MyWifiNetsActivity.class, KhaznaActivity.class,
                MsendActivity.class, BankArgamActivity.class, ServiceActivity.class};
        JSONArray groups = server.state.getJSONArray("groups");
        for (int i = 0; i < screens.length; i++) {
            Intent started = tap(main.groupGrid, i, main);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Every group passes its group_ids as "ids" and its group_name as "name".
            assertEquals(groups.getJSONObject(i).getString("group_ids"), started.getStringExtra("ids"));
            assertEquals(groups.getJSONObject(i).getString("group_name"), started.getStringExtra("name"));
        }
    }

    @Test
    public void transferAndSendMoneyGroupsBuildTheirFormsFromTheirServicesAndSend() throws Exception {
        Screens.logIn(server);
        MainActivity main = openLoaded();
        String[][] cases = {{"2", "تحويل رصيد"}, {"8", "حوالة مالية"}}; // group position, its service's name
        for (String[] c : cases) {
            Intent started = tap(main.groupGrid, Integer.parseInt(c[0]), main);
            OperationActivity form = (OperationActivity) Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            // The form's fields come from a getOps reply, and the amount field is found by its
            // tag.
            Screens.idleUntil(() -> form.findViewById(R.id.linfields).findViewWithTag("amount") != null);
            assertEquals("getOps", server.lastMethod);
            ((EditText) form.findViewById(R.id.linfields).findViewWithTag("amount")).setText("1500");
            form.findViewById(R.id.btnsubmitop).performClick();
            Screens.idleUntil(() -> OperationActivity.resultText.getText().toString().startsWith("تم تقديم العملية بنجاح"));
            JSONArray ops = server.state.getJSONArray("operations");
            // The newest server operation records the service's name and the 1500 typed, joined
            // here as "name|amount".
            assertEquals(c[1] + "|1500", ops.getJSONObject(ops.length() - 1).getString("operation_name") + "|"
                    + ops.getJSONObject(ops.length() - 1).getString("opitem_amount"));
        }
    }

    @Test
    public void groupsErrorShowsTheServersTextAndATapOnItReloads() throws Exception {
        JSONObject account = Screens.logIn(server);
        String session = account.getString("session");
        // Any session other than the stored one makes the server refuse with its own text, which
        // errorNotes shows.
        account.put("session", "ended");
        MainActivity main = open(new Intent(app, MainActivity.class));
        Screens.idleUntil(() -> !main.errorNotes.getText().toString().equals(LOADING));
        assertEquals("انتهت الجلسة، الرجاء تسجيل الدخول مجدداً", main.errorNotes.getText().toString());
        assertEquals(View.VISIBLE, main.errorNotes.getVisibility());

        account.put("session", session);
        // The tap puts the loading text back at once, before any reply; with the session restored,
        // all 11 seeded groups load and the note hides.
        main.errorNotes.performClick();
        assertEquals(LOADING, main.errorNotes.getText().toString());
        Screens.idleUntil(() -> main.groupGrid.getCount() == 11);
        assertEquals(View.GONE, main.errorNotes.getVisibility());
    }

    @Test
    public void aGroupsServicesListAndEachOpensTheScreenItsServtypeNames() throws Exception {
        Screens.logIn(server);
        MainActivity main = openLoaded();
        ServiceActivity services = Robolectric.buildActivity(ServiceActivity.class,
                tap(main.groupGrid, 10, main)).setup().get();
        // group_ids "1,2,...,9": nine of the ten services
        Screens.idleUntil(() -> services.gridView.getCount() == 9);
        assertEquals("خدمات متنوعة", services.getTitle().toString());

        // Grid position i matches service row i, whose id, name and fields are passed as op_id,
        // op_name and op_fields.
        Class<?>[] screens = {PaidActivity.class, AdslActivity.class, TransferActivity.class, KabinaWifi.class,
                MyWifiNetsActivity.class, KhaznaActivity.class, MsendActivity.class, BankArgamActivity.class,
                OperationActivity.class};
        JSONArray rows = server.state.getJSONArray("services");
        for (int i = 0; i < screens.length; i++) {
            Intent started = tap(services.gridView, i, services);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(rows.getJSONObject(i).getString("operation_id"), started.getStringExtra("op_id"));
            assertEquals(rows.getJSONObject(i).getString("operation_name"), started.getStringExtra("op_name"));
            assertEquals(rows.getJSONObject(i).getString("operation_fields"), started.getStringExtra("op_fields"));
        }
    }

    @Test
    public void placesAtStartAreStoredAsTheCustomerInfo() throws Exception {
        Screens.logIn(server);
        openLoaded();
        // The place row is stored both as a key and a combined display name and as each field on
        // its own.
        assertEquals("44", pref("customer_key"));
        assertEquals("الصرافة المركزية صنعاء Central 01234567", pref("customer_name"));
        assertEquals("الصرافة المركزية", pref("c_name_shared"));
        assertEquals("Central", pref("c_ename_shared"));
        assertEquals("01234567", pref("c_tel_shared"));
        assertEquals("صنعاء", pref("c_address_shared"));
        assertEquals("نعمل من 8 إلى 8", pref("c_note_shared"));
        assertEquals("خدمات الدفع", pref("c_info_shared"));
        assertEquals("الشروط والأحكام", pref("c_terms_shared"));
        assertEquals("الشروط والأحكام", ApiUtil.getTermsPref(app));
        // A client session can be restored once the places reply has been stored.
        assertTrue(ApiUtil.restoreClientSession(app));
        assertEquals("بنك الكريمي 123", pref("bank"));
        // The places reply is also cached, as one row.
        assertEquals(1, new DbHelper(app).countRows("getplaces"));
    }

    @Test
    public void adsFillTheTickerAndTheLastNewAdPopsUpOnce() throws Exception {
        server.state.put("ads", new JSONArray().put(ad("1", "مرحباً بكم في خدماتنا")).put(ad("2", "عروض جديدة")));
        server.state.put("robot_ads", new JSONArray()); // a seen ad is followed by a robot ad: none here
        Screens.logIn(server);
        openLoaded();
        // Each ad's text is followed by "@ ", the last one included.
        assertEquals("مرحباً بكم في خدماتنا@ عروض جديدة@ ", MainActivity.adsText.getText().toString());
        // Only the last new ad pops up.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("عروض جديدة", text(popup.getWindow().getDecorView(), R.id.txtnotepopup));
        popup.findViewById(R.id.btnclose).performClick();
        assertFalse(popup.isShowing());
        // Closing the popup marks ad 2 as seen in prefs.
        assertEquals("seen", pref("adid2"));

        MainActivity again = open(new Intent(app, MainActivity.class));
        // adsText is static; waiting until it is the new screen's view keeps the check on the
        // second screen.
        Screens.idleUntil(() -> again.findViewById(R.id.adswidget) == MainActivity.adsText
                && MainActivity.adsText.getText().toString().contains("عروض جديدة"));
        // No new popup: the latest dialog is still the one from the first screen.
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUpdateAdPrefetchesEveryListAndTheCacheServesThemAfterwards() throws Exception {
        // With this ad in the reply, the screen prefetches every list into the cache.
        server.state.put("ads", new JSONArray().put(ad("5", "تم update الخدمات")));
        Screens.logIn(server);
        DbHelper cache = new DbHelper(app);
        HashMap<String, String> stale = new HashMap<>();
        stale.put("id", "11");
        stale.put("name", "فئة قديمة");
        // A stale one-row units table, so the test can see that the prefetch overwrites existing
        // caches too.
        cache.saveTable("getwifiunits", new ArrayList<>(Collections.singletonList(stale)));
        MainActivity main = openLoaded();
        // The wait passes only once each of these 17 tables exists and has rows.
        String[] tables = {"getgroups", "getplaces", "getops", "getmtnoffers", "getmtn", "getwhy", "getmobile",
                "getsaba", "gettypetarif", "getnetworks", "getwifiunits", "getcurrency", "gettransfers",
                "getsabaoffers", "getcity", "gettransport", "getadslwliner"};
        Screens.idleUntil(() -> {
            for (String table : tables) {
                if (!cache.tableExists(table) || cache.countRows(table) == 0) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(ShadowToast.showedToast("جاري تحديث البيانات، الرجاء الانتظار قليلاً"));
        assertEquals(10, cache.countRows("getops"));
        // The stale single row is replaced by the server's three units.
        Screens.idleUntil(() -> cache.countRows("getwifiunits") == 3); // the stale cached units are refreshed
        // Closes the ad popup that the new ad opened.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnclose).performClick();

        // The server's lists change; the next visits show the cached ones.
        server.state.getJSONArray("groups").getJSONObject(10).put("group_name", "اسم جديد");
        // Renames service row 0 on the server, as group 10 was renamed above.
        server.state.getJSONArray("services").getJSONObject(0).put("operation_name", "اسم جديد");
        MainActivity again = open(new Intent(app, MainActivity.class));
        Screens.idleUntil(() -> again.groupGrid.getCount() == 11);
        // Group 10 keeps its old name, so the grid was filled from the cache.
        assertEquals("خدمات متنوعة", again.groupGrid.getAdapter().getItem(10));
        ServiceActivity services = Robolectric.buildActivity(ServiceActivity.class,
                tap(again.groupGrid, 10, again)).setup().get();
        Screens.idleUntil(() -> services.gridView.getCount() == 9);
        // Service 0 also keeps its cached name.
        assertEquals("باقات يمن موبايل", services.gridView.getAdapter().getItem(0));
    }

    @Test
    public void refreshButtonsReloadGroupsPlacesAndAdsFromTheServer() throws Exception {
        Screens.logIn(server);
        MainActivity main = openLoaded();
        JSONArray groups = server.state.getJSONArray("groups");
        // A copy of group 0 with a new id and name, so a reload shows 12 groups.
        groups.put(new JSONObject(groups.getJSONObject(0).toString()).put("id", "12").put("group_name", "جديد"));
        server.state.getJSONArray("places").getJSONObject(0).put("customer_tel", "09999");
        server.state.getJSONArray("ads").put(ad("9", "خصم اليوم"));
        // refreshd reloads groups, places and ads together; the wait checks all three.
        main.findViewById(R.id.refreshd).performClick();
        Screens.idleUntil(() -> main.groupGrid.getCount() == 12 && pref("c_tel_shared").equals("09999")
                && MainActivity.adsText.getText().toString().contains("خصم اليوم"));

        groups.put(new JSONObject(groups.getJSONObject(0).toString()).put("id", "13"));
        // The second refresh control, found by its label, reloads the groups again, reaching 13.
        assertTrue(click(main.getWindow().getDecorView(), "تحديث"));
        Screens.idleUntil(() -> main.groupGrid.getCount() == 13);
    }

    @Test
    public void drawerItemsOpenTheirScreensAndTheHeaderShowsTheClient() throws Exception {
        // The leading "@" of path_img is dropped: the image tag becomes baseUrl plus
        // "uploads/c7.jpg".
        server.state.getJSONArray("accounts").getJSONObject(0).put("path_img", "@uploads/c7.jpg");
        Screens.logIn(server);
        MainActivity main = openLoaded();
        // The header greets the client by name and account number 7.
        assertEquals("مرحباً علي صالح الرقم:7", text(main.getWindow().getDecorView(), R.id.lbltoDisplayNameClient));
        assertEquals(ApiUtil.baseUrl + "uploads/c7.jpg", main.clientImage.getTag());

        // Each drawer title and the screen its item starts, checked in this order.
        Object[][] items = {{"العمليات", OpsActivity.class}, {"التقارير", ReportActivity.class},
                {"اليوميات", DailyActivity.class}, {"تأميناتي", PaidsActivity.class},
                {"عمولاتي", MyPrcntsActivity.class}, {"النقاط والفروع", ClientsActivity.class},
                {"الاشعارات", NotesActivity.class}, {"شبكات الواي فاي", MyWifiNetsActivity.class},
                {"المنتجات", ProductsActivity.class}, {"البيانات الشخصية", EditProfile.class},
                {"الوكيل", PlaceActivity.class}, {"تأكيد الجهاز", NumberDevice.class},
                {"الاعدادات", SettingsActivity.class}, {"معلومات التحويل", InfoBank.class},
                {"معلومات مهمة", InfoActivity.class}, {"الدخول عبر الويب", WebAccessActivity.class},
                {"الموقع", WebActivity.class}, {"الخريطة", MapsActivity.class},
                {"تحديث التطبيق", UpdateActivity.class}, {"حول التطبيق", AbountActivity.class}};
        for (Object[] item : items) {
            tapDrawerItem(main, (String) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        tapDrawerItem(main, "مشاركة التطبيق");
        // Sharing sends the app's store page at the end of its text.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=velnovia.gharasimobile"));

        assertTrue(click(main.getWindow().getDecorView(), "مراسلة الإدارة"));
        // Messaging the admin is a chooser wrapping a SENDTO intent aimed at one package, with the
        // account number and name in its text.
        Intent whatsApp = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, whatsApp.getAction());
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains("رقم حسابي: 7\nالاسم: علي صالح"));

        tapDrawerItem(main, "تسجيل الخروج");
        // Logging out clears the stored client_id and then starts the login screen.
        Screens.idleUntil(() -> ApiUtil.getClientInfo(app).get("client_id").isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlaceWithoutOneOfItsFieldsShowsTheReadErrorAndStoresNothing() throws Exception {
        // A place row without customer_bank, to show that one missing field fails the whole read.
        server.state.getJSONArray("places").getJSONObject(0).remove("customer_bank");
        MainActivity main = open(new Intent(app, MainActivity.class));
        Screens.idleUntil(() -> !main.errorNotes.getText().toString().equals(LOADING));
        // The failed read stores no prefs and never creates the places table.
        assertEquals("خطأ اثناء قراءة البيانات", main.errorNotes.getText().toString());
        assertEquals("", pref("customer_key"));
        assertFalse(new DbHelper(app).tableExists("getplaces"));
        // queryJson on a table that was never created answers with an internet-required
        // resultDesc.
        assertEquals("يجب الاتصال بالانترنت", new JSONObject(new DbHelper(app).queryJson("getplaces", new HashMap<>()))
                .getString("resultDesc"));
    }

    @Test
    public void cachedServicesFewerThanTheGroupsIdsAreReloadedFromTheServer() throws Exception {
        // Group 4 now needs services 9 and 10.
        server.state.getJSONArray("groups").getJSONObject(4).put("group_ids", "9,10");
        Screens.logIn(server);
        MainActivity main = openLoaded();
        // Opening group 10 first caches services 1 to 9.
        ServiceActivity first = Robolectric.buildActivity(ServiceActivity.class,
                tap(main.groupGrid, 10, main)).setup().get();
        Screens.idleUntil(() -> first.gridView.getCount() == 9);

        // only service 9 of "9,10" is in the cache: the screen asks the server for both
        ServiceActivity services = Robolectric.buildActivity(ServiceActivity.class,
                tap(main.groupGrid, 4, main)).setup().get();
        // Service 10 is not cached, so both are fetched from the server with isserver "1".
        Screens.idleUntil(() -> services.gridView.getCount() == 2);
        assertEquals("getOps", server.lastMethod);
        assertEquals("1", server.lastParams.get("isserver"));
    }
}
