package velnovia.gharasimobile.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The stand-in's methods for login, register, password reset, logout, places, push token. */
final class AccountMethods {

    private AccountMethods() {
    }

    static void register(AppServer server) {
        // A login opens a new session; the sessions of the account's other devices stay open.
        server.on("login", (p, caller) -> {
            JSONObject a = byKey(server, "login", p.get("clientlogin"));
            if (a == null || !a.getString("password").equals(p.get("clientpass"))) {
                return AppServer.fail("اسم الدخول أو كلمة المرور غير صحيحة");
            }
            if (!a.optString("session").isEmpty()) {
                sessions(a).put(a.getString("session"));
            }
            a.put("session", UUID.randomUUID().toString().replace("-", ""));
            JSONObject data = new JSONObject().put("client_id", a.getInt("client_id"));
            for (String key : new String[] {"name", "path_img", "ismngr", "name_f", "tel", "isbagat", "session", "token"}) {
                data.put(key, a.getString(key));
            }
            return AppServer.ok("تم الدخول بنجاح", data);
        });
        server.on("getPlaces", (p, caller) -> AppServer.ok("تم", server.list("places")));
        // An empty idget registers a new account; a logged-in update (idget = the caller's id) is
        // DeviceMethods', so an idget here has no session.
        server.on("register.php", (p, caller) -> {
            String idget = p.getOrDefault("idget", "");
            JSONObject same = byKey(server, "login", p.get("email"));
            if (same != null && !same.getString("client_id").equals(idget)) {
                return AppServer.fail("اسم الدخول مستخدم من قبل");
            }
            if (!idget.isEmpty()) {
                return AppServer.fail("يجب تسجيل الدخول");
            }
            if (p.getOrDefault("pass", "").isEmpty()) {
                return AppServer.fail("من فضلك اكتب كلمة المرور");
            }
            JSONObject a = new JSONObject().put("client_id", server.nextId("accounts", "client_id")).put("path_img", "")
                    .put("ismngr", "0").put("isbagat", "0").put("token", UUID.randomUUID().toString())
                    .put("session", "").put("balance", "0");
            server.list("accounts").put(a);
            a.put("login", p.get("email")).put("name", p.get("name_u")).put("name_f", p.get("name_f"))
                    .put("tel", p.get("tel")).put("notes", p.get("txt_notes")).put("password", p.get("pass"));
            return AppServer.ok("تم التسجيل بنجاح", "");
        });
        // The new password is the one the server would text to the mobile; it is kept in the
        // state's "password_resets" (the stand-in sends no SMS).
        server.on("rstPass", (p, caller) -> {
            JSONObject a = byKey(server, "tel", p.get("mobile"));
            if (a == null) {
                return AppServer.fail("رقم الموبايل غير مسجل");
            }
            String password = UUID.randomUUID().toString().substring(0, 8);
            a.put("password", password);
            server.list("password_resets").put(new JSONObject().put("client_id", a.getString("client_id"))
                    .put("mobile", p.get("mobile")).put("password", password).put("date", AppServer.now()));
            return AppServer.ok("تم ارسال كلمة المرور الجديدة الى رقم الموبايل", "");
        });
        // Ends the caller's session, or with all=1 every session of the account.
        server.on("logout", (p, caller) -> {
            if (caller == null) {
                return AppServer.fail("انتهت الجلسة");
            }
            JSONArray others = sessions(caller);
            if ("1".equals(p.get("all"))) {
                caller.put("sessions", new JSONArray()).put("session", "");
            } else if (p.get("session").equals(caller.getString("session"))) {
                caller.put("session", "");
            } else {
                for (int i = 0; i < others.length(); i++) {
                    if (others.getString(i).equals(p.get("session"))) {
                        others.remove(i);
                        break;
                    }
                }
            }
            return AppServer.ok("تم تسجيل الخروج", "");
        });
        // The device's push token, one row per device, with its client when a session is given.
        server.on("regDeviceAndroid", (p, caller) -> {
            JSONObject row = null;
            for (JSONObject r : rows(server.list("push_tokens"))) {
                if (r.getString("device_number").equals(p.get("device_number"))) {
                    row = r;
                }
            }
            boolean isNew = row == null;
            row = (isNew ? new JSONObject() : row).put("device_number", p.get("device_number"))
                    .put("token", p.get("deviceToken")).put("client_id", caller == null ? "" : caller.getString("client_id"))
                    .put("date", AppServer.now());
            if (isNew) {
                server.list("push_tokens").put(row);
            }
            return AppServer.ok("تم تسجيل الجهاز", "");
        });
    }

    /** The account whose key holds value, or null. */
    private static JSONObject byKey(AppServer server, String key, String value) throws JSONException {
        for (JSONObject a : rows(server.list("accounts"))) {
            if (a.optString(key).equals(value)) {
                return a;
            }
        }
        return null;
    }

    /** The open sessions of the account's other devices. */
    private static JSONArray sessions(JSONObject account) throws JSONException {
        if (!account.has("sessions")) {
            account.put("sessions", new JSONArray());
        }
        return account.getJSONArray("sessions");
    }

    private static List<JSONObject> rows(JSONArray list) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            out.add(list.getJSONObject(i));
        }
        return out;
    }
}
