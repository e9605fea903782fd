// Stand-in for the app's API server (https://api.galvitia.app), which cannot be had here. It serves
// the three calls of ApiService on this machine, from the data file given at its start, and is the
// subscription authority: it answers unpaid (402), and only test code makes a paid one.
package app.galvitia.apiserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data file holds the refresh token that the server accepts and today's tasks:
 * {"refresh_token": "...", "tasks": [{"id": "1", "name": "...", "effort": 2, "room": {"id": "1", "name": "..."}}]}
 */
public class ApiServer {
    public static final long ACCESS_TOKEN_SECONDS = 7200;
    private static final Pattern CLEAN = Pattern.compile("/v1/tasks/([^/]+)/clean");

    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final HttpServer server;
    private final String refreshToken;
    private final List<Map<String, Object>> tasks;
    // Access tokens that this server issued, with the second at which each expires.
    private final Map<String, Long> accessTokens = new HashMap<>();

    @SuppressWarnings("unchecked")
    public ApiServer(Path dataFile) throws IOException {
        Map<String, Object> data = (Map<String, Object>) json.fromJson(Files.readString(dataFile));
        refreshToken = (String) data.get("refresh_token");
        tasks = new ArrayList<>((List<Map<String, Object>>) data.get("tasks"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts listening on a free port of this machine and returns the base URL. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected boolean paid() {
        return false;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher clean = CLEAN.matcher(path);
        if (exchange.getRequestMethod().equals("POST") && path.equals("/oauth/token")) {
            issueToken(exchange);
        } else if (!exchange.getRequestMethod().equals("GET")
                || !(path.equals("/v1/profiles/me/today_schedule") || clean.matches())) {
            answer(exchange, 404, Map.of("error", "not_found"));
        } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, Map.of("error", "invalid_token"));
        } else if (!paid()) {
            answer(exchange, 402, Map.of("error", "subscription_required"));
        } else if (!clean.matches()) {
            answer(exchange, 200, Map.of("tasks", tasks));
        } else {
            Map<String, Object> task = tasks.stream()
                    .filter(t -> String.valueOf(t.get("id")).equals(clean.group(1))).findFirst().orElse(null);
            if (task == null) {
                answer(exchange, 404, Map.of("error", "not_found"));
            } else {
                tasks.remove(task);
                answer(exchange, 200, task);
            }
        }
    }

    /** A refresh_token grant with the known refresh token gets a new access token. */
    private void issueToken(HttpExchange exchange) throws IOException {
        Object request = json.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(request instanceof Map) || !"refresh_token".equals(((Map<?, ?>) request).get("grant_type"))
                || !refreshToken.equals(((Map<?, ?>) request).get("refresh_token"))) {
            answer(exchange, 401, Map.of("error", "invalid_grant"));
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, now + ACCESS_TOKEN_SECONDS);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", accessToken);
        token.put("refresh_token", refreshToken);
        token.put("token_type", "Bearer");
        token.put("created_at", now);
        token.put("expires_in", ACCESS_TOKEN_SECONDS);
        answer(exchange, 200, token);
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long expiry = accessTokens.get(header.substring("Bearer ".length()));
        return expiry != null && expiry >= System.currentTimeMillis() / 1000L;
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
