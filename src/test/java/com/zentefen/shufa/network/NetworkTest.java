/*
 * Exercises OkHttpUtils and NetworkUtils against a local HttpServer that records the method,
 * headers and body of the latest request and answers every path with 200 and the body ok. Every
 * call reports through one shared ICallBack, which turns success into the code and body and
 * failure into "failed" plus the message, then puts that string in a one-slot queue. answer()
 * waits on that queue, so each test makes one call and reads its answer before starting the next.
 * The last test checks signing, URL decoding, transaction ids and field mapping without the
 * server.
 */
package com.zentefen.shufa.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpServer server;
    private String url;
    /**
     * headers, method and body describe only the latest request the handler saw; each request
     * overwrites them.
     */
    private Headers headers;
    private String method;
    private String body;
    /**
     * Capacity 1: add throws IllegalStateException while the slot is full, so a second callback
     * arriving before answer() takes the first would fail inside the callback.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
    private final ICallBack callBack = new ICallBack() {
        @Override
        public void onSuccess(Response response) throws IOException {
            // try-with-resources closes the Response and its body after the body is read in full
            // by string().
            try (response) {
                answers.add(response.code() + " " + response.body().string());
            }
        }

        @Override
        public void onFailed(String errorMessage) {
            answers.add("failed " + errorMessage);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            method = exchange.getRequestMethod();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Content length 2 matches the two bytes of ok, so a successful call yields the answer
            // string 200 ok.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // The handler is bound to the root context, so /api and any query string reach it.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String answer() throws InterruptedException {
        // Waits up to ten seconds; null means neither onSuccess nor onFailed ran in time, and the
        // test fails with no answer.
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        return answer;
    }

    @Test
    public void signedFormPostCarriesItsSignAndTransactionId() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("n", 3);
        params.put("k", "值");
        OkHttpUtils.getInstance().post(url, params, callBack);

        assertEquals("200 ok", answer());
        assertEquals("POST", method);
        // 值 is sent as its UTF-8 percent-encoding %E5%80%BC; contains is used because HashMap
        // iteration decides which pair comes first.
        assertTrue(body, body.contains("n=3") && body.contains("k=%E5%80%BC"));
        // The sign pair must come last and equal getSignature over the same map with
        // OkHttpUtils.secret.
        assertTrue(body, body.endsWith("&sign=" + NetworkUtils.getSignature(params, OkHttpUtils.secret)));
        assertEquals(32, headers.getFirst("transactionid").length());
    }

    @Test
    public void jsonPostAndGetReachTheServer() throws Exception {
        OkHttpUtils.getInstance().post(url, "{\"a\":1}", callBack);
        assertEquals("200 ok", answer());
        assertEquals("{\"a\":1}", body);
        // startsWith lets a charset parameter follow the media type.
        assertTrue(headers.getFirst("Content-Type").startsWith("application/json"));
        assertEquals(32, headers.getFirst("transactionid").length());

        OkHttpUtils.getInstance().get(url + "?q=1", callBack);
        assertEquals("200 ok", answer());
        assertEquals("GET", method);
        // The GET's headers come from a fresh request, so null shows get sends no transactionid,
        // unlike both POST forms.
        assertNull(headers.getFirst("transactionid"));
    }

    @Test
    public void refusedConnectionReachesOnFailed() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OkHttpUtils.getInstance().get("http://127.0.0.1:" + closedPort + "/", callBack);
        assertTrue(answer().startsWith("failed java.net.ConnectException"));
    }

    @Test
    public void signatureDecodingAndIds() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("b", 2);
        params.put("a", 1);
        // Pins the signature of {a=1, b=2} with secret s to a fixed digest, so any change in how
        // params or the secret enter it breaks this line.
        assertEquals("bcdaef04e777227489558fa875e57f3f", NetworkUtils.getSignature(params, "s"));
        params.put("c", null);
        try {
            // A null value makes getSignature throw NullPointerException; fail() catches the case
            // where it signs instead.
            NetworkUtils.getSignature(params, "s");
            fail("a null value signs");
        } catch (NullPointerException expected) {
            // documented
        }

        // null and empty input both give an empty string rather than null.
        assertEquals("", NetworkUtils.toURLDecoder(null));
        assertEquals("", NetworkUtils.toURLDecoder(""));
        // + and %20 both decode to a space, and the three-byte UTF-8 escape decodes to one
        // character.
        assertEquals("a b c值", NetworkUtils.toURLDecoder("a+b%20c%E5%80%BC"));
        // A trailing % without two hex digits is malformed; toURLDecoder gives an empty string
        // instead of throwing.
        assertEquals("", NetworkUtils.toURLDecoder("100%"));

        // Exactly 32 decimal digits, the same length the transactionid header is checked for.
        assertTrue(NetworkUtils.getTransactionId().matches("\\d{32}"));

        // Fields declared on Entity become keys, a null field stays as a key with a null value,
        // and the field inherited from Base is left out.
        Map<String, Object> entity = NetworkUtils.transitionEntity(new Entity());
        assertEquals(7, entity.get("count"));
        assertTrue(entity.containsKey("name"));
        assertNull(entity.get("name"));
        assertFalse(entity.containsKey("inherited"));
    }

    /**
     * Supplies a superclass field that must not appear in transitionEntity's map.
     */
    static class Base {
        int inherited = 1;
    }

    static class Entity extends Base {
        int count = 7;
        String name;
    }
}
