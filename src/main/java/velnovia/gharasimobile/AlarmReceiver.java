package velnovia.gharasimobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notification checks. ServerTask hands it the replies of notemsg, notisops and checknotify, for
 * any context, before routing. Nothing in the code sends those actions or schedules this receiver.
 * Compile-only form for now: the handlers accept any reply and do nothing.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static void handleNoteMessages(String response, String action) {
    }

    public static void handleOpsNotifications(String response, String action) {
    }

    public static void handleCheckNotify(String response, String action) {
    }
}
