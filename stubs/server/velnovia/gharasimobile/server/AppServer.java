/*
 * Stand-in for the app's own server, which can't be had here (it relays payments to the phone
 * operators). A plain HTTP server on a free loopback port, started in-process by the tests and by
 * the README's start command, with ApiUtil.baseUrl pointed at it.
 *
 * The app posts every request to baseUrl + "App/action" as one multipart form field "text" that
 * holds "method=android/xxx&&&key=value&&&...". The stand-in reads the method and the params,
 * identifies the client by client_id and session, and answers {success, error, data} computed from
 * a small state seeded from stubs/server-data/server-state.json. Writes change that state, so a
 * later read shows them. It commands no operator and sends no SMS.
 */
package velnovia.gharasimobile.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import velnovia.gharasimobile.adapter.ApiUtil;

public class AppServer {

    /** One server method: the request's params and the caller's account (null without a session). */
    public interface Method {
        JSONObject answer(Map<String, String> params, JSONObject account) throws JSONException;
    }

    private final HttpServer http;
    private final Map<String, Method> methods = new HashMap<>();
    /** The server's data: seeded from the data file, changed by the requests. */
    public final JSONObject state;
    /** The last request's method and params, as the app sent them. */
    public volatile String lastMethod = "";
    public volatile Map<String, String> lastParams = new HashMap<>();

    private AppServer() throws IOException, JSONException {
        try (InputStream in = AppServer.class.getResourceAsStream("/server-state.json")) {
            state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AccountMethods.register(this);
        HomeMethods.register(this);
        ServiceMethods.register(this);
        PaymentMethods.register(this);
        OperationMethods.register(this);
        ReportMethods.register(this);
        WifiMethods.register(this);
        DeviceMethods.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/App/action", this::handle);
        http.start();
    }

    /** Starts a fresh stand-in and points the app at it. */
    public static AppServer start() {
        try {
            AppServer server = new AppServer();
            ApiUtil.baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = formField(exchange.getRequestHeaders().getFirst("Content-Type"), body, "text");
        String files = fileNames(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        JSONObject reply;
        try {
            reply = answer((text == null ? "" : text) + (files.isEmpty() ? "" : "&&&uploaded_file[]=" + files));
        } catch (Exception e) {
            reply = new JSONObject();
            try {
                reply.put("success", "").put("error", "server error: " + e).put("data", new JSONArray());
            } catch (JSONException ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The value of one text part of a multipart/form-data body. */
    static String formField(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.substring(0, headEnd).contains("name=\"" + name + "\"")) {
                continue;
            }
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The names of the files a multipart body carries, joined by "@" (as path_img holds images). */
    static String fileNames(String contentType, byte[] body) {
        StringBuilder names = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"")
                .matcher(new String(body, StandardCharsets.ISO_8859_1));
        while (contentType != null && m.find()) {
            names.append(names.length() == 0 ? "" : "@").append(m.group(1));
        }
        return names.toString();
    }

    private synchronized JSONObject answer(String text) throws JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        String method = "";
        for (String pair : text.split("&&&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (key.equals("method")) {
                method = value.startsWith("android/") ? value.substring(8) : value;
            } else {
                params.put(key, value);
            }
        }
        lastMethod = method;
        lastParams = params;
        Method handler = methods.get(method);
        // An app older than the state's min_version_code is told to update (ServerTask opens the
        // update screen on this error).
        String version = params.getOrDefault("version_code", "");
        if (state.optInt("min_version_code") > (version.matches("\\d+") ? Integer.parseInt(version) : 0)) {
            return fail("expiredversion");
        }
        return handler == null ? fail("unknown method: " + method) : handler.answer(params, account(params));
    }

    /** Adds a method, named as the app names it after "android/". */
    void on(String name, Method handler) {
        methods.put(name, handler);
    }

    /** The method registered under this name, or null (lets an area add cases to another's method). */
    Method method(String name) {
        return methods.get(name);
    }

    /** The account of the client_id and session the request carries, or null. */
    private JSONObject account(Map<String, String> params) throws JSONException {
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("client_id").equals(params.get("client_id"))
                    && !a.optString("session").isEmpty()
                    && a.optString("session").equals(params.get("session"))) {
                return a;
            }
            // The sessions of the account's other devices (AccountMethods' login keeps them).
            JSONArray others = a.optJSONArray("sessions");
            for (int j = 0; others != null && j < others.length(); j++) {
                if (a.getString("client_id").equals(params.get("client_id")) && others.getString(j).equals(params.get("session"))) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The list of the state under this key, made empty the first time. */
    JSONArray list(String key) throws JSONException {
        if (!state.has(key)) {
            state.put(key, new JSONArray());
        }
        return state.getJSONArray(key);
    }

    /** The next id for a list's rows: one more than the largest of its idKey values. */
    String nextId(String key, String idKey) throws JSONException {
        long max = 0;
        JSONArray rows = list(key);
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.getJSONObject(i).optLong(idKey));
        }
        return String.valueOf(max + 1);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Takes amount from the account's balance and writes the daily entry (what the client now owes
     * the office grows by amount). Returns false, changing nothing, when the balance is short.
     */
    boolean charge(JSONObject account, BigDecimal amount, String note) throws JSONException {
        BigDecimal balance = new BigDecimal(account.getString("balance"));
        if (balance.compareTo(amount) < 0) {
            return false;
        }
        account.put("balance", balance.subtract(amount).toPlainString());
        JSONArray entries = list("entries");
        entries.put(new JSONObject().put("daily_id", nextId("entries", "daily_id"))
                .put("client_id", account.getString("client_id")).put("daily_date", now())
                .put("daily_note", note).put("daily_toyou", "0").put("daily_mustyou", amount.toPlainString())
                .put("balance", account.getString("balance")));
        return true;
    }

    /**
     * Records an operation of the account (a payment, or a request the client adds): the given
     * opitem_* fields plus its id, owner, date and state (not done, not seen). Returns the row.
     */
    JSONObject recordOperation(JSONObject account, Map<String, String> fields) throws JSONException {
        JSONObject op = new JSONObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            op.put(field.getKey(), field.getValue());
        }
        op.put("opitem_id", nextId("operations", "opitem_id")).put("client_id", account.getString("client_id"))
                .put("opitem_date_posted", now()).put("opitem_isDone", op.optString("opitem_isDone", "0"))
                .put("opitem_isSeen", "0");
        list("operations").put(op);
        return op;
    }

    static JSONObject ok(String message, Object data) throws JSONException {
        return new JSONObject().put("success", message).put("error", "").put("data", data);
    }

    static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("success", "").put("error", error).put("data", new JSONArray());
    }
}
