/*
 * Stand-in for the analytics back end, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that serves the six paths BackendRepository calls, for the one sample app
 * in sample-app.properties beside it, with the fields the README's back-end API gives.
 * Start it from the project's root: java stubs/backend/BackendServer.java 8080
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Pattern DEVICE_IDENTIFIER = Pattern.compile("\"deviceIdentifier\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Properties app = new Properties();
    // deviceIdentifier -> {eltenixId, time it was assigned}
    private static final Map<String, long[]> identified = new HashMap<>();
    private static final Set<String> reportIds = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/backend/sample-app.properties");
        try (Reader reader = Files.newBufferedReader(data)) {
            app.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        serve(server, "/v2/analytics/config", (exchange, body) -> app.getProperty("configuration"));
        serve(server, "/v2/analytics/identification", (exchange, body) -> identify(body));
        serve(server, "/v2/remoteconfig/get", (exchange, body) -> "{\"experimentsVersion\":" + app.getProperty("experimentsVersion")
                + ",\"remoteVersion\":" + app.getProperty("remoteVersion")
                + ",\"parameters\":" + app.getProperty("parameters")
                + ",\"defaults\":" + app.getProperty("defaults")
                + ",\"experiments\":" + app.getProperty("experiments") + "}");
        serve(server, "/v2/remoteconfig/offer", (exchange, body) -> offer(body));
        serve(server, "/v2/analytics/report", BackendServer::report);
        // No store is asked: every receipt is answered as not valid.
        serve(server, "/v2/verify/payment", (exchange, body) -> "{\"status\":1,\"verificationResult\":\"not checked by the stand-in back end\"}");
        server.start();
        System.out.println("Stand-in back end for " + app.getProperty("appId") + " on http://localhost:" + port);
    }

    /** Answers one path with what answer makes of the body: 404 for another path or app, 400 for null. */
    private static void serve(HttpServer server, String path, BiFunction<HttpExchange, String, String> answer) {
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String appId = query(exchange).get("appId");
            if (!exchange.getRequestURI().getPath().equals(path) || !app.getProperty("appId").equals(appId)) {
                send(exchange, 404, "{\"error\":\"unknown app\"}");
                return;
            }
            String result = answer.apply(exchange, body);
            send(exchange, result == null ? 400 : 200, result == null ? "{\"error\":\"no deviceIdentifier\"}" : result);
        });
    }

    private static String identify(String body) {
        String device = deviceIdentifier(body);
        if (device == null) {
            return null;
        }
        long[] id = identified.computeIfAbsent(device, d -> new long[]{identified.size() + 1, System.currentTimeMillis()});
        return "{\"eltenixId\":" + id[0] + ",\"eltenixIdTimestamp\":" + id[1] + "}";
    }

    /** Puts the device in one group of each experiment, picked from its deviceIdentifier. */
    private static String offer(String body) {
        String device = deviceIdentifier(body);
        if (device == null) {
            return null;
        }
        StringJoiner experiments = new StringJoiner(",", "{\"experiments\":[", "]}");
        for (String name : app.stringPropertyNames()) {
            if (name.startsWith("groups.")) {
                String id = name.substring("groups.".length());
                String[] groups = app.getProperty(name).split(",");
                String group = groups[Math.floorMod((device + ":" + id).hashCode(), groups.length)];
                experiments.add("{\"id\":" + id + ",\"group\":\"" + group + "\"}");
            }
        }
        return experiments.toString();
    }

    /** Keeps a report once per request identifier, so a retry is not counted twice. */
    private static String report(HttpExchange exchange, String body) {
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-ID");
        if (requestId == null || reportIds.add(requestId)) {
            System.out.println("report " + requestId + ": " + body);
        }
        return "{}";
    }

    private static String deviceIdentifier(String body) {
        Matcher matcher = DEVICE_IDENTIFIER.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
