// Stand-in for the Android support library's NotificationCompat (support-compat), which Maven
// Central does not serve. Written from how this app calls it (ApiUtil.showNotification): a Builder
// with only the setters the app uses, under their real names, each passed on to the framework
// android.app.Notification.Builder, which is made for the given channel on API 26 and later.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(context, channelId);
            } else {
                b = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            b.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            b.setLargeIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            b.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            b.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence text) {
            b.setTicker(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            b.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            b.setAutoCancel(autoCancel);
            return this;
        }

        /** Used before API 26; from 26 on the channel's settings decide. */
        public Builder setSound(Uri sound) {
            b.setSound(sound);
            return this;
        }

        /** Used before API 26; from 26 on the channel's settings decide. */
        public Builder setDefaults(int defaults) {
            b.setDefaults(defaults);
            return this;
        }

        /** Used before API 26; from 26 on the channel's importance decides. */
        public Builder setPriority(int priority) {
            b.setPriority(priority);
            return this;
        }

        public Builder setVisibility(int visibility) {
            b.setVisibility(visibility);
            return this;
        }

        public Notification build() {
            return b.build();
        }
    }
}
