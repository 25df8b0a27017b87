/*
 * Answers the SIM, device, profile and password methods from the shared state, refusing all of
 * them without a session except reqMobileConfirmSV. SIM reads, additions and deletions are limited
 * to the caller's family: the caller plus the "clients" rows whose mngr_id is the caller's
 * client_id. The mngrClient and register.php handlers that are already registered are captured
 * when register runs and wrapped, so this file must be registered after AccountMethods and
 * ReportMethods, as AppServer does. Both setMeDevice and a confirmed mobile request end in
 * addDevice, which refuses a device number that any client has already confirmed.
 */
package velnovia.gharasimobile.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in's methods for SIM numbers, devices, web access, profile.
 * State: "clients" (a manager's points and branches, mngr_id = the manager's client_id), "sims"
 * (SIM numbers held by a client), "devices" (the confirmed device numbers of a client),
 * "deviceRequests" (mobile confirmations waiting for their code; the code would go by SMS).
 */
final class DeviceMethods {

    private static final String NO_SESSION = "يتوجب عليك الدخول اولاً";

    private DeviceMethods() {
    }

    static void register(AppServer server) {
        server.on("addSim", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : addSim(server, p, a));
        server.on("getSimBagat", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : simTotals(server, p, a));
        server.on("getSimArgam", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : simNumbers(server, p, a));
        // mngrClient also manages clients (ReportMethods): this file takes only act=delsimnums.
        AppServer.Method mngrClient = server.method("mngrClient");
        server.on("mngrClient", (p, a) -> "delsimnums".equals(p.get("act"))
                ? (a == null ? AppServer.fail(NO_SESSION) : deleteSims(server, p, a))
                : mngrClient != null ? mngrClient.answer(p, a) : AppServer.fail("unknown act: " + p.get("act")));
        server.on("setMeDevice", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : setDevice(server, p, a));
        server.on("getMyDevices", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : myDevices(server, a));
        server.on("delmydevice", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : deleteDevice(server, p, a));
        server.on("reqMobileConfirmSV", (p, a) -> mobileConfirm(server, p));
        server.on("getDataClient", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : profile(a));
        // register.php is also the sign-up (AccountMethods): this file takes only the logged-in update.
        AppServer.Method signUp = server.method("register.php");
        server.on("register.php", (p, a) -> a != null ? updateProfile(server, p, a)
                : signUp != null ? signUp.answer(p, a) : AppServer.fail(NO_SESSION));
        server.on("updatePass", (p, a) -> a == null ? AppServer.fail(NO_SESSION) : updatePass(p, a));
    }

