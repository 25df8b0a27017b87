package velnovia.gharasimobile;

import android.os.Bundle;

/**
 * Fixed line and ADSL payment. SadadActivity already does this job (its line/adsl service), so this
 * screen is SadadActivity under the name that ServerTask routes to the listener and that the
 * action bar's "adsl" refresh casts to. refreshMyData and onResponse are inherited.
 */
public class AdslActivity extends SadadActivity {

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        // Opens with ADSL chosen, as a tap on its button does. Without a session SadadActivity has
        // already opened login and finished.
        if (!isFinishing()) {
            // This runs after super.onCreate, so the layout SadadActivity set up is in place when
            // the ADSL service is chosen.
            selectServiceByTag("adsl");
            manualFilter = true;
        }
    }
}
