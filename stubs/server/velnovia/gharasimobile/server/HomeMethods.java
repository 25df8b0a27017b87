package velnovia.gharasimobile.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;

/** The stand-in's methods for the home screen's figures and ads. */
final class HomeMethods {

    private HomeMethods() {
    }

    static void register(AppServer server) {
        // The home's figures, at the top level of the reply: the balance, what the client's
        // operations cost (priceallops; pricesim for those with a SIM number), the transfers'
        // amounts (dailymustyou) and the total of both (summust).
        server.on("getreportcuts", (params, account) -> {
            if (account == null) {
                return AppServer.fail("يجب تسجيل الدخول");
            }
            BigDecimal all = BigDecimal.ZERO;
            BigDecimal sim = BigDecimal.ZERO;
            BigDecimal transfers = BigDecimal.ZERO;
            JSONArray ops = server.list("operations");
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.getJSONObject(i);
                if (!op.optString("client_id").equals(account.getString("client_id"))) {
                    continue;
                }
                BigDecimal price = amount(op, "opitem_price");
                all = all.add(price);
                if (!op.optString("opitem_number_sim").isEmpty()) {
                    sim = sim.add(price);
                }
                transfers = transfers.add(amount(op, "opitem_amount"));
            }
            return AppServer.ok("تم", new JSONArray()).put("balance", account.getString("balance"))
                    .put("priceallops", all.toPlainString()).put("pricesim", sim.toPlainString())
                    .put("dailymustyou", transfers.toPlainString())
                    .put("summust", all.add(transfers).toPlainString());
        });

        // The office's ads, with its settings (SMS receiver, price factors) at the top level.
        server.on("getAds", (params, account) -> {
            JSONObject reply = AppServer.ok("تم", server.list("ads"));
            JSONObject settings = server.state.optJSONObject("server_settings");
            if (settings != null) {
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    reply.put(key, settings.get(key));
                }
            }
            return reply;
        });

        // A robot ad, its fields at the top level of the reply (ApiUtil.showAd reads them there):
        // the one shown least so far.
        server.on("RobotAds", (params, account) -> {
            JSONArray ads = server.list("robot_ads");
            JSONObject least = null;
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                if (least == null || ad.optInt("shows") < least.optInt("shows")) {
                    least = ad;
                }
            }
            if (least == null) {
                return AppServer.fail("لا توجد اعلانات");
            }
            least.put("shows", least.optInt("shows") + 1);
            return AppServer.ok("تم", new JSONArray()).put("title", least.getString("title"))
                    .put("description", least.getString("description")).put("url", least.getString("url"))
                    .put("id", least.getString("id")).put("hasimg", least.getString("hasimg"));
        });

        server.on("RobotAdClick", (params, account) -> {
            JSONArray ads = server.list("robot_ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                if (ad.getString("id").equals(params.get("adid"))) {
                    ad.put("clicks", ad.optInt("clicks") + 1);
                    return AppServer.ok("تم", new JSONArray());
                }
            }
            return AppServer.fail("الاعلان غير موجود");
        });
    }

    private static BigDecimal amount(JSONObject row, String key) {
        String value = row.optString(key);
        return value.matches("\\d+(\\.\\d+)?") ? new BigDecimal(value) : BigDecimal.ZERO;
    }
}
