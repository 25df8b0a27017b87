// Stand-in for the Android support library's ContextCompat (support-compat), which Maven Central
// does not serve. Written from how this app calls it: checkSelfPermission and getColor, both done
// by the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    protected ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        // Needs API 23, unlike the library.
        return context.getColor(id);
    }
}
