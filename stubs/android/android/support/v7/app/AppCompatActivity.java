// Stand-in for the Android support library's AppCompatActivity (appcompat-v7), which Maven Central
// does not serve. Written from how this app calls it: a plain android.app.Activity whose support
// action bar is a thin wrapper over the framework action bar, and whose Toolbar becomes the
// framework action bar through setActionBar.
package android.support.v7.app;

import android.app.Activity;
import android.util.Log;

public class AppCompatActivity extends Activity {

    /** Returns a wrapper around getActionBar(), or null when the window has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /**
     * Makes the toolbar this activity's action bar (Activity.setActionBar). When the theme already
     * gives the window a decor action bar, the framework refuses; the toolbar then stays a plain
     * view in the layout and the decor bar is kept, so use a NoActionBar theme for such screens.
     */
    public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
        try {
            setActionBar(toolbar);
        } catch (IllegalStateException e) {
            Log.w("AppCompatActivity", "toolbar not set as action bar: " + e.getMessage());
        }
    }
}
