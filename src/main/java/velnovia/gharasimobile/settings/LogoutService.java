package velnovia.gharasimobile.settings;

import velnovia.gharasimobile.adapter.ApiUtil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Runs only to catch the app's task being removed, so it can log out when auto-logout is on.
 */
public class LogoutService extends Service {
    public LogoutService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after being killed; the logout check happens only in onTaskRemoved.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        if (ApiUtil.getGeneralPref(this, "isauto_logout").equals("1")) {
            // The request carries the session it ends; ServerTask clears all prefs on the reply,
            // auto-logout included, so the next start begins logged out with default settings.
            Toast.makeText(this, "تم الخروج!", Toast.LENGTH_SHORT).show();
            ApiUtil.logout(this);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
