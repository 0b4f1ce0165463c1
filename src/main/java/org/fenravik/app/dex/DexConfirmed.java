package org.fenravik.app.dex;

import java.io.File;
import java.math.BigInteger;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Locally recorded swaps, kept as one JSON file tagged with a schema string.
 */
final class DexConfirmed {
    public static File confirmedSwapsFile(File root) {
        return new File(root, "confirmed-swaps.json");
    }

    /** Returns the most recent locally recorded swap for the listing, or null. */
    public static synchronized JSONObject findSwap(File root, String listing) {
        // Scans from the end so the newest record of a listing wins. The match ignores case.
        if (listing == null || listing.isEmpty()) return null;
        JSONArray swaps = loadSwaps(root);
        for (int i = swaps.length() - 1; i >= 0; i--) {
            JSONObject swap = swaps.optJSONObject(i);
            if (swap != null && listing.equalsIgnoreCase(swap.optString("listing"))) return swap;
        }
        return null;
    }

    /**
     * 30 minutes.
     */
    static final long FUNDING_MAX_AGE_MS = 1_800_000L;

    /** Checks a recorded swap against a trade: same base, side matching the role, same market,
     *  recorded within the last 30 minutes, the same XMZ amount, and a coin amount at or below the
     *  record for the owner, at or above it for the claimer. */
    public static boolean matchesConfirmedSwap(JSONObject record, String base, String role, long marketId,
            BigInteger xmzAtoms, BigInteger coinAtoms, long nowMillis, boolean autoApprove,
            String refusal) {
        // A record without base counts as XMZ, because recordSwap writes base only for XMR. Auto
        // approval must be on, and the refusal must be non-null and empty.
        if (record == null || !record.optString("base", "XMZ").equals(base) || !autoApprove
                || refusal == null || !refusal.isEmpty() || xmzAtoms == null || coinAtoms == null) {
            return false;
        }
        boolean owner = "owner".equals(role);
        if (!owner && !"claimer".equals(role)) return false;
        if (!(owner ? "buy" : "sell").equals(record.optString("side"))) return false;
        // Market id 0 never matches, even when the record also holds 0.
        if (record.optLong("market") != marketId || marketId == 0L) return false;
        long at = record.optLong("at");
        // A record stamped after nowMillis is rejected, and so is one older than 30 minutes.
        if (at <= 0L || nowMillis < at || nowMillis - at > FUNDING_MAX_AGE_MS) return false;
        final BigInteger recordXmz, recordCoin;
        try {
            // Amounts are stored as decimal strings. A missing or malformed amount rejects the
            // record.
            recordXmz = new BigInteger(record.optString("xmzAtoms"));
            recordCoin = new BigInteger(record.optString("coin"));
        } catch (Exception e) {
            return false;
        }
        if (recordXmz.signum() <= 0 || recordCoin.signum() <= 0 || !recordXmz.equals(xmzAtoms)) return false;
        return owner ? coinAtoms.compareTo(recordCoin) <= 0 : coinAtoms.compareTo(recordCoin) >= 0;
    }

    public static JSONArray loadSwaps(File root) {
        JSONObject document = DexFiles.readJson(confirmedSwapsFile(root), 65536);
        // A missing file or one with another schema tag reads as an empty list.
        JSONArray swaps = document == null || !"swapnode-app-dex-confirmed-v1".equals(document.optString("schema"))
                ? null : document.optJSONArray("swaps");
        return swaps != null ? swaps : new JSONArray();
    }

    /** Records a swap, keeping at most the last 40 entries that are still fresh and replacing any
     *  earlier record of the same listing. */
    public static synchronized boolean recordSwap(File root, String listing, String side, long marketId,
            long xmzAtoms, BigInteger coinAtoms, long at, String base) {
        // findSwap, recordSwap and removeSwap share the class lock, so their load, filter and save
        // sequences do not interleave and lose entries.
        if (!"XMZ".equals(base) && !"XMR".equals(base)) return false;
        // The listing must be 0x plus 64 hex digits, and both amounts must be positive.
        if (listing == null || !listing.matches("0x[0-9a-fA-F]{64}") || xmzAtoms <= 0L
                || coinAtoms == null || coinAtoms.signum() <= 0) return false;
        try {
            JSONArray old = loadSwaps(root), kept = new JSONArray();
            // Only the last 40 old entries are considered, so the file holds at most 41 once the
            // new one is added. Entries more than 30 minutes older than at are dropped.
            for (int i = Math.max(0, old.length() - 40); i < old.length(); i++) {
                JSONObject swap = old.optJSONObject(i);
                if (swap != null && at - swap.optLong("at") <= FUNDING_MAX_AGE_MS
                        && !listing.equalsIgnoreCase(swap.optString("listing"))) kept.put(swap);
            }
            // The listing is stored in lowercase, the side as given.
            JSONObject record = new JSONObject()
                    .put("listing", listing.toLowerCase(Locale.ROOT)).put("side", side)
                    .put("market", marketId).put("xmzAtoms", String.valueOf(xmzAtoms))
                    .put("coin", coinAtoms.toString()).put("at", at);
            if ("XMR".equals(base)) record.put("base", "XMR");
            kept.put(record);
            return saveSwaps(root, kept);
        } catch (Exception e) {
            return false;
        }
    }

    /** Removes every record of the listing. */
    public static synchronized void removeSwap(File root, String listing) {
        JSONArray old = loadSwaps(root), kept = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject swap = old.optJSONObject(i);
            if (swap != null && !listing.equalsIgnoreCase(swap.optString("listing"))) kept.put(swap);
        }
        saveSwaps(root, kept);
    }

    /**
     * Writes the whole list under the schema tag that loadSwaps expects. Returns false on any
     * failure.
     */
    public static boolean saveSwaps(File root, JSONArray swaps) {
        try {
            return DexFiles.writeText(confirmedSwapsFile(root), new JSONObject()
                    .put("schema", "swapnode-app-dex-confirmed-v1").put("swaps", swaps).toString());
        } catch (Exception e) {
            return false;
        }
    }
}
