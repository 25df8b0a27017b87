/*
 * Robolectric tests for the client's own Wi-Fi networks and their units, the transfer tile, the
 * bank cards group and the map screen's location report. Each test runs against a local AppServer
 * with an account already logged in. Screens are reached as a user would, from the home drawer, a
 * home tile or a full-version group. Each launched activity is rebuilt from the intent the
 * previous screen started, using KabinaWifiTest's helpers. List tests add rows straight to the
 * server state and tap refresh, showing that lists come from the server, while the bank test also
 * shows units served from a cache until a refresh.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import velnovia.gharasimobile.server.AppServer;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;
import velnovia.gharasimobile.wifi.WifiUnitsActivity;

/** My networks and their units, transfer, bank cards, location. */
@RunWith(RobolectricTestRunner.class)
public class WifiBankTransferMapsTest {

    private AppServer server;
    /**
     * The server-side account returned by logIn; the location test reads the latitude the server
     * wrote into it.
     */
    private JSONObject account;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        Screens.grantPermissions();
        // Logged in before every test here, ahead of any screen being built.
        account = Screens.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void myNetworksFromTheDrawerListTheClientsOwnAndOpenTheirUnits() throws Exception {
        MyWifiNetsActivity nets = fromDrawer("شبكات الواي فاي", MyWifiNetsActivity.class);
        KabinaWifiTest.expectRows(nets, R.id.linnets, "1-شبكة النور");
        // A network with client_id 7 added straight to the server state appears only after a
        // refresh, shown as an id-name row.
        server.state.getJSONArray("wifi_networks").put(new JSONObject().put("id", "4").put("name", "شبكة السلام").put("client_id", "7"));
        KabinaWifiTest.tapRefresh(nets);
        KabinaWifiTest.expectRows(nets, R.id.linnets, "1-شبكة النور,4-شبكة السلام");
        Screens.withText(nets.findViewById(R.id.linnets), "1-شبكة النور").performClick();
        Intent open = KabinaWifiTest.started(nets, WifiUnitsActivity.class);
        // Tapping a network passes its id as the wifinetwork extra, and the units screen is built
        // from that same intent.
        assertEquals("1", open.getStringExtra("wifinetwork"));
        WifiUnitsActivity units = Robolectric.buildActivity(WifiUnitsActivity.class, open).setup().get();
        KabinaWifiTest.expectRows(units, R.id.linunits, "فئة 200 - 200,فئة 500 - 500");
        // Unit 13 belongs to network 1, so it joins that network's list once the list is
        // refreshed.
        server.state.getJSONArray("wifi_units").put(new JSONObject().put("id", "13").put("network_id", "1").put("name", "فئة 1000").put("price", "1000"));
        KabinaWifiTest.tapRefresh(units);
        KabinaWifiTest.expectRows(units, R.id.linunits, "فئة 200 - 200,فئة 500 - 500,فئة 1000 - 1000");
    }

