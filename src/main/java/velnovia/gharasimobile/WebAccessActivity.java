package velnovia.gharasimobile;

import velnovia.gharasimobile.settings.SettingsActivity;

import android.os.Bundle;

/**
 * Web access: the settings screen's QR scan opened from the drawer. The scan starts on open
 * (after the camera permission); the scanned text goes to setMeDevice through SettingsActivity's
 * registerDevice, and ServerTask routes the reply to its onResponse.
 */
public class WebAccessActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the scan as soon as the screen opens, after super.onCreate has built the settings
        // screen.
        scanBarCode(null);
    }
}
