/*
 * Drives AccountBridge.onPostMessage directly on a fully set-up MainActivity, with a reply proxy
 * that parses every answer into the replies list. Each test gets a fresh AccountClient,
 * AccountService and WechatApp. A request's id is the reply count when it is posted, so post hands
 * back the index its answer will land at and reply waits for it. Tests seed, corrupt and inspect
 * account_vault.json in the no-backup folder to control and check what AccountClient keeps, and
 * they drive WeChat's answers through WechatApp. Steps within a test depend on the vault the
 * previous step left behind.
 */
package com.zentefen.shufa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.zentefen.shufa.Await;
import com.zentefen.shufa.R;
import com.zentefen.shufa.account.AccountBridge;
import com.zentefen.shufa.account.AccountClient;
import com.zentefen.shufa.stubs.AccountService;
import com.zentefen.shufa.stubs.WechatApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The page's account calls, through the AccountBridge that MainActivity installs. */
@RunWith(RobolectricTestRunner.class)
public class AccountBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers in arrival order; tests find their answer by position, so only one request may be
     * awaiting an answer at a time.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * Parses each text answer and fails the test on anything that is not a JSON object.
     */
    private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
        @Override
        public void postMessage(String message) {
            try {
                replies.add(new JSONObject(message));
            } catch (JSONException e) {
                throw new AssertionError(message, e);
            }
        }

        @Override
        public void postMessage(byte[] message) {
            // Any binary reply fails the test, because the bridge only posts strings.
            throw new AssertionError("the bridge answers in text");
        }
    };
    private AccountService service;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test's app gets its own AccountClient, as each launch of the app does.
        java.lang.reflect.Field instance = AccountClient.class.getDeclaredField("instance");
        // getDeclaredField relies on the exact private name instance, so a rename throws
        // NoSuchFieldException in setUp before any test body runs.
        instance.setAccessible(true);
        // Clearing the static makes the next AccountClient.get build a new client bound to this
        // test's application.
        instance.set(null, null);
        // A new service for every test, closed in tearDown.
        service = AccountService.start();
        WechatApp.install(app);
        // setup() runs onCreate through onResume, so accountBridge is already installed when a
        // test posts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        service.close();
    }

    /**
     * The returned count is read right after onPostMessage returns, so it equals the id only when
     * the answer arrives later on the main looper. Example: with two replies stored, the request
     * carries id 2, post returns 2, and reply(2) waits for a third reply.
     */
    private int post(String method, JSONObject options, boolean mainFrame) throws JSONException {
        WebView web = controller.get().findViewById(R.id.wv_bz);
        JSONObject request = new JSONObject().put("id", replies.size()).put("method", method).put("options", options);
        // The bridge checks the WebView's own URL rather than this sourceOrigin; with no
        // remote_h5_url MainActivity loaded LOCAL_H5_URL, so trusted accepts main-frame posts.
        controller.get().accountBridge.onPostMessage(web, new WebMessageCompat(request.toString()),
                Uri.parse("https://web.app.example"), mainFrame, page);
        return replies.size();
    }

    private JSONObject reply(int index) throws Exception {
        // Runs the main looper until the answer at this index exists, failing after 15 seconds.
        Await.until(() -> replies.size() > index);
        return replies.get(index);
    }

    private JSONObject call(String method, String options) throws Exception {
        // Only main-frame posts are sent here; the id check confirms the answer belongs to the
        // request just made.
        JSONObject reply = reply(post(method, new JSONObject(options), true));
        assertEquals(replies.size() - 1, reply.getInt("id"));
        return reply;
    }

    private static String error(JSONObject reply) throws JSONException {
        // Throws when the answer holds a result instead of an error, which fails the calling
        // assertion.
        return reply.getJSONObject("error").getString("code");
    }

    private File vaultFile() {
        // The same folder and name that SessionVault uses.
        return new File(app.getNoBackupFilesDir(), "account_vault.json");
    }

    private JSONObject vault() throws Exception {
        File file = vaultFile();
        // A missing file reads as an empty object, as in SessionVault.read.
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private JSONObject storeSession(String userId, long accessSeconds) throws Exception {
        JSONObject session = service.issueSession(userId, accessSeconds);
        // Overwrites the whole vault, so any pending_login or pending_purchase from earlier steps
        // is dropped.
        Files.write(vaultFile().toPath(), new JSONObject().put("session", session).toString().getBytes(StandardCharsets.UTF_8));
        return session;
    }

    /** Replaces one token of the stored session with one the service never issued. */
    private void revokeStored(String token) throws Exception {
        JSONObject root = vault();
        // The other token and the session's remaining fields are left as they were.
        root.getJSONObject("session").put(token, "revoked");
        Files.write(vaultFile().toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void awaitWechat() throws InterruptedException {
        // Peeks without consuming, so the started WeChat intent stays queued.
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void sessionIsNullStoredRefreshedOrDropped() throws Exception {
        // With no vault file, session answers a JSON null result rather than an error.
        assertTrue(call("session", "{}").isNull("result"));

        JSONObject stored = storeSession("user-a", 3600);
        JSONObject result = call("session", "{}").getJSONObject("result");
        // The answer carries exactly three fields, two of which are checked here.
        assertEquals(3, result.length());
        assertEquals(stored.getString("access_token"), result.getString("access_token"));
        assertEquals("user-a", result.getString("user_id"));

        // A 10-second access lifetime makes session return a different access token and store a
        // different refresh token.
        stored = storeSession("user-a", 10);
        assertNotEquals(stored.getString("access_token"), call("session", "{}").getJSONObject("result").getString("access_token"));
        assertNotEquals(stored.getString("refresh_token"), vault().getJSONObject("session").getString("refresh_token"));

        storeSession("user-a", 10);
        revokeStored("refresh_token");
        // When refreshing with a revoked refresh token fails, session answers null and the stored
        // session is removed.
        assertTrue(call("session", "{}").isNull("result"));
        assertFalse(vault().has("session"));
    }

    @Test
    public void refreshForcesNewTokensAndNeedsASession() throws Exception {
        // refresh needs a stored session and answers login_required without one; with one, it
        // replaces even a token that has an hour left.
        assertEquals("login_required", error(call("refresh", "{}")));
        JSONObject stored = storeSession("user-a", 3600);
        JSONObject result = call("refresh", "{}").getJSONObject("result");
        assertNotEquals(stored.getString("access_token"), result.getString("access_token"));
        assertEquals(result.getString("access_token"), vault().getJSONObject("session").getString("access_token"));
    }

    @Test
    public void clearSessionLogsOut() throws Exception {
        storeSession("user-a", 3600);
        // Logging out answers an empty object.
        assertEquals(0, call("clearSession", "{}").getJSONObject("result").length());
        assertFalse(vault().has("session"));
        assertTrue(call("session", "{}").isNull("result"));
    }

    @Test
    public void resetSessionNeedsItsExactConfirmation() throws Exception {
        storeSession("user-a", 3600);
        // A shortened confirmation is refused and the session is kept; only the full phrase
        // deletes the vault file itself.
        assertEquals("confirmation_required", error(call("resetSession", "{\"confirmation\":\"清除\"}")));
        assertTrue(vault().has("session"));
        assertEquals(0, call("resetSession", "{\"confirmation\":\"清除本机登录信息\"}").getJSONObject("result").length());
        assertFalse(vaultFile().exists());
    }

    @Test
    public void restorePurchasesAndUnknownMethodsAnswerTheirErrors() throws Exception {
        // Each call needs a reply of its own, because error throws on a result.
        assertEquals("unsupported_operation", error(call("restorePurchases", "{}")));
        assertEquals("invalid_method", error(call("deleteAccount", "{}")));
        assertEquals("invalid_provider", error(call("login", "{\"provider\":\"apple\"}")));
    }

    @Test
    public void unreadableVaultAnswersStorageError() throws Exception {
        // Truncated JSON makes SessionVault.read throw, which the test expects to surface as
        // storage_error rather than a null session.
        Files.write(vaultFile().toPath(), "{\"session\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("storage_error", error(call("session", "{}")));
    }

    @Test
    public void remoteRootsAndTrustedOrigins() throws Exception {
        // Each row gives a URL, the debuggable flag and the expected root. An explicit :443 maps
        // to the bare origin, and http passes only when debuggable. Port 8443, user info, a host
        // that merely starts with the right name, and a javascript: URL all give null.
        String[][] roots = {{"https://web.app-host.example/sf/", "false", "https://web.app-host.example"},
                {"https://web.app-host.example:443/sf/", "false", "https://web.app-host.example"},
                {"http://web.app-host.example/sf/", "false", null}, {"http://web.app-host.example/sf/", "true", "http://web.app-host.example"},
                {"https://web.app-host.example:8443/sf/", "true", null}, {"https://me@web.app-host.example/sf/", "false", null},
                {"https://web.app-host.example.other.example/", "false", null}, {"javascript:alert(1)", "true", null}};
        for (String[] root : roots) {
            assertEquals(root[0], root[2], AccountBridge.remoteRootForBuild(Uri.parse(root[0]), Boolean.parseBoolean(root[1])));
        }
        String origin = "https://web.app.example";
        assertTrue(AccountBridge.trusted(Uri.parse("https://web.app.example/index.html"), origin));
        // Origins must match exactly, so an explicit port, http instead of https, another host, or
        // an empty URL without a scheme are all rejected.
        for (String url : new String[] {"https://web.app.example:8443/", "http://web.app.example/", "https://other.example/", ""}) {
            assertFalse(url, AccountBridge.trusted(Uri.parse(url), origin));
        }

        // A subframe gets no answer.
        post("session", new JSONObject(), false);
        // Sleeping and then idling gives any late answer time to land before checking that none
        // came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void wechatLoginStoresTheSessionAndAnswersThePage() throws Exception {
        // No replies exist yet, so this login's answer will be at index 0.
        int index = post("login", new JSONObject().put("provider", "wechat"), true);
        awaitWechat();
        // Answers with code 0 and a null state, unlike the foreign state in the next test.
        WechatApp.answerLogin(app, 0, null);

        JSONObject session = reply(index).getJSONObject("result");
        assertEquals(session.getString("access_token"), vault().getJSONObject("session").getString("access_token"));
        // The pending login is removed once the session is stored.
        assertFalse(vault().has("pending_login"));
        assertEquals(session.toString(), call("session", "{}").getJSONObject("result").toString());
    }

    @Test
    public void loginIgnoresAForeignStateAndAnswersCancelled() throws Exception {
        int index = post("login", new JSONObject().put("provider", "wechat"), true);
        awaitWechat();
        // A foreign state gets no answer and leaves pending_login in the vault.
        WechatApp.answerLogin(app, 0, "forged-state");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, replies.size());
        assertTrue(vault().has("pending_login"));

        // A second answer with code -2 is expected to produce the cancelled error and clear the
        // pending login.
        WechatApp.answerLogin(app, -2, null);
        assertEquals("cancelled", error(reply(index)));
        assertFalse(vault().has("pending_login"));
    }

    @Test
    public void bindLoginSendsTheCurrentToken() throws Exception {
        storeSession("user-bound", 3600);
        // With bind set and a session stored, the test expects the resulting session to belong to
        // the same user.
        int index = post("login", new JSONObject().put("provider", "wechat").put("bind", true), true);
        awaitWechat();
        WechatApp.answerLogin(app, 0, null);
        assertEquals("user-bound", reply(index).getJSONObject("result").getString("user_id"));
    }

    /**
     * The purchase answer is awaited at index 0 by callers; the order id is read once WeChat has
     * been launched.
     */
    private String startPurchase() throws Exception {
        storeSession("user-a", 3600);
        post("purchase", new JSONObject().put("product_id", "vip_month"), true);
        awaitWechat();
        return vault().getJSONObject("pending_purchase").getString("order_id");
    }

    @Test
    public void unpaidPurchaseIsCancelledAndKeepsItsOrder() throws Exception {
        String orderId = startPurchase();
        // An unpaid answer still gets a result, not an error: status cancelled with the order id,
        // and the order stays pending.
        WechatApp.answerPayment(app, false);
        JSONObject result = reply(0).getJSONObject("result");
        assertEquals("cancelled", result.getString("status"));
        assertEquals(orderId, result.getString("order_id"));
        assertEquals(orderId, vault().getJSONObject("pending_purchase").getString("order_id"));

        // Buying again closes that order; the session refreshed while checking it is kept.
        revokeStored("access_token");
        // The access token was revoked just before this purchase, so a working session afterwards
        // shows the refresh was saved.
        post("purchase", new JSONObject().put("product_id", "vip_month"), true);
        awaitWechat();
        assertEquals("closed", service.order(orderId).getString("status"));
        assertNotEquals(orderId, vault().getJSONObject("pending_purchase").getString("order_id"));
        assertNotEquals("revoked", vault().getJSONObject("session").getString("access_token"));
    }

    @Test
    public void paidPurchaseIsPaidAndClearsItsOrder() throws Exception {
        // The order is marked paid on the service before WeChat answers, so the check finds it
        // paid.
        service.markPaid(startPurchase());
        WechatApp.answerPayment(app, true);
        assertEquals("paid", reply(0).getJSONObject("result").getString("status"));
        assertFalse(vault().has("pending_purchase"));
    }

    @Test
    public void retryForTheSameProductReusesItsRequestId() throws Exception {
        storeSession("user-a", 3600);
        // Even when the purchase is refused with orders_closed, pending_purchase keeps the request
        // id.
        service.setOrdersOpen(false);
        assertEquals("orders_closed", error(call("purchase", "{\"product_id\":\"vip_month\"}")));
        String requestId = vault().getJSONObject("pending_purchase").getString("request_id");

        service.setOrdersOpen(true);
        post("purchase", new JSONObject().put("product_id", "vip_month"), true);
        awaitWechat();
        String orderId = vault().getJSONObject("pending_purchase").getString("order_id");
        // The later order for the same product carries that saved request id.
        assertEquals(requestId, service.order(orderId).getString("request_id"));
    }

    @Test
    public void resumeAnswersAWaitingPurchasePendingAndChecksTheOrderAgain() throws Exception {
        String orderId = startPurchase();
        // Pausing while WeChat is open and resuming without any WeChat answer triggers the pending
        // reply.
        controller.pause();
        service.markPaid(orderId);
        controller.resume();
        assertEquals("pending", reply(0).getJSONObject("result").getString("status"));
        // The check runs after the answer, so the vault may be mid-write when read here.
        Await.until(() -> {
            try {
                return !vault().has("pending_purchase");
            } catch (Exception midWrite) {
                return false;
            }
        });
    }
}
