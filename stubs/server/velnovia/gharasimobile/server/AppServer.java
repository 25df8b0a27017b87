/*
 * Stand-in for the app's own server, which can't be had here (it relays payments to the phone
 * operators). A plain HTTP server on a free loopback port, started in-process by the tests and by
 * the README's start command, with ApiUtil.baseUrl pointed at it.
 *
 * The app posts every request to baseUrl + "App/action" as one multipart form field "text" that
 * holds "method=android/xxx&&&key=value&&&...". The stand-in reads the method and the params,
 * identifies the client by client_id and session, and answers {success, error, data} computed from
 * a small state seeded from stubs/server-data/server-state.json. Writes change that state, so a
 * later read shows them. It commands no operator and sends no SMS. It also answers GETs: the pages
 * the app opens in a WebView (registered with page) and the files uploaded to it, each at the path
 * the state names it by (the app loads baseUrl + path).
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
import java.net.URLConnection;
import java.net.URLDecoder;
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

    /** One page the app opens in a WebView: its HTML for the query's params. */
    public interface Page {
        String html(Map<String, String> query) throws JSONException;
    }

    private final HttpServer http;
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    /** The files uploaded so far, by the path they are served at. */
    private final Map<String, byte[]> files = new HashMap<>();
    /** The files of the request being answered, by name. */
    private Map<String, byte[]> uploads = new HashMap<>();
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
        http.createContext("/", this::serve);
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
        Map<String, byte[]> files = fileParts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        JSONObject reply;
        try {
            // the names of the files, joined by "@" (as path_img holds images)
            reply = answer((text == null ? "" : text)
                    + (files.isEmpty() ? "" : "&&&uploaded_file[]=" + String.join("@", files.keySet())), files);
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

    /** A GET: the page registered under the path, else the uploaded file kept at it, else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        byte[] out;
        String type = "text/html; charset=utf-8";
        synchronized (this) {
            try {
                out = pages.containsKey(path) ? pages.get(path).html(query).getBytes(StandardCharsets.UTF_8) : null;
            } catch (JSONException e) {
                out = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            }
            if (out == null && files.containsKey(path)) {
                out = files.get(path);
                type = URLConnection.guessContentTypeFromName(path);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out == null ? new byte[0] : out);
        }
    }

    /** The parts of a multipart/form-data body, each its headers and value (bytes as chars). */
    private static String[] parts(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return new String[0];
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        return new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary));
    }

    /** The value of one text part of a multipart/form-data body. */
    static String formField(String contentType, byte[] body, String name) {
        for (String part : parts(contentType, body)) {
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

    /** The files a multipart body carries, by name, in their order. */
    static Map<String, byte[]> fileParts(String contentType, byte[] body) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String part : parts(contentType, body)) {
            int headEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"")
                    .matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (m.find() && part.endsWith("\r\n")) {
                files.put(new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                        part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    private synchronized JSONObject answer(String text, Map<String, byte[]> files) throws JSONException {
        uploads = files;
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

    /** Adds a page, at its path after baseUrl. */
    void page(String path, Page handler) {
        pages.put(path, handler);
    }

    /** Keeps the request's uploaded file of this name, served from now on at path. */
    void keep(String name, String path) {
        if (uploads.containsKey(name)) {
            files.put(path, uploads.get(name));
        }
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
