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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import velnovia.gharasimobile.adapter.ApiUtil;

public class AppServer {

    private final HttpServer http;
    /** The server's data: seeded from the data file, changed by the requests. */
    public final JSONObject state;
    /** The last request's method and params, as the app sent them. */
    public volatile String lastMethod = "";
    public volatile Map<String, String> lastParams = new HashMap<>();

    private AppServer() throws IOException, JSONException {
        try (InputStream in = AppServer.class.getResourceAsStream("/server-state.json")) {
            state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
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
        JSONObject reply;
        try {
            reply = answer(text == null ? "" : text);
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
        JSONObject account = account(params);
        switch (method) {
            default:
                return fail("unknown method: " + method);
        }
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
        }
        return null;
    }

    static JSONObject ok(String message, Object data) throws JSONException {
        return new JSONObject().put("success", message).put("error", "").put("data", data);
    }

    static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("success", "").put("error", error).put("data", new JSONArray());
    }
}
