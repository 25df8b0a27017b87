package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ResponseListener;

import android.support.v7.app.AppCompatActivity;

/**
 * Card bank screen ("بنك الكروت"). ServerTask routes its replies to the listener and then to
 * its generic branch; the action bar refresh uses action "bankargam".
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class BankArgamActivity extends AppCompatActivity implements ResponseListener {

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
