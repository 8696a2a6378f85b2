// Stands in for the game's HTTP server, which can't be had here. It answers the SDK's REST calls
// and web pages on 127.0.0.1 from one data file (/gameserver/game-server-data.json on the
// classpath) and records every request, for Robolectric tests and a local launcher.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class GameServer {
    private static final String DATA_RESOURCE = "/gameserver/game-server-data.json";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    /** One request as received; header names are lower-cased, query is raw (may be null). */
    public static final class Recorded {
        public final String method, path, query, body;
        public final Map<String, List<String>> headers;
        public final int bodyLength;

        Recorded(String method, String path, String query, String body, int bodyLength,
                 Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.bodyLength = bodyLength;
            this.headers = Collections.unmodifiableMap(headers);
        }

        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private final AtomicBoolean cookieSent = new AtomicBoolean();
    private final AtomicLong orderCounter = new AtomicLong();
    private final JSONObject data;

    private GameServer(int port) throws Exception {
        data = loadData();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static GameServer start(int port) {
        try {
            return new GameServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start game server stand-in on port " + port, e);
        }
    }

    public String url() { return "http://127.0.0.1:" + port(); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public List<Recorded> requests() { return new ArrayList<>(requests); }

    public void clearRequests() { requests.clear(); }

    public static void main(String[] args) {
        GameServer gs = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        Runtime.getRuntime().addShutdownHook(new Thread(gs::stop));
        System.out.println("Game server stand-in listening on " + gs.url());
    }

    private static JSONObject loadData() throws Exception {
        try (InputStream in = GameServer.class.getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) throw new IOException(DATA_RESOURCE + " not found on the classpath");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) ->
                    headers.computeIfAbsent(k.toLowerCase(Locale.ROOT), x -> new ArrayList<>()).addAll(v));
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            boolean multipart = type.toLowerCase(Locale.ROOT).startsWith("multipart/");
            String body = new String(raw, multipart ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            Recorded r = new Recorded(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), body, raw.length, headers);
            requests.add(r);
            route(ex, r);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", "internal error: " + e);
            } catch (Exception ignored) {
                // Headers were already sent; nothing more can be done for this exchange.
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Recorded r) throws Exception {
        Map<String, String> query = parseForm(r.query);
        Map<String, String> form = parseForm(r.body);
        String token = r.header("pzae-token");
        switch (r.path) {
            case "/kiemma/bfAu.json":
                encoded(ex, r, () -> data.getJSONObject("game_config"));
                return;
            case "/kiemma/afAu.json":
                if (appKey(r) != null && (token == null || token.isEmpty())) {
                    send(ex, 401, JSON, "{\"error\":\"missing pzae-token\"}");
                } else {
                    encoded(ex, r, () -> afterAuth(token));
                }
                return;
            case "/kiemma/ella.json":
                encoded(ex, r, this::items);
                return;
            case "/games/push_ms.json":
                encoded(ex, r, () -> data.getJSONArray("notices"));
                return;
            case "/kiemma/saCl.json":
            case "/kiemma/saFC.json":
            case "/kiemma/peNa.json":
                send(ex, 200, JSON, "{\"status\":\"0\"}");
                return;
            case "/kiemma/ggCarge_ios.json":
                send(ex, 200, JSON, payment(form.get("transaction_receipt"), token, query.get("state")));
                return;
            case "/kiemma/nagF":
                send(ex, 200, JSON, facebookLogin(form.get("token")));
                return;
            case "/kiemma/valiLong.json":
                String code = query.get("zl_oauthCode");
                if (code == null || code.isEmpty()) {
                    send(ex, 400, JSON, "{\"error\":\"missing zl_oauthCode\"}");
                } else {
                    send(ex, 200, JSON, new JSONObject().put("data", "zalo-" + code).toString());
                }
                return;
            case "/kiemma/recc.json":
                send(ex, 200, JSON, new JSONObject().put("status", "0").put("received", r.bodyLength).toString());
                return;
            case "/kiemma/diDau":
            case "/kiemma/lgoF":
                StringBuilder sb = new StringBuilder();
                form.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ", ").append(k).append('=').append(v));
                send(ex, 200, HTML, page("Welcome " + sb));
                return;
            default:
                if (r.path.startsWith("/img/")) {
                    send(ex, 200, "image/png", png(r.path));
                } else {
                    send(ex, 200, HTML, page("Stand-in page for " + r.path));
                }
        }
    }

    /** The data file's "after_auth" flags plus a user derived from the token; paths become this server's URLs. */
    private JSONObject afterAuth(String token) throws Exception {
        JSONObject out = new JSONObject(data.getJSONObject("after_auth").toString());
        String accountId = accountId(token);
        JSONObject user = new JSONObject().put("account_id", accountId).put("username", "player_" + accountId);
        out.put("userInfo", new JSONObject().put("user", user));
        JSONObject button = out.optJSONObject("payment_button");
        if (button != null) button.put("url", "127.0.0.1:" + port() + button.optString("url", "/kiemma/chager_ios"));
        if (out.has("new_link")) out.put("new_link", url() + out.getString("new_link"));
        return out;
    }

    private JSONArray items() throws Exception {
        JSONArray items = new JSONArray(data.getJSONArray("items").toString());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String image = item.optString("url_png", "");
            if (image.startsWith("/")) item.put("url_png", url() + image);
        }
        return items;
    }

    private String payment(String receipt, String token, String state) throws Exception {
        JSONObject item = null;
        JSONObject purchase = null;
        try {
            purchase = new JSONObject(new JSONObject(receipt).getString("originalJson"));
            String productId = purchase.getString("productId");
            JSONArray items = data.getJSONArray("items");
            for (int i = 0; i < items.length() && item == null; i++) {
                if (productId.equals(items.getJSONObject(i).optString("product_id"))) item = items.getJSONObject(i);
            }
        } catch (Exception e) {
            // Unparsable receipt: answered below as an unknown product.
        }
        if (item == null) return new JSONObject().put("status", "1").put("message", "unknown product").toString();
        String account = token == null || token.isEmpty() ? "" : accountId(token);
        String orderId = purchase.optString("orderId", "");
        if (orderId.isEmpty()) orderId = "GS-" + System.currentTimeMillis() + "-" + orderCounter.incrementAndGet();
        String title = item.optString("title");
        return new JSONObject()
                .put("status", "0")
                .put("user_id", account)
                .put("order_id", orderId)
                .put("order_product", item.getString("product_id"))
                .put("details", title + " for " + (account.isEmpty() ? "guest" : account))
                .put("time", String.valueOf(System.currentTimeMillis() / 1000))
                .put("platform_price", item.optString("platform_price"))
                .put("game_price", item.optString("game_price"))
                .put("title", title)
                .put("state", state == null ? "" : state)
                .toString();
    }

    private static String facebookLogin(String token) throws Exception {
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("error", 1).put("message", "missing token").toString();
        }
        return new JSONObject().put("error", 0).put("message", "ok").put("maccess_token", "fb-" + token)
                .put("token_expire", String.valueOf(System.currentTimeMillis() / 1000 + 3600)).toString();
    }

    static String accountId(String token) {
        return String.valueOf(100000 + Math.floorMod(token.hashCode(), 900000));
    }

    // ---- encoding and output ----

    /** Sends {"data": Base64(Blowfish/ECB/PKCS5(appKey, json))}; 400 when the app key is missing or unusable. */
    private void encoded(HttpExchange ex, Recorded r, Callable<Object> answer) throws Exception {
        byte[] key = appKey(r);
        if (key == null) {
            send(ex, 400, JSON, "{\"error\":\"missing or invalid pzae-appkey\"}");
            return;
        }
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
        byte[] plain = answer.call().toString().getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        send(ex, 200, JSON, new JSONObject().put("data", encoded).toString());
    }

    /** The pzae-appkey header as Blowfish key bytes, or null when missing or not 4..56 bytes long. */
    private static byte[] appKey(Recorded r) {
        String appKey = r.header("pzae-appkey");
        byte[] key = appKey == null ? new byte[0] : appKey.getBytes(StandardCharsets.UTF_8);
        return key.length < 4 || key.length > 56 ? null : key;
    }

    private void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (cookieSent.compareAndSet(false, true)) {
            String id = String.format("%032x", new BigInteger(128, new SecureRandom()));
            ex.getResponseHeaders().add("Set-Cookie", "zsdk_session=" + id + "; Path=/");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** A plain square in a colour of the path's own, so that images can be told apart. */
    private static byte[] png(String path) throws IOException {
        int colour = Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65536f, 0.7f, 0.85f);
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 8, 8, Collections.nCopies(64, colour).stream().mapToInt(i -> i).toArray(), 0, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String page(String text) {
        return "<html><body><p>" + escape(text) + "</p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Parses a url-encoded query string or form body; the first value of a repeated name wins. */
    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.putIfAbsent(name, value);
            } catch (IllegalArgumentException e) {
                // Not url-encoded (e.g. a multipart body): skip the fragment.
            }
        }
        return out;
    }
}
