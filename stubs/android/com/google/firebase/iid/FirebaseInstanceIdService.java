// Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid), which Maven Central does not
// serve. Written from how this app uses it (FirebaseIDService overrides onTokenRefresh): a plain
// android.app.Service. There is no Firebase here to call onTokenRefresh(): a run does Firebase's
// part by creating the service and calling it. It cannot be bound.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.appContext = getApplicationContext();
    }

    /** Called when the token may have changed; subclasses read it with FirebaseInstanceId. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
