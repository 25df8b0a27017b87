package velnovia.gharasimobile.server;

import velnovia.gharasimobile.adapter.ApiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's methods for reports and account lists. Every figure is computed from the state:
 * the daily entries ("entries", written by AppServer.charge), the operations ("operations",
 * AppServer.recordOperation), the client's payments ("paids"), a manager's clients ("clients",
 * each with mngr_id and balance), the treasury's apps and the transfers made through them ("apps",
 * "khazna_transfers") and the balances. Also the print page the rows' print links open.
 */
final class ReportMethods {

    static final String NO_SESSION = "يجب تسجيل الدخول اولاً";
    static final String NOT_YOUR_CLIENT = "العميل غير موجود ضمن نقاطك وفروعك";
    /** Rows per page of the paged lists (daily entries, payments, commissions). */
    static final int PAGE = 10;

    private ReportMethods() {
    }

    static void register(AppServer server) {
        // Totals: what the client was charged (daily entries) and what the client paid (payments).
        server.on("getReport", (p, a) -> {
            JSONObject who = a == null ? null : target(server, a, p.get("childid"));
            if (who == null) {
                return AppServer.fail(a == null ? NO_SESSION : NOT_YOUR_CLIENT);
            }
            BigDecimal must = BigDecimal.ZERO;
            for (JSONObject e : of(server.list("entries"), who)) {
                must = must.add(num(e.optString("daily_mustyou")));
            }
            BigDecimal paid = BigDecimal.ZERO;
            for (JSONObject e : of(server.list("paids"), who)) {
                paid = paid.add(num(e.optString("paids_amount")));
            }
            return AppServer.ok("تم", new JSONObject().put("summust", "عليك: <b>" + must.toPlainString() + "</b>")
                    .put("sumpaids", "لك: <b>" + paid.toPlainString() + "</b>"));
        });

        // The account statement: the balance before datefrom, then the daily entries up to dateto
        // (balance = the row's amount, toto "1" = for the client). Its end is the current balance
        // less what came after dateto.
        server.on("getReportDetail", (p, a) -> {
            JSONObject who = a == null ? null : target(server, a, p.get("childid"));
            if (who == null) {
                return AppServer.fail(a == null ? NO_SESSION : NOT_YOUR_CLIENT);
            }
            String from = p.getOrDefault("datefrom", "");
            String to = p.getOrDefault("dateto", "");
            BigDecimal opening = num(who.optString("balance"));
            JSONArray rows = new JSONArray();
            for (JSONObject e : of(server.list("entries"), who)) {
                BigDecimal net = num(e.optString("daily_toyou")).subtract(num(e.optString("daily_mustyou")));
                String day = day(e.optString("daily_date"));
                if (day.compareTo(from) >= 0) {
                    opening = opening.subtract(net);
                    if (to.isEmpty() || day.compareTo(to) <= 0) {
                        rows.put(statementRow(day, e.optString("daily_note"), net));
                    }
                }
            }
            JSONArray data = new JSONArray().put(statementRow("حتى " + from, "رصيد سابق", opening));
            for (int i = 0; i < rows.length(); i++) {
                data.put(rows.get(i));
            }
            return AppServer.ok("تم", data);
        });

        // Transfers sent through the treasury (KhaznaActivity), each taken from the balance.
        server.on("getReportTransfers", (p, a) -> {
            JSONObject who = a == null ? null : target(server, a, p.get("childid"));
            if (who == null) {
                return AppServer.fail(a == null ? NO_SESSION : NOT_YOUR_CLIENT);
            }
            JSONArray data = new JSONArray();
            for (JSONObject t : of(server.list("khazna_transfers"), who)) {
                if (inRange(t.optString("date"), p.get("datefrom"), p.get("dateto"))) {
                    data.put(new JSONObject().put("date", day(t.optString("date"))).put("amount", t.optString("amount"))
                            .put("payan", t.optString("payan")).put("sanad", t.optString("id")).put("toto", "0"));
                }
            }
            return AppServer.ok("تم", data);
        });

        // The services statement: the client's operations in the range, of the ticked services.
        server.on("getReportMore", (p, a) -> {
            JSONObject who = a == null ? null : target(server, a, p.get("childid"));
            if (who == null) {
                return AppServer.fail(a == null ? NO_SESSION : NOT_YOUR_CLIENT);
            }
            List<String> ids = java.util.Arrays.asList(p.getOrDefault("opids", "").split(","));
            JSONArray data = new JSONArray();
            for (JSONObject op : of(server.list("operations"), who)) {
                if (inRange(op.optString("opitem_date_posted"), p.get("datefrom"), p.get("dateto"))
                        && (ids.contains(op.optString("opitem_operation_id")) || p.getOrDefault("opids", "").isEmpty())) {
                    data.put(new JSONObject().put("date", day(op.optString("opitem_date_posted")))
                            .put("amount", price(op).toPlainString()).put("payan", opName(op))
                            .put("sanad", op.optString("opitem_id")).put("toto", "0"));
                }
            }
            return AppServer.ok("تم", data);
        });

        // Charts: the caller's payments by network ("chart"), or each client's ("chart1").
        server.on("getReportChart", (p, a) -> {
            if (a == null) {
                return AppServer.fail(NO_SESSION);
            }
            JSONArray data = new JSONArray();
            if ("chart1".equals(p.get("action"))) {
                for (JSONObject c : clientsOf(server, a)) {
                    Map<String, BigDecimal> s = sums(server, c, p);
                    data.put(new JSONObject().put("name", c.optString("name_f")).put("saba", plain(s, "saba"))
                            .put("mtn", plain(s, "mtn")).put("mobile", plain(s, "mobile")).put("why", plain(s, "why"))
                            .put("sabaj", plain(s, "sabaj")).put("mtnj", plain(s, "mtnj"))
                            .put("mobilej", plain(s, "mobilej")).put("line", plain(s, "line"))
                            .put("adsl", plain(s, "adsl")).put("allsum", plain(s, "all")));
                }
            } else {
                Map<String, BigDecimal> s = sums(server, a, p);
                data.put(new JSONObject().put("allmobile", both(s, "mobile")).put("allsaba", both(s, "saba"))
                        .put("allmtn", both(s, "mtn")).put("allwhy", both(s, "why")).put("line", both(s, "line"))
                        .put("adsl", both(s, "adsl")));
            }
            return AppServer.ok("تم", data);
        });

        // The manager's clients (points and branches), searched in name, trade name and mobile.
        server.on("getMeClients", (p, a) -> {
            if (a == null) {
                return AppServer.fail(NO_SESSION);
            }
            String q = p.getOrDefault("txtsearch", "");
            JSONArray data = new JSONArray();
            for (JSONObject c : clientsOf(server, a)) {
                if (c.optString("name").contains(q) || c.optString("name_f").contains(q) || c.optString("tel").contains(q)) {
                    JSONObject row = new JSONObject();
                    for (String k : new String[]{"client_id", "name", "name_f", "tel", "email", "notes", "path_img",
                            "active", "device_number"}) {
                        row.put(k, c.optString(k));
                    }
                    data.put(row);
                }
            }
            return AppServer.ok("تم", data);
        });

        // Activates ("act") or stops ("unact") one of the manager's clients.
        server.on("mngrClient", (p, a) -> {
            String act = p.getOrDefault("act", "");
            JSONObject child = a == null || p.getOrDefault("childid", "").isEmpty() ? null
                    : target(server, a, p.get("childid"));
            if (child == null) {
                return AppServer.fail(a == null ? NO_SESSION : NOT_YOUR_CLIENT);
            }
            if (!act.equals("act") && !act.equals("unact")) {
                return AppServer.fail("عملية غير معروفة");
            }
            child.put("active", act.equals("act") ? "1" : "0");
            return AppServer.ok(act.equals("act") ? "تم تفعيل الحساب" : "تم ايقاف الحساب", new JSONArray());
        });

        // Daily entries and payments, newest first, a page after the lastid cursor.
        server.on("getDataDaily", (p, a) -> a == null ? AppServer.fail(NO_SESSION)
                : AppServer.ok("تم", page(of(server.list("entries"), a), "daily_id", p.get("lastid"))));
        server.on("getDataPaids", (p, a) -> a == null ? AppServer.fail(NO_SESSION)
                : AppServer.ok("تم", page(of(server.list("paids"), a), "paids_id", p.get("lastid"))));

        // The print page of one of the client's operations, daily entries (type=daily) or payments
        // (type=paids), as the rows' print links open it: a plain page of the row's fields, if the
        // token is md5(key + the client's token + id).
        server.page("App/printsends", q -> {
            String[] list = "daily".equals(q.get("type")) ? new String[] {"entries", "daily_id", "قيد يومي"}
                    : "paids".equals(q.get("type")) ? new String[] {"paids", "paids_id", "سند دفع"}
                    : new String[] {"operations", "opitem_id", "عملية"};
            JSONObject client = null;
            for (int i = 0; i < server.list("accounts").length(); i++) {
                JSONObject a = server.list("accounts").getJSONObject(i);
                client = a.getString("client_id").equals(q.get("cid")) ? a : client;
            }
            String id = q.getOrDefault("id", "");
            if (client == null || !ApiUtil.md5(q.get("key") + client.getString("token") + id).equals(q.get("token"))) {
                return html("خطأ", "رابط الطباعة غير صالح");
            }
            JSONObject row = null;
            for (JSONObject r : of(server.list(list[0]), client)) {
                row = r.optString(list[1]).equals(id) ? r : row;
            }
            if (row == null) {
                return html("خطأ", list[2] + " غير موجود");
            }
            StringBuilder table = new StringBuilder(client.optString("name") + "<table border=\"1\">");
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("client_id")) {
                    table.append("<tr><th>").append(key.replaceFirst("^(opitem|daily|paids)_", "")).append("</th><td>")
                            .append(row.optString(key).replace("&", "&amp;").replace("<", "&lt;")).append("</td></tr>");
                }
            }
            return html(list[2] + " رقم " + id, table + "</table>");
        });

        // Commissions: commission_percent of the price of each of the caller's operations.
        server.on("getMyPrcnts", (p, a) -> {
            if (a == null) {
                return AppServer.fail(NO_SESSION);
            }
            BigDecimal percent = num(server.state.optString("commission_percent"));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject op : of(server.list("operations"), a)) {
                BigDecimal price = price(op);
                if (price.signum() > 0) {
                    rows.add(new JSONObject().put("id", op.optString("opitem_id"))
                            .put("التاريخ", op.optString("opitem_date_posted")).put("الخدمة", opName(op))
                            .put("المبلغ", price.toPlainString())
                            .put("العمولة", price.multiply(percent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)
                                    .stripTrailingZeros().toPlainString()));
                }
            }
            return AppServer.ok("تم", page(rows, "id", p.get("lastid")));
        });

        // The treasury: the apps, and a transfer to a client's account in an app, priced first
        // (action=dtlmn), then made.
        server.on("getApps", (p, a) -> {
            if (a == null) {
                return AppServer.fail(NO_SESSION);
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < server.list("apps").length(); i++) {
                JSONObject app = server.list("apps").getJSONObject(i);
                data.put(new JSONObject().put("id", app.getString("id")).put("app_name", app.getString("app_name")));
            }
            return AppServer.ok("تم", data);
        });
        server.on("transferEx", (p, a) -> {
            if (a == null) {
                return AppServer.fail(NO_SESSION);
            }
            JSONObject app = null;
            for (int i = 0; i < server.list("apps").length(); i++) {
                if (server.list("apps").getJSONObject(i).getString("id").equals(p.get("appid"))) {
                    app = server.list("apps").getJSONObject(i);
                }
            }
            if (app == null) {
                return AppServer.fail("التطبيق غير موجود");
            }
            String toName = app.getJSONObject("accounts").optString(p.getOrDefault("tocid", ""));
            if (toName.isEmpty()) {
                return AppServer.fail("رقم الحساب غير موجود في " + app.getString("app_name"));
            }
            BigDecimal amount = num(p.get("amount"));
            if (amount.signum() <= 0) {
                return AppServer.fail("المبلغ غير صحيح");
            }
            BigDecimal fee = amount.multiply(num(app.getString("prcnt"))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            if ("dtlmn".equals(p.get("action"))) {
                return AppServer.ok("تم", new JSONArray()).put("toname", toName).put("prcnt", fee.toPlainString());
            }
            String payan = p.getOrDefault("payan", "").isEmpty()
                    ? "تحويل إلى حساب " + toName + " في " + app.getString("app_name") : p.get("payan");
            if (!server.charge(a, amount.add(fee), payan)) {
                return AppServer.fail("رصيدك لا يكفي");
            }
            server.list("khazna_transfers").put(new JSONObject().put("id", server.nextId("khazna_transfers", "id"))
                    .put("client_id", a.getString("client_id")).put("date", AppServer.now())
                    .put("amount", amount.add(fee).toPlainString()).put("payan", payan)
                    .put("appid", app.getString("id")).put("tocid", p.get("tocid")).put("toname", toName));
            return AppServer.ok("تم تحويل " + amount.toPlainString() + " إلى حساب " + toName, new JSONArray())
                    .put("userbalance", a.getString("balance"));
        });
    }

    /** The caller, or (childid given) the caller's client of that id; null if it is not theirs. */
    static JSONObject target(AppServer server, JSONObject account, String childId) throws JSONException {
        if (childId == null || childId.isEmpty()) {
            return account;
        }
        for (JSONObject c : clientsOf(server, account)) {
            if (c.getString("client_id").equals(childId)) {
                return c;
            }
        }
        return null;
    }

    static List<JSONObject> clientsOf(AppServer server, JSONObject manager) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray clients = server.list("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).optString("mngr_id").equals(manager.getString("client_id"))) {
                out.add(clients.getJSONObject(i));
            }
        }
        return out;
    }

    /** The rows of a list that belong to this client, in the list's order. */
    static List<JSONObject> of(JSONArray rows, JSONObject client) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString("client_id").equals(client.getString("client_id"))) {
                out.add(rows.getJSONObject(i));
            }
        }
        return out;
    }

    /** Newest first (largest idKey), the rows below the lastId cursor, one page. */
    static JSONArray page(List<JSONObject> rows, String idKey, String lastId) {
        rows.sort((x, y) -> Long.compare(y.optLong(idKey), x.optLong(idKey)));
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            if (out.length() < PAGE && (lastId == null || lastId.isEmpty() || row.optLong(idKey) < Long.parseLong(lastId))) {
                out.put(row);
            }
        }
        return out;
    }

    /** A plain page with this title and body. */
    private static String html(String title, String body) {
        return "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    static JSONObject statementRow(String date, String payan, BigDecimal net) throws JSONException {
        return new JSONObject().put("date", date).put("payan", payan).put("balance", net.abs().toPlainString())
                .put("toto", net.signum() >= 0 ? "1" : "0");
    }

    /**
     * What each network took of the client's operations in the range (df/dt); bulk keys end in j.
     * Only what was paid to a network counts: an operation's price (a transfer's amount is no
     * payment), when its network is known.
     */
    static Map<String, BigDecimal> sums(AppServer server, JSONObject client, Map<String, String> p) throws JSONException {
        Map<String, BigDecimal> s = new LinkedHashMap<>();
        for (JSONObject op : of(server.list("operations"), client)) {
            String key = network(op);
            if (inRange(op.optString("opitem_date_posted"), p.get("df"), p.get("dt")) && !key.isEmpty()) {
                s.merge(key, num(op.optString("opitem_price")), BigDecimal::add);
                s.merge("all", num(op.optString("opitem_price")), BigDecimal::add);
            }
        }
        return s;
    }

    /**
     * The network of an operation: a field naming it (yem, mtn, saba, why, line, adsl; also as a
     * part of a payment's type, as in "adsl/bill"), else the prefix of its number (77 Yemen Mobile,
     * 71 Saba, 73 MTN, 70 Y, 0 the fixed line); "j" is added for a bulk (gomla) operation; "" when
     * none is known.
     */
    static String network(JSONObject op) {
        String net = "";
        boolean bulk = false;
        for (Iterator<String> keys = op.keys(); keys.hasNext(); ) {
            for (String v : op.optString(keys.next()).toLowerCase().split("/")) {
                net = v.matches("yem|mtn|saba|why|line|adsl") ? v : net;
                bulk |= v.equals("gomla");
            }
        }
        String tel = op.optString("opitem_tel");
        if (net.isEmpty()) {
            net = tel.startsWith("77") ? "yem" : tel.startsWith("71") ? "saba" : tel.startsWith("73") ? "mtn"
                    : tel.startsWith("70") ? "why" : tel.startsWith("0") ? "line" : "";
        }
        return net.isEmpty() ? "" : (net.equals("yem") ? "mobile" : net) + (bulk ? "j" : "");
    }

    static String plain(Map<String, BigDecimal> s, String key) {
        return s.getOrDefault(key, BigDecimal.ZERO).toPlainString();
    }

    static String both(Map<String, BigDecimal> s, String key) {
        return s.getOrDefault(key, BigDecimal.ZERO).add(s.getOrDefault(key + "j", BigDecimal.ZERO)).toPlainString();
    }

    static BigDecimal price(JSONObject op) {
        return num(op.optString("opitem_price", op.optString("opitem_amount")));
    }

    static String opName(JSONObject op) {
        return op.optString("operation_name", op.optString("opitem_name_op"));
    }

    static BigDecimal num(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The day (yyyy-MM-dd) of a date-time. */
    static String day(String dateTime) {
        return dateTime.length() > 10 ? dateTime.substring(0, 10) : dateTime;
    }

    static boolean inRange(String dateTime, String from, String to) {
        String day = day(dateTime);
        return (from == null || day.compareTo(from) >= 0) && (to == null || to.isEmpty() || day.compareTo(to) <= 0);
    }
}
