/*
 * Tests the link between the phone and a web page in two forms. One is direct pairing over the
 * local HTTP bridge; the other is a pairing made by scanning a code and routed through a relay.
 * setUp starts the service and turns the link on. The relay tests play the page: they build its
 * code from fresh random values, read the phone's hello from the relay mailbox, derive the same
 * session keys and exchange encrypted frames. Both sides must therefore agree on transcript, keys
 * and confirmation code.
 */
package org.fenravik.app.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexChannelLinkTest extends ServiceHarness {
    static final String PAGE = "http://localhost:5173";

    @Before
    public void setUp() throws Exception {
        host.call(DEX, "start", null);
        host.idle(200);
        assertEquals(true, host.call(DEX, "linkEnable", Map.of("on", true)).value);
        host.idle(200);
    }

    JSONObject link() throws Exception {
        // link is a nested object in the state JSON. Its port tells page where the bridge listens.
        return new JSONObject((String) host.call(DEX, "state", null).value).getJSONObject("link");
    }

    JSONObject page(String method, String path, String token, String body) throws Exception {
        int port = link().getInt("port");
        // Content-Length is taken from body.length(), which equals the byte count only because
        // every body here is ASCII.
        String reply = DexBridgeTest.http(port, method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                + "\r\nOrigin: " + PAGE + "\r\n" + (token == null ? "" : "Authorization: Bearer " + token + "\r\n")
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        // The JSON body starts after the blank line that ends the headers.
        return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void thePagePairsAsksForASwapAndIsForgotten() throws Exception {
        JSONObject pair = page("POST", "/v1/pair", null, "");
        JSONObject waiting = link().getJSONObject("pairing");
        // The code the page receives must equal the code the phone shows, since the user compares
        // the two before accepting.
        assertEquals(pair.getString("code"), waiting.getString("code"));
        assertEquals(true, host.call(DEX, "linkAccept", Map.of("id", pair.getString("id"))).value);
        String token = page("GET", "/v1/pair?id=" + pair.getString("id"), null, "").getString("token");
        assertTrue(link().getBoolean("connected"));
        assertTrue(page("GET", "/v1/status", token, "").getBoolean("ok"));
        // select-trade with an unknown trade id reads ok false.
        assertEquals(false, page("POST", "/v1/select-trade", token, "{\"tradeId\":\"0x1\"}").getBoolean("ok"));

        // A listed offer: the page's take waits for the user's answer, which pins the offer.
        String offer = "0x" + "50".repeat(32);
        servers.postListing(new JSONObject().put("signature", "00").put("listing", new JSONObject().put("id", offer)
                .put("pair", "SOL/XMZ").put("side", "sell-xmz").put("value", "0x3b9aca00").put("xmz", 100_000_000_000L)
                .put("maker", "0x" + "77".repeat(20)).put("expiresAt", System.currentTimeMillis() / 1000 + 3600)
                .put("chainId", 501000102L)));
        host.call(DEX, "createKeys", null);
        JSONObject ask = null;
        // Retries up to 100 rounds of refresh and a three-second idle until the take answers ok,
        // since the offer may not be listed yet.
        for (int i = 0; i < 100 && (ask == null || !ask.optBoolean("ok")); i++) {
            host.call(DEX, "refresh", null);
            host.idle(3000);
            ask = page("POST", "/v1/take", token, "{\"id\":\"" + offer + "\"}");
        }
        assertEquals(true, ask.getBoolean("confirm"));
        // A second take while the first is waiting is turned away.
        assertEquals("wait a moment", page("POST", "/v1/take", token, "{\"id\":\"" + offer + "\"}").getString("error"));
        // Taking a sell-xmz listing makes the user's side buy.
        assertEquals("buy", link().getJSONObject("ask").getString("side"));
        // An unknown ask id is refused. The real one, answered yes, pins the offer and switches
        // the coin to the listing's SOL.
        assertEquals(false, host.call(DEX, "askAnswer", Map.of("id", "none", "yes", true)).value);
        assertEquals(true, host.call(DEX, "askAnswer", Map.of("id", ask.getString("ask"), "yes", true)).value);
        JSONObject state = new JSONObject((String) host.call(DEX, "state", null).value);
        assertTrue(state.getBoolean("pinned"));
        assertEquals("SOL", state.getString("coin"));
        host.call(DEX, "linkDisconnect", null);
        host.idle(100);
        // After linkDisconnect the old token reads not connected.
        assertEquals("not connected", page("GET", "/v1/status", token, "").getString("error"));
    }

    /**
     * URL-safe Base64 without padding, so the values sit in the code's query without escaping.
     */
    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The page's code for the relay stand-in, from a new session, page key and transcript hash put in these arrays. */
    String code(byte[] session, byte[] pagePrivate, byte[] transcriptHash, long expires) {
        SecureRandom random = new SecureRandom();
        random.nextBytes(session);
        random.nextBytes(transcriptHash);
        X25519.generatePrivateKey(random, pagePrivate);
        // The code carries origin, relay URL, session, page public key, transcript hash and expiry
        // in seconds, each under a one-letter key.
        return "fenravik-dex-link:1?o=" + PAGE + "&r=" + servers.relayUrl() + "&s=" + b64(session)
                + "&k=" + b64(DexLink.publicKeyOf(pagePrivate)) + "&p=" + b64(transcriptHash) + "&e=" + expires;
    }

    @Test
    public void aScannedCodeLinksThePageThroughTheRelay() throws Exception {
        byte[] session = new byte[16], pagePrivate = new byte[32], transcriptHash = new byte[32];
        long expires = System.currentTimeMillis() / 1000 + 300;
        String code = code(session, pagePrivate, transcriptHash, expires);
        // Text that is not a link code gets a message back. A valid code returns an empty string.
        assertTrue(((String) host.call(DEX, "linkScan", Map.of("code", "hello")).value).contains("not the code"));
        assertEquals("", host.call(DEX, "linkScan", Map.of("code", code)).value);

        // The page reads the phone's hello, makes the same keys and sees the same code.
        byte[][] boxes = DexLink.deriveTranscripts(transcriptHash, session);
        // boxes[0] is the mailbox the phone reads and boxes[1] the one the page reads; both go to
        // the relay as 0x-prefixed hex.
        String toPhone = "0x" + DexFiles.toHex(boxes[0]), toPage = "0x" + DexFiles.toHex(boxes[1]);
        // Waits up to 100 idles for the phone's first letter, its hello.
        for (int i = 0; i < 100 && servers.mailFor(toPage).length() == 0; i++) host.idle(100);
        DexLink.Letter hello = DexLink.parseLetter(DexFiles.fromHex(servers.mailFor(toPage).getJSONObject(0)
                .getString("sealed").substring(2)));
        // The hello carries the phone's public key, which the page combines with its own private
        // key to get the shared secret.
        byte[] phonePublic = hello.pubkey;
        // Every value the code carried goes into the transcript. Both sides must build it
        // identically for the keys and the code to match.
        DexLink.Keys keys = DexLink.deriveKeys(DexLink.sharedSecret(pagePrivate, phonePublic), transcriptHash,
                DexLink.buildTranscript(session, DexLink.publicKeyOf(pagePrivate), phonePublic, PAGE,
                        servers.relayUrl(), expires));
        JSONObject pairing = link().getJSONObject("pairing");
        assertEquals(keys.sas, pairing.getString("code"));
        assertEquals(true, host.call(DEX, "linkAccept", Map.of("id", pairing.getString("id"))).value);

        // The request is a status call framed as req with id a1, encrypted with the page-to-phone
        // key.
        servers.postMail(toPhone, "0x" + DexFiles.toHex(DexLink.encryptFrame(keys.pageToPhone, 2, 1, session,
                "{\"t\":\"req\",\"id\":\"a1\",\"method\":\"GET\",\"path\":\"/v1/status\"}".getBytes(), null)));
        JSONObject answer = null;
        for (int i = 0; i < 100 && answer == null; i++) {
            host.idle(100);
            JSONArray mail = servers.mailFor(toPage);
            // The hello is at index 0, so only later letters are decrypted, looking for the res
            // frame that answers the request.
            for (int j = 1; j < mail.length(); j++) {
                DexLink.Letter letter = DexLink.parseLetter(DexFiles.fromHex(mail.getJSONObject(j).getString("sealed").substring(2)));
                JSONObject message = new JSONObject(new String(DexLink.decryptLetter(keys.phoneToPage, letter, session)));
                if (message.getString("t").equals("res")) answer = message;
            }
        }
        assertNotNull(answer);
        assertEquals(200, answer.getInt("status"));
        // A delivered answer leaves the remote side reading connected.
        assertEquals("connected", link().getJSONObject("remote").getString("state"));

        host.call(DEX, "linkRemoteDisconnect", null);
        host.idle(100);
        // A code works once. Scanning it again after the remote disconnects is refused.
        assertTrue(((String) host.call(DEX, "linkScan", Map.of("code", code)).value).contains("used already"));
    }

    @Test
    public void aLinkWhoseRelayStopsAnsweringStillExpires() throws Exception {
        String code = code(new byte[16], new byte[32], new byte[32], System.currentTimeMillis() / 1000 + 300);
        assertEquals("", host.call(DEX, "linkScan", Map.of("code", code)).value);
        // Reaches into the bridge's remote to watch delivery and to shorten the pairing timeout.
        DexRemote remote = host.service.get().getBridge().remote;
        for (int i = 0; i < 100 && !remote.delivered; i++) host.idle(100);
        // The relay is stopped only after the remote has delivered, so the pairing is already
        // under way.
        servers.relay.stop(0);
        // The pairing's time is up while the relay cannot be reached.
        remote.pairingTimeoutMs = 0;
        // The remote must still reach ended, with expired as the reason, rather than waiting on
        // the relay.
        for (int i = 0; i < 100 && !remote.getState().equals("ended"); i++) host.idle(100);
        assertEquals("expired", remote.getEndReason());
    }
}
