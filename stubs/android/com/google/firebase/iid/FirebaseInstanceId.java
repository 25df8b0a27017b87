// Stand-in for Firebase's FirebaseInstanceId (firebase-iid), which Maven Central does not serve.
// Written from how this app calls it: FirebaseInstanceId.getInstance().getToken(). There is no
// Firebase server here, so the "token" is made once per install: a random UUID, kept under key
// "token" in the SharedPreferences file "firebase_iid" of the application context, and returned
// unchanged afterwards (until the app's data is cleared). The application context is the one
// FirebaseInstanceIdService recorded when it was created, or else the process's current
// Application (ActivityThread.currentApplication()). getToken() returns null when neither exists.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** Set by FirebaseInstanceIdService.onCreate. */
    static Context appContext;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context ctx = appContext;
        if (ctx == null) {
            try {
                ctx = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                return null;
            }
            if (ctx == null) {
                return null;
            }
        }
        SharedPreferences prefs = ctx.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Made locally at once, where the real call may return null until a token is issued.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
