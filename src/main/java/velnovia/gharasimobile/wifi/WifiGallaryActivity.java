package velnovia.gharasimobile.wifi;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Gallery of the user's wifi network. ServerTask routes its replies to the listener; the action
 * bar refresh uses action "wifigallarary". Nothing starts this screen and nothing in the code says
 * what it shows, so it has only its title bar, whose refresh recreates the screen.
 */
public class WifiGallaryActivity extends AppCompatActivity implements ResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar gets the title and the action "wifigallarary"; its refresh label calls
        // refreshMyData below.
        ApiUtil.setupActionBar(this, "معرض شبكتي", "wifigallarary");
    }

    /**
     * Every reply is ignored. This screen never starts a ServerTask, so nothing is expected here.
     */
    @Override
    public void onResponse(String response, String action, String... extra) {
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar).
     */
    public void refreshMyData() {
        // Recreating runs onCreate again, which rebuilds the title bar; there is no list to
        // reload.
        recreate();
    }
}
