// Replacement for the maker's backend, which is not to be had here: one small HTTP server on
// 127.0.0.1 on the JDK's com.sun.net.httpserver.
// - /stats/: a small working stats server. Keeps the device reports and events it gets (in
//   memory) and answers a config request with the event switches in event_config.json.
// - /v1/ad/config: a plain stand-in for the ad placement service: the [M, H] reward placements
//   that ad_config.json lists for the source id, else its "default" entry.
// - /v1/notify/googleplayPayNotify (and /queryOrder): a plain stand-in for the payment backend.
//   It answers unpaid; only code among the tests sets it to paid.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final String TAG = "[backend] ";
    private static final File DATA_DIR = new File("stubs/backend");
    private static final File MANIFEST = new File("src/main/AndroidManifest.xml");

    // Every readable request body, with its "path" added.
    static final List<JSONObject> received = new ArrayList<>();
    static volatile boolean paid;

    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : defaultPort());
    }

    /**
     * The port of the YMN_SERVER_HOST setting in the manifest.
     */
    public static int defaultPort() throws IOException {
        String manifest = new String(Files.readAllBytes(MANIFEST.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"YMN_SERVER_HOST\"\\s+android:value=\"http://127\\.0\\.0\\.1:(\\d+)").matcher(manifest);
        if (!m.find()) {
            throw new IOException("no YMN_SERVER_HOST on 127.0.0.1 in " + MANIFEST);
        }
        return Integer.parseInt(m.group(1));
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stats/", exchange -> answer(exchange, () -> stats(readBody(exchange))));
        server.createContext("/v1/ad/config", exchange -> answer(exchange, () -> adConfig(readBody(exchange))));
        server.createContext("/v1/notify/googleplayPayNotify", exchange -> answer(exchange, () -> payNotify(exchange.getRequestURI().getPath(), readBody(exchange))));
        server.start();
        log("listening on 127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static JSONObject stats(JSONObject body) throws IOException, JSONException {
        String type = body == null ? null : body.optString("type");
        if ("device".equals(type)) {
            log("device report " + body.optJSONObject("device"));
            return result(0, "ok");
        }
        if ("config".equals(type)) {
            log("config request from " + body.optJSONObject("app"));
            return result(0, readData("event_config.json"));
        }
        if ("events".equals(type) && body.optJSONArray("events") != null) {
            JSONArray list = body.getJSONArray("events");
            log(list.length() + " events " + list);
            return result(0, "ok");
        }
        return result(1, "unreadable request");
    }

    private static JSONObject adConfig(JSONObject body) throws IOException, JSONException {
        if (body == null) {
            return result(1, "unreadable request");
        }
        JSONObject config = new JSONObject(readData("ad_config.json"));
        String sourceId = body.optString("source_id");
        JSONArray placements = config.has(sourceId) ? config.getJSONArray(sourceId) : config.getJSONArray("default");
        log("ad config for app " + body.optString("app_id") + " source " + sourceId + ": " + placements);
        return result(0, "ok").put("data", placements);
    }

    private static JSONObject payNotify(String path, JSONObject body) throws JSONException {
        if (body == null) {
            return result(1, "unreadable request");
        }
        boolean hasPurchase = body.optJSONObject("sign_data") != null && body.optJSONObject("sign_data").length() > 0;
        log("pay notify " + path + " trade " + body.optString("trade_code") + (paid && hasPurchase ? ": paid" : ": unpaid"));
        return paid && hasPurchase ? result(0, "paid") : result(1, "unpaid");
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA_DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The request's JSON body, or null when it is not JSON.
     */
    private static JSONObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        try {
            JSONObject body = new JSONObject(out.toString("UTF-8"));
            synchronized (received) {
                received.add(new JSONObject(body.toString()).put("path", exchange.getRequestURI().getPath()));
            }
            return body;
        } catch (JSONException e) {
            log("unreadable body: " + out.toString("UTF-8"));
            return null;
        }
    }

    private interface Handler {
        JSONObject handle() throws IOException, JSONException;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        String result;
        try {
            result = handler.handle().toString();
        } catch (JSONException e) {
            log("bad request: " + e.getMessage());
            result = "{\"code\":1,\"message\":\"bad request\"}";
        }
        byte[] bytes = result.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void log(String msg) {
        System.out.println(TAG + msg);
    }
}
