/*
 * Drives the Wi-Fi card screen (KabinaWifi) under Robolectric against an AppServer started fresh
 * for each test. setUp logs in, taps position 5 of the full version's grid, builds KabinaWifi from
 * the intent that tap started, and waits until the network list reads ALL. Tests tap views by
 * their text through tap, choose and buy. They read results from the latest AlertDialog, the
 * started intents, the server's recorded state and parameters, and the saved preferences. The
 * static helpers fullVersionGroup, expectRows, tapRefresh and started are written so other
 * screens' tests can use them too.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.server.AppServer;
import velnovia.gharasimobile.wifi.KabinaWifi;

/** Buying a Wi-Fi card (KabinaWifi), opened from the full version's "كبينة واي فاي" group. */
@RunWith(RobolectricTestRunner.class)
public class KabinaWifiTest {

    /**
     * Network rows as the list renders them, each "id-name", joined by commas the way rows() joins
     * them; the expected order is by descending id.
     */
    private static final String ALL = "3-شبكة الأمل,2-Saba-Net,1-شبكة النور";
    private AppServer server;
    private JSONObject account;
    /**
     * The screen under test, rebuilt in every setUp, so no test sees another test's taps.
     */
    private KabinaWifi k;

    @Before
    public void setUp() throws Exception {
        // The server must be running before logIn, which sends its request to it.
        server = AppServer.start();
        Screens.grantPermissions();
        account = Screens.logIn(server);
        // The returned launcher is kept only to search the intents it started.
        Activity home = fullVersionGroup(5); // "كبينة واي فاي"
        // started() skips any other screens the launcher started first, and setup() runs the
        // activity up to resumed, so the first network request is already under way.
        k = Robolectric.buildActivity(KabinaWifi.class, started(home, KabinaWifi.class)).setup().get();
        // Every test therefore starts with all three networks loaded and none tapped.
        expectRows(R.id.linnets, ALL);
    }

    @After
    public void tearDown() {
        // smsReceiver is a static field that outlives the activity, so it is reset here or the
        // next test would start with this test's value.
        ApiUtil.smsReceiver = "";
        server.stop();
    }

