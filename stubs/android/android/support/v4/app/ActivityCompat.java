// Stand-in for the Android support library's ActivityCompat (support-compat), which Maven Central
// does not serve. Written from how this app calls it: requestPermissions (Activity's own runtime
// permission request, API 23+) and checkSelfPermission, inherited from ContextCompat as in the
// real library.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No pre-23 fallback, unlike the library.
        activity.requestPermissions(permissions, requestCode);
    }
}