    @Test
    public void transferFromItsTileIsTheOperationFormUnderItsOwnTitle() throws Exception {
        Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.linitems)).getChildAt(4).performClick(); // the "transfer" icon
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class,
                KabinaWifiTest.started(home, TransferActivity.class)).setup().get();
        // TransferActivity is an OperationActivity, so it reuses the operation form, whose fields
        // are built under linfields and tagged by name.
        assertTrue(transfer instanceof OperationActivity);
        assertTrue(Screens.visibleTexts(transfer).contains("تحويل رصيد من التأمين"));
        // The fields arrive asynchronously, so the test waits for the amount field by its tag
        // before typing.
        Screens.idleUntil(() -> transfer.findViewById(R.id.linfields).findViewWithTag("amount") != null);
        ((EditText) transfer.findViewById(R.id.linfields).findViewWithTag("amount")).setText("3000");
        TextView submit = transfer.findViewById(R.id.btnsubmitop);
        submit.performClick();
        // resultText is a static view on OperationActivity, read without an instance.
        Screens.idleUntil(() -> OperationActivity.resultText.getText().toString().startsWith("تم تقديم العملية بنجاح"));
        assertEquals("تقديم", submit.getText().toString()); // ready for another transfer
        assertTrue(submit.isEnabled());
        // The submitted operation is the server's first operation row and carries
        // opitem_operation_id 3.
        assertEquals("3", server.state.getJSONArray("operations").getJSONObject(0).getString("opitem_operation_id"));
    }

    @Test
    public void bankCardsFromTheirGroupListServicesAndTheirCachedUnits() throws Exception {
        Activity home = KabinaWifiTest.fullVersionGroup(9); // "بنك الارقام"
        BankArgamActivity bank = Robolectric.buildActivity(BankArgamActivity.class,
                KabinaWifiTest.started(home, BankArgamActivity.class)).setup().get();
        // The services list loads first; tapping a service loads its units.
        KabinaWifiTest.expectRows(bank, R.id.linservices, "كروت سبأفون,كروت يمن موبايل");
        Screens.withText(bank.findViewById(R.id.linservices), "كروت سبأفون").performClick();
        KabinaWifiTest.expectRows(bank, R.id.linunits, "كرت 1000 - 1000,كرت 2000 - 2000");
        // the units now come from the cache, filtered by service, until a refresh
        server.state.getJSONArray("bank_units").getJSONObject(0).put("name", "كرت ألف");
        // Keeps the current first row so the wait below can tell when the list has been rebuilt.
        View shown = ((ViewGroup) bank.findViewById(R.id.linunits)).getChildAt(0);
        Screens.withText(bank.findViewById(R.id.linservices), "كروت سبأفون").performClick();
        Screens.idleUntil(() -> ((ViewGroup) bank.findViewById(R.id.linunits)).getChildAt(0) != shown);
        // The rebuilt list still shows the old name because the units come from the cache; only a
        // refresh shows the renamed unit.
        KabinaWifiTest.expectRows(bank, R.id.linunits, "كرت 1000 - 1000,كرت 2000 - 2000");
        KabinaWifiTest.tapRefresh(bank);
        KabinaWifiTest.expectRows(bank, R.id.linunits, "كرت ألف - 1000,كرت 2000 - 2000");
        // The other service filters the same data down to its single unit.
        Screens.withText(bank.findViewById(R.id.linservices), "كروت يمن موبايل").performClick();
        KabinaWifiTest.expectRows(bank, R.id.linunits, "كرت 500 - 500");
    }

    @Test
    public void theLocationIsSentFromTheDrawerAndTheAnswerShown() throws Exception {
        // Seeds a GPS fix as the last known location for the map screen to read.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(15.35);
        here.setLongitude(44.2);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapsActivity map = fromDrawer("الخريطة", MapsActivity.class);
        // The map screen asks for fine location first. The test grants it and calls back with a
        // granted result for each requested permission, as the system would.
        String[] asked = shadowOf(map).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked); // the user allows it
        map.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TextView answer = map.findViewById(R.id.txtlocation);
        Screens.idleUntil(() -> answer.getText().length() > 0);
        // The server's answer echoes the coordinates, and it stores the latitude on the account as
        // a string.
        assertEquals("تم تحديث موقعك: 15.35, 44.2", answer.getText().toString());
        assertEquals("15.35", account.getString("latitude"));
    }

    @Test
    public void withNoLocationTheScreenAsksToTurnItOn() throws Exception {
        // Permission is granted but no location is seeded, so the screen shows a dialog asking for
        // location to be turned on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity map = fromDrawer("الخريطة", MapsActivity.class);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تحديد الموقع", shadowOf(ask).getTitle());
        // The positive button leads to the system location settings, and no locations array is
        // created on the server.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> true);
        KabinaWifiTest.started(map, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertNull(server.state.optJSONArray("locations"));
    }

    /**
     * Builds the home screen, opens its drawer and clicks the item with the given title. It then
     * builds an activity of the given type from the intent that click started.
     */
    private <T extends Activity> T fromDrawer(String title, Class<T> type) {
        Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(home.findViewById(R.id.navigation_view));
        Screens.withText(home.findViewById(R.id.navigation_view), title).performClick();
        return Robolectric.buildActivity(type, KabinaWifiTest.started(home, type)).setup().get();
    }
}
