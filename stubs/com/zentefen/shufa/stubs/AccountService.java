// Stand-in for the account service (/api/account) that AccountClient calls, not the real service:
// an HTTP server on 127.0.0.1 at the port of the system property shufa.account_api. It keeps real
// state: the logins it started, the tokens it issued and their expiry, and each order with its
// owner. An order stays pending (unpaid) until a test's own call to markPaid.
package com.zentefen.shufa.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService implements AutoCloseable {
    public static final String WECHAT_APP_ID = "wx5f0a8c1d2e3b4a69";
    private static final String MERCHANT_ID = "1900000109";
    private static final String MERCHANT_KEY = UUID.randomUUID().toString();
    private static final long ACCESS_SECONDS = 3600;
    private static final long LOGIN_SECONDS = 300;

    private final HttpServer server;
    private final String base;
    private final Map<String, JSONObject> logins = new HashMap<>();
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, String> ordersByRequest = new HashMap<>();
    private int users;
    private boolean ordersOpen = true;

    private AccountService() throws IOException {
        URI api = URI.create(System.getProperty("shufa.account_api"));
        base = api.getPath();
        server = listen(api, this::handle);
    }

    public static AccountService start() throws IOException {
        return new AccountService();
    }

    /** Serves handler on 127.0.0.1 at the URI's port. */
    static HttpServer listen(URI uri, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The test's own call: the user paid this order in WeChat. */
    public synchronized void markPaid(String orderId) throws JSONException {
        orders.get(orderId).put("status", "paid");
    }

    /** The test's own call: while closed, new orders answer orders_closed. */
    public synchronized void setOrdersOpen(boolean open) {
        ordersOpen = open;
    }

    public synchronized JSONObject order(String orderId) {
        return orders.get(orderId);
    }

    /** A session for userId, as /login/wechat gives one, whose access token lasts accessSeconds. */
    public synchronized JSONObject issueSession(String userId, long accessSeconds) throws JSONException {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        long expiresAt = now() + accessSeconds;
        accessTokens.put(access, new JSONObject().put("user_id", userId).put("expires_at", expiresAt));
        refreshTokens.put(refresh, userId);
        return new JSONObject().put("access_token", access).put("access_expires_at", expiresAt)
                .put("refresh_token", refresh).put("user_id", userId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(base.length());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject answer;
                synchronized (this) {
                    answer = route(exchange.getRequestMethod(), path, request, bearer);
                }
                send(exchange, 200, answer);
            } catch (Failure failure) {
                send(exchange, failure.status, new JSONObject().put("code", failure.code).put("error", failure.getMessage()));
            } catch (JSONException malformed) {
                send(exchange, 400, new JSONObject().put("code", "invalid_request").put("error", "请求格式错误"));
            }
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    private JSONObject route(String method, String path, JSONObject request, String bearer) throws Failure, JSONException {
        if (method.equals("GET") && path.equals("/config")) {
            JSONObject wechat = new JSONObject().put("wechat", true);
            return new JSONObject().put("providers", wechat).put("wechat_app_id", WECHAT_APP_ID)
                    .put("purchase_enabled", true).put("purchase_channels", new JSONObject().put("wechat", true));
        }
        if (method.equals("POST") && path.equals("/login/start")) {
            if (!"wechat".equals(request.optString("provider"))) throw new Failure(400, "invalid_provider", "不支持的登录方式");
            JSONObject login = new JSONObject().put("state", UUID.randomUUID().toString())
                    .put("proof", UUID.randomUUID().toString()).put("expires_at", now() + LOGIN_SECONDS);
            // A bind login is tied to the bearer's account.
            String bindUser = request.optBoolean("bind") ? userOf(bearer) : null;
            logins.put(login.getString("state"), new JSONObject(login.toString()).putOpt("bind_user", bindUser));
            return login;
        }
        if (method.equals("POST") && path.equals("/login/wechat")) {
            JSONObject login = logins.remove(request.optString("state"));
            if (login == null || !login.getString("proof").equals(request.optString("proof")) || login.getLong("expires_at") <= now()) {
                throw new Failure(400, "invalid_login", "登录已失效，请重试");
            }
            if (request.optString("code").isEmpty()) throw new Failure(400, "invalid_code", "微信授权无效");
            return issueSession(login.has("bind_user") ? login.getString("bind_user") : "user-" + ++users, ACCESS_SECONDS);
        }
        if (method.equals("POST") && path.equals("/refresh")) {
            String userId = refreshTokens.remove(request.optString("refresh_token"));
            if (userId == null) throw new Failure(401, "login_required", "请重新登录");
            return issueSession(userId, ACCESS_SECONDS);
        }
        String userId = userOf(bearer);
        if (method.equals("POST") && path.equals("/orders/wechat")) {
            if (!ordersOpen) throw new Failure(409, "orders_closed", "暂停下单，请稍后重试");
            String productId = request.optString("product_id"), requestId = request.optString("request_id");
            if (productId.isEmpty() || requestId.isEmpty()) throw new Failure(400, "invalid_request", "缺少商品或请求号");
            // One order per request_id: a retry gets the order it already made.
            String orderId = ordersByRequest.get(userId + "/" + requestId);
            if (orderId == null) {
                orderId = UUID.randomUUID().toString();
                orders.put(orderId, new JSONObject().put("id", orderId).put("status", "pending").put("user_id", userId)
                        .put("product_id", productId).put("request_id", requestId));
                ordersByRequest.put(userId + "/" + requestId, orderId);
            }
            return new JSONObject().put("order", orders.get(orderId)).put("payment", payment(orderId));
        }
        if (path.startsWith("/orders/")) {
            String[] parts = path.split("/");
            JSONObject order = orders.get(parts[2]);
            if (order == null || !userId.equals(order.getString("user_id"))) throw new Failure(404, "order_not_found", "订单不存在");
            if (method.equals("GET") && parts.length == 3) return order;
            if (method.equals("POST") && parts.length == 4 && parts[3].equals("close")) {
                if (order.getString("status").equals("pending")) order.put("status", "closed");
                return order;
            }
        }
        throw new Failure(404, "not_found", "接口不存在");
    }

    private String userOf(String bearer) throws Failure, JSONException {
        JSONObject token = bearer == null ? null : accessTokens.get(bearer);
        if (token == null || token.getLong("expires_at") <= now()) throw new Failure(401, "login_required", "请重新登录");
        return token.getString("user_id");
    }

    /** The fields of a WeChat Pay app request, signed with this merchant's key. */
    private static JSONObject payment(String orderId) throws JSONException {
        JSONObject payment = new JSONObject().put("appId", WECHAT_APP_ID).put("partnerId", MERCHANT_ID)
                .put("prepayId", "wx" + orderId.replace("-", "")).put("packageValue", "Sign=WXPay")
                .put("nonceStr", UUID.randomUUID().toString().replace("-", "")).put("timeStamp", String.valueOf(now()));
        String signed = "appid=" + WECHAT_APP_ID + "&noncestr=" + payment.getString("nonceStr") + "&package=Sign=WXPay"
                + "&partnerid=" + MERCHANT_ID + "&prepayid=" + payment.getString("prepayId")
                + "&timestamp=" + payment.getString("timeStamp") + "&key=" + MERCHANT_KEY;
        try {
            StringBuilder sign = new StringBuilder();
            // The sign is a plain SHA-256 of the string with &key= appended, written as uppercase
            // hex; WeChat Pay's own app-payment signing uses MD5 or HMAC-SHA256 with the merchant
            // key instead.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02X", b));
            }
            return payment.put("sign", sign.toString());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
