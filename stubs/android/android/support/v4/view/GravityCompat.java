// Stand-in for the Android support library's GravityCompat (support-compat), which Maven Central
// does not serve. The app only uses START, which is the framework's Gravity.START.
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {

    public static final int START = Gravity.START;

    private GravityCompat() {
    }
}
