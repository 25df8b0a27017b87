package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ResponseListener;

import android.support.v7.app.AppCompatActivity;

/**
 * The manager's client list. ServerTask routes its replies to the listener.
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class ClientsActivity extends AppCompatActivity implements ResponseListener {

    @Override
    public void onResponse(String response, String action, String... extra) {
    }

    @Override
    public void onStatus(String status, String action) {
    }
}
