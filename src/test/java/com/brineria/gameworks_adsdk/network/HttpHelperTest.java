/*
 * Checks HttpHelper's request calls against a local HTTP server that echoes back what it received:
 * the raw query string for a GET, the request body for any other method. Each test hands
 * HttpHelper a Result callback, then blocks on that callback's future and inspects the map it was
 * given, with the status under "code" and the body under "result". A new server is started before
 * each test and stopped after it, so tests share no state. One test checks IsNetworkConnected
 * through Robolectric's shadow of ConnectivityManager instead.
 */
package com.brineria.gameworks_adsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the OS for a free port, and base is built from the port actually bound, so
        // runs never depend on a fixed port being free.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 200 with the query or the form body it was sent; /missing answers 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns a missing query into the text "null" rather than throwing, so a
            // GET with no parameters still gets a body.
            byte[] body = ("GET".equals(exchange.getRequestMethod())
                    ? String.valueOf(exchange.getRequestURI().getRawQuery())
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // The 404 reply still carries the echo body, so nonOkStatusGivesOnlyTheCode shows that
            // HttpHelper drops the body itself.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Completes with "ok" or "fail" and the result map. */
    private static class Result implements INetworkEventCallback {
        final CompletableFuture<Map<String, String>> done = new CompletableFuture<>();
        /**
         * Set only by OnSuccess and read only after get(); completing the future makes the write
         * visible to the test thread.
         */
        boolean success;

        @Override
        public void OnSuccess(Map<String, String> responseData) {
            success = true;
            done.complete(responseData);
        }

        @Override
        public void OnFail(Map<String, String> responseData) {
            done.complete(responseData);
        }

        /**
         * Throws TimeoutException after 10 s if HttpHelper never calls back, so a hung request
         * fails the test instead of hanging it.
         */
        Map<String, String> get() throws Exception {
            return done.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void getSendsQueryParametersAndReturnsTheBody() throws Exception {
        Result result = new Result();
        Map<String, String> params = new HashMap<>();
        params.put("user", "a b");
        HttpHelper.getUrlRequest(base + "/echo", params, result);

        Map<String, String> data = result.get();
        assertTrue(result.success);
        assertEquals("200", data.get("code"));
        // The space must arrive percent-encoded as %20, not as +, and the server echoes the raw
        // query, so this checks the exact encoding.
        assertEquals("user=a%20b", data.get("result"));
    }

    @Test
    public void postSendsTheFormBody() throws Exception {
        Result result = new Result();
        HttpHelper.postUrlRequest(base + "/echo", "{\"a\":1}\n", result);

        Map<String, String> data = result.get();
        assertTrue(result.success);
        String body = data.get("result");
        // The JSON arrives URL-encoded in a form field named params ({ is %7B, the quote is %22, :
        // is %3A, } is %7D); contains rather than equals leaves room for field order and for
        // whatever follows the value.
        assertTrue(body, body.contains("params=%7B%22a%22%3A1%7D"));
        assertTrue(body, body.contains("state=post"));
        // postend must be the last field of the form body.
        assertTrue(body, body.endsWith("&postend=postend"));
    }

    @Test
    public void nonOkStatusGivesOnlyTheCode() throws Exception {
        Result result = new Result();
        HttpHelper.getUrlRequest(base + "/missing", null, result);

        Map<String, String> data = result.get();
        assertFalse(result.success);
        assertEquals("404", data.get("code"));
        // A non-200 status gives OnFail with the code only, even though the server sent a body.
        assertFalse(data.containsKey("result"));
    }

    @Test
    public void networkCheckFollowsTheActiveNetwork() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(HttpHelper.IsNetworkConnected(activity));
        // Robolectric reports a connected network by default, as the assertion above shows;
        // clearing the active network info must flip the check to false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(HttpHelper.IsNetworkConnected(activity));
    }

    @Test
    public void refusedConnectionGivesJavaErrorCode() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that is very likely unused,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Result result = new Result();
        HttpHelper.postUrlRequest("http://127.0.0.1:" + closedPort + "/", "x", result);

        Map<String, String> data = result.get();
        assertFalse(result.success);
        // A connection failure reports this constant in place of an HTTP status.
        assertEquals(HttpHelper.RESULT_CODE_JAVAERROR, data.get("code"));
    }
}
