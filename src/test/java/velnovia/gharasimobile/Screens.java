package velnovia.gharasimobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.server.AppServer;

/** What the tests and the start command share: permissions, waiting for replies, reading a screen. */
public final class Screens {

    private Screens() {
    }

    /** Grants what the launcher asks for, as a user would. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.USE_FINGERPRINT);
        // A phone always has an ANDROID_ID (ApiUtil.getDeviceId falls back to it); Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** The phone's device id, which every request sends. */
    public static final String DEVICE_ID = "9774d56d682e549c";

    /**
     * Gives the stand-in's first account a session and stores it in the app as a login does
     * (ServerTask's login branch), for the jobs that start behind the login. Returns the account.
     */
    public static JSONObject logIn(AppServer server) throws Exception {
        JSONObject account = server.state.getJSONArray("accounts").getJSONObject(0);
        // A fresh value on every call, so each test's session differs from any earlier one.
        account.put("session", "s-" + System.nanoTime());
        ApiUtil.saveClientSession(RuntimeEnvironment.getApplication(), account.getString("client_id"),
                account.getString("name"), account.getString("path_img"), account.getString("session"),
                account.getString("isbagat"), account.getString("token"), account.getString("ismngr"),
                account.getString("name_f"), account.getString("tel"));
        return account;
    }

    /** Runs the main looper until the condition holds (server replies arrive on real threads). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s. The do-while checks the condition at least once, after an idle.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep lets reply threads finish between looper idles.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** What a GET of the address answers (a WebView's page, an image's bytes), or its error body. */
    public static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request. Codes of 400 and above read the error body instead.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The error stream can be null, and an empty array is returned then.
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** Taps the view that shows this text, or its nearest clickable parent (rows, drawer items). */
    public static void clickText(View root, String text) {
        View view = withText(root, text);
        // Climbs from the matched text to the first clickable ancestor, such as a list row or
        // drawer item. The text has to be visible.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The latest alert's title and message, run together ("" when none has shown). */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined so one contains-check covers both.
        return dialog == null ? "" : "" + shadowOf(dialog).getTitle() + shadowOf(dialog).getMessage();
    }

    /** Types into a screen's field. */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the screen's view that shows this text. */
    public static void click(Activity screen, String text) {
        withText(screen.getWindow().getDecorView(), text).performClick();
    }

    /** Logs in, opens the launcher, taps the drawer row with this title and opens the screen it starts. */
    public static <T extends Activity> T fromDrawer(AppServer server, String title, Class<T> type) throws Exception {
        logIn(server);
        Activity launcher = Robolectric.buildActivity(Main3Activity.class).setup().get();
        ((DrawerLayout) launcher.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer is opened first because withText skips views that are not VISIBLE.
        clickText(launcher.findViewById(R.id.navigation_view), title);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The tap must start exactly the expected screen, or the test fails with what opened
        // instead.
        if (!next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError(title + " opened " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts of the visible views of a screen, one a line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Row to of a list bound into the view that showed row from, as a scrolling list reuses its rows. */
    public static View rebound(android.widget.AdapterView<?> list, int from, int to) {
        // The view built for row from is passed back as convertView, so leftover state from it
        // would show in row to.
        return list.getAdapter().getView(to, list.getAdapter().getView(from, null, list), list);
    }

    /** Adds a row (keys and values in turn) to a list of the stand-in's state. */
    public static void addRow(AppServer server, String list, String... keysValues) throws Exception {
        // The list is created on first use.
        if (!server.state.has(list)) {
            server.state.put(list, new org.json.JSONArray());
        }
        JSONObject row = new JSONObject();
        // Keys and values alternate, so the count must be even.
        for (int i = 0; i < keysValues.length; i += 2) {
            row.put(keysValues[i], keysValues[i + 1]);
        }
        server.state.getJSONArray(list).put(row);
    }

    /** The first visible view under root whose text is this text (a button, a tab, a row). */
    public static View withText(View root, String text) {
        // GONE and INVISIBLE subtrees are skipped whole.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Depth-first in child order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint. A hint appears in brackets only when the field is empty.
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
