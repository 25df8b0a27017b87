package velnovia.gharasimobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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
        // A phone has a device id, which every request sends (Robolectric's has none).
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    /**
     * Gives the stand-in's first account a session and stores it in the app as a login does
     * (ServerTask's login branch), for the jobs that start behind the login. Returns the account.
     */
    public static JSONObject logIn(AppServer server) throws Exception {
        JSONObject account = server.state.getJSONArray("accounts").getJSONObject(0);
        account.put("session", "s-" + System.nanoTime());
        ApiUtil.saveClientSession(RuntimeEnvironment.getApplication(), account.getString("client_id"),
                account.getString("name"), account.getString("path_img"), account.getString("session"),
                account.getString("isbagat"), account.getString("token"), account.getString("ismngr"),
                account.getString("name_f"), account.getString("tel"));
        return account;
    }

    /** Runs the main looper until the condition holds (server replies arrive on real threads). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** The texts of the visible views of a screen, one a line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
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
