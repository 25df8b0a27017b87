package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ResponseListener;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The user's operations list. ServerTask routes its replies (except deleteitem) to the listener;
 * after a delete it resets lastId or starts this screen, and calls removeItem. OperationAdapter
 * casts its context to this class and writes dateText. The action bar refresh uses action
 * "opsdata".
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class OpsActivity extends AppCompatActivity implements ResponseListener {
    public static boolean isRunning = false;
    public static String lastId = "";
    public TextView dateText;

    /**
     * Removes the row at position (a number as text) after a delete.
     */
    public static void removeItem(Context context, String position) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
    }

    @Override
    public void onStatus(String status, String action) {
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar).
     */
    public void refreshMyData() {
    }
}
