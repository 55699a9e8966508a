/*
 * Serves a JSON HTTP API on a free loopback port, seeded from config.json, markets.json and
 * users.json and kept in memory. start builds it and begins serving, stop ends it. handle parses
 * each body, with blank or malformed text giving an empty object, then the synchronized reply
 * records headers and body for lastRequest and answers 404 for paths outside the listed endpoints
 * and /gateway/. The session comes from the body's "session" field or the X-Session-Token header:
 * an unknown non-empty token, or none for the two payment-request endpoints, gets auth false.
 * answer handles login, register, config, markets, payment requests and update events, and any
 * other listed endpoint echoes its body without the session.
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in for the app's own server (which can't be had here), for tests and the
 * start command; not the real server. Data is seeded from users.json, markets.json and
 * config.json and kept in memory.
 */
public final class AppServerStandIn {

    private static final Set<String> KNOWN = Set.of(
            "login", "register", "sendOTP", "verifyOTP", "forgotOTP", "verifyForgotOTP",
            "updatePassword", "update_mpin", "set_mpin", "verify_mpin", "mpin_status",
            "update-profile", "session-status", "home", "home2", "deposit-info", "withdraw-info",
            "withdraw-details-get", "withdraw-details-update", "withdraw", "withdraw-requests",
            "place-bet", "game-rules", "gateway-limit", "start_direct_upi", "verify_direct_upi",
            "payment/callback/imb", "manual-payment-details", "payment-requests",
            "create-payment-request", "update-payment/cancel", "passbook", "passbook2",
            "bet-history", "jackpot-bet-history", "jackpot-win-bet-history", "win-bet-history",
            "result-history", "jackpot", "starline", "games", "rate", "deposit-history",
            "deposit-history2", "deposit-history3", "validateReferralCode", "getReferralStats",
            "applyReferralCode", "checkReferralStatus", "getReferral", "bell-notifications",
            "market-list", "get_config", "track-app-update", "submit-idea");
    private static final String[] RECORDED_HEADERS = {"X-Session-Token", "Content-Type", "Accept"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The "data" object served by get_config; tests may change it. */
    public final JSONObject config;
    /** track-app-update events, each {device_id, from_version, to_version, event}. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONArray markets;
    private final Map<String, JSONObject> usersByMobile = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> paymentRequests = new HashMap<>(); // by mobile
    private final Map<String, JSONObject> lastRequests = new HashMap<>();
    private int nextUserId = 1;
    private int nextPaymentId = 1;

    private AppServerStandIn(File dataDir) throws IOException {
        try {
            config = new JSONObject(read(dataDir, "config.json"));
            markets = new JSONArray(read(dataDir, "markets.json"));
            JSONArray users = new JSONArray(read(dataDir, "users.json"));
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                usersByMobile.put(user.optString("mobile"), user);
                nextUserId = Math.max(nextUserId, user.optInt("user_id") + 1);
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file in " + dataDir, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static AppServerStandIn start(File dataDir) throws IOException {
        AppServerStandIn standIn = new AppServerStandIn(dataDir);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api2/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Headers and parsed body of the last request to {@code endpoint}, or null. */
    public synchronized JSONObject lastRequest(String endpoint) {
        return lastRequests.get(endpoint);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply = reply(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), parse(text));
            byte[] bytes = reply.json().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private record Reply(int status, JSONObject json) {}

    private synchronized Reply reply(String path, Headers headers, JSONObject body) throws JSONException {
        boolean api = path.startsWith("/api2/");
        String endpoint = api ? path.substring("/api2/".length()) : path.substring(1);
        remember(endpoint, headers, body);
        boolean known = api ? KNOWN.contains(endpoint)
                : path.startsWith("/gateway/") && path.length() > "/gateway/".length();
        if (!known) {
            return new Reply(404, new JSONObject().put("message", "Not found"));
        }
        String token = body.optString("session");
        if (token.isEmpty()) {
            String header = headers.getFirst("X-Session-Token");
            token = header == null ? "" : header;
        }
        JSONObject user = sessions.get(token);
        boolean usesSession = !endpoint.equals("login") && !endpoint.equals("register");
        boolean needsSession = endpoint.equals("create-payment-request") || endpoint.equals("payment-requests");
        if (usesSession && user == null && (!token.isEmpty() || needsSession)) {
            return new Reply(200, new JSONObject().put("auth", false)
                    .put("error", "Session expired. Please login again."));
        }
        if (endpoint.equals("create-payment-request")) {
            JSONObject json = createPaymentRequest(user, body);
            return new Reply(json.has("errors") ? 422 : 200, json);
        }
        return new Reply(200, answer(endpoint, user, body));
    }

    private JSONObject answer(String endpoint, JSONObject user, JSONObject body) throws JSONException {
        switch (endpoint) {
            case "login": {
                JSONObject match = usersByMobile.get(body.optString("mobile"));
                if (match == null || !match.optString("password").equals(body.optString("password"))) {
                    return error("Invalid mobile or password");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, match);
                return success().put("session", token).put("user_id", match.opt("user_id"))
                        .put("name", match.optString("name"));
            }
            case "register": {
                String mobile = body.optString("mobile");
                if (usersByMobile.containsKey(mobile)) {
                    return error("Mobile number already registered");
                }
                if (mobile.isEmpty() || body.optString("password").isEmpty()) {
                    return error("Mobile and password are required");
                }
                int id = nextUserId++;
                usersByMobile.put(mobile, new JSONObject().put("user_id", id).put("name", body.optString("name"))
                        .put("mobile", mobile).put("password", body.optString("password"))
                        .put("email", body.optString("email")));
                return success().put("msg", "Registration successful").put("user_id", id);
            }
            case "get_config":
                return success().put("data", new JSONObject(config.toString())); // snapshot; tests may edit it
            case "market-list":
                return success().put("data", markets);
            case "payment-requests":
                return success().put("data", new JSONArray(requestsOf(user)));
            case "track-app-update": {
                JSONObject event = new JSONObject();
                for (String key : new String[] {"device_id", "from_version", "to_version", "event"}) {
                    event.put(key, body.has(key) ? body.opt(key) : JSONObject.NULL);
                }
                events.add(event);
                return success();
            }
            default: {
                JSONObject data = new JSONObject(body.toString());
                data.remove("session");
                return success().put("msg", endpoint).put("data", data);
            }
        }
    }

    private JSONObject createPaymentRequest(JSONObject user, JSONObject body) throws JSONException {
        double amount = body.optDouble("amount", 0);
        if (!(amount > 0) || Double.isInfinite(amount)) {
            return invalid("amount", "The amount must be greater than 0.");
        }
        String mode = body.optString("deposit_mode");
        if (mode.isEmpty()) {
            return invalid("deposit_mode", "The deposit mode field is required.");
        }
        int id = nextPaymentId++;
        JSONObject request = new JSONObject().put("id", id).put("amount", amount).put("deposit_mode", mode)
                .put("status", "pending").put("date", LocalDateTime.now().format(DATE));
        if (body.has("transaction_id")) {
            request.put("transaction_id", body.opt("transaction_id"));
        }
        requestsOf(user).add(request);
        return new JSONObject().put("success", true).put("msg", "Payment request submitted")
                .put("data", new JSONObject().put("id", id).put("status", "pending"));
    }

    private List<JSONObject> requestsOf(JSONObject user) {
        return paymentRequests.computeIfAbsent(user.optString("mobile"), k -> new ArrayList<>());
    }

    private void remember(String endpoint, Headers requestHeaders, JSONObject body) throws JSONException {
        JSONObject headers = new JSONObject();
        for (String name : RECORDED_HEADERS) {
            String value = requestHeaders.getFirst(name); // Headers are case-insensitive
            if (value != null) {
                headers.put(name, value);
            }
        }
        lastRequests.put(endpoint, new JSONObject().put("headers", headers).put("body", body));
    }

    private static JSONObject parse(String text) {
        try {
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("status", "error").put("msg", msg);
    }

    private static JSONObject invalid(String field, String message) throws JSONException {
        return new JSONObject().put("message", message)
                .put("errors", new JSONObject().put(field, new JSONArray().put(message)));
    }

    private static String read(File dataDir, String name) throws IOException {
        return Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
    }
}
