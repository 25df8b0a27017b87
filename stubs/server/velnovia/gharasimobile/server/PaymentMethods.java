package velnovia.gharasimobile.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's methods for payments: balance, units, packages, queries, paying.
 * Seed data: "sadad_units" and "sadad_offers" (per operator, in the row shapes the app reads) and
 * "sadad_lines" (the numbers the operators know: a Yemen Mobile line's type, loan and packages; a
 * fixed line's, ADSL's or Sabafon bill's amount due). A payment takes its price from the client's
 * balance, is recorded as an operation and answers the new userbalance. The price is the one
 * SadadActivity's confirm popup shows: the amount times the client's factor for the service, from
 * the "server_settings" that getAds hands out.
 */
final class PaymentMethods {

    private static final String NO_SESSION = "انتهت الجلسة، سجل الدخول من جديد";

    private PaymentMethods() {
    }

    static void register(AppServer server) {
        server.on("getBalance", (p, a) -> a == null ? AppServer.fail(NO_SESSION)
                : AppServer.ok("الرصيد المتاح: " + a.getString("balance"), new JSONArray()));
        listOf(server, "getMobileUnits", "sadad_units", "yem");
        listOf(server, "getMtnUnits", "sadad_units", "mtn");
        listOf(server, "getSabaUnits", "sadad_units", "saba");
        listOf(server, "getWhyUnits", "sadad_units", "why");
        listOf(server, "getAdslwLiner", "sadad_units", "adsl");
        listOf(server, "getMobileOffers", "sadad_offers", "yem");
        listOf(server, "getMtnOffers", "sadad_offers", "mtn");
        listOf(server, "getSabaOffers", "sadad_offers", "saba");
        server.on("queryBalance", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : queryBalance(server, p));
        server.on("checkSolfa", (p, a) -> {
            JSONObject line = line(server, "yem", p.get("mobile"));
            boolean can = line != null && "2".equals(line.optString("solfa"));
            return (a == null ? AppServer.fail(NO_SESSION)
                    : AppServer.ok(can ? "الرقم مؤهل للسلفة" : "الرقم غير مؤهل للسلفة", new JSONArray()))
                    .put("solfa", a != null && can ? "2" : "1");
        });
        server.on("actionBaga", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : actionBaga(server, p));
        server.on("paidOffer", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : paidOffer(server, p, a));
        server.on("billBalance", (p, a) -> {
            if (a == null) {
                return AppServer.fail(NO_SESSION);
            }
            if (!isYem(p.get("mobile"))) {
                return AppServer.fail("رقم يمن موبايل غير صحيح");
            }
            return pay(server, a, p.get("amount"), "yem", "رصيد يمن موبايل", p.get("mobile"), "yem/rasid",
                    "تم تسديد " + p.get("amount") + " ريال للرقم " + p.get("mobile"));
        });
        server.on("post", (p, a) -> a == null ? AppServer.fail(NO_SESSION)
                : bill(server, a, p, "5".equals(p.get("numtype")) ? "adsl" : "line"));
        server.on("saba", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : bill(server, a, p, "saba"));
        server.on("addEditOp", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : addEditOp(server, p, a));
    }

    /** A list method answering the seeded rows of one operator. */
    private static void listOf(AppServer server, String method, String key, String operator) {
        server.on(method, (p, a) -> a == null ? AppServer.fail(NO_SESSION)
                : AppServer.ok("تم", server.state.getJSONObject(key).getJSONArray(operator)));
    }

    private static boolean isYem(String mobile) {
        return mobile != null && mobile.matches("77[0-9]{7}");
    }

    /** The known line of this type and number, or null. */
    private static JSONObject line(AppServer server, String type, String mobile) throws JSONException {
        JSONArray lines = server.list("sadad_lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            if (l.getString("type").equals(type) && l.getString("mobile").equals(mobile)) {
                return l;
            }
        }
        return null;
    }

    /** The Yemen Mobile line of the number, made (prepaid, no packages) the first time it is used. */
    private static JSONObject yemLine(AppServer server, String mobile) throws JSONException {
        JSONObject l = line(server, "yem", mobile);
        if (l == null) {
            l = new JSONObject().put("type", "yem").put("mobile", mobile).put("typepaid", "0")
                    .put("solfa", "1").put("offers", new JSONArray());
            server.list("sadad_lines").put(l);
        }
        return l;
    }

    /** The first row of rows whose key equals value, or null. */
    private static JSONObject row(JSONArray rows, String key, String value) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject queryBalance(AppServer server, Map<String, String> p) throws JSONException {
        if (!isYem(p.get("mobile"))) {
            return AppServer.fail("رقم يمن موبايل غير صحيح");
        }
        JSONObject line = yemLine(server, p.get("mobile"));
        JSONArray offers = server.state.getJSONObject("sadad_offers").getJSONArray("yem");
        JSONArray forLine = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("paidtype").equals(line.getString("typepaid"))) {
                forLine.put(offers.getJSONObject(i));
            }
        }
        JSONArray subscribed = line.getJSONArray("offers");
        String status = "<b>الرقم:</b> " + p.get("mobile") + "<br><b>نوع الخط:</b> "
                + ("0".equals(line.getString("typepaid")) ? "دفع مسبق" : "فوترة")
                + "<br><b>الباقات المشترك بها:</b> " + subscribed.length();
        return AppServer.ok(status, forLine).put("typepaid", line.getString("typepaid")).put("offers", subscribed);
    }

    private static String date(int daysFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromNow);
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(c.getTime());
    }

    /** Subscribes the line to the Yemen Mobile package with this key, for 30 days. */
    private static void subscribe(JSONObject line, JSONObject offer) throws JSONException {
        line.getJSONArray("offers").put(new JSONObject().put("offerId", offer.getString("baga_key"))
                .put("offerName", offer.getString("baga_arname")).put("offerStartDate", date(0))
                .put("offerEndDate", date(30)));
    }

    private static JSONObject actionBaga(AppServer server, Map<String, String> p) throws JSONException {
        if (!isYem(p.get("mobile"))) {
            return AppServer.fail("رقم يمن موبايل غير صحيح");
        }
        JSONObject line = yemLine(server, p.get("mobile"));
        JSONArray subscribed = line.getJSONArray("offers");
        String key = p.get("bagakey");
        if ("New".equals(p.get("action"))) {
            JSONObject offer = row(server.state.getJSONObject("sadad_offers").getJSONArray("yem"), "baga_key", key);
            if (offer == null) {
                return AppServer.fail("من فضلك اختر الباقة المطلوبة");
            }
            subscribe(line, offer);
            return AppServer.ok("تم تفعيل " + offer.getString("baga_arname") + " للرقم " + p.get("mobile"), new JSONArray());
        }
        for (int i = 0; i < subscribed.length(); i++) {
            JSONObject s = subscribed.getJSONObject(i);
            if (!s.getString("offerId").equals(key)) {
                continue;
            }
            if ("Remove".equals(p.get("action"))) {
                subscribed.remove(i);
                return AppServer.ok("تم الغاء " + s.getString("offerName"), new JSONArray());
            }
            if ("Renew".equals(p.get("action"))) {
                s.put("offerStartDate", date(0)).put("offerEndDate", date(30));
                return AppServer.ok("تم تجديد " + s.getString("offerName"), new JSONArray());
            }
        }
        return AppServer.fail("الرقم غير مشترك في هذه الباقة");
    }

    private static JSONObject paidOffer(AppServer server, Map<String, String> p, JSONObject account) throws JSONException {
        if (!isYem(p.get("mobile"))) {
            return AppServer.fail("رقم يمن موبايل غير صحيح");
        }
        JSONObject offer = row(server.state.getJSONObject("sadad_offers").getJSONArray("yem"), "baga_key", p.get("offer_key"));
        if (offer == null) {
            return AppServer.fail("من فضلك اختر الباقة المطلوبة");
        }
        String amount = p.get("amount") == null || p.get("amount").isEmpty() ? offer.getString("baga_price") : p.get("amount");
        JSONObject reply = pay(server, account, amount, "yem", offer.getString("baga_arname"), p.get("mobile"), "yem/offer",
                "تم تسديد " + offer.getString("baga_arname") + " للرقم " + p.get("mobile"));
        if (reply.getString("error").isEmpty()) {
            subscribe(yemLine(server, p.get("mobile")), offer);
        }
        return reply;
    }

    /** Queries or pays a fixed line's, an ADSL's or a Sabafon line's bill (action query or bill). */
    private static JSONObject bill(AppServer server, JSONObject account, Map<String, String> p, String type)
            throws JSONException {
        JSONObject line = line(server, type, p.get("mobile"));
        if (line == null) {
            return AppServer.fail("الرقم غير موجود");
        }
        String due = line.getString("due");
        if ("query".equals(p.get("action"))) {
            return AppServer.ok("<b>الرقم:</b> " + p.get("mobile") + "<br><b>المبلغ المستحق:</b> " + due + " ريال",
                    new JSONArray()).put("bagaprice", due);
        }
        if (!"bill".equals(p.get("action"))) {
            return AppServer.fail("unknown action: " + p.get("action"));
        }
        // Each bill pays the amount typed.
        String amount = p.get("amount");
        if (new BigDecimal(due).signum() == 0) {
            return AppServer.fail("لا توجد فاتورة مستحقة على الرقم");
        }
        JSONObject reply = pay(server, account, amount, "saba".equals(type) ? "sabapost" : type, "فاتورة " + type,
                p.get("mobile"), type + "/bill",
                "تم تسديد " + amount + " ريال للرقم " + p.get("mobile"));
        if (reply.getString("error").isEmpty()) {
            BigDecimal left = new BigDecimal(due).subtract(new BigDecimal(amount));
            line.put("due", left.signum() < 0 ? "0" : left.toPlainString());
            reply.put("bagaprice", "0");
        }
        return reply;
    }

    /** SadadActivity's orders: a unit or package by unit_id, or a quantity (anothersum). */
    private static JSONObject addEditOp(AppServer server, Map<String, String> p, JSONObject account) throws JSONException {
        String metag = p.get("metag");
        String sub = p.get("secmetag");
        if (metag.isEmpty()) {
            return AppServer.fail("الخدمة غير محددة");
        }
        String tel = p.get("tel");
        if (tel == null || !tel.matches("[0-9]{8,9}")) {
            return AppServer.fail("رقم التلفون غير صحيح");
        }
        String name;
        String price;
        if (p.containsKey("unit_id")) {
            boolean offer = "offer".equals(sub);
            JSONArray rows = server.state.getJSONObject(offer ? "sadad_offers" : "sadad_units").optJSONArray(metag);
            String prefix = "yem".equals(metag) ? "mobile" : metag;
            JSONObject unit = rows == null ? null
                    : row(rows, offer || "adsl".equals(metag) ? "id" : prefix + "_id", p.get("unit_id"));
            if (unit == null) {
                return AppServer.fail("الفئة غير موجودة");
            }
            name = offer ? unit.getString("offer_name")
                    : unit.optString(prefix + "_unit", unit.optString("unit_name"));
            price = offer ? unit.getString("offer_price")
                    : unit.optString(prefix + "_price", unit.optString("unit_price"));
        } else {
            name = ("gomla".equals(sub) ? "جملة " : "رصيد ") + metag;
            price = p.get("anothersum");
        }
        // the popup's service: the operator for a unit or package, its bulk service for a quantity
        return pay(server, account, price, p.containsKey("unit_id") ? metag : metag + "gomla", name, tel,
                metag + "/" + sub, "تم تقديم طلب " + name + " للرقم " + tel);
    }

    /**
     * What ApiUtil.showConfirmBill shows for the amount of the service (yem, mtn, saba, sabapost,
     * why, line, adsl, or one of these with "gomla" for bulk): the amount times the factor the
     * settings give it (yem_price, yem_bulk, ...), rounded to 2 places; the amount itself when the
     * factor is missing, "0" or not a number.
     */
    private static BigDecimal shownPrice(AppServer server, String service, BigDecimal amount) {
        JSONObject settings = server.state.optJSONObject("server_settings");
        String factor = settings == null ? ""
                : settings.optString(service.endsWith("gomla") ? service.replace("gomla", "_bulk") : service + "_price");
        try {
            return factor.isEmpty() || factor.equals("0") ? amount
                    : BigDecimal.valueOf(Math.round(amount.doubleValue() * Double.parseDouble(factor) * 100), 2)
                    .stripTrailingZeros();
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * Takes the price of the amount (shownPrice) from the balance and records the operation with
     * that price; answers the message with isinsert and the new userbalance, or the reason nothing
     * was taken.
     */
    private static JSONObject pay(AppServer server, JSONObject account, String amount, String service, String name,
                                  String tel, String type, String message) throws JSONException {
        BigDecimal value;
        try {
            value = new BigDecimal(amount).stripTrailingZeros();
        } catch (RuntimeException e) {
            return AppServer.fail("المبلغ غير صحيح");
        }
        if (value.signum() <= 0) {
            return AppServer.fail("المبلغ غير صحيح");
        }
        BigDecimal price = shownPrice(server, service, value);
        if (!server.charge(account, price, name + " " + tel)) {
            return AppServer.fail("رصيدك غير كاف");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("opitem_name_op", name);
        fields.put("opitem_tel", tel);
        fields.put("opitem_price", price.toPlainString());
        fields.put("opitem_typeoperation", type);
        JSONObject op = server.recordOperation(account, fields);
        return AppServer.ok(message + ". رقم العملية: " + op.getString("opitem_id"), new JSONArray())
                .put("isinsert", "1").put("userbalance", account.getString("balance"));
    }
}
