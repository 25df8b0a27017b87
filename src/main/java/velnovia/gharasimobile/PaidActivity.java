package velnovia.gharasimobile;

import android.os.Bundle;

/**
 * Yemen Mobile credit and packages. SadadActivity already does this job (its yem service), so this
 * screen is SadadActivity under the name that ServerTask routes to the listener and that the
 * action bar's "paid" refresh casts to. refreshMyData and onResponse are inherited.
 */
public class PaidActivity extends SadadActivity {

    @Override
    protected void onCreate(Bundle inState) {
        // Must run first: it sets up the screen this selection acts on and may already have
        // finished it. "yem" is the tag of the Yemen Mobile service.
        super.onCreate(inState);
        // Opens with Yemen Mobile chosen, as a tap on its button does. Without a session
        // SadadActivity has already opened login and finished.
        if (!isFinishing()) {
            selectServiceByTag("yem");
            manualFilter = true;
        }
    }
}
