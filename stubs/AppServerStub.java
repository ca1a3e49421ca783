// Stand-in for the app's own server (registration, device update, position/violation upload, version file and APK), which cannot be reached here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the registrations and uploads it is sent and answers from them; any other GET serves a
 * file below filesDir. Every request is printed to System.out prefixed "AppServerStub:".
 */
public class AppServerStub {

    private final HttpServer server;
    private final ExecutorService executor;
    private final File filesDir;
    private final Map<String, JSONObject> devicesByImei = new LinkedHashMap<>();
    private final List<JSONObject> locations = new ArrayList<>();

    private AppServerStub(HttpServer server, ExecutorService executor, File filesDir) {
        this.server = server;
        this.executor = executor;
        this.filesDir = filesDir;
    }

    public static AppServerStub start(int port, File filesDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        AppServerStub stub = new AppServerStub(server, executor, filesDir);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<JSONObject> devices() {
        return copy(devicesByImei.values());
    }

    public synchronized List<JSONObject> locations() {
        return copy(locations);
    }

    private static List<JSONObject> copy(Iterable<JSONObject> records) {
        List<JSONObject> list = new ArrayList<>();
        try {
            for (JSONObject record : records)
                list.add(new JSONObject(record.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("AppServerStub: " + method + " " + path + " " + body);

            if (method.equals("POST") && path.startsWith("/api/")) {
                int code;
                try {
                    code = api(path, new JSONObject(body));
                } catch (JSONException e) {
                    code = 400;
                }
                String result = code == 200 ? "OK" : code == 400 ? "Bad request" : code == 409 ? "NationalId registered under another Imei" : "Not found";
                send(exchange, code, "{\"Result\":\"" + result + "\"}", "application/json; charset=utf-8");
            } else if (method.equals("GET")) {
                File file = new File(filesDir, path).getCanonicalFile();
                if (!file.toPath().startsWith(filesDir.getCanonicalFile().toPath()) || !file.isFile()) {
                    send(exchange, 404, "Not found", "text/plain");
                } else if (file.getName().endsWith(".xml")) {
                    String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", url());
                    send(exchange, 200, xml, "text/xml; charset=utf-8");
                } else {
                    String type = file.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
                    send(exchange, 200, Files.readAllBytes(file.toPath()), type);
                }
            } else {
                send(exchange, 404, "Not found", "text/plain");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized int api(String path, JSONObject json) throws JSONException {
        String imei = json.optString("Imei", "");
        switch (path) {
            case "/api/RegisterDevice":
                String nationalId = json.optString("NationalId", "");
                if (imei.isEmpty() || nationalId.isEmpty())
                    return 400;
                for (JSONObject device : devicesByImei.values()) {
                    if (nationalId.equals(device.optString("NationalId")) && !imei.equals(device.optString("Imei")))
                        return 409;
                }
                devicesByImei.put(imei, json);
                return 200;
            case "/api/UpdateDevice":
                JSONObject device = devicesByImei.get(imei);
                if (device == null)
                    return 404;
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    device.put(key, json.get(key));
                }
                return 200;
            case "/api/AddLocation":
                if (!devicesByImei.containsKey(imei))
                    return 404;
                locations.add(json);
                return 200;
            default:
                return 404;
        }
    }

    private static void send(HttpExchange exchange, int code, String body, String type) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
