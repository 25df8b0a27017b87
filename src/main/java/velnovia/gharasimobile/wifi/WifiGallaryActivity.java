package velnovia.gharasimobile.wifi;

import velnovia.gharasimobile.adapter.ResponseListener;

import android.support.v7.app.AppCompatActivity;

/**
 * Gallery of the user's wifi network. ServerTask routes its replies to the listener; the action
 * bar refresh uses action "wifigallarary".
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class WifiGallaryActivity extends AppCompatActivity implements ResponseListener {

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
