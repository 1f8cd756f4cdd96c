/*
 * Runs account login and membership purchase through the WeChat OpenSDK against an HTTP account
 * service, keeping the session, the pending login and the pending purchase as records in one
 * SessionVault JSON root. Public calls hand their work to a single-thread executor, so vault
 * read-modify-write sequences and loginCompletion are only changed by one task at a time. The
 * purchase completion is also reached from the caller's thread in onAppResumed, so it sits behind
 * synchronized accessors. Results reach callers through Completion callbacks posted to the main
 * looper by finish. Login and purchase each arm a three-minute timer that answers a completion
 * still waiting, and the first path to take a completion answers it.
 */
package com.zentefen.shufa.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountClient {
    private static AccountClient instance;
    /**
     * The system property shufa.account_api points it at another account service.
     */
    private static final String API = System.getProperty("shufa.account_api", "https://service.example/api/account");
    /**
     * Runs queued tasks one at a time, which is what lets the vault and loginCompletion be updated
     * here without locks.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final Context context;
    private final SessionVault vault;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * callTimeout bounds the whole exchange at 15 seconds. Redirects are not followed, so a 3xx
     * reaches call as an unsuccessful response and becomes an error there.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).followRedirects(false).build();
    /**
     * Built with the config's app id by beginLogin or beginPurchase, or from the stored record's
     * app_id when an intent arrives and none exists yet.
     */
    private IWXAPI wechat;
    /**
     * Caller waiting on the current login. It is set in beginLogin and cleared by whichever of the
     * WeChat callback, the timer, clearSession or resetSession takes it first.
     */
    private Completion loginCompletion;
    private Completion purchaseCompletion;
    /**
     * Set by onAppPaused so that onAppResumed only acts on a resume that follows a pause.
     */
    private boolean activityWasPaused;
    /**
     * error is null on success. result can still be null, as for "session" when no one is logged
     * in.
     */
    public interface Completion { void done(JSONObject result, AccountException error); }
    public static synchronized AccountClient get(Context context) { if (instance == null) instance = new AccountClient(context); return instance; }
    /**
     * Holds the application context, since the singleton outlives any activity passed in. The
     * vault gets the context as passed.
     */
    private AccountClient(Context context) { this.context = context.getApplicationContext(); this.vault = new SessionVault(context); }

    /**
     * Unix seconds, the unit of the access_expires_at and expires_at fields compared against it.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }
    /**
     * Sends a POST when body is non-null and a GET otherwise, adding a bearer header when given. A
     * missing or non-JSON body and any IOException become network_error. AccountException is not
     * an IOException, so the codes thrown inside the try pass the catch unchanged.
     */
    private JSONObject call(String path, JSONObject body, String bearer) throws Exception {
        Request.Builder builder = new Request.Builder().url(API + path).header("Accept", "application/json");
        if (bearer != null) builder.header("Authorization", "Bearer " + bearer);
        if (body != null) builder.post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
        try (Response response = http.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new AccountException("network_error", "账号服务响应异常，请重试");
            }
            String text = responseBody.string();
            final JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException parseException) {
                throw new AccountException("network_error", "账号服务响应异常，请重试");
            }
            // A non-2xx JSON body supplies the code. For example, a 401 with code login_required
            // is what session and authenticatedCall react to by clearing or refreshing.
            if (!response.isSuccessful()) throw new AccountException(json.optString("code", "server_error"), json.optString("error", "操作失败，请重试"));
            return json;
        } catch (IOException networkException) {
            throw new AccountException("network_error", "网络连接失败，请稍后重试");
        }
    }
    /**
     * Returns the public view of the stored session, or null when there is none. Example:
     * access_expires_at 1000 at now 975 gives 1000 <= 1005, so it refreshes first. A missing field
     * reads as 0 and also refreshes. Errors other than login_required leave the stored session
     * untouched.
     */
    private JSONObject session(boolean requireRefresh) throws Exception {
        JSONObject root = vault.read();
        JSONObject session = root.optJSONObject("session");
        if (session == null) { if (requireRefresh) throw new AccountException("login_required", "请重新登录"); return null; }
        // Refresh when forced or when the access token expires within 30 seconds.
        if (requireRefresh || session.optLong("access_expires_at") <= now() + 30) {
            try {
                // The refresh response replaces the stored session as-is, so the next refresh
                // reads refresh_token from it.
                session = call("/refresh", new JSONObject().put("refresh_token", session.getString("refresh_token")), null);
                root.put("session", session); vault.write(root);
            } catch (AccountException exception) {
                // A rejected refresh deletes the stored session. A background check then reports
                // "not logged in" as null, while a forced refresh passes the error on.
                if (exception.code.equals("login_required")) { root.remove("session"); vault.write(root); if (!requireRefresh) return null; }
                throw exception;
            }
        }
        return publicSession(session);
    }
    /**
     * Drops everything but three fields, so the refresh token stays in the vault. A missing field
     * throws JSONException, which finish reports as storage_error.
     */
    private JSONObject publicSession(JSONObject session) throws Exception { return new JSONObject().put("access_token", session.getString("access_token")).put("access_expires_at", session.getLong("access_expires_at")).put("user_id", session.getString("user_id")); }
    private void finish(Completion completion, JSONObject result, Exception error) {
        // Any error that is not an AccountException, such as a JSONException or a vault failure,
        // reaches callers as storage_error.
        AccountException publicError = error == null ? null : error instanceof AccountException ? (AccountException) error : new AccountException("storage_error", "本机登录信息无法读取或保存，可清除后重新登录");
        main.post(() -> completion.done(result, publicError));
    }
    /**
     * Take-and-clear under the lock, so the queue thread and the main thread cannot both answer
     * the same purchase.
     */
    private synchronized Completion takePurchaseCompletion() {
        Completion completion = purchaseCompletion;
        purchaseCompletion = null;
        return completion;
    }
    private synchronized void setPurchaseCompletion(Completion completion) {
        purchaseCompletion = completion;
    }
    // Clears the pending purchase completion only if it is still the given one.
    private synchronized boolean takePurchaseCompletionIf(Completion completion) {
        if (purchaseCompletion != completion) return false;
        purchaseCompletion = null;
        return true;
    }

    /**
     * Dispatches on the method name inside the queue. An exception from any branch reaches
     * completion through the catch. login and purchase store their completion instead of answering
     * it at once.
     */
    public void execute(String method, JSONObject options, Completion completion) {
        queue.execute(() -> {
            try {
                switch (method) {
                    case "session": finish(completion, session(false), null); break;
                    case "refresh": finish(completion, session(true), null); break;
                    // Keeps pending_purchase, so an order already placed can still be checked
                    // later. A login still waiting is cancelled.
                    case "clearSession": {
                        JSONObject root = vault.read();
                        root.remove("session");
                        root.remove("pending_login");
                        vault.write(root);
                        Completion pending = loginCompletion;
                        if (pending != null) {
                            finish(pending, null, new AccountException("cancelled", "登录已取消"));
                            loginCompletion = null;
                        }
                        finish(completion, new JSONObject(), null);
                        break;
                    }
                    case "resetSession":
                        // Needs this exact confirmation text in options before the vault is wiped.
                        if (!"清除本机登录信息".equals(options.optString("confirmation"))) {
                            throw new AccountException("confirmation_required", "请先确认清除本机登录信息");
                        }
                        vault.reset();
                        Completion pendingLogin = loginCompletion;
                        if (pendingLogin != null) {
                            finish(pendingLogin, null, new AccountException("cancelled", "登录已取消"));
                            loginCompletion = null;
                        }
                        // After a reset the purchase can no longer be checked locally, so its
                        // waiting caller is released with cancelled.
                        Completion pendingPurchase = takePurchaseCompletion();
                        if (pendingPurchase != null) {
                            finish(pendingPurchase, null, new AccountException("cancelled", "请重新登录后查看购买结果"));
                        }
                        finish(completion, new JSONObject(), null);
                        break;
                    case "login": beginLogin(options, completion); break;
                    case "purchase": beginPurchase(options, completion); break;
                    case "restorePurchases": throw new AccountException("unsupported_operation", "登录购买时的账号即可同步会员权益");
                    default: throw new AccountException("invalid_method", "不支持此操作");
                }
            } catch (Exception error) { finish(completion, null, error); }
        });
    }

    /**
     * Fetches the config, sets up the WeChat API, starts the login on the server, stores the
     * response as pending_login, arms the timeout and opens WeChat. With bind set, the current
     * access token goes to /login/start.
     */
    private void beginLogin(JSONObject options, Completion completion) throws Exception {
        if (!"wechat".equals(options.optString("provider"))) throw new AccountException("invalid_provider", "安卓端请使用微信登录");
        JSONObject pending = vault.read().optJSONObject("pending_login");
        // A login is refused only when the record is unexpired and a caller is still waiting. An
        // expired record, or one with nobody waiting, is replaced.
        if (pending != null && pending.optLong("expires_at") > now() && loginCompletion != null) {
            throw new AccountException("login_in_progress", "请先完成当前微信登录");
        }
        JSONObject config = call("/config", null, null);
        if (!config.getJSONObject("providers").optBoolean("wechat")) throw new AccountException("provider_unavailable", "微信登录暂未开放");
        String appId = config.getString("wechat_app_id");
        wechat = WXAPIFactory.createWXAPI(context, appId, true); wechat.registerApp(appId);
        if (!wechat.isWXAppInstalled()) throw new AccountException("wechat_not_installed", "请先安装微信后再登录");
        boolean binding = options.optBoolean("bind");
        JSONObject current = binding ? session(false) : null;
        if (binding && current == null) throw new AccountException("login_required", "请先登录账号");
        JSONObject start = call("/login/start", new JSONObject().put("provider", "wechat").put("bind", binding), current == null ? null : current.getString("access_token"));
        // app_id is kept in the record so handleWechatIntent can rebuild the API when wechat is
        // null.
        start.put("app_id", appId); JSONObject root = vault.read(); root.put("pending_login", start); vault.write(root);
        // An earlier login whose record expired unanswered is answered before it is replaced.
        if (loginCompletion != null) finish(loginCompletion, null, new AccountException("timeout", "登录超时，请重试"));
        loginCompletion = completion; String state = start.getString("state");
        // 180000 ms is three minutes. The identity check makes the timer a no-op once this
        // completion was answered or replaced. The record is removed only when its state still
        // matches, so a newer login's record survives.
        main.postDelayed(() -> queue.execute(() -> {
            if (loginCompletion != completion) return;
            loginCompletion = null;
            try {
                JSONObject currentRoot = vault.read();
                JSONObject currentPending = currentRoot.optJSONObject("pending_login");
                if (currentPending != null && state.equals(currentPending.optString("state"))) { currentRoot.remove("pending_login"); vault.write(currentRoot); }
                finish(completion, null, new AccountException("timeout", "登录超时，请重试"));
            } catch (Exception error) { finish(completion, null, error); }
        }), 180000);
        SendAuth.Req request = new SendAuth.Req(); request.scope = "snsapi_userinfo"; request.state = start.getString("state");
        // On failure the record and completion are cleared before throwing. execute's catch then
        // answers the caller, and the timer finds loginCompletion changed and does nothing.
        if (!wechat.sendReq(request)) {
            root.remove("pending_login"); vault.write(root); loginCompletion = null;
            throw new AccountException("wechat_unavailable", "无法打开微信，请重试");
        }
    }

    /**
     * Called with the intent WeChat delivers. Each path ends by posting completion to the main
     * thread, completeLogin doing so in its finally.
     */
    public void handleWechatIntent(Intent intent, Runnable completion) {
        queue.execute(() -> {
            try {
                JSONObject root = vault.read(); JSONObject pending = root.optJSONObject("pending_login");
                // With no unexpired login recorded there is nothing to match the intent to, so it
                // is left unhandled.
                if (pending == null || pending.optLong("expires_at") <= now()) { main.post(completion); return; }
                if (wechat == null) wechat = WXAPIFactory.createWXAPI(context, pending.getString("app_id"), true);
                if (!wechat.handleIntent(intent, new IWXAPIEventHandler() {
                    public void onReq(BaseReq baseReq) { main.post(completion); }
                    public void onResp(BaseResp baseResp) { completeLogin(baseResp, completion); }
                })) main.post(completion);
            } catch (Exception error) { Completion pending = loginCompletion; if (pending != null) { finish(pending, null, error); loginCompletion = null; } main.post(completion); }
        });
    }

    /**
     * Queued again so it runs after the current intent task. It accepts only SendAuth responses
     * while a login record exists.
     */
    private void completeLogin(BaseResp response, Runnable completion) {
        queue.execute(() -> {
            Completion pendingCompletion = loginCompletion;
            try {
                JSONObject root = vault.read();
                JSONObject pending = root.optJSONObject("pending_login");
                if (!(response instanceof SendAuth.Resp) || pending == null) return;
                SendAuth.Resp auth = (SendAuth.Resp) response;
                boolean matchesRecordedState = auth.state == null || auth.state.isEmpty()
                    || pending.getString("state").equals(auth.state);
                // An empty or null state is accepted only for non-OK results. For example, a
                // cancel without state clears the record and reports cancelled. An OK result needs
                // the exact recorded state and an unexpired record. Otherwise it returns and
                // leaves the waiting caller to the timer. The finally still posts completion.
                if (!matchesRecordedState || (auth.errCode == BaseResp.ErrCode.ERR_OK && (!pending.getString("state").equals(auth.state) || pending.optLong("expires_at") <= now()))) return;
                root.remove("pending_login");
                vault.write(root);
                // Cleared before the network exchange, so the timer's identity check ignores a
                // login already being finished.
                loginCompletion = null;
                if (auth.errCode != BaseResp.ErrCode.ERR_OK) throw new AccountException(auth.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "cancelled" : "wechat_error", "微信登录未完成");
                // The proof from the login record is sent together with the state and code.
                JSONObject exchanged = call("/login/wechat", new JSONObject().put("state", auth.state).put("proof", pending.getString("proof")).put("code", auth.code), null);
                // Reads the root again, since the record removal above was already written.
                JSONObject latestRoot = vault.read();
                latestRoot.put("session", exchanged);
                vault.write(latestRoot);
                if (pendingCompletion != null) finish(pendingCompletion, publicSession(exchanged), null);
            } catch (Exception error) { if (pendingCompletion != null) finish(pendingCompletion, null, error); }
            finally { main.post(completion); }
        });
    }

    /**
     * Requires a stored session for userId. A login_required reply triggers one forced refresh and
     * one retry, provided the refreshed session still belongs to the same user.
     */
    private JSONObject authenticatedCall(String path, JSONObject body, String userId) throws Exception {
        JSONObject current = session(false);
        if (current == null || !userId.equals(current.getString("user_id"))) throw new AccountException("login_required", "请登录购买时的账号");
        try {
            return call(path, body, current.getString("access_token"));
        } catch (AccountException exception) {
            if (!"login_required".equals(exception.code)) throw exception;
            current = session(true);
            if (!userId.equals(current.getString("user_id"))) throw exception;
            return call(path, body, current.getString("access_token"));
        }
    }

    /**
     * Releases any earlier purchase caller, checks the config and WeChat, settles an older
     * recorded order, records the new request, creates the order and opens WeChat Pay.
     */
    private void beginPurchase(JSONObject options, Completion completion) throws Exception {
        // An earlier caller still waiting is answered as pending rather than left without a reply.
        Completion previousCompletion = takePurchaseCompletion();
        if (previousCompletion != null) {
            finish(previousCompletion, new JSONObject().put("status", "pending").put("message", "上一笔购买正在确认，请查看订单状态"), null);
        }
        JSONObject current = session(false);
        if (current == null) throw new AccountException("login_required", "请先登录账号");
        String userId = current.getString("user_id"), productId = options.getString("product_id");
        JSONObject config = call("/config", null, null);
        if (!config.optBoolean("purchase_enabled") || !config.getJSONObject("purchase_channels").optBoolean("wechat")) {
            throw new AccountException("purchase_unavailable", "会员购买暂未开放");
        }
        String appId = config.getString("wechat_app_id");
        wechat = WXAPIFactory.createWXAPI(context, appId, true); wechat.registerApp(appId);
        if (!wechat.isWXAppInstalled()) throw new AccountException("wechat_not_installed", "请先安装微信后再购买");
        JSONObject root = vault.read(); JSONObject pending = root.optJSONObject("pending_purchase");
        // A record for this user with no order yet blocks other products. The same product falls
        // through and reuses the recorded request_id.
        if (pending != null && userId.equals(pending.optString("user_id")) && !pending.has("order_id")
            && !productId.equals(pending.optString("product_id"))) {
            throw new AccountException("purchase_pending", "上一笔订单正在确认，请先重试原套餐");
        }
        // A paid order is reported without creating a new one, and a pending order is asked to
        // close first. Any other status, or a successful close, drops the record so a new order
        // can follow.
        if (pending != null && userId.equals(pending.optString("user_id")) && pending.has("order_id")) {
            // root is read again before each write below: authenticatedCall may have stored a
            // refreshed session since it was read.
            JSONObject existing = authenticatedCall("/orders/" + pending.getString("order_id"), null, userId);
            if ("paid".equals(existing.optString("status"))) {
                root = vault.read(); root.remove("pending_purchase");
                vault.write(root);
                finish(completion, new JSONObject().put("status", "paid").put("order_id", existing.getString("id")), null);
                return;
            }
            if ("pending".equals(existing.optString("status"))) {
                JSONObject closed = authenticatedCall("/orders/" + pending.getString("order_id") + "/close", new JSONObject(), userId);
                if ("paid".equals(closed.optString("status"))) {
                    root = vault.read(); root.remove("pending_purchase");
                    vault.write(root);
                    finish(completion, new JSONObject().put("status", "paid").put("order_id", closed.getString("id")), null);
                    return;
                }
                if (!"closed".equals(closed.optString("status"))) {
                    throw new AccountException("purchase_pending", "旧订单支付结果待确认，请稍后重试");
                }
            }
            root = vault.read(); root.remove("pending_purchase");
            vault.write(root);
            pending = null;
        }
        // A fresh record with a random request_id is made when none is kept or the user or product
        // differs.
        if (pending == null || !userId.equals(pending.optString("user_id"))
            || !productId.equals(pending.optString("product_id"))) {
            pending = new JSONObject().put("user_id", userId).put("product_id", productId)
                .put("request_id", UUID.randomUUID().toString()).put("app_id", appId);
        }
        // Written before the order request, so an interrupted request leaves the request_id for
        // the retry.
        root.put("pending_purchase", pending);
        vault.write(root);
        JSONObject response = authenticatedCall("/orders/wechat",
            new JSONObject().put("product_id", productId).put("request_id", pending.getString("request_id")), userId);
        JSONObject order = response.getJSONObject("order");
        pending.put("order_id", order.getString("id"));
        // order_id is stored for onAppResumed reconciliation and for matching the pay callback.
        root = vault.read(); root.put("pending_purchase", pending); vault.write(root);
        // An order not pending, such as one already paid, is reported directly without opening
        // payment.
        if (!"pending".equals(order.optString("status"))) {
            finish(completion, new JSONObject().put("status", order.getString("status")).put("order_id", order.getString("id")), null);
            return;
        }
        JSONObject payment = response.getJSONObject("payment");
        if (!appId.equals(payment.getString("appId"))) throw new AccountException("payment_mismatch", "支付配置不一致，请稍后重试");
        PayReq request = new PayReq();
        request.appId = appId; request.partnerId = payment.getString("partnerId");
        request.prepayId = payment.getString("prepayId"); request.packageValue = payment.getString("packageValue");
        request.nonceStr = payment.getString("nonceStr"); request.timeStamp = payment.getString("timeStamp");
        // extData carries the order id, which completePurchase compares against the record.
        request.sign = payment.getString("sign"); request.extData = order.getString("id");
        // Stored before sendReq so onAppResumed, running on the main thread, can find it once the
        // user returns from WeChat.
        setPurchaseCompletion(completion);
        if (!wechat.sendReq(request)) {
            takePurchaseCompletion();
            throw new AccountException("wechat_unavailable", "无法打开微信支付，请重试");
        }
        // Three-minute fallback. It answers pending only if this completion has not been taken by
        // a callback, a resume or a newer purchase.
        main.postDelayed(() -> queue.execute(() -> {
            if (!takePurchaseCompletionIf(completion)) return;
            try {
                finish(completion, new JSONObject().put("status", "pending").put("message", "购买尚未确认，请在订单中查看结果"), null);
            } catch (Exception error) { finish(completion, null, error); }
        }), 180000);
    }

    public void onAppPaused() {
        activityWasPaused = true;
    }

    /**
     * Runs on the caller's thread. It releases a waiting purchase as pending and queues a server
     * check of the recorded order.
     */
    public void onAppResumed() {
        if (!activityWasPaused) return;
        activityWasPaused = false;
        Completion completion = takePurchaseCompletion();
        if (completion == null) return;
        try {
            finish(completion, new JSONObject().put("status", "pending")
                .put("message", "订单正在后台确认；可继续使用，重新购买前会先核对旧订单"), null);
        } catch (Exception error) {
            finish(completion, null, error);
        }
        queue.execute(this::reconcilePendingPurchase);
    }

    /**
     * Removes the record once the server reports a status other than pending. It does so only if
     * order_id is unchanged since the first read, as a newer purchase may have replaced it. Errors
     * leave the record for beginPurchase to check later.
     */
    private void reconcilePendingPurchase() {
        try {
            JSONObject root = vault.read();
            JSONObject pending = root.optJSONObject("pending_purchase");
            if (pending == null || !pending.has("order_id")) return;
            String orderId = pending.getString("order_id");
            JSONObject order = authenticatedCall("/orders/" + orderId, null, pending.getString("user_id"));
            if ("pending".equals(order.optString("status"))) return;
            root = vault.read();
            JSONObject current = root.optJSONObject("pending_purchase");
            if (current != null && orderId.equals(current.optString("order_id"))) {
                root.remove("pending_purchase");
                vault.write(root);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each branch posts completion once, and the onResp branch does so inside completePurchase's
     * finally. Unusable intents or missing state answer any waiting purchase with an error.
     */
    public void handleWechatPayIntent(Intent intent, Runnable completion) {
        queue.execute(() -> {
            try {
                JSONObject root = vault.read(); JSONObject pending = root.optJSONObject("pending_purchase");
                if (pending == null) { failPurchaseResponse("payment_state_missing", "无法确认本次购买，请在订单中查看结果后重试"); main.post(completion); return; }
                if (wechat == null) wechat = WXAPIFactory.createWXAPI(context, pending.getString("app_id"), true);
                if (!wechat.handleIntent(intent, new IWXAPIEventHandler() {
                    public void onReq(BaseReq baseReq) {
                        queue.execute(() -> { failPurchaseResponse("payment_response_invalid", "无法确认微信支付结果，请在订单中查看后重试"); main.post(completion); });
                    }
                    // Queued again, so completePurchase runs after this task has finished.
                    public void onResp(BaseResp baseResp) { queue.execute(() -> completePurchase(baseResp, completion)); }
                })) { failPurchaseResponse("payment_response_invalid", "无法确认微信支付结果，请在订单中查看后重试"); main.post(completion); }
            } catch (Exception error) { failPurchaseResponse("payment_response_invalid", "无法确认微信支付结果，请在订单中查看后重试"); main.post(completion); }
        });
    }

    /**
     * Does nothing when no purchase is waiting, for example after a timeout or a resume already
     * answered it.
     */
    private void failPurchaseResponse(String code, String message) {
        Completion completion = takePurchaseCompletion();
        if (completion != null) finish(completion, null, new AccountException(code, message));
    }

    /**
     * The server's order status decides the result; the WeChat result only affects the reported
     * status. A non-pending status removes the record, while a pending order keeps it for later
     * checks.
     */
    private void completePurchase(BaseResp response, Runnable completion) {
        try {
            JSONObject root = vault.read();
            JSONObject pending = root.optJSONObject("pending_purchase");
            if (!(response instanceof PayResp)) throw new AccountException("payment_response_invalid", "无法确认微信支付结果，请在订单中查看后重试");
            if (pending == null || !pending.has("order_id")) throw new AccountException("payment_state_missing", "无法确认本次购买，请在订单中查看结果后重试");
            PayResp payment = (PayResp) response;
            // A null or empty extData passes the check; only a different non-empty value is
            // rejected.
            if (payment.extData != null && !payment.extData.isEmpty() && !payment.extData.equals(pending.getString("order_id"))) {
                throw new AccountException("payment_mismatch", "支付回调与当前订单不一致，请在订单中查看结果后重试");
            }
            JSONObject order = authenticatedCall("/orders/" + pending.getString("order_id"), null, pending.getString("user_id"));
            String status = order.getString("status");
            if (!"pending".equals(status)) {
                root = vault.read();
                root.remove("pending_purchase");
                vault.write(root);
            } else if (payment.errCode == -2) {
                status = "cancelled";
            }
            Completion pendingCompletion = takePurchaseCompletion();
            if (pendingCompletion != null) {
                finish(pendingCompletion, new JSONObject().put("status", status).put("order_id", order.getString("id")), null);
            }
        } catch (Exception error) {
            Completion pendingCompletion = takePurchaseCompletion();
            if (pendingCompletion != null) finish(pendingCompletion, null, error);
        } finally { main.post(completion); }
    }

    /**
     * code is the machine-readable reason that callers and this class branch on. The message is
     * the text shown to users.
     */
    public static final class AccountException extends Exception {
        public final String code;
        AccountException(String code, String message) { super(message); this.code = code; }
    }
}
