/*
 * Drives the screens reached from the home drawer under Robolectric against a local AppServer
 * whose JSON state each test can edit before a screen reads it. Every test gets a fresh server and
 * granted permissions in setUp, and the server is stopped afterwards. Screens that fetch over the
 * network are polled with Screens.idleUntil until their views change. Pages that only load a URL
 * are checked right after setup through the WebView shadow.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.server.AppServer;

/** The screens the home's drawer opens that this issue makes: place, info, products, update, web. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private AppServer server;

    @Before
    public void setUp() {
        // A new server per test keeps edits to server.state in one test from reaching another.
        server = AppServer.start();
        Screens.grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the fetched list has been drawn as one row. Callers tap child 0, so returning
     * earlier would hand them an empty layout.
     */
    private PlaceActivity placeWithRows() throws Exception {
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        Screens.idleUntil(() -> place.layout.getChildCount() == 1);
        return place;
    }

    @Test
    public void placeListsTheServersPlacesAndPickingOneMakesItTheCurrentCustomer() throws Exception {
        PlaceActivity place = placeWithRows();
        TextView row = (TextView) place.layout.getChildAt(0);
        assertEquals("الصرافة المركزية / صنعاء", row.getText().toString());

        row.performClick();
        // Tapping the row stores the place's key, name and phone in the general prefs, toasts the
        // new contact, starts MainActivity and finishes the screen.
        assertEquals("44", ApiUtil.getGeneralPref(place, "customer_key"));
        assertEquals("الصرافة المركزية صنعاء Central 01234567", ApiUtil.getGeneralPref(place, "customer_name"));
        assertEquals("01234567", ApiUtil.getGeneralPref(place, "c_tel_shared"));
        assertEquals("تم تحديث الاتصال:الصرافة المركزية صنعاء Central 01234567", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
        assertTrue(place.isFinishing());
    }

    @Test
    public void placeShowsAFailedFetchAndBackReturnsToTheFullVersionAskingItToClose() throws Exception {
        // Stopping the server before the activity is built makes its fetch fail, which is the
        // state this test needs.
        server.stop();
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        Screens.idleUntil(() -> place.errorText.getVisibility() == View.VISIBLE);
        assertEquals("خطأ! اثناء محاولة الحصول على البيانات", place.errorText.getText().toString());
        assertEquals(View.GONE, place.loadingText.getVisibility());

        place.onBackPressed();
        Intent back = shadowOf(place).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks only that bit, so other flags on the intent
        // don't fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("okis", back.getStringExtra("isclose"));
        assertTrue(place.isFinishing());
    }

    @Test
    public void infoAndBankInfoShowThePickedPlacesTextsAsHtml() throws Exception {
        JSONObject office = server.state.getJSONArray("places").getJSONObject(0);
        // The HTML texts must be put on the server's first place before it is picked, since the
        // info screens show the picked place's texts.
        office.put("customer_info", "<b>خدمات</b> الدفع").put("customer_bank", "<b>بنك</b> الكريمي 123");
        placeWithRows().layout.getChildAt(0).performClick();

        TextView info = Robolectric.buildActivity(InfoActivity.class).setup().get().infoText;
        TextView bank = Robolectric.buildActivity(InfoBank.class).setup().get().infoText;
        assertEquals("خدمات الدفع", info.getText().toString());
        assertEquals("بنك الكريمي 123", bank.getText().toString());
        // The tags are gone from the shown text, but the span over the first three characters, the
        // wrapped word, must still be bold.
        StyleSpan bold = ((Spanned) bank.getText()).getSpans(0, 3, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
    }

    @Test
    public void productsLoadsTheStorePage() {
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        assertEquals("https://store.example/products", shadowOf(products.webView).getLastLoadedUrl());
    }

    @Test
    public void anExpiredVersionOpensTheUpdateScreenWhoseButtonOpensTheStore() throws Exception {
        // Raising the server's minimum version code to 2 makes login start UpdateActivity. That
        // start happens asynchronously, so the test polls for it.
        server.state.put("min_version_code", 2);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is passed on so UpdateActivity starts exactly as login launched it.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        update.findViewById(R.id.btnupdate).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=velnovia.gharasimobile", store.getDataString());
    }

    @Test
    public void webActivity1ShowsItsUrlAndWebActivityTheAppsSite() {
        // WebActivity1 loads whatever URL arrives in the url extra; a print URL under
        // ApiUtil.baseUrl serves as the example.
        String print = ApiUtil.baseUrl + "App/printsends?cid=7&id=3&type=daily";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity1.class).putExtra("url", print);
        WebActivity1 page = Robolectric.buildActivity(WebActivity1.class, intent).setup().get();
        assertEquals(print, shadowOf(page.webView).getLastLoadedUrl());

        WebActivity site = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals(ApiUtil.baseUrl, shadowOf(site.webView).getLastLoadedUrl());
    }
}
