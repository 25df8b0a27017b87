package velnovia.gharasimobile.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/** The stand-in's methods for service groups, services and the lists the full version prefetches. */
final class ServiceMethods {

    static final String NO_SESSION = "انتهت الجلسة، الرجاء تسجيل الدخول مجدداً";

    /**
     * The lists MainActivity.reloadAll prefetches for other screens, beside the payments area's units
     * and packages and the Wi-Fi area's networks: method, state key.
     */
    private static final String[][] LISTS = {
            {"getTypesTarif", "tarif_types"}, {"getCurrency", "currencies"}, {"getTransfers", "transfers"},
            {"getTransport", "transports"}, {"getCity", "cities"}};

    private ServiceMethods() {
    }

    static void register(final AppServer server) {
        // The service groups of the full version's grid.
        server.on("getOpsGroup", (params, account) ->
                account == null ? AppServer.fail(NO_SESSION) : AppServer.ok("success", server.list("groups")));
        // The services whose operation_id is in "ids" (a group's group_ids); every service for an empty "ids".
        server.on("getOps", (params, account) -> {
            if (account == null) {
                return AppServer.fail(NO_SESSION);
            }
            String ids = params.getOrDefault("ids", "");
            List<String> wanted = Arrays.asList(ids.split(","));
            return AppServer.ok("success", rows(server.list("services"), "operation_id", ids.isEmpty() ? null : wanted));
        });
        for (final String[] list : LISTS) {
            server.on(list[0], (params, account) ->
                    account == null ? AppServer.fail(NO_SESSION) : AppServer.ok("success", server.list(list[1])));
        }
    }

    /** The rows whose key value is one of the values; all rows when values is null. */
    private static JSONArray rows(JSONArray all, String key, List<String> values) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (values == null || values.contains(row.optString(key))) {
                out.put(row);
            }
        }
        return out;
    }
}
