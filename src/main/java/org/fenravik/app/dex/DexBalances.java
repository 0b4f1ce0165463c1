/*
 * Reads on-chain balances for the supported coins by sending JSON-RPC requests over HTTP and
 * turning the answers into BigInteger amounts as the node reports them. fetchBalance picks the
 * request shape by coin label and the matching address argument. postJsonRpc handles the transport
 * and the size-limited read. parseHexBalance decodes the hex quantities returned by the EVM-style
 * calls. Any failure, malformed address or unknown coin yields null rather than an exception, so
 * callers must treat null as "unknown", which is distinct from a zero balance.
 */
package org.fenravik.app.dex;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DexBalances {
    /**
     * Sends one JSON-RPC 2.0 request with a fixed id of 1 and returns the whole parsed response
     * object, including any "error" member; callers pick "result" out themselves. A non-200 status
     * or a body over the size cap throws IllegalStateException.
     */
    public static JSONObject postJsonRpc(String url, String method, JSONArray params) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read timeouts of 10 s and 15 s keep a stalled node from holding the
            // calling thread indefinitely.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method)
                    .put("params", params).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // The status is checked before any body is read, so error pages are never parsed as
            // JSON.
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("http " + connection.getResponseCode());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                    // Checked after each chunk is written, so up to 262144 bytes are accepted; the
                    // chunk that crosses the cap is buffered and then rejected.
                    if (buffer.size() > 256 * 1024) {
                        throw new IllegalStateException("answer too large");
                    }
                }
            }
            // Decoding the whole buffer at once keeps multi-byte UTF-8 characters that straddle
            // chunk boundaries intact.
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null for null or anything not starting with lowercase "0x", including the empty
     * string optString gives for a missing result. "0x" alone is zero and "0x1a" is 26. Non-hex
     * digits throw NumberFormatException, which fetchBalance turns into null.
     */
    public static BigInteger parseHexBalance(String hex) {
        if (hex == null || !hex.startsWith("0x")) {
            return null;
        }
        String digits = hex.substring(2);
        return digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits, 16);
    }

    /**
     * xmz is used for the EVM coins, sol for native SOL and usdt for the Solana token account; rpc
     * must point at the chain of the chosen coin. A null coin makes the string switch throw, which
     * the catch below maps to null.
     */
    public static BigInteger fetchBalance(String coin, String rpc, String xmz, String sol, String usdt) {
        try {
            switch (coin) {
                case "ETH":
                case "BNB":
                    if (!DexConfig.isEthAddress(xmz)) {
                        return null;
                    }
                    return parseHexBalance(postJsonRpc(rpc, "eth_getBalance",
                            new JSONArray().put(xmz).put("latest")).optString("result"));
                case "USDT-BSC":
                    if (!DexConfig.isEthAddress(xmz)) {
                        return null;
                    }
                    // The fixed prefix ends in 24 zero digits that pad the 40 lowercased hex
                    // digits of the address out to a full 64-digit argument word.
                    String call = "0x70a08231000000000000000000000000" + xmz.substring(2).toLowerCase();
                    return parseHexBalance(postJsonRpc(rpc, "eth_call", new JSONArray()
                            .put(new JSONObject().put("to", "0x55d398326f99059fF775485246999027B3197955")
                                    .put("data", call))
                            .put("latest")).optString("result"));
                case "SOL":
                    if (!DexConfig.isSolanaAddress(sol)) {
                        return null;
                    }
                    JSONObject result = postJsonRpc(rpc, "getBalance", new JSONArray().put(sol)
                            .put(new JSONObject().put("commitment", "confirmed"))).optJSONObject("result");
                    if (result == null) {
                        return null;
                    }
                    // A response without "value" gives optLong's default of 0, so it reads as a
                    // zero balance.
                    return BigInteger.valueOf(result.optLong("value"));
                case "USDT":
                    if (!DexConfig.isSolanaAddress(usdt)) {
                        return null;
                    }
                    JSONObject account = postJsonRpc(rpc, "getAccountInfo", new JSONArray().put(usdt)
                            .put(new JSONObject().put("encoding", "base64").put("commitment", "confirmed")))
                            .optJSONObject("result");
                    if (account == null) {
                        return null;
                    }
                    // A JSON null value means the account does not exist on chain, which is
                    // reported as zero rather than unknown.
                    if (account.isNull("value")) {
                        return BigInteger.ZERO;
                    }
                    // The first element of the data array holds the base64 text; flag 0 is
                    // Base64.DEFAULT. A missing value or data member throws here and ends in null.
                    byte[] data = Base64.decode(account.optJSONObject("value").optJSONArray("data").optString(0), 0);
                    // Bytes 64 through 71 must exist to read the amount.
                    if (data.length < 72) {
                        return null;
                    }
                    // Token amount: little-endian 64-bit value at offset 64 of the account data
                    long amount = 0;
                    // Walks from the most significant byte down, e.g. bytes 64..71 = 10 27 00 00
                    // 00 00 00 00 (hex) build 0x2710 = 10000.
                    for (int i = 7; i >= 0; i--) {
                        amount = amount << 8 | (data[64 + i] & 0xFF);
                    }
                    // A top bit of one reads as a negative long, and that case is clamped to zero
                    // instead of being treated as unsigned.
                    return BigInteger.valueOf(amount).max(BigInteger.ZERO);
                default:
                    return null;
            }
        } catch (Exception e) {
            // Covers I/O, JSON, status, size and number-format failures alike.
            return null;
        }
    }
}