    /** Opens the full version and taps the group at this position of its grid. */
    static Activity fullVersionGroup(int position) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.gridview);
        // performItemClick needs the item to exist, so the wait lasts until the adapter holds more
        // items than position; for position 5 that means at least 6.
        Screens.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
        shadowOf(grid).performItemClick(position);
        return home;
    }

    @Test
    public void networksAllFavouriteNearAndSearched() throws Exception {
        // The favourites filter reads this preference, so network 3 is the only favourite when the
        // tab is tapped.
        ApiUtil.savePref(k, "fav_net_ids", "3");
        tap("المفضلة");
        expectRows(R.id.linnets, "3-شبكة الأمل");
        // "شبكة" alone is too common a word to make a network near
        shadowOf((WifiManager) k.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(scan("Saba-Net_5G"), scan("شبكة-المنزل")));
        tap("القريبة");
        expectRows(R.id.linnets, "2-Saba-Net");
        ((EditText) k.findViewById(R.id.fieldsearch)).setText("النور");
        expectRows(R.id.linnets, "1-شبكة النور");
        // The search field still holds its text here, yet ALL comes back, so tapping this tab
        // shows every network whatever was typed.
        tap("الكل");
        expectRows(R.id.linnets, ALL);

        new DbHelper(k).clearTable("getnetworks"); // nothing cached: the favourites come from the server
        tap("المفضلة");
        expectRows(R.id.linnets, "3-شبكة الأمل");
    }

    @Test
    public void aTappedNetworkListsItsUnitsAndAUnitIsPicked() throws Exception {
        // Each network has its own units: network 2 has one, network 1 has two.
        tap("2-Saba-Net");
        expectRows(R.id.linunits, "ساعتان");
        tap("1-شبكة النور");
        expectRows(R.id.linunits, "فئة 500,فئة 200");
        // lastParams holds the parameters of the most recent request, which shows the units were
        // asked for with the tapped network's id.
        assertEquals("1", server.lastParams.get("wifinetwork"));
        tap("فئة 200");
        ViewGroup units = k.findViewById(R.id.linunits);
        // Child 0 is the 500 unit and child 1 is the 200 unit that was tapped; only the picked
        // row's text turns white.
        assertEquals(Color.BLACK, ((TextView) units.getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) units.getChildAt(1)).getCurrentTextColor()); // picked
    }

    @Test
    public void favouritesAreAddedAndRemovedFromANetworksLongPress() throws Exception {
        tap("2-Saba-Net");
        // A long press on a network that is not a favourite offers both actions, as the next line
        // checks.
        Screens.withText(k.findViewById(R.id.linnets), "2-Saba-Net").performLongClick();
        // chooseItem first asserts the menu's exact items, so a changed label or order fails here
        // before index 0 is picked.
        chooseItem(new String[]{"أضف للمفضلة", "حذف من المفضلة"}, 0);
        assertEquals("تم اضافة الشبكة إلى قائمة الشبكات المفضلة لديك", alertMessage());
        tap("المفضلة");
        expectRows(R.id.linnets, "2-Saba-Net");
        tap("2-Saba-Net");
        Screens.withText(k.findViewById(R.id.linnets), "2-Saba-Net").performLongClick();
        // Once the network is a favourite, its menu holds only the remove action.
        chooseItem(new String[]{"حذف من المفضلة"}, 0);
        assertEquals("تم حذف الشبكة من قائمة الشبكات المفضلة لديك", alertMessage());
        tap("المفضلة");
        // An empty string means no rows, because rows() joins an empty list to "".
        expectRows(R.id.linnets, "");
    }

    @Test
    public void aCardBoughtThroughTheServerIsShownChargedAndRecorded() throws Exception {
        // An earlier favourite is saved so the last assertion can show that buying appends to the
        // list instead of replacing it.
        ApiUtil.savePref(k, "fav_net_ids", "3");
        choose("1-شبكة النور", "فئة 500");
        // The confirm text is built from the network row, the unit row and its price, followed by
        // the question, one per line.
        assertEquals("الشبكة: 1-شبكة النور\nالفئة: فئة 500\nالمبلغ: 500\nهل توافق؟", buy("شراء"));
        TextView note = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtnotepopup);
        // The success popup ends with the unit and the card number the server handed out from its
        // stock.
        assertTrue(note.getText().toString().endsWith("الفئة: فئة 500\nرقم الكرت: 90311845"));
        // The price of 500 has come off the account's balance on the server side, leaving 49500.
        assertEquals("49500", account.getString("balance"));
        JSONObject op = server.state.getJSONArray("operations").getJSONObject(0);
        // The recorded operation carries the number typed by choose() and the unit's price.
        assertEquals("777123456", op.getString("opitem_tel"));
        assertEquals("500", op.getString("opitem_price"));
        // The number field is emptied after a successful purchase, ready for the next customer.
        assertEquals("", ((EditText) k.findViewById(R.id.mobile)).getText().toString());
        // the network bought from joins the favourites, and the earlier ones stay
        assertEquals("3,1", ApiUtil.getGeneralPref(k, "fav_net_ids"));
    }

    @Test
    public void aCardBoughtBySmsOpensTheSmsAppWithTheSignedMessage() throws Exception {
        // Two receivers are set, and the SMS in this test goes to the second one, 777000999.
        ApiUtil.saveServerSettings(new JSONObject().put("sms_rcvr", "733000999,777000999"), k);
        choose("2-Saba-Net", "ساعتان");
        buy("شراء عبر SMS");
        Intent sms = started(k, Intent.ACTION_SENDTO);
        assertEquals("smsto:777000999", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body has the form "#L@signature@seconds@number@…", so splitting on "@" puts the
        // seconds at index 2 and lets the signature be recomputed.
        String secs = body.split("@")[2];
        // The signature is the md5 of the seconds, the fixed text and the number, in that order;
        // the fields after the number come from the picked network and unit.
        assertEquals("#L@" + ApiUtil.md5(secs + "tk7" + "777123456") + "@" + secs + "@777123456@0@2-21@F@N", body);
        // Buying by SMS sends nothing to the server, so no operation is recorded.
        assertFalse(server.state.has("operations"));
    }

    @Test
    public void theNumberIsPickedFromTheContactsOnceReadingThemIsAllowed() throws Exception {
        // With the permission denied, the tap shows the permissions dialog and asks the system for
        // READ_CONTACTS alone, as the next assertions check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        tap("جهات الاتصال");
        assertEquals("اذونات", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(k).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap("جهات الاتصال");
        // Once the permission is granted, the same tap starts a pick for a result over phone
        // numbers instead of asking again.
        Intent pick = shadowOf(k).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // The provider is registered under the contacts authority, so the resolver's query for the
        // returned uri reaches Contacts.query.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        shadowOf(k).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        // The stored number "+967 777-123-456" arrives in the field as "777123456": the country
        // code, spaces and dashes are all stripped.
        assertEquals("777123456", ((EditText) k.findViewById(R.id.mobile)).getText().toString());
    }

    @Test
    public void refreshReloadsNetworksAndUnitsAndAddYourNetworkOpensTheOperationForm() throws Exception {
        // Network 4 and a third unit for network 1 exist only on the server until the refresh
        // fetches them.
        server.state.getJSONArray("wifi_networks").put(new JSONObject().put("id", "4").put("name", "شبكة السلام").put("client_id", "9"));
        server.state.getJSONArray("wifi_units").put(new JSONObject().put("id", "13").put("network_id", "1").put("name", "فئة 1000").put("price", "1000"));
        tapRefresh(k);
        // The new network comes first, which fits the descending-id order of ALL.
        expectRows(R.id.linnets, "4-شبكة السلام," + ALL);
        // the refreshed units, every network's, are shown (and cached) before a network is tapped
        Screens.idleUntil(() -> ((ViewGroup) k.findViewById(R.id.linunits)).getChildCount() == 4);
        // Clearing lastMethod means any request sent by the next tap would show up in the
        // assertion after it.
        server.lastMethod = "";
        tap("1-شبكة النور");
        expectRows(R.id.linunits, "فئة 1000,فئة 500,فئة 200");
        assertEquals("", server.lastMethod); // the refreshed units came from the cache
        tap("اضف شبكتك مجاناَ");
        Intent form = started(k, OperationActivity.class);
        // The form intent carries the id of the operation to submit and the comma-separated names
        // of the fields it shows.
        assertEquals("150", form.getStringExtra("op_id"));
        assertEquals("name_c,tel,photo_reg,address,txt_notes", form.getStringExtra("op_fields"));
    }

    @Test
    public void aPurchaseNeedsANetworkAUnitASessionACardInStockAndTheBalance() throws Exception {
        // The checks run in this order: network, unit, balance, stock, then session; each later
        // step sets up the earlier conditions so the next check is reached.
        tap("شراء");
        assertEquals("من فضلك اختر شبكة الواي فاي", alertMessage());
        tap("1-شبكة النور");
        expectRows(R.id.linunits, "فئة 500,فئة 200");
        tap("شراء");
        assertEquals("من فضلك اختر الفئة ", alertMessage());
        choose(null, "فئة 500");
        // A balance of 100 is below the 500 price, so the purchase is refused and no operation is
        // recorded.
        account.put("balance", "100");
        buy("شراء");
        assertEquals("رصيدك غير كاف لشراء هذا الكرت", alertMessage());
        assertFalse(server.state.has("operations"));
        account.put("balance", "50000");
        buy("شراء");
        // The first buy succeeds and the second finds the unit's stock empty, so the server's
        // stock for this unit holds one card.
        buy("شراء");
        assertEquals("لا توجد كروت متاحة في هذه الفئة", alertMessage());
        // With an empty session the purchase is refused before anything is charged.
        account.put("session", "");
        buy("شراء");
        assertEquals("يجب تسجيل الدخول أولاً", alertMessage());
        // Across five attempts only one purchase went through, and the balance was charged once.
        assertEquals(1, server.state.getJSONArray("operations").length());
        assertEquals("49500", account.getString("balance"));
    }

    /** A contacts app holding one number. */
    public static class Contacts extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER});
            c.addRow(new Object[]{"+967 777-123-456"});
            return c;
        }

        /**
         * Returning true reports the provider as created; the write methods do nothing because the
         * screen only reads.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ScanResult scan(String ssid) {
        // Only the SSID is set; the screen's near filter is expected to use nothing else.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private void tap(String text) {
        // The search covers the activity's whole window, so any view in the screen whose text
        // matches can be tapped.
        Screens.withText(k.getWindow().getDecorView(), text).performClick();
    }

    /** Picks the network (when given) and the unit, and types the number. */
    private void choose(String network, String unit) throws Exception {
        // A null network keeps the network already tapped, which the purchase-checks test uses
        // after tapping the network by itself.
        if (network != null) {
            tap(network);
        }
        // Units arrive after a server reply, so the wait lasts until the unit's row exists before
        // it is tapped.
        Screens.idleUntil(() -> Screens.withText(k.findViewById(R.id.linunits), unit) != null);
        tap(unit);
        ((EditText) k.findViewById(R.id.mobile)).setText("777123456");
    }

    /** Taps the buy button, confirms, waits for what follows and returns the confirm's message. */
    private String buy(String button) throws Exception {
        tap(button);
        // The confirm dialog is held so the wait below can tell it apart from the dialog that
        // follows.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(confirm).getMessage().toString();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The purchase either ends in a new dialog (the result or an error) or starts another app
        // (SMS), so the wait accepts either; peek leaves the intent for started() to take.
        Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm || shadowOf(k).peekNextStartedActivity() != null);
        return message;
    }

    private void chooseItem(String[] items, int which) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The items must match exactly and in order before the one at which is clicked.
        assertArrayEquals(items, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(which);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void expectRows(int list, String rows) throws Exception {
        expectRows(k, list, rows);
    }

    /** Waits until the list's rows read rows (texts joined by commas). */
    static void expectRows(Activity screen, int list, String rows) throws Exception {
        // When the wait runs out with an AssertionError, assertEquals fails again with the
        // expected and actual rows in its message.
        try {
            Screens.idleUntil(() -> rows(screen, list).equals(rows));
        } catch (AssertionError e) {
            assertEquals(rows, rows(screen, list));
        }
    }

    /**
     * Every child of the list is cast to TextView, so the list must hold only text rows.
     */
    private static String rows(Activity screen, int list) {
        ViewGroup group = screen.findViewById(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return String.join(",", texts);
    }

    /** Taps the title bar's refresh (ApiUtil.setupActionBar). */
    static void tapRefresh(Activity screen) {
        // find() matches on contained text, so the refresh view only needs to include this word.
        find(screen.getWindow().getDecorView(), "تزامن").performClick();
    }

    private static View find(View root, String part) {
        // The search is depth-first and returns the first match in child order, the root included.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return root;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop without a
        // cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The next screen started of this class (skipping others started before it). */
    static Intent started(Activity from, Class<?> type) {
        // Matching is by the fully qualified class name.
        return started(from, type.getName());
    }

    /** The next screen started, named by its class name or by its intent's action. */
    static Intent started(Activity from, String what) {
        // Each intent checked is consumed, matching or not, so a later call only sees intents
        // started after the one returned.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // && binds before ||, so an intent matches either by its action or, when it has a
            // component, by its class name; one without a component can match only by action.
            if (what.equals(next.getAction()) || next.getComponent() != null && what.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(what + " not started");
    }
}
