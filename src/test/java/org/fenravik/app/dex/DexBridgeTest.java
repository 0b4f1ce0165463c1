/*
 * Tests the bridge a web page uses to drive swaps: pairing, token checks, take requests and the
 * raw HTTP front. Most tests call route directly with a hand-built Request, while
 * theSocketChecksOriginAndHost starts the listener and speaks HTTP to it. The test class is its
 * own listener and counts attention calls, which is how it sees that a pairing request alerted the
 * user. Each test gets a fresh engine and bridge, and tearDown stops both so no port or thread
 * carries over.
 */
package org.fenravik.app.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DexBridgeTest implements DexBridge.Listener {
    /**
     * The origin every route call claims. A token used with a different origin is refused.
     */
    static final String PAGE = "http://127.0.0.1:8080";
    DexEngine engine;
    DexBridge bridge;
    /**
     * pairAndCollectToken expects exactly one attention call after its first pair request.
     */
    int notices;

    @Override public void bridgeChanged() {}

    @Override public void attention(String channel, String message, String caption) {
        notices++;
    }

    @Before
    public void setUp() {
        // No stand-in programs here: the helper and wallet services are absent.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/nonexistent";
        engine = new DexEngine(RuntimeEnvironment.getApplication(), "");
        // The pairing file sits in the engine's data directory, so a new bridge over the same
        // engine finds the earlier pairing.
        bridge = new DexBridge(engine, new File(engine.dataDir, "web-page.json"), this);
    }

    @After
    public void tearDown() {
        bridge.stop();
        engine.shutdown();
    }

    /**
     * Splits the path at its first question mark into path and query. For example, /v1/pair?id=7
     * gives path /v1/pair and query id=7, while a path without one gets an empty query.
     */
    DexBridge.Reply route(String method, String path, String origin, String token, String body) throws Exception {
        DexBridge.Request request = new DexBridge.Request();
        request.method = method;
        int query = path.indexOf('?');
        request.path = query < 0 ? path : path.substring(0, query);
        request.query = query < 0 ? "" : path.substring(query + 1);
        request.origin = origin;
        request.token = token;
        request.body = body.getBytes(StandardCharsets.UTF_8);
        return bridge.route(request);
    }

    /**
     * Walks the whole pairing. A second request is refused with 429 while the first is pending.
     * After the user confirms, one fetch by id yields the token.
     */
    String pairAndCollectToken() throws Exception {
        JSONObject pair = route("POST", "/v1/pair", PAGE, "", "").body;
        assertEquals(1, notices);
        assertEquals(429, route("POST", "/v1/pair", PAGE, "", "").status);
        assertTrue(bridge.confirmPairing(pair.getString("id")));
        String token = route("GET", "/v1/pair?id=" + pair.getString("id"), PAGE, "", "").body.getString("token");
        // The token is handed out once. Polling the same id later returns no token.
        assertFalse(route("GET", "/v1/pair?id=" + pair.getString("id"), PAGE, "", "").body.has("token"));
        return token;
    }

    @Test
    public void aPairedPageGetsItsTokenOnceAndOnlyFromItsOrigin() throws Exception {
        // Without a token, hello still answers but reports not connected.
        assertFalse(route("GET", "/v1/hello", PAGE, "", "").body.getBoolean("connected"));
        String token = pairAndCollectToken();
        assertTrue(route("GET", "/v1/hello", PAGE, token, "").body.getBoolean("connected"));
        assertEquals(200, route("GET", "/v1/status", PAGE, token, "").status);
        // The right token from another origin is rejected with 401.
        assertEquals(401, route("GET", "/v1/status", "http://localhost:9", token, "").status);
        // The pairing outlives the bridge: web-page.json holds the token's hash.
        bridge.stop();
        bridge = new DexBridge(engine, new File(engine.dataDir, "web-page.json"), this);
        assertTrue(bridge.start());
        assertEquals(200, route("GET", "/v1/status", PAGE, token, "").status);
    }

    @Test
    public void aRefusedPairingReadsRefused() throws Exception {
        String id = route("POST", "/v1/pair", PAGE, "", "").body.getString("id");
        bridge.refusePairing(id);
        assertEquals("refused", route("GET", "/v1/pair?id=" + id, PAGE, "", "").body.getString("state"));
        assertNull(bridge.currentPairing());
    }

    @Test
    public void takesNeedAListedOfferAndAPause() throws Exception {
        String token = pairAndCollectToken();
        // A malformed id is rejected with 400. A well-formed 32-byte id that no one lists returns
        // a message and opens no ask.
        assertEquals(400, route("POST", "/v1/take", PAGE, token, "{\"id\":\"0x12\"}").status);
        JSONObject unlisted = route("POST", "/v1/take", PAGE, token, "{\"id\":\"0x" + "ab".repeat(32) + "\"}").body;
        assertEquals("That offer is no longer listed. Refresh the offers.", unlisted.getString("message"));
        assertNull(bridge.currentAsk());
        // ETH/XMR is refused as a bad request. ETH/XMZ passes that check, but the refresh reports
        // ok false in this setup.
        assertEquals(400, route("POST", "/v1/refresh", PAGE, token, "{\"pair\":\"ETH/XMR\"}").status);
        assertEquals(false, route("POST", "/v1/refresh", PAGE, token, "{\"pair\":\"ETH/XMZ\"}").body.get("ok"));
        // With nothing to act on, abandon and cancel answer ok false rather than an error status.
        assertEquals(false, route("POST", "/v1/abandon", PAGE, token, "").body.get("ok"));
        assertEquals(false, route("POST", "/v1/cancel", PAGE, token, "{\"folder\":\"/none\"}").body.get("ok"));
        // The bridge's auto-approve switch sets the engine's own setting, as the next assertion
        // reads it from the engine.
        assertTrue(route("POST", "/v1/auto-approve", PAGE, token, "{\"on\":false}").body.getBoolean("ok"));
        assertFalse(engine.isAutoApprove());
        // After the token is forgotten, the old token gets 401.
        bridge.forgetToken();
        assertEquals(401, route("GET", "/v1/status", PAGE, token, "").status);
    }

    String http(String request) throws Exception {
        return http(bridge.getPort(), request);
    }

    /** One raw HTTP exchange with the bridge, as the page's browser would send it. */
    static String http(int port, String request) throws Exception {
        // readAllBytes blocks until end of stream, so each exchange relies on the bridge closing
        // the connection after its reply.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 maps each char to one byte, so the request and reply pass through byte
            // for byte.
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void theSocketChecksOriginAndHost() throws Exception {
        assertTrue(bridge.start());
        String host = "Host: 127.0.0.1:" + bridge.getPort() + "\r\n";
        // A foreign origin gets 403 with no CORS allow header, so a browser would not expose the
        // reply to that page.
        String wrongOrigin = http("GET /v1/hello HTTP/1.1\r\n" + host + "Origin: https://evil.example\r\n\r\n");
        assertTrue(wrongOrigin.startsWith("HTTP/1.1 403"));
        assertFalse(wrongOrigin.contains("Access-Control-Allow-Origin"));
        // The right origin with a Host header other than the bridge's loopback address and port is
        // also refused.
        assertTrue(http("GET /v1/hello HTTP/1.1\r\nHost: example.com\r\nOrigin: " + PAGE + "\r\n\r\n").startsWith("HTTP/1.1 403"));
        // This is the preflight a browser sends before a public page reaches a private address. It
        // must get 204 and the private-network allow header.
        String preflight = http("OPTIONS /v1/pair HTTP/1.1\r\n" + host + "Origin: " + PAGE
                + "\r\nAccess-Control-Request-Private-Network: true\r\n\r\n");
        assertTrue(preflight.startsWith("HTTP/1.1 204"));
        assertTrue(preflight.contains("Access-Control-Allow-Private-Network: true"));
    }
}
