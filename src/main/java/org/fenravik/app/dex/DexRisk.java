/*
 * Gates new trades on signed operator control documents, one per mainnet network. start schedules
 * a network, and refreshNetworks fetches "<base><network>.json" from a fixed base and from
 * DexConfig.relayControlUrls on a single background thread. Each result is posted to the Handler,
 * and validate checks the signature, field shapes, validity window and sequence before storing the
 * payload in controlDocuments or recording a reason in rejections. checkTradeLimit combines the
 * stored document with a local file of started trades to apply per-trade and rolling 24-hour
 * limits. recordTrade appends to that file. stop ends all refreshing.
 */
package org.fenravik.app.dex;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DexRisk {
    private static final String CONTROL_ALLOWANCE = "fenravik-dex-control-v1";
    private static final String TRADE_FILE_SCHEMA = "fenravik-dex-started-trades-v1";
    private static final long WEEK_SECONDS = 7L * 24 * 60 * 60;
    private static final long DAY_SECONDS = 24L * 60 * 60;
    private static final long REFRESH_MILLIS = 10L * 60 * 1000;
    private static final int MAX_DOCUMENT_BYTES = 4096;
    /**
     * A non-negative integer of up to 78 digits with no leading zeros. "0" and "1500" match;
     * "007", "-1" and "1.5" do not.
     */
    public static final Pattern DECIMAL_PATTERN =
            Pattern.compile("\\A(?:0|[1-9][0-9]{0,77})\\z");
    /**
     * 128 lowercase hex digits, which is a 64-byte Ed25519 signature.
     */
    public static final Pattern SIGNATURE_PATTERN =
            Pattern.compile("\\A[0-9a-f]{128}\\z");
    public static final Pattern UUID_PATTERN = Pattern.compile(
            "\\A[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\z");
    // Largest integer a JSON number can hold exactly (2^53 - 1).
    public static final BigInteger MAX_SAFE_INTEGER = BigInteger.valueOf(9_007_199_254_740_991L);

    /**
     * This is null when the configured hex is not exactly 32 bytes, and in that case validate
     * rejects every document.
     */
    public final byte[] controlKey;
    public final File tradesFile;
    public final Handler handler;
    public final Runnable onChanged;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps each network to the last accepted payload, which replaces any earlier one.
     */
    public final Map controlDocuments = new HashMap();
    /**
     * Maps each network to its last rejection reason; accept clears it when a document is
     * accepted.
     */
    public final Map rejections = new HashMap();
    /**
     * Used as a set of the networks passed to start; the values are always TRUE.
     */
    public final Map scheduledNetworks = new HashMap();
    /**
     * Re-fetches every scheduled network every 10 minutes and reposts itself on the handler until
     * stop removes it.
     */
    public final Runnable refreshAll = new Runnable() {
        @Override public void run() {
            for (Object key : scheduledNetworks.keySet()) refreshNetworks((String) key);
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };
    public boolean stopped;

    public DexRisk(
            String hexPublicKey,
            File firstAcceptedTradesFile,
            Handler mainHandler,
            Runnable changed) {
        byte[] candidate = DexFiles.fromHex(hexPublicKey);
        controlKey = candidate == null || candidate.length != 32 ? null : candidate;
        tradesFile = firstAcceptedTradesFile;
        handler = mainHandler;
        onChanged = changed;
    }

    /**
     * A nowSeconds of zero or less means the current clock is used.
     */
    public boolean accept(byte[] bytes, String network, long nowSeconds) {
        String rejection = validate(bytes, network, nowSeconds <= 0
                ? System.currentTimeMillis() / 1000L : nowSeconds);
        if (rejection != null) {
            rejections.put(network, rejection);
            return false;
        }
        rejections.remove(network);
        return true;
    }

    public void start(String network) {
        // Regtest networks and networks already scheduled are ignored. Only the first network
        // posts refreshAll, because one posting covers every network in the set.
        if (!isMainnet(network) || scheduledNetworks.containsKey(network)) return;
        boolean first = scheduledNetworks.isEmpty();
        scheduledNetworks.put(network, Boolean.TRUE);
        refreshNetworks(network);
        if (first) handler.postDelayed(refreshAll, REFRESH_MILLIS);
    }

    /**
     * stopped turns refreshNetworks and onFetched into no-ops, so results still posted from
     * interrupted fetches are ignored.
     */
    public void stop() {
        stopped = true;
        handler.removeCallbacks(refreshAll);
        executor.shutdownNow();
    }

    /**
     * Returns null for regtest or when building the JSON fails. The reasons are checked in order:
     * no document, expired, paused.
     */
    public JSONObject status(String network) {
        if (!isMainnet(network)) return null;
        JSONObject document = (JSONObject) controlDocuments.get(network);
        long now = System.currentTimeMillis() / 1000L;
        try {
            if (document == null) {
                return new JSONObject()
                        .put("open", false)
                        .put("why", rejections.containsKey(network)
                                ? rejections.get(network) : "no control document yet");
            }
            if (document.optLong("expiresAt") <= now) {
                return new JSONObject().put("open", false).put("why", "control document expired");
            }
            if (!document.optBoolean("newTradesEnabled")) {
                return new JSONObject().put("open", false).put("why", "paused by the operator");
            }
            return new JSONObject()
                    .put("open", true)
                    .put("perTrade", document.optString("maxLtcAtomsPerTrade"))
                    .put("perDay", document.optString("maxLtcAtomsPerDay"))
                    .put("xmzPerTrade", document.optString("maxXmzAtomsPerTrade"))
                    .put("expiresAt", document.optLong("expiresAt"))
                    .put("sequence", document.optLong("sequence"));
        } catch (Exception ignored) {
            return null;
        }
    }

    public String checkTradeLimit(
            String network,
            String tradeId,
            BigInteger amount,
            BigInteger xmzAmount,
            long nowSeconds) {
        // An empty string means the trade is allowed; any other string is the message to show.
        long now = nowSeconds <= 0 ? System.currentTimeMillis() / 1000L : nowSeconds;
        if (tradeId == null || !UUID_PATTERN.matcher(tradeId).matches()) {
            return "Trade identifier is invalid.";
        }
        JSONObject records = loadTradesFile();
        if (records == null) return "The local trade-limit record is unreadable; new trades are paused.";
        JSONObject trades = records.optJSONObject("trades") == null
                ? new JSONObject() : records.optJSONObject("trades");
        // A trade already recorded passes again, so retrying the start of the same trade is not
        // blocked by its own entry.
        if (trades.has(tradeId)) return "";
        if (!isMainnet(network)) return "";
        JSONObject control = (JSONObject) controlDocuments.get(network);
        if (control == null) {
            String rejection = (String) rejections.get(network);
            return rejection == null ? "No valid operator control document; new trades are paused."
                    : "New trades are paused: " + rejection + ".";
        }
        if (control.optLong("expiresAt") <= now) {
            return "The operator control document expired; new trades are paused.";
        }
        if (!control.optBoolean("newTradesEnabled")) {
            return "New trades are paused by the operator.";
        }
        // Example: "sol-usdt-…" gives USDT with 6 decimals, "sol-…" gives SOL with 9, and "bnb-…"
        // gives BNB with 18. Any other network gives 18 decimals, shown as ETH unless the name
        // contains "-usdt-".
        String unit = network.contains("-usdt-")
                ? "USDT" : network.startsWith("bnb") ? "BNB"
                : network.startsWith("sol") ? "SOL" : "ETH";
        int decimals = network.startsWith("sol-usdt") ? 6 : network.startsWith("sol") ? 9 : 18;
        // validate required these fields to match DECIMAL_PATTERN, so parsing a stored document
        // does not fail.
        BigInteger perTradeLimit = new BigInteger(control.optString("maxLtcAtomsPerTrade"));
        if (amount.compareTo(perTradeLimit) > 0) {
            return "This order is above the per-trade limit of "
                    + DexFiles.formatUnits(control.optString("maxLtcAtomsPerTrade"), decimals)
                    + " " + unit + " while the DEX is opening. Post a smaller order.";
        }
        // XMZ amounts are formatted with 11 decimals.
        BigInteger perTradeXmzLimit = new BigInteger(control.optString("maxXmzAtomsPerTrade"));
        if (xmzAmount.compareTo(perTradeXmzLimit) > 0) {
            return "This order is above the per-trade limit of "
                    + DexFiles.formatUnits(control.optString("maxXmzAtomsPerTrade"), 11)
                    + " XMZ while the DEX is opening. Post a smaller order.";
        }
        // Sums trades on the same network or with no network recorded that started less than
        // DAY_SECONDS ago; entries with a non-decimal amount are skipped. Example: a limit of 10
        // with 7 recent allows an amount of 3, which totals exactly 10, but rejects 4, which
        // totals 11.
        BigInteger recentTotal = BigInteger.ZERO;
        Iterator<String> keys = trades.keys();
        while (keys.hasNext()) {
            JSONObject trade = trades.optJSONObject(keys.next());
            if (trade == null) continue;
            String tradeNetwork = trade.optString("network");
            if ((!tradeNetwork.isEmpty() && !tradeNetwork.equals(network))
                    || now - trade.optLong("startedAt") >= DAY_SECONDS
                    || !DECIMAL_PATTERN.matcher(trade.optString("ltcAtoms")).matches()) continue;
            recentTotal = recentTotal.add(new BigInteger(trade.optString("ltcAtoms")));
        }
        if (recentTotal.add(amount).compareTo(
                new BigInteger(control.optString("maxLtcAtomsPerDay"))) > 0) {
            return "This trade would exceed the 24-hour " + unit + " limit.";
        }
        return "";
    }

    /**
     * Returns true if the trade is already present. Entries older than a week are pruned, and the
     * whole file is then rewritten. An unreadable or wrong-schema file gives false.
     */
    public boolean recordTrade(String network, String tradeId, BigInteger amount, long nowSeconds) {
        long now = nowSeconds <= 0 ? System.currentTimeMillis() / 1000L : nowSeconds;
        if (tradeId == null || !UUID_PATTERN.matcher(tradeId).matches()) return false;
        JSONObject records = loadTradesFile();
        if (records == null) return false;
        try {
            JSONObject current = records.optJSONObject("trades") == null
                    ? new JSONObject() : records.optJSONObject("trades");
            if (current.has(tradeId)) return true;
            // Keep only trades from the last week.
            JSONObject next = new JSONObject();
            Iterator<String> keys = current.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject trade = current.optJSONObject(key);
                if (trade != null && now - trade.optLong("startedAt") <= WEEK_SECONDS) {
                    next.put(key, trade);
                }
            }
            next.put(tradeId, new JSONObject()
                    .put("ltcAtoms", amount.toString())
                    .put("startedAt", now)
                    .put("network", network));
            return DexFiles.writeText(
                    tradesFile,
                    new JSONObject()
                            .put("schema", TRADE_FILE_SCHEMA)
                            .put("trades", next)
                            .toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A missing file counts as no trades. A file that is unreadable, over 1 MiB or has the wrong
     * schema gives null, and that pauses new trades in checkTradeLimit.
     */
    public final JSONObject loadTradesFile() {
        if (!tradesFile.exists()) return new JSONObject();
        JSONObject document = DexFiles.readJson(tradesFile, 1024 * 1024);
        if (document == null || !TRADE_FILE_SCHEMA.equals(document.optString("schema"))) return null;
        return document;
    }

    /**
     * Makes one fetch per URL. Every result reaches onFetched, and the sequence check in validate
     * keeps a later-arriving older document from replacing a newer one.
     */
    public final void refreshNetworks(String network) {
        if (stopped) return;
        List urls = new ArrayList();
        urls.add("https://control.example/dex/control/");
        Collections.addAll(urls, DexConfig.relayControlUrls);
        for (Object urlObject : urls) fetchAsync((String) urlObject, network);
    }

    public final void fetchAsync(String baseUrl, String network) {
        executor.execute(() -> fetchControl(baseUrl, network));
    }

    /**
     * Redirects and caching are off and both timeouts are 15 s. Reading stops once more than 4096
     * bytes have arrived. An oversized body, a non-200 response or any exception leaves document
     * null. The result is always posted back to the handler thread.
     */
    public final void fetchControl(String baseUrl, String network) {
        byte[] document = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    baseUrl + network + ".json").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = input.read(buffer)) >= 0 && output.size() <= MAX_DOCUMENT_BYTES) {
                        output.write(buffer, 0, count);
                    }
                }
                if (output.size() <= MAX_DOCUMENT_BYTES) document = output.toByteArray();
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        byte[] fetched = document;
        handler.post(() -> onFetched(fetched, network));
    }

    public final void onFetched(byte[] document, String network) {
        if (stopped) return;
        if (document == null) {
            // A failed fetch records a reason only when no document is held, so an unreachable
            // source neither clears a valid document nor overwrites its state.
            if (!controlDocuments.containsKey(network)) {
                rejections.put(network, "control document unreachable");
            }
        } else {
            accept(document, network, 0);
        }
        onChanged.run();
    }

    /**
     * Returns null after storing the payload, or the reason for rejecting it. The wrapper must
     * have exactly two keys: a string "payload" and a hex "signature".
     */
    public final String validate(byte[] document, String network, long now) {
        if (controlKey == null) return "no control key configured";
        JSONObject wrapper;
        JSONObject payload;
        try {
            if (document.length > MAX_DOCUMENT_BYTES) return "malformed control document";
            wrapper = new JSONObject(new String(document, "UTF-8"));
            if (wrapper.length() != 2 || !(wrapper.opt("payload") instanceof String)) {
                return "malformed control document";
            }
            String payloadText = wrapper.getString("payload");
            String signature = wrapper.optString("signature");
            if (!SIGNATURE_PATTERN.matcher(signature).matches()) return "malformed control document";
            // Signed message: schema tag, a zero byte, then the payload text.
            byte[] allowance = CONTROL_ALLOWANCE.getBytes("UTF-8");
            byte[] payloadBytes = payloadText.getBytes("UTF-8");
            // A new array is zero-filled, so leaving index allowance.length unwritten supplies the
            // zero separator.
            byte[] signed = new byte[allowance.length + 1 + payloadBytes.length];
            System.arraycopy(allowance, 0, signed, 0, allowance.length);
            System.arraycopy(payloadBytes, 0, signed, allowance.length + 1, payloadBytes.length);
            if (!DexNative.verifySignature(DexFiles.fromHex(signature), signed, controlKey)) {
                return "control signature invalid";
            }
            payload = new JSONObject(payloadText);
        } catch (Exception ignored) {
            return "malformed control document";
        }
        BigInteger sequence = readUint(payload, "sequence");
        BigInteger issuedAt = readUint(payload, "issuedAt");
        BigInteger expiresAt = readUint(payload, "expiresAt");
        // Nine keys: schema, network, newTradesEnabled, sequence, issuedAt, expiresAt and the
        // three limits. No extra keys are allowed.
        if (payload.length() != 9
                || !CONTROL_ALLOWANCE.equals(payload.optString("schema"))
                || !(payload.opt("newTradesEnabled") instanceof Boolean)
                || sequence == null || issuedAt == null || expiresAt == null
                || !hasDecimal(payload, "maxLtcAtomsPerTrade")
                || !hasDecimal(payload, "maxXmzAtomsPerTrade")
                || !hasDecimal(payload, "maxLtcAtomsPerDay")) {
            return "malformed control payload";
        }
        if (!network.equals(payload.optString("network"))) return "control document is for another network";
        long issued = issuedAt.longValue();
        long expires = expiresAt.longValue();
        // The window must be positive and at most 30 days (2,592,000 s), and issuedAt may be at
        // most 300 s in the future. For example, issued 1000 with expires 2593001 is rejected.
        if (expires <= issued || expires - issued > 30L * 24 * 60 * 60
                || issued > now + 5L * 60) {
            return "control document validity window rejected";
        }
        if (expires <= now) return "control document expired";
        JSONObject current = (JSONObject) controlDocuments.get(network);
        // A lower sequence is refused, but an equal one replaces the stored payload.
        if (current != null && sequence.longValue() < current.optLong("sequence")) {
            return "older control document ignored";
        }
        controlDocuments.put(network, payload);
        return null;
    }

    public static boolean hasDecimal(JSONObject payload, String key) {
        return payload.opt(key) instanceof String
                && DECIMAL_PATTERN.matcher(payload.optString(key)).matches();
    }

    public static boolean isMainnet(String network) {
        // Every network not ending in "-regtest" is treated as mainnet.
        return !network.endsWith("-regtest");
    }

    /**
     * Only Integer or Long values between 0 and 2^53 - 1 pass. A double such as 1.5, a string such
     * as "5", or a negative number gives null.
     */
    public static BigInteger readUint(JSONObject payload, String key) {
        Object value = payload.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) return null;
        BigInteger number = BigInteger.valueOf(((Number) value).longValue());
        return number.signum() >= 0 && number.compareTo(MAX_SAFE_INTEGER) <= 0 ? number : null;
    }
}
