package velnovia.gharasimobile.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's methods for operations: list, detail, add, edit, delete, chat, notes, and what is
 * new for the notifications. Rows live in the state's "operations", "messages" and "notes"; a row
 * the office changed carries notified "0" until a notification check has reported it once.
 */
final class OperationMethods {

    /** Rows in one page of the operations and notes lists (newest first, below lastid). */
    static final int PAGE = 10;
    static final String NO_SESSION = "يجب تسجيل الدخول";
    /** The params ServerTask adds to every request, and the form's own: the rest are its fields. */
    private static final Set<String> NOT_FIELDS = new HashSet<>(Arrays.asList("customer_id", "devicenumber",
            "session", "client_id", "yemenmobile", "key", "dta", "app", "device_number", "version_code",
            "stepspeed", "token", "time", "isserver", "op_id", "op_name", "opitem_id"));

    private OperationMethods() {
    }

    static void register(AppServer server) {
        // The list (load/loadmore), and with loaddetail one operation (detail, edit form).
        server.on("getData", (p, account) -> {
            if (account == null) {
                return AppServer.fail(NO_SESSION);
            }
            if (p.containsKey("loaddetail")) {
                JSONObject op = find(server.list("operations"), "opitem_id", p.get("opitem_id"), account);
                return op == null ? AppServer.fail("العملية غير موجودة") : AppServer.ok("تم", new JSONArray().put(shown(op)));
            }
            return AppServer.ok("تم", page(server.list("operations"), "opitem_id", account, p.get("lastid")));
        });
        server.on("delete", (p, account) -> removed(server.list("operations"), "opitem_id", p.get("opitem_id"),
                account, "تم حذف العملية", "العملية غير موجودة"));
        // Adds an operation from the form's fields (each stored as opitem_<name>), or edits one;
        // SadadActivity's orders (with metag) go to the method the payments area registered.
        final AppServer.Method payment = server.method("addEditOp");
        server.on("addEditOp", (p, account) -> {
            if (p.containsKey("metag") && payment != null) {
                return payment.answer(p, account);
            }
            if (account == null) {
                return AppServer.fail(NO_SESSION);
            }
            Map<String, String> fields = new LinkedHashMap<>();
            List<String> names = new ArrayList<>();
            boolean filled = false;
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!NOT_FIELDS.contains(e.getKey())) {
                    fields.put("opitem_" + e.getKey(), e.getValue());
                    names.add(e.getKey());
                    filled |= !e.getValue().trim().isEmpty();
                }
            }
            if (!filled) {
                return AppServer.fail("من فضلك اكتب بيانات العملية");
            }
            String id = p.getOrDefault("opitem_id", "");
            if (!id.isEmpty()) {
                JSONObject op = find(server.list("operations"), "opitem_id", id, account);
                if (op == null) {
                    return AppServer.fail("العملية غير موجودة");
                }
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    op.put(f.getKey(), f.getValue());
                }
                return AppServer.ok("تم تعديل العملية رقم " + id, new JSONArray().put(op));
            }
            fields.put("opitem_operation_id", p.getOrDefault("op_id", "0"));
            fields.put("operation_name", p.getOrDefault("op_name", ""));
            fields.put("operation_fields", String.join(",", names));
            JSONObject op = server.recordOperation(account, fields);
            return AppServer.ok("تم تقديم العملية بنجاح، رقم العملية: " + op.getString("opitem_id"),
                    new JSONArray().put(op));
        });
        // Chat: the messages of one of the client's operations, sending one, deleting one's own.
        server.on("getMsgs", (p, account) -> {
            if (find(server.list("operations"), "opitem_id", p.get("opitem_id"), account) == null) {
                return AppServer.fail(account == null ? NO_SESSION : "العملية غير موجودة");
            }
            JSONArray out = new JSONArray();
            JSONArray all = server.list("messages");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optString("opitem_id").equals(p.get("opitem_id"))) {
                    out.put(all.getJSONObject(i));
                }
            }
            return AppServer.ok(out.length() == 0 ? "لا توجد رسائل" : "تم", out);
        });
        server.on("sendMsg", (p, account) -> {
            if (find(server.list("operations"), "opitem_id", p.get("opitem_id"), account) == null) {
                return AppServer.fail(account == null ? NO_SESSION : "العملية غير موجودة");
            }
            if (p.getOrDefault("msg_text", "").trim().isEmpty()) {
                return AppServer.fail("اكتب نص الرسالة");
            }
            String cid = account.getString("client_id");
            JSONObject msg = new JSONObject().put("msg_id", server.nextId("messages", "msg_id"))
                    .put("opitem_id", p.get("opitem_id")).put("client_id", cid).put("msg_text", p.get("msg_text"))
                    .put("msg_date_posted", AppServer.now()).put("type", "c_" + cid).put("msg_from", cid)
                    .put("isseen", "0");
            server.list("messages").put(msg);
            return AppServer.ok("تم الارسال", new JSONArray().put(msg));
        });
        server.on("delMsg", (p, account) -> {
            JSONObject msg = find(server.list("messages"), "msg_id", p.get("msg_id"), account);
            if (msg != null && !msg.optString("type").equals("c_" + account.getString("client_id"))) {
                return AppServer.fail("لا يمكنك حذف رسائل الادارة");
            }
            return removed(server.list("messages"), "msg_id", p.get("msg_id"), account, "تم حذف الرسالة",
                    "الرسالة غير موجودة");
        });
        server.on("getDataNotes", (p, account) -> account == null ? AppServer.fail(NO_SESSION)
                : AppServer.ok("تم", page(server.list("notes"), "notes_id", account, p.get("lastid"))));
        server.on("deleteNote", (p, account) -> removed(server.list("notes"), "nc_id", p.get("nc_id"), account,
                "تم حذف الاشعار", "الاشعار غير موجود"));
        // What is new for AlarmReceiver: office messages (with their operation's name), changed
        // operations, new notes.
        server.on("getNoteMsgs", (p, account) -> {
            JSONArray out = fresh(server.list("messages"), account);
            for (int i = 0; i < out.length(); i++) {
                JSONObject op = find(server.list("operations"), "opitem_id", out.getJSONObject(i).optString("opitem_id"), account);
                out.put(i, new JSONObject(out.getJSONObject(i).toString())
                        .put("operation_name", op == null ? "" : op.optString("operation_name")));
            }
            return AppServer.ok("تم", out);
        });
        server.on("getNotisOps", (p, account) -> AppServer.ok("تم", fresh(server.list("operations"), account)));
        server.on("checkNotify", (p, account) -> AppServer.ok("تم", fresh(server.list("notes"), account)));
    }

    /** The account's row whose idKey is id, or null (also without a session). */
    static JSONObject find(JSONArray rows, String idKey, String id, JSONObject account) throws JSONException {
        for (int i = 0; account != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString(idKey).equals(id) && row.optString("client_id").equals(account.getString("client_id"))) {
                return row;
            }
        }
        return null;
    }

    private static JSONObject removed(JSONArray rows, String idKey, String id, JSONObject account, String done,
                                      String missing) throws JSONException {
        if (account == null) {
            return AppServer.fail(NO_SESSION);
        }
        JSONObject row = find(rows, idKey, id, account);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i) == row) {
                rows.remove(i);
                return AppServer.ok(done, new JSONArray());
            }
        }
        return AppServer.fail(missing);
    }

    /** One page of the account's rows, newest first, those below lastid when it is given. */
    private static JSONArray page(JSONArray rows, String idKey, JSONObject account, String lastId) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            long id = row.optLong(idKey);
            if (row.optString("client_id").equals(account.getString("client_id"))
                    && (lastId == null || lastId.isEmpty() || id < Long.parseLong(lastId))) {
                // every operation row has the columns the list reads, a payment's too
                if (idKey.equals("opitem_id") && !row.has("opitem_operation_id")) {
                    row.put("opitem_operation_id", "0");
                }
                mine.add(shown(row));
            }
        }
        mine.sort((a, b) -> Long.compare(b.optLong(idKey), a.optLong(idKey)));
        return new JSONArray(mine.subList(0, Math.min(PAGE, mine.size())));
    }

    /**
     * A row as a list sends it: without its owner's client_id, which the app's cache would take
     * for a second key column.
     */
    private static JSONObject shown(JSONObject row) throws JSONException {
        JSONObject copy = new JSONObject(row.toString());
        copy.remove("client_id");
        return copy;
    }

    /** The account's rows marked notified "0", each marked "1" as it is reported. */
    private static JSONArray fresh(JSONArray rows, JSONObject account) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; account != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("notified").equals("0") && row.optString("client_id").equals(account.getString("client_id"))) {
                row.put("notified", "1");
                out.put(row);
            }
        }
        return out;
    }
}
