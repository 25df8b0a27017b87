package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ServerTask;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Notification checks. When its alarm fires (scheduled by the launcher) it asks the server for
 * new office messages (notemsg), changed operations (notisops) and new notes (checknotify).
 * ServerTask hands it those replies, for any context, before routing; each new row becomes a
 * notification whose tap opens the chat, the detail or the notes.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The handlers get no context: they use the one the last alarm came with.
     */
    private static Context appContext;

    /**
     * Fires this receiver about every fifteen minutes.
     */
    public static void schedule(Context context) {
        // Each call builds an equal intent with request code 0, so it gets the same PendingIntent.
        // Scheduling again replaces the existing alarm instead of adding a second one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so a check can wait until it wakes. The first
        // check comes fifteen minutes after scheduling, not at once, and the inexact repeat lets
        // the system batch it.
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The handlers run later, when the replies arrive. The application context outlives this
        // onReceive call; the receiver's own context does not.
        appContext = context.getApplicationContext();
        // When logged out, nothing is asked and nothing is shown, but the alarm keeps firing.
        if (ApiUtil.isLoggedIn(appContext)) {
            ask("android/getNoteMsgs", "notemsg");
            ask("android/getNotisOps", "notisops");
            ask("android/checkNotify", "checknotify");
        }
    }

    private static void ask(String path, String action) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", "1");
        // The thread pool lets the three requests run side by side instead of queuing on
        // AsyncTask's serial executor.
        new ServerTask(appContext, params, null, null, action)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiUtil.makePair(path, "POST"));
    }

    /**
     * A reply that does not parse, or has no list, becomes an empty list. The handlers then show
     * nothing instead of throwing.
     */
    private static ArrayList<HashMap<String, String>> rows(String response) {
        try {
            ArrayList<HashMap<String, String>> rows = ApiUtil.jsonToList(new JSONObject(response));
            if (rows != null) {
                return rows;
            }
        } catch (Exception e) {
            // not a list: nothing to show
        }
        return new ArrayList<HashMap<String, String>>();
    }

    public static void handleNoteMessages(String response, String action) {
        for (HashMap<String, String> row : rows(response)) {
            ApiUtil.showNotification(appContext, row.get("opitem_id"), row.get("operation_name"),
                    row.get("msg_text"), row.get("msg_id"), "msg");
        }
    }

    public static void handleOpsNotifications(String response, String action) {
        for (HashMap<String, String> row : rows(response)) {
            // opitem_isDone "1" takes precedence. isSeen "1" without done reads as cancelled, and
            // anything else reads as in progress. For example, done "0" and seen "1" gives the
            // cancelled text.
            String state = "1".equals(row.get("opitem_isDone")) ? "العملية جاهزة"
                    : "1".equals(row.get("opitem_isSeen")) ? "العملية ملغية! راجع سبب الالغاء" : "جاري تنفيذ العملية...";
            ApiUtil.showNotification(appContext, row.get("opitem_id"), row.get("operation_name"), state, "", "op");
        }
    }

    public static void handleCheckNotify(String response, String action) {
        for (HashMap<String, String> row : rows(response)) {
            ApiUtil.showNotification(appContext, row.get("nc_id"), "اشعار جديد", row.get("notes_text"), "", "notes");
        }
    }
}
