// Stand-in for the swap helper program (libmonzero_dex_helper.so), a whole engine that is not
// rebuilt here. It reads one fenravik-xmz-evm-helper-request-v1 request from stdin and answers
// fenravik-xmz-evm-helper-response-v1 on stdout, computed from the request, the trade dir, the
// wallet service (through its JSON-RPC), the relay stand-in's listings and the chain stand-in.
// Addresses come from SHA-256 of the wallet seed, not from real key derivation; a trade walks the
// stages DexText names, one per tick once approved. Nothing is signed or locked on any chain.
package org.fenravik.app.dex;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelperStandIn {
    static final List<String> OWNER_STAGES = Arrays.asList("Start", "LockSent", "Locked", "Sweeping", "Done(Swapped)");
    static final List<String> CLAIMER_STAGES = Arrays.asList("Start", "WaitingForEvmLock", "XmzLockSent", "XmzLocked",
            "ClaimSent", "Done(Swapped)");

    public static void main(String[] args) throws Exception {
        JSONObject request = new JSONObject(new String(System.in.readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer;
        try {
            answer = answer(request);
        } catch (Exception e) {
            answer = new JSONObject().put("ok", false).put("error", String.valueOf(e.getMessage()));
        }
        answer.put("schema", "fenravik-xmz-evm-helper-response-v1");
        System.out.print(answer);
        System.out.flush();
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    static JSONObject answer(JSONObject request) throws Exception {
        if (!"fenravik-xmz-evm-helper-request-v1".equals(request.optString("schema"))) {
            return new JSONObject().put("ok", false).put("error", "unknown request schema");
        }
        String command = request.optString("command");
        File tradeDir = new File(request.optString("tradeDir"));
        JSONObject tick = request.optJSONObject("tick");
        String seed = tick == null ? null : tick.optString("walletSeedHex", null);
        switch (command) {
            case "accounts":
                return ok().put("evm", evmAccount(seed)).put("sol", solAccount(seed, "sol"))
                        .put("solUsdt", solAccount(seed, "sol-usdt"));
            case "xmzWallet":
                return wallet(request.getJSONObject("xmzWallet"));
            case "listings":
                return ok().put("listings", listings(request.getJSONArray("relays"), request.getString("pair")));
            case "take":
                return take(tradeDir, request);
            case "serve": case "report": case "post":
                return ok();
            case "cancel":
                return ok().put("cancelled", true);
            case "withdraw": {
                String tx = chain(tick.getString("evmRpc"), "stub_transfer", new JSONArray()
                        .put(evmAccount(seed)).put(request.getString("payoutAddress"))).optString("result");
                JSONObject sent = chain(tick.getString("evmRpc"), "stub_lastTransfer", new JSONArray()).optJSONObject("result");
                return ok().put("withdrawn", new JSONObject().put("to", request.getString("payoutAddress"))
                        .put("tx", tx).put("amountWei", sent == null ? "0" : sent.optString("amountWei")));
            }
            case "status":
                return snapshot(tradeDir);
            case "approve": {
                JSONObject journal = journal(tradeDir);
                if (!journal.getString("commitment").equals(request.optString("commitment"))) {
                    return new JSONObject().put("ok", false).put("error", "the commitment does not match");
                }
                journal.put("approved", true);
                save(tradeDir, journal);
                return snapshot(tradeDir);
            }
            case "tick": {
                JSONObject journal = journal(tradeDir);
                List<String> stages = "owner".equals(journal.getString("role")) ? OWNER_STAGES : CLAIMER_STAGES;
                int at = stages.indexOf(journal.getString("stage"));
                if (journal.getBoolean("approved") && at + 1 < stages.size()) {
                    journal.put("stage", stages.get(at + 1)).put("done", at + 2 == stages.size());
                    save(tradeDir, journal);
                }
                JSONObject snapshot = snapshot(tradeDir);
                return snapshot.put("awaitingApproval", !journal.getBoolean("approved"));
            }
            default:
                if (command.startsWith("direct")) return ok().put("listings", new JSONArray());
                return new JSONObject().put("ok", false).put("error", "unknown command " + command);
        }
    }

    static JSONObject take(File tradeDir, JSONObject request) throws Exception {
        JSONObject signed = request.getJSONObject("listing");
        JSONObject listing = signed.getJSONObject("listing");
        BigInteger xmz = new BigInteger(request.optString("xmzAtoms", listing.get("xmz").toString()));
        BigInteger whole = new BigInteger(listing.get("xmz").toString());
        BigInteger value = new BigInteger(listing.getString("value").substring(2), 16);
        // A part pays its share of the value; the maker agrees at once.
        if (!xmz.equals(whole)) value = value.multiply(xmz).divide(whole);
        tradeDir.mkdirs();
        JSONObject take = new JSONObject().put("listing", signed);
        if (request.has("xmzAtoms")) take.put("xmzAtoms", request.getString("xmzAtoms"));
        write(new File(tradeDir, "take.json"), take.toString());
        String tradeId = "0x" + hex(sha256(listing.getString("id") + tradeDir.getPath()));
        JSONObject offer = new JSONObject().put("tradeId", tradeId).put("chainId", listing.getLong("chainId"))
                .put("asset", "0x0000000000000000000000000000000000000000").put("value", value.toString())
                .put("xmzAmount", xmz.toString()).put("privateCoin", listing.getString("pair").endsWith("/XMR") ? "XMR" : "XMZ");
        JSONObject journal = new JSONObject()
                .put("role", "sell-xmz".equals(listing.getString("side")) ? "owner" : "claimer")
                .put("stage", "Start").put("done", false).put("approved", false)
                .put("commitment", "0x" + hex(sha256("commitment" + tradeId))).put("offer", offer)
                .put("evmTxs", new JSONObject());
        save(tradeDir, journal);
        return ok().put("agreed", true);
    }

    static JSONObject journal(File tradeDir) throws Exception {
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(tradeDir, "journal.json").toPath()),
                StandardCharsets.UTF_8));
    }

    static void save(File tradeDir, JSONObject journal) throws Exception {
        write(new File(tradeDir, "journal.json"), journal.toString());
    }

    static JSONObject snapshot(File tradeDir) throws Exception {
        return new JSONObject(journal(tradeDir).toString()).put("ok", true);
    }

    static JSONArray listings(JSONArray relays, String pair) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < relays.length(); i++) {
            JSONObject page = new JSONObject(http(relays.getString(i) + "/v1/listings?pair="
                    + URLEncoder.encode(pair, "UTF-8"), null));
            JSONArray items = page.getJSONArray("listings");
            for (int j = 0; j < items.length(); j++) {
                found.put(new JSONObject().put("signed", items.get(j)).put("relays", new JSONArray().put(relays.getString(i))));
            }
        }
        return found;
    }

    static JSONObject wallet(JSONObject w) throws Exception {
        JSONObject endpoint = w.getJSONObject("wallet");
        int port = new URL(endpoint.getString("url")).getPort();
        File login = new File(endpoint.getString("loginFile"));
        String action = w.getString("action");
        if (action.equals("open")) {
            String password = new String(java.nio.file.Files.readAllBytes(new File(w.getString("passwordFile")).toPath()),
                    StandardCharsets.UTF_8).trim();
            if (DexRpc.callRpc(port, login, "open_wallet", new JSONObject().put("filename", w.getString("name"))
                    .put("password", password), 30000) == null) {
                return new JSONObject().put("ok", false).put("error", "the wallet could not be opened");
            }
        } else if (action.equals("send")) {
            JSONObject sent = DexRpc.callRpc(port, login, w.has("atoms") ? "transfer" : "sweep_all",
                    new JSONObject().put("address", w.getString("to")).put("amount", w.optString("atoms")), 30000);
            if (sent == null) return new JSONObject().put("ok", false).put("error", "the wallet could not send");
        }
        JSONObject address = DexRpc.callRpc(port, login, "get_address", new JSONObject(), 30000);
        JSONObject balance = DexRpc.callRpc(port, login, "get_balance", new JSONObject(), 30000);
        JSONObject height = DexRpc.callRpc(port, login, "get_height", new JSONObject(), 30000);
        if (address == null || balance == null || height == null) {
            return new JSONObject().put("ok", false).put("error", "the wallet service did not answer");
        }
        return ok().put("address", address.getString("address")).put("balanceAtoms", balance.get("balance").toString())
                .put("unlockedAtoms", balance.get("unlocked_balance").toString()).put("height", height.getLong("height"));
    }

    static JSONObject chain(String rpc, String method, JSONArray params) throws Exception {
        return new JSONObject(http(rpc, new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method)
                .put("params", params).toString()));
    }

    static String http(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The trading account on the EVM chains: 0x and the first 20 bytes of SHA-256("evm" + seed). */
    public static String evmAccount(String seedHex) throws Exception {
        return "0x" + hex(sha256("evm" + seedHex)).substring(0, 40);
    }

    static String solAccount(String seedHex, String tag) throws Exception {
        return base58(sha256(tag + seedHex));
    }

    static String base58(byte[] bytes) {
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder out = new StringBuilder();
        for (BigInteger n = new BigInteger(1, bytes); n.signum() > 0; n = n.divide(BigInteger.valueOf(58))) {
            out.insert(0, alphabet.charAt(n.mod(BigInteger.valueOf(58)).intValue()));
        }
        return out.toString();
    }

    static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes) {
        return DexFiles.toHex(bytes);
    }

    static void write(File file, String text) throws Exception {
        if (!DexFiles.writeText(file, text)) throw new IllegalStateException("cannot write " + file);
    }
}
