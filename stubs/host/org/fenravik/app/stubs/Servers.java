// Stand-ins for the servers the app and the helper talk to, bound to 127.0.0.1 only:
//  - the relay: /v1/mail keeps sealed mail per address (POST) and hands out mail newer than a time
//    (GET), as DexRemote uses it; /v1/listings keeps signed listings per pair, posted by whoever
//    plays a maker, and hands them to the helper stand-in.
//  - the chain: the JSON-RPC calls DexBalances makes, answered from balances it keeps, starting at
//    zero; stub_credit [address, amount] credits an address, stub_transfer [from, to] moves all of
//    from's balance (the helper stand-in's withdraw), stub_lastTransfer tells what moved last.
package org.fenravik.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servers {
    public final HttpServer relay;
    public final HttpServer chain;
    private final Map<String, JSONArray> mail = new HashMap<>();
    private final Map<String, JSONArray> listings = new HashMap<>();
    private final Map<String, BigInteger> balances = new HashMap<>();
    private JSONObject lastTransfer = new JSONObject();
    private long lastMailAt;

    public Servers(int relayPort, int chainPort) throws IOException {
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), relayPort), 16);
        relay.createContext("/v1/mail", this::mail);
        relay.createContext("/v1/listings", this::listings);
        relay.start();
        chain = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), chainPort), 16);
        chain.createContext("/", this::chain);
        chain.start();
    }

    public String relayUrl() {
        return "http://127.0.0.1:" + relay.getAddress().getPort();
    }

    public String chainUrl() {
        return "http://127.0.0.1:" + chain.getAddress().getPort();
    }

    public void stop() {
        relay.stop(0);
        chain.stop(0);
    }

    /** Posts a signed listing as a maker would. */
    public synchronized void postListing(JSONObject signed) throws Exception {
        listings.computeIfAbsent(signed.getJSONObject("listing").getString("pair"), k -> new JSONArray()).put(signed);
    }

    public synchronized void credit(String address, BigInteger amount) {
        balances.merge(address.toLowerCase(), amount, BigInteger::add);
    }

    public synchronized BigInteger balance(String address) {
        return balances.getOrDefault(address.toLowerCase(), BigInteger.ZERO);
    }

    /** Posts mail as the page would; it gets the next time stamp. */
    public synchronized void postMail(String to, String sealedHex) throws Exception {
        mail.computeIfAbsent(to, k -> new JSONArray()).put(new JSONObject().put("at", ++lastMailAt).put("sealed", sealedHex));
    }

    /** The mail kept for an address, oldest first. */
    public synchronized JSONArray mailFor(String to) {
        return mail.getOrDefault(to, new JSONArray());
    }

    private synchronized void mail(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                postMail(body.getString("to"), body.getString("sealed"));
                send(exchange, 200, new JSONObject().put("kept", true));
                return;
            }
            Map<String, String> query = query(exchange);
            long since = Long.parseLong(query.getOrDefault("since", "0"));
            JSONArray newer = new JSONArray();
            JSONArray kept = mailFor(query.get("to"));
            for (int i = 0; i < kept.length(); i++) {
                if (kept.getJSONObject(i).getLong("at") > since) newer.put(kept.get(i));
            }
            send(exchange, 200, new JSONObject().put("mail", newer));
        } catch (Exception e) {
            send(exchange, 400, new JSONObject());
        }
    }

    private synchronized void listings(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                postListing(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(exchange, 200, new JSONObject().put("kept", true));
                return;
            }
            send(exchange, 200, new JSONObject().put("listings",
                    listings.getOrDefault(query(exchange).get("pair"), new JSONArray())));
        } catch (Exception e) {
            send(exchange, 400, new JSONObject());
        }
    }

    private synchronized void chain(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray params = call.optJSONArray("params");
            reply.put("jsonrpc", "2.0").put("id", call.opt("id"));
            switch (call.getString("method")) {
                case "eth_getBalance":
                    // Only params[0] is read, and a block tag such as latest is ignored, so every
                    // query sees the current balance, where an Ethereum node answers for the block
                    // named.
                    reply.put("result", "0x" + balance(params.getString(0)).toString(16));
                    break;
                case "eth_call": // token balances: none are kept
                    reply.put("result", "0x0");
                    break;
                case "getBalance":
                    // Solana's RPC also puts a context object holding the slot beside value, but
                    // here only value is sent.
                    reply.put("result", new JSONObject().put("value", balance(params.getString(0)).longValue()));
                    break;
                case "getAccountInfo":
                    // Every account reads as missing, which is how Solana answers for an account
                    // that does not exist.
                    reply.put("result", new JSONObject().put("value", JSONObject.NULL));
                    break;
                case "stub_credit":
                    credit(params.getString(0), new BigInteger(params.getString(1)));
                    reply.put("result", balance(params.getString(0)).toString());
                    break;
                case "stub_transfer": {
                    BigInteger amount = balance(params.getString(0));
                    balances.remove(params.getString(0).toLowerCase());
                    credit(params.getString(1), amount);
                    String tx = "0x" + String.format("%064x", System.nanoTime());
                    lastTransfer = new JSONObject().put("tx", tx).put("amountWei", amount.toString());
                    reply.put("result", tx);
                    break;
                }
                case "stub_lastTransfer":
                    reply.put("result", lastTransfer);
                    break;
                default:
                    reply.put("error", new JSONObject().put("code", -32601).put("message", "method not found"));
            }
        } catch (Exception e) {
            // Any failure, from unparsable JSON to a missing params array, gets status 200 with an
            // empty object, where JSON-RPC 2.0 answers with an error object such as -32700 or
            // -32600.
            reply = new JSONObject();
        }
        send(exchange, 200, reply);
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
