package velnovia.gharasimobile.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in's methods for Wi-Fi networks and cards, transfer, bank cards, location. */
final class WifiMethods {

    private WifiMethods() {
    }

    static void register(final AppServer server) {
        // All networks; each row names its owner (client_id), which "my networks" filters on.
        server.on("getWifiNetworks", (p, account) -> AppServer.ok("success", server.list("wifi_networks")));

        // The units of one network, or of all networks for an empty wifinetwork.
        server.on("getWifiUnits", (p, account) -> AppServer.ok("success",
                rows(server.list("wifi_units"), "network_id", p.getOrDefault("wifinetwork", ""))));

        // A Wi-Fi card bought from KabinaWifi (it sends kabinawifi=kabinawifi); any other
        // addEditOp goes to the method the operations area registered.
        final AppServer.Method otherOp = server.method("addEditOp");
        server.on("addEditOp", (p, account) -> p.containsKey("kabinawifi") ? buyCard(server, p, account)
                : otherOp != null ? otherOp.answer(p, account) : AppServer.fail("unknown method: addEditOp"));

        // Bank cards (BankArgamActivity): the services, and one service's units.
        server.on("getBankServices", (p, account) -> AppServer.ok("success", server.list("bank_services")));
        server.on("getBankUnits", (p, account) -> AppServer.ok("success",
                rows(server.list("bank_units"), "service_id", p.getOrDefault("service_id", ""))));

        // The device's location (MapsActivity), kept on the account and in a list.
        server.on("updateLocation", (p, account) -> {
            if (account == null) {
                return AppServer.fail("يجب تسجيل الدخول أولاً");
            }
            String lat = p.getOrDefault("latitude", "");
            String lng = p.getOrDefault("longitude", "");
            try {
                Double.parseDouble(lat);
                Double.parseDouble(lng);
            } catch (NumberFormatException e) {
                return AppServer.fail("الموقع غير صحيح");
            }
            account.put("latitude", lat).put("longitude", lng);
            server.list("locations").put(new JSONObject().put("client_id", account.getString("client_id"))
                    .put("latitude", lat).put("longitude", lng).put("date", AppServer.now()));
            return AppServer.ok("تم تحديث موقعك: " + lat + ", " + lng, new JSONArray());
        });
    }

    /** The rows whose key equals value; all rows for an empty value. */
    private static JSONArray rows(JSONArray all, String key, String value) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (value.isEmpty() || all.getJSONObject(i).optString(key).equals(value)) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    private static JSONObject find(JSONArray all, String key, String value) throws JSONException {
        JSONArray found = value == null || value.isEmpty() ? new JSONArray() : rows(all, key, value);
        return found.length() == 0 ? null : found.getJSONObject(0);
    }

    /**
     * Sells the first unsold card of the unit: the price is taken from the balance, the sale is
     * recorded as an operation of the client, and the answer gives the card's code.
     */
    private static JSONObject buyCard(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        if (account == null) {
            return AppServer.fail("يجب تسجيل الدخول أولاً");
        }
        JSONObject network = find(server.list("wifi_networks"), "id", p.get("wifinetwork"));
        JSONObject unit = find(server.list("wifi_units"), "id", p.get("wifiunit"));
        if (network == null || unit == null || !unit.getString("network_id").equals(network.getString("id"))) {
            return AppServer.fail("الفئة غير موجودة في هذه الشبكة");
        }
        JSONObject card = null;
        JSONArray cards = rows(server.list("wifi_cards"), "unit_id", unit.getString("id"));
        for (int i = 0; i < cards.length() && card == null; i++) {
            if (cards.getJSONObject(i).optString("sold").equals("0")) {
                card = cards.getJSONObject(i);
            }
        }
        if (card == null) {
            return AppServer.fail("لا توجد كروت متاحة في هذه الفئة");
        }
        String what = network.getString("name") + " - " + unit.getString("name");
        if (!server.charge(account, new BigDecimal(unit.getString("price")), "شراء كرت واي فاي: " + what)) {
            return AppServer.fail("رصيدك غير كاف لشراء هذا الكرت");
        }
        card.put("sold", "1").put("client_id", account.getString("client_id"));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("opitem_operation_id", "284");
        fields.put("opitem_name_op", "كبينة WIFI");
        fields.put("opitem_tel", p.getOrDefault("tel", ""));
        fields.put("opitem_price", unit.getString("price"));
        fields.put("opitem_notes", what + " - رقم الكرت: " + card.getString("code"));
        fields.put("opitem_isDone", "1");
        JSONObject op = server.recordOperation(account, fields);
        return AppServer.ok("تم شراء الكرت بنجاح\nالشبكة: " + network.getString("name") + "\nالفئة: "
                + unit.getString("name") + "\nرقم الكرت: " + card.getString("code"), op);
    }
}