    /** The caller and the clients he manages, by client_id. */
    private static List<JSONObject> family(AppServer server, JSONObject account) throws JSONException {
        List<JSONObject> family = new ArrayList<>();
        family.add(account);
        JSONArray clients = server.list("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).optString("mngr_id").equals(account.getString("client_id"))) {
                family.add(clients.getJSONObject(i));
            }
        }
        return family;
    }

    private static JSONObject member(AppServer server, JSONObject account, String clientId) throws JSONException {
        for (JSONObject c : family(server, account)) {
            if (c.getString("client_id").equals(clientId)) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject addSim(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        String childId = p.getOrDefault("childid", "");
        JSONObject owner = childId.isEmpty() ? account : member(server, account, childId);
        if (owner == null) {
            return AppServer.fail("النقطة غير موجودة ضمن نقاطك");
        }
        BigDecimal price;
        try {
            price = new BigDecimal(p.getOrDefault("simprice", ""));
        } catch (NumberFormatException e) {
            return AppServer.fail("سعر الشريحة غير صحيح");
        }
        List<String> numbers = new ArrayList<>();
        String list = p.getOrDefault("txtsim", "").trim();
        if (!list.isEmpty()) {
            for (String n : list.split("[\\n,]")) {
                if (!n.trim().isEmpty()) {
                    numbers.add(n.trim());
                }
            }
        } else {
            try {
                BigDecimal from = new BigDecimal(p.getOrDefault("frmsim", ""));
                BigDecimal to = new BigDecimal(p.getOrDefault("tosim", ""));
                if (to.compareTo(from) < 0 || to.subtract(from).compareTo(new BigDecimal(1000)) >= 0) {
                    return AppServer.fail("المدى غير صحيح (من 1 الى 1000 رقم)");
                }
                for (BigDecimal n = from; n.compareTo(to) <= 0; n = n.add(BigDecimal.ONE)) {
                    numbers.add(n.toPlainString());
                }
            } catch (NumberFormatException e) {
                return AppServer.fail("البيانات المطلوبة غير صحيحة");
            }
        }
        JSONArray sims = server.list("sims");
        for (String n : numbers) {
            if (!n.matches("\\d+")) {
                return AppServer.fail("رقم غير صحيح: " + n);
            }
            for (int i = 0; i < sims.length(); i++) {
                if (sims.getJSONObject(i).getString("simlist_number").equals(n)) {
                    return AppServer.fail("الرقم موجود مسبقاً: " + n);
                }
            }
        }
        for (String n : numbers) {
            sims.put(new JSONObject().put("simlist_id", server.nextId("sims", "simlist_id"))
                    .put("client_id", owner.getString("client_id")).put("simlist_number", n)
                    .put("simlist_price", price.toPlainString()).put("simlist_active", "0")
                    .put("simlist_date", AppServer.now()));
        }
        return AppServer.ok("تمت اضافة " + numbers.size() + " شريحة", new JSONArray());
    }

    /** The sims of the caller's family, of one member when childid names one, and of one status. */
    private static List<JSONObject> sims(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        String childId = p.getOrDefault("childid", "");
        String status = p.getOrDefault("status", "");
        JSONArray sims = server.list("sims");
        for (int i = 0; i < sims.length(); i++) {
            JSONObject sim = sims.getJSONObject(i);
            JSONObject owner = member(server, account, sim.getString("client_id"));
            if (owner != null && (childId.isEmpty() || childId.equals(sim.getString("client_id")))
                    && (status.isEmpty() || status.equals(sim.getString("simlist_active")))) {
                rows.add(new JSONObject(sim.toString()).put("name", owner.getString("name")));
            }
        }
        return rows;
    }

    private static JSONObject simTotals(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        Map<String, JSONObject> totals = new java.util.LinkedHashMap<>();
        for (JSONObject sim : sims(server, p, account)) {
            JSONObject row = totals.get(sim.getString("client_id"));
            if (row == null) {
                row = new JSONObject().put("client_id", sim.getString("client_id")).put("name", sim.getString("name"))
                        .put("simtbl_qty", "0").put("simtbl_sumprice", "0");
                totals.put(sim.getString("client_id"), row);
            }
            row.put("simtbl_qty", String.valueOf(Integer.parseInt(row.getString("simtbl_qty")) + 1));
            row.put("simtbl_sumprice", new BigDecimal(row.getString("simtbl_sumprice"))
                    .add(new BigDecimal(sim.getString("simlist_price"))).toPlainString());
        }
        return AppServer.ok(totals.isEmpty() ? "لا توجد شرائح" : "تم", new JSONArray(totals.values()));
    }

    private static JSONObject simNumbers(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        List<JSONObject> rows = sims(server, p, account);
        return AppServer.ok(rows.isEmpty() ? "لا توجد ارقام" : "تم", new JSONArray(rows));
    }

    private static JSONObject deleteSims(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        List<String> ids = Arrays.asList(p.getOrDefault("nums", "").split(","));
        JSONArray sims = server.list("sims");
        int deleted = 0;
        for (int i = sims.length() - 1; i >= 0; i--) {
            JSONObject sim = sims.getJSONObject(i);
            if (ids.contains(sim.getString("simlist_id")) && member(server, account, sim.getString("client_id")) != null) {
                sims.remove(i);
                deleted++;
            }
        }
        return deleted == 0 ? AppServer.fail("لم يتم العثور على الارقام المحددة")
                : AppServer.ok("تم حذف " + deleted + " رقم", new JSONArray());
    }

    private static JSONObject addDevice(AppServer server, JSONObject account, String dv) throws JSONException {
        JSONArray devices = server.list("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("num").equals(dv)) {
                return AppServer.fail("رقم الجهاز مؤكد مسبقاً");
            }
        }
        devices.put(new JSONObject().put("client_id", account.getString("client_id")).put("num", dv)
                .put("date", AppServer.now()));
        return AppServer.ok("تم تأكيد الجهاز بنجاح", new JSONArray());
    }

    private static JSONObject setDevice(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        String dv = p.getOrDefault("dv", "").trim();
        return dv.length() < 5 ? AppServer.fail("رقم الجهاز غير صحيح") : addDevice(server, account, dv);
    }

    private static JSONObject myDevices(AppServer server, JSONObject account) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray devices = server.list("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("client_id").equals(account.getString("client_id"))) {
                rows.put(devices.getJSONObject(i));
            }
        }
        return AppServer.ok("تم", rows);
    }

    private static JSONObject deleteDevice(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        JSONArray devices = server.list("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (d.getString("num").equals(p.get("dv")) && d.getString("client_id").equals(account.getString("client_id"))) {
                devices.remove(i);
                return AppServer.ok("تم حذف رقم الجهاز", new JSONArray());
            }
        }
        return AppServer.fail("رقم الجهاز غير موجود");
    }

    /**
     * Two steps: act=reqd finds the account registered with this mobile and keeps a code for the
     * device (the real server sends it by SMS) and answers a token; act=confirmreqd with that token
     * and the code confirms the device for the account.
     */
    private static JSONObject mobileConfirm(AppServer server, Map<String, String> p) throws JSONException {
        String mobile = p.getOrDefault("mobile", "");
        String dv = p.getOrDefault("dv", "");
        JSONArray requests = server.list("deviceRequests");
        if ("reqd".equals(p.get("act"))) {
            JSONArray accounts = server.state.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getString("tel").equals(mobile)) {
                    String token = Long.toHexString(new Random().nextLong());
                    requests.put(new JSONObject().put("token", token).put("mobile", mobile).put("dv", dv)
                            .put("client_id", accounts.getJSONObject(i).getString("client_id"))
                            .put("passcode", String.valueOf(100000 + new Random().nextInt(900000))));
                    return AppServer.ok("تم ارسال الرمز السري الى رقم الموبايل " + mobile, new JSONArray())
                            .put("token", token);
                }
            }
            return AppServer.fail("رقم الموبايل غير مسجل لدينا");
        }
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            if (r.getString("token").equals(p.get("mtkn")) && r.getString("mobile").equals(mobile)
                    && r.getString("dv").equals(dv)) {
                if (!r.getString("passcode").equals(p.get("passcode"))) {
                    return AppServer.fail("الرمز السري غير صحيح");
                }
                requests.remove(i);
                JSONObject account = new JSONObject().put("client_id", r.getString("client_id"));
                return addDevice(server, account, dv);
            }
        }
        return AppServer.fail("طلب التأكيد غير موجود، اطلب رمزاً جديداً");
    }

    private static JSONObject profile(JSONObject account) throws JSONException {
        return AppServer.ok("تم", new JSONObject().put("client_id", account.getString("client_id"))
                .put("email", account.getString("login")).put("client_pass", "")
                .put("name", account.getString("name")).put("name_f", account.getString("name_f"))
                .put("tel", account.getString("tel")).put("notes", account.optString("notes"))
                .put("path_img", account.optString("path_img")));
    }

    private static JSONObject updateProfile(AppServer server, Map<String, String> p, JSONObject account)
            throws JSONException {
        if (!account.getString("client_id").equals(p.get("idget"))) {
            return AppServer.fail("لا يمكنك تعديل بيانات عميل اخر");
        }
        account.put("login", p.get("email")).put("name", p.get("name_u")).put("name_f", p.get("name_f"))
                .put("tel", p.get("tel")).put("notes", p.getOrDefault("txt_notes", ""));
        String files = p.getOrDefault("uploaded_file[]", "");
        if (!files.isEmpty()) {
            String dir = "uploads/clients/" + account.getString("client_id") + "/";
            StringBuilder paths = new StringBuilder(account.optString("path_img"));
            for (String f : files.split("@")) {
                paths.append(paths.length() == 0 ? "" : "@").append(dir).append(f);
                server.keep(f, dir + f);
            }
            account.put("path_img", paths.toString());
        }
        return AppServer.ok("تم تحديث البيانات بنجاح", new JSONArray());
    }

    private static JSONObject updatePass(Map<String, String> p, JSONObject account) throws JSONException {
        String pass = p.getOrDefault("pass", "");
        if (!account.getString("password").equals(p.get("currpass"))) {
            return AppServer.fail("كلمة المرور الحالية غير صحيحة");
        }
        if (pass.isEmpty() || !pass.equals(p.get("passc"))) {
            return AppServer.fail("تأكيد كلمة المرور الجديدة غير متطابقة!");
        }
        account.put("password", pass);
        return AppServer.ok("تم تغيير كلمة المرور بنجاح", new JSONArray());
    }
}
