// Stand-in for the video platform's server (OAuth2 token endpoint, content authorization and
// heartbeat), which no registry serves: a small JDK HttpServer on 127.0.0.1 and a free port.
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /oauth2/token (Basic client id:secret) gives a bearer token; POST /media/content/authorize
 * (bearer, a PlatformAsset as JSON) gives a content authorization token for a catalog media id;
 * POST /heartbeat (bearer, {"heartbeatToken": ...}) answers CONTINUE, or ABORT_NOT_ENTITLED once
 * the media id was revoked. Failures answer the platform's error body {"header": {...}}.
 */
public final class PlatformServer {
    public static final int UNKNOWN_CLIENT = 401001, BAD_TOKEN = 401002, UNKNOWN_MEDIA = 404001, BAD_REQUEST = 400001;

    /** The catalog: media id -> has server-side ads. */
    private static final Map<String, Boolean> CATALOG = Map.of(
            "news-live", true, "news-live-plain", false, "news-vod", true, "news-vod-plain", false);

    private final String clientId, clientSecret;
    private final int tokenSeconds;
    private final HttpServer server;
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokensIssued = new AtomicInteger();
    private final AtomicInteger heartbeats = new AtomicInteger();

    public PlatformServer(String clientId, String clientSecret, int tokenSeconds) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenSeconds = tokenSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/oauth2/token", this::token);
        handle("/media/content/authorize", this::authorize);
        handle("/heartbeat", this::heartbeat);
        server.start();
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    private void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int tokensIssued() {
        return tokensIssued.get();
    }

    /** The heartbeats answered so far. */
    public int heartbeats() {
        return heartbeats.get();
    }

    /** Ends the entitlement of the sessions playing this media id: their next heartbeat aborts. */
    public void revoke(String mediaId) {
        revoked.add(mediaId);
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException, JSONException {
        String credentials = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!("Basic " + credentials).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, UNKNOWN_CLIENT, "Invalid client credentials");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokenExpiry.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
        tokensIssued.incrementAndGet();
        send(exchange, 200, new JSONObject().put("accessToken", token).put("tokenExpiresInSeconds", tokenSeconds)
                .put("tokenType", "Bearer"));
    }

    private void authorize(HttpExchange exchange) throws IOException, JSONException {
        if (!entitled(exchange)) return;
        JSONObject asset = body(exchange);
        String mediaId = asset == null ? null : asset.optString("mediaID", null);
        if (mediaId == null) {
            error(exchange, 400, BAD_REQUEST, "Malformed content authorization request");
        } else if (!CATALOG.containsKey(mediaId)) {
            error(exchange, 404, UNKNOWN_MEDIA, "Unknown media id " + mediaId);
        } else {
            String mediaType = asset.optString("mediaType", "HLS");
            String drmType = asset.optString("drmType", "NONE");
            boolean live = "LIVE".equals(asset.optString("consumptionType"));
            JSONObject token = new JSONObject()
                    .put("contentID", mediaId)
                    .put("contentURL", baseUrl() + "/content/" + mediaId + ("DASH".equals(mediaType) ? "/manifest.mpd" : "/master.m3u8"))
                    .put("mediaType", mediaType)
                    .put("drmType", drmType)
                    .put("heartbeatFlag", true)
                    .put("heartbeatToken", heartbeatToken(mediaId, asset.optString("consumptionType")));
            if (!"NONE".equals(drmType)) token.put("licenseURL", baseUrl() + "/license/" + mediaId);
            if (CATALOG.get(mediaId)) token.put(live ? "assetKey" : "contentSourceId", (live ? "asset-" : "source-") + mediaId);
            send(exchange, 200, new JSONObject().put("header", header(200, "OK")).put("data", token));
        }
    }

    private void heartbeat(HttpExchange exchange) throws IOException, JSONException {
        if (!entitled(exchange)) return;
        JSONObject request = body(exchange);
        String mediaId = null;
        try {
            String[] jwt = request.getString("heartbeatToken").split("\\.");
            mediaId = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getString("mediaId");
        } catch (RuntimeException | JSONException e) {
            // a missing or unreadable heartbeat token: mediaId stays null
        }
        if (mediaId == null || !CATALOG.containsKey(mediaId)) {
            error(exchange, 400, BAD_REQUEST, "Missing or invalid heartbeat token");
            return;
        }
        String action = revoked.contains(mediaId) ? "ABORT_NOT_ENTITLED" : "CONTINUE";
        heartbeats.incrementAndGet();
        send(exchange, 200, new JSONObject().put("header", header(200, "OK")).put("data", new JSONObject().put("action", action)));
    }

    /** Answers 401 and returns false unless the request carries a token this server issued and that has not expired. */
    private boolean entitled(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = authorization == null || !authorization.startsWith("Bearer ") ? null : tokenExpiry.get(authorization.substring(7));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            error(exchange, 401, BAD_TOKEN, "Missing or expired access token");
            return false;
        }
        return true;
    }

    /** An unsigned JWT naming the media id the session plays. */
    private static String heartbeatToken(String mediaId, String consumptionType) throws JSONException {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String head = new JSONObject().put("alg", "none").put("typ", "JWT").toString();
        String claims = new JSONObject().put("mediaId", mediaId).put("consumptionType", consumptionType)
                .put("iat", System.currentTimeMillis() / 1000).toString();
        return encoder.encodeToString(head.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static JSONObject header(int code, String message) throws JSONException {
        return new JSONObject().put("source", "platform").put("code", code).put("message", message)
                .put("system_time", System.currentTimeMillis()).put("tracking_id", UUID.randomUUID().toString());
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException {
        JSONObject detail = new JSONObject().put("code", String.valueOf(code)).put("description", message);
        send(exchange, status, new JSONObject().put("header", header(status, message).put("errors", new JSONArray().put(detail))));
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException, JSONException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
