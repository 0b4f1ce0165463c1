// Stand-in for the wallet RPC programs (libmonzero_wallet_rpc.so, libmonero_wallet_rpc.so), whole
// wallets that are not rebuilt here. It takes the arguments DexWalletRpc passes, listens on
// 127.0.0.1 at --rpc-bind-port, writes the NAME.PORT.login cookie into its working folder and
// answers JSON-RPC behind HTTP Digest auth. A wallet is a JSON file wallets/NAME.keys holding its
// password, an address made from SHA-256 of the seed words, and a balance; it sees no chain.
package org.fenravik.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class WalletRpcStandIn {
    private final File walletDir;
    private final String realm;
    private final String user;
    private final String password;
    private final boolean monero;
    private JSONObject open;
    private File openFile;

    WalletRpcStandIn(File walletDir, String realm, String user, String password, boolean monero) {
        this.walletDir = walletDir;
        this.realm = realm;
        this.user = user;
        this.password = password;
        this.monero = monero;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length && !args[i + 1].startsWith("--")) options.put(args[i], args[++i]);
            else options.put(args[i], "");
        }
        boolean monero = options.containsKey("--stagenet") || System.getProperty("wallet.name", "").startsWith("monero");
        String name = monero ? "monero-wallet-rpc" : "fenravik-wallet-rpc";
        int port = Integer.parseInt(options.get("--rpc-bind-port"));
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        WalletRpcStandIn wallet = new WalletRpcStandIn(new File(options.get("--wallet-dir")), name, name,
                new BigInteger(1, secret).toString(16), monero);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.createContext("/json_rpc", wallet::serve);
        server.start();
        // Ends with the app's process, as the service would with the phone's.
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        Files.writeString(new File(name + "." + port + ".login").toPath(), wallet.user + ":" + wallet.password);
    }

    private synchronized void serve(HttpExchange exchange) throws java.io.IOException {
        try {
            serveJson(exchange);
        } catch (org.json.JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    private void serveJson(HttpExchange exchange) throws java.io.IOException, org.json.JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !authorized(auth)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest qop=\"auth\",algorithm=MD5,realm=\""
                    + realm + "\",nonce=\"" + Long.toHexString(System.nanoTime()) + "\",stale=false");
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            JSONObject call = new JSONObject(new String(body, StandardCharsets.UTF_8));
            reply.put("jsonrpc", "2.0").put("id", call.opt("id"));
            JSONObject result = call(call.getString("method"), call.optJSONObject("params"));
            if (result == null) reply.put("error", new JSONObject().put("code", -1).put("message", "refused"));
            else reply.put("result", result);
        } catch (Exception e) {
            reply.put("error", new JSONObject().put("code", -32700).put("message", String.valueOf(e.getMessage())));
        }
        send(exchange, 200, reply.toString());
    }

    private JSONObject call(String method, JSONObject params) throws Exception {
        switch (method) {
            case "restore_deterministic_wallet": {
                File keys = new File(walletDir, params.getString("filename") + ".keys");
                String prefix = monero ? "5" : "Z";
                String address = prefix + hash("address" + params.getString("seed"), 94);
                Files.writeString(keys.toPath(), new JSONObject().put("password", params.getString("password"))
                        .put("address", address).put("balance", "0").toString());
                return new JSONObject().put("address", address);
            }
            case "open_wallet": {
                File keys = new File(walletDir, params.getString("filename") + ".keys");
                JSONObject stored = new JSONObject(Files.readString(keys.toPath()));
                if (!stored.getString("password").equals(params.getString("password"))) return null;
                open = stored;
                openFile = keys;
                return new JSONObject();
            }
            case "get_address":
                return open == null ? null : new JSONObject().put("address", open.getString("address"));
            case "get_balance":
                // Here unlocked_balance always equals balance, unlike monero-wallet-rpc, where it
                // leaves out outputs that are still locked.
                return open == null ? null : new JSONObject().put("balance", new BigInteger(open.getString("balance")))
                        .put("unlocked_balance", new BigInteger(open.getString("balance")));
            case "get_height":
                // The height is fixed at 1000, unlike monero-wallet-rpc, which reports the height
                // its wallet has synced to.
                return new JSONObject().put("height", 1000);
            case "stub_credit": // the README's way to give the wallet coin to send
                if (open == null) return null;
                open.put("balance", new BigInteger(open.getString("balance")).add(new BigInteger(params.getString("amount"))).toString());
                Files.writeString(openFile.toPath(), open.toString());
                return new JSONObject().put("balance", open.getString("balance"));
            case "transfer":
            case "sweep_all": {
                if (open == null) return null;
                BigInteger have = new BigInteger(open.getString("balance"));
                // This reads a top-level amount, ignores any destination address and charges no
                // fee, unlike monero-wallet-rpc, whose transfer takes a destinations list and also
                // takes a network fee from the balance.
                BigInteger amount = method.equals("transfer") ? new BigInteger(params.getString("amount")) : have;
                if (amount.signum() <= 0 || amount.compareTo(have) > 0) return null;
                open.put("balance", have.subtract(amount).toString());
                Files.writeString(openFile.toPath(), open.toString());
                return new JSONObject().put("tx_hash", hash("tx" + System.nanoTime(), 64));
            }
            default:
                // An unknown method comes back as code -1 "refused" here, unlike
                // monero-wallet-rpc, which answers with -32601.
                return null;
        }
    }

    private boolean authorized(String header) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("([a-z]+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(6));
        while (m.find()) fields.put(m.group(1), m.group(3) == null ? m.group(4) : m.group(3));
        try {
            String a1 = md5(user + ":" + realm + ":" + password);
            String a2 = md5("POST:" + fields.get("uri"));
            String expected = md5(a1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce")
                    + ":auth:" + a2);
            return user.equals(fields.get("username")) && expected.equals(fields.get("response"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))));
    }

    private static String hash(String text, int length) throws Exception {
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder out = new StringBuilder();
        for (int round = 0; out.length() < length; round++) {
            for (byte b : MessageDigest.getInstance("SHA-256").digest((round + text).getBytes(StandardCharsets.UTF_8))) {
                if (out.length() < length) out.append(alphabet.charAt((b & 0xff) % 58));
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
