/*
 * Keeps the client-side state of a swap market between a chain coin and a private coin: the offer
 * and take folders stored under a market directory, the latest listings fetched through a helper,
 * and the last withdrawal result. Each public action builds a JSON request and passes it to send,
 * which records the command and folder, marks the market busy and hands the request to the helper.
 * The helper's answer comes back in handleResponse, which clears busy, updates folders, listings
 * or withdrawal according to the recorded command, and notifies the listener. Because send refuses
 * while busy, at most one request is in flight. Folder states are derived from marker files by
 * scanFolders, which the constructor and several responses call to rebuild the list.
 */
package org.fenravik.app.dex;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DexMarket {
    /**
     * One trade folder as read from disk: kind is "offer" or "take", listing is the whole signed
     * object (itself holding a nested "listing"), renew marks an offer with a "renew" marker file,
     * and detail carries a clipped reason for withdrawn or refused states.
     */
    public static final class Folder {
        public String path;
        public String kind;
        public String state;
        public String detail = "";
        public String id;
        public boolean renew;
        public JSONObject listing;
    }

    public interface Listener {
        void marketChanged();
        void agreed(DexMarket market, String tradeDir);
    }

    /**
     * Exactly 64 lowercase hex digits after "0x"; used for listing ids, which takeListing then
     * slices by position.
     */
    public static final Pattern bytes32Pattern = Pattern.compile("\\A0x[0-9a-f]{64}\\z");
    /**
     * Up to 78 decimal digits, which is enough for any 256-bit unsigned value.
     */
    public static final Pattern decimalPattern = Pattern.compile("\\A[0-9]{1,78}\\z");
    /**
     * One to 64 lowercase hex digits after "0x"; hexToDecimal adds a tighter length cap.
     */
    public static final Pattern hexPattern = Pattern.compile("\\A0x[0-9a-f]{1,64}\\z");

    public final long chainId;
    public final boolean privateMode;
    public final List witnessDaemons;
    public final String evmRpc;
    public final File marketDir;
    public final List relays;
    public final String localContract;
    public final DexHelper helper;
    public final Listener listener;
    /**
     * Holds Folder entries in sorted directory-name order; it is cleared and refilled on every
     * scan, so Folder objects held elsewhere go stale after a rescan.
     */
    public final List folders = new ArrayList();
    /**
     * Maps a listing id to the signed object exactly as received, so takeListing can forward it to
     * the helper unchanged.
     */
    public final Map signedListingsById = new HashMap();
    public JSONObject mainWallet;
    public JSONArray listings = new JSONArray();
    public JSONObject withdrawal = new JSONObject();
    /**
     * Moves through "ready", "running" (set by send), then "ok", "refused" or "failed" (set by
     * handleResponse).
     */
    public String state = "ready";
    public String error = "";
    public boolean busy;
    /**
     * command and pendingFolder remember the request in flight, so that handleResponse knows which
     * branch to run and which folder the answer concerns.
     */
    public String command = "";
    public String pendingFolder = "";
    /**
     * Grows by one on each serveOrTake call and picks which open folder gets the next turn.
     */
    public int rotation;
    public String solAccount = "";

    public DexMarket(long chainId, String evmRpc, File marketDir, List relays, String localContract, DexHelper helper, Listener listener) {
        this(chainId, false, new ArrayList(), evmRpc, marketDir, relays, localContract, helper, listener);
    }

    public DexMarket(long chainId, boolean privateMode, List witnessDaemons, String evmRpc, File marketDir, List relays, String localContract, DexHelper helper, Listener listener) {
        this.chainId = chainId;
        this.privateMode = privateMode;
        this.witnessDaemons = witnessDaemons;
        this.evmRpc = evmRpc;
        this.marketDir = marketDir;
        this.relays = relays;
        this.localContract = localContract;
        this.helper = helper;
        this.listener = listener;
        DexFiles.prepareDir(marketDir);
        // The folder list is filled at construction, so status and actions work before any helper
        // answer arrives.
        scanFolders();
    }

    /**
     * Accepts a non-negative Integer or Long, or a decimal string of up to 78 digits returned
     * unchanged (leading zeros kept); every other type, including Double, yields null.
     */
    public static String normalizeUint(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            long longValue = ((Number) value).longValue();
            if (longValue < 0) {
                return null;
            }
            return String.valueOf(longValue);
        }
        if (value instanceof String && decimalPattern.matcher((String) value).matches()) {
            return (String) value;
        }
        return null;
    }

    public static String hexToDecimal(String value) {
        // The length limit of 34 characters allows at most 32 hex digits, so results never exceed
        // 128 bits even though the pattern itself allows 64.
        if (value == null || !hexPattern.matcher(value).matches() || value.length() > 34) {
            return null;
        }
        return new BigInteger(value.substring(2), 16).toString();
    }

    /**
     * Checks shape only: exactly two keys, one of them a "listing" object with a bytes32 id, a
     * known pair for the current mode, a side, a hex value, an unsigned xmz amount, an EVM maker
     * address and numeric expiry and chain id. The second key is not inspected, and no signature
     * is verified here.
     */
    public static boolean isValidSignedListing(JSONObject item, boolean privateMode) {
        if (item == null || item.length() != 2) {
            return false;
        }
        JSONObject value = item.optJSONObject("listing");
        if (value == null) {
            return false;
        }
        String pair = value.optString("pair");
        String side = value.optString("side");
        // The "/XMR" or "/XMZ" check guarantees at least four characters, so cutting the last four
        // is safe; "USDT-BSC/XMZ" leaves "USDT-BSC", which is in the list.
        boolean validPair = pair.endsWith(privateMode ? "/XMR" : "/XMZ") && Arrays.asList("ETH", "BNB", "SOL", "USDT", "USDT-BSC").contains(pair.substring(0, pair.length() - 4));
        if (bytes32Pattern.matcher(value.optString("id")).matches() && validPair && (side.equals("sell-xmz") || side.equals("buy-xmz")) && hexPattern.matcher(value.optString("value")).matches() && normalizeUint(value.opt("xmz")) != null && DexConfig.isEthAddress(value.optString("maker")) && value.opt("expiresAt") instanceof Number && value.opt("chainId") instanceof Number) {
            return true;
        }
        return false;
    }

    // Price of one private-coin unit in the chain's coin, rounded to about six significant digits.
    public static String computePrice(String coinWei, String xmzAtoms, int coinDecimals, int xmzDecimals) {
        try {
            double coin = Double.parseDouble(coinWei);
            double xmz = Double.parseDouble(xmzAtoms);
            if (coin <= 0 || xmz <= 0) {
                return "";
            }
            // Example: 1e18 wei with 18 decimals is 1 coin, 2e11 atoms with 11 decimals is 2
            // units, so value = 0.5.
            double value = coin / Math.pow(10, coinDecimals) / (xmz / Math.pow(10, xmzDecimals));
            // Aims at six significant digits: for 0.5, floor(log10) is -1, giving 6 decimals; for
            // 1234.5678 it is 3, giving 2 decimals and "1234.57"; values of 100000 and above get
            // 0, clamped to the range 0..18.
            int decimals = Math.max(0, Math.min(18, 5 - (int) Math.floor(Math.log10(value))));
            String result = new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
            // Trailing zeros are stripped only after a decimal point, so "0.500000" becomes "0.5"
            // while an integer like "123000" keeps its zeros.
            if (result.contains(".")) {
                result = result.replaceAll("0+\\z", "");
                if (result.endsWith(".")) {
                    result = result.substring(0, result.length() - 1);
                }
            }
            return result;
        } catch (Exception error) {
            // Non-numeric input, infinities or a NaN reaching BigDecimal all end up here as an
            // empty price.
            return "";
        }
    }

    /**
     * Refused while busy or for a payout address that does not fit this chain; a missing seed or
     * main wallet makes buildTick return null and the call fail.
     */
    public boolean withdraw(String walletSeedHex, String payoutAddress) {
        if (busy || !DexConfig.isValidAddress(chainId, payoutAddress)) {
            return false;
        }
        try {
            JSONObject tick = buildTick(walletSeedHex, null);
            if (tick == null) {
                return false;
            }
            // The previous result is cleared before sending, so a status built while the request
            // runs does not show the older withdrawal.
            withdrawal = new JSONObject();
            JSONObject request = buildRequest("withdraw", null).put("tick", tick).put("payoutAddress", payoutAddress).put("chainId", DexConfig.baseChainId(chainId));
            return send(request, "");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns agreed folders that have no "finished" marker, that is, trades still to be carried
     * on by the caller.
     */
    public List listAgreedFolders() {
        List result = new ArrayList();
        for (int i = 0; i < folders.size(); i++) {
            Folder folder = (Folder) folders.get(i);
            if (folder.state.equals("agreed") && !new File(folder.path, "finished").exists()) {
                result.add(folder.path);
            }
        }
        return result;
    }

    /**
     * Every helper request shares this envelope; without an explicit trade folder the market
     * directory itself is sent as tradeDir.
     */
    public final JSONObject buildRequest(String command, String tradeDir) throws JSONException {
        JSONObject request = new JSONObject()
            .put("schema", "fenravik-xmz-evm-helper-request-v1")
            .put("command", command)
            .put("tradeDir", tradeDir == null || tradeDir.isEmpty() ? marketDir.getPath() : tradeDir)
            .put("relays", new JSONArray(relays));
        if (!localContract.isEmpty()) {
            request.put("localContract", localContract);
        }
        if (privateMode && DexConfig.isMainnet()) {
            request.put("xmrMainnet", true);
        }
        return request;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * A take that is still open is cancelled locally by writing an "abandoned" marker, with no
     * helper call; an open offer instead needs a helper "cancel" request, whose answer writes the
     * "cancelled" marker in handleResponse.
     */
    public boolean cancelFolder(String walletSeedHex, String tradeDir) {
        for (int i = 0; i < folders.size(); i++) {
            Folder folder = (Folder) folders.get(i);
            if (folder.path.equals(tradeDir) && folder.kind.equals("take") && folder.state.equals("open")) {
                // A journal.json means the trade has started, so leaving the take is no longer
                // allowed.
                if (busy || new File(tradeDir, "journal.json").exists()) {
                    return false;
                }
                if (!DexFiles.writeText(new File(tradeDir, "abandoned"), "stopped waiting for the maker\n")) {
                    return false;
                }
                folder.state = "cancelled";
                listener.marketChanged();
                return true;
            }
        }
        boolean owner = false;
        for (int i = 0; i < folders.size(); i++) {
            Folder folder = (Folder) folders.get(i);
            if (folder.path.equals(tradeDir) && folder.kind.equals("offer") && folder.state.equals("open")) {
                owner = true;
                break;
            }
        }
        if (busy || !owner) {
            return false;
        }
        try {
            JSONObject tick = buildTick(walletSeedHex, null);
            return tick != null && send(buildRequest("cancel", tradeDir).put("tick", tick), tradeDir);
        } catch (Exception error) {
            return false;
        }
    }

    public String getCoin() {
        return DexConfig.coinSymbol(chainId);
    }

    /**
     * The branch chosen depends on the command saved by send, not on anything in the response;
     * busy is cleared first so the listener may start the next request.
     */
    public final void handleResponse(JSONObject response) {
        busy = false;
        if (response == null || !response.optBoolean("ok")) {
            // A null response means the helper gave no usable answer ("failed"); a response
            // without ok=true is a refusal ("refused"), and its error text is clipped to 300
            // characters.
            state = response == null ? "failed" : "refused";
            String message = response == null ? "no valid answer from the helper (" + helper.getLastError() + ")" : response.optString("error");
            if (message.length() > 300) {
                message = message.substring(0, 300);
            }
            error = message;
            // A post or take may already have written a folder before failing, so the list is
            // reread to show it.
            if (response == null && "post".equals(command)) {
                scanFolders();
            }
            if ("take".equals(command)) {
                scanFolders();
            }
            listener.marketChanged();
            return;
        }
        state = "ok";
        try {
            String selected = pendingFolder;
            boolean found = false;
            switch (command) {
                case "listings":
                    // Listings are replaced wholesale; entries that fail the shape check or whose
                    // amounts do not convert are dropped silently and never become takeable.
                    signedListingsById.clear();
                    listings = new JSONArray();
                    int decimals = DexConfig.coinDecimals(chainId);
                    JSONArray items = response.optJSONArray("listings");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        JSONObject signed = item == null ? null : item.optJSONObject("signed");
                        if (!isValidListing(signed)) {
                            continue;
                        }
                        JSONObject value = signed.optJSONObject("listing");
                        String valueWei = hexToDecimal(value.optString("value"));
                        String xmzAtoms = normalizeUint(value.opt("xmz"));
                        if (valueWei == null || xmzAtoms == null) {
                            continue;
                        }
                        String id = value.optString("id");
                        signedListingsById.put(id, signed);
                        JSONArray relayUrls = item.optJSONArray("relays");
                        JSONObject row = new JSONObject()
                            .put("id", id).put("pair", value.optString("pair"))
                            .put("side", value.optString("side")).put("chainId", value.optLong("chainId"))
                            .put("maker", value.optString("maker")).put("valueWei", valueWei).put("xmzAtoms", xmzAtoms)
                            .put("coin", DexFiles.formatUnits(valueWei, decimals))
                            .put("xmz", DexFiles.formatUnits(xmzAtoms, privateDecimals()))
                            .put("price", computePrice(valueWei, xmzAtoms, decimals, privateDecimals()))
                            .put("expiresAt", value.optLong("expiresAt")).put("relays", relayUrls == null ? 0 : relayUrls.length());
                        // minXmz is present only on listings that allow a partial take; its row
                        // fields appear only when it is a valid unsigned value.
                        String minXmz = value.has("minXmz") ? normalizeUint(value.opt("minXmz")) : null;
                        if (minXmz != null) {
                            row.put("minXmzAtoms", minXmz).put("minXmz", DexFiles.formatUnits(minXmz, privateDecimals()));
                        }
                        listings.put(row);
                    }
                    break;
                case "post":
                    scanFolders();
                    break;
                case "serve":
                case "take":
                    for (int i = 0; i < folders.size(); i++) {
                        Folder folder = (Folder) folders.get(i);
                        if (folder.path.equals(selected)) {
                            found = true;
                            break;
                        }
                    }
                    // A new take folder is written by the helper, so it has to be read in.
                    if (command.equals("take") && !found) {
                        scanFolders();
                    }
                    // A partial fill can leave a remainder in another folder; it is read in only
                    // if that path is not yet listed.
                    if (response.optJSONObject("remainder") != null) {
                        String folderPath = response.optJSONObject("remainder").optString("folder");
                        boolean known = false;
                        for (int i = 0; i < folders.size(); i++) {
                            Folder folder = (Folder) folders.get(i);
                            if (folder.path.equals(folderPath)) {
                                known = true;
                                break;
                            }
                        }
                        if (!known) {
                            scanFolders();
                        }
                    }
                    boolean renewed = response.optJSONObject("renewed") != null;
                    if (renewed) {
                        scanFolders();
                    }
                    // The first matching flag sets the state, in the order agreed, renewed,
                    // withdrawn, expired, refused, cancelled; with no flag the folder keeps its
                    // current state.
                    boolean done = response.optBoolean("taken") || response.optBoolean("agreed");
                    for (int i = 0; i < folders.size(); i++) {
                        Folder folder = (Folder) folders.get(i);
                        if (!folder.path.equals(selected)) {
                            continue;
                        }
                        if (done) {
                            folder.state = "agreed";
                        } else if (renewed) {
                            folder.state = "renewed";
                        } else if (response.optBoolean("offerWithdrawn")) {
                            folder.state = "withdrawn";
                        } else if (response.optBoolean("expired")) {
                            folder.state = "expired";
                        } else if (response.optBoolean("refusedFinal")) {
                            folder.state = "refused";
                        } else if (response.optBoolean("stopped")) {
                            folder.state = "cancelled";
                        }
                        String detail = "";
                        // A string "refused" value or, for a withdrawn offer, the "reason" becomes
                        // the folder detail, clipped to 200 characters; otherwise the detail is
                        // reset to empty.
                        if (response.opt("refused") instanceof String) {
                            detail = response.optString("refused");
                        } else if (response.optBoolean("offerWithdrawn")) {
                            detail = response.optString("reason");
                        }
                        if (detail.length() > 200) {
                            detail = detail.substring(0, 200);
                        }
                        folder.detail = detail;
                    }
                    if (done) {
                        // pendingFolder is copied before notifying, since the listener may call
                        // send, which overwrites it for the next request.
                        String folder = pendingFolder;
                        listener.marketChanged();
                        listener.agreed(this, folder);
                        return;
                    }
                    break;
                case "withdraw":
                    if (response.optJSONObject("withdrawn") != null) {
                        withdrawal = response.optJSONObject("withdrawn");
                    } else {
                        String reason = response.optString("reason");
                        withdrawal = new JSONObject().put("sent", false).put("reason", reason.length() > 200 ? reason.substring(0, 200) : reason);
                    }
                    break;
                case "cancel":
                    // The marker write is what makes the following scan report the offer as
                    // cancelled.
                    DexFiles.writeText(new File(pendingFolder, "cancelled"), "");
                    scanFolders();
                    break;
            }
        } catch (Exception error) {
            state = "failed";
            this.error = "the helper's answer could not be read";
        }
        listener.marketChanged();
    }

    public boolean hasOpenFolder() {
        for (int i = 0; i < folders.size(); i++) {
            if (((Folder) folders.get(i)).state.equals("open")) {
                return true;
            }
        }
        return false;
    }

    public JSONObject findListing(String id) {
        for (int i = 0; i < listings.length(); i++) {
            JSONObject item = listings.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Validity always follows the market's mode, so XMR pairs are rejected in XMZ mode and the
     * other way round.
     */
    public final boolean isValidListing(JSONObject item) {
        return isValidSignedListing(item, privateMode);
    }

    public String getPair() {
        return privateMode ? DexConfig.xmrPairLabel(chainId) : DexConfig.xmzPairLabel(chainId);
    }

    public int privateDecimals() {
        // Atom decimals of the private coin: 12 in private (XMR) mode, 11 otherwise.
        return privateMode ? 12 : 11;
    }

    /**
     * Only the market's own pair is accepted; "partial" asks for listings that allow partial takes
     * to be included.
     */
    public boolean requestListings(String pair) {
        if (!pair.equals(getPair())) {
            return false;
        }
        try {
            return send(buildRequest("listings", null).put("pair", pair).put("partial", true), "");
        } catch (Exception error) {
            return false;
        }
    }

    public boolean requestReport(String tradeDir) {
        // The trade folder must lie under the market directory, checked with a "/" separator so
        // that a sibling directory sharing the prefix is not accepted.
        if (busy || !tradeDir.startsWith(marketDir.getPath() + "/")) {
            return false;
        }
        try {
            return send(buildRequest("report", tradeDir), tradeDir);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns false without side effects when busy or the helper is unavailable; otherwise the
     * request state is set before handing off, so handleResponse always finds the matching command
     * and folder.
     */
    public final boolean send(JSONObject request, String tradeDir) {
        if (busy || !helper.isAvailable()) {
            return false;
        }
        command = request.optString("command");
        pendingFolder = tradeDir;
        busy = true;
        state = "running";
        error = "";
        DexMarket market = this;
        helper.request(request, 120000L, 8388608, response -> market.handleResponse(response));
        listener.marketChanged();
        return true;
    }

    // Rebuilds the folder list from the offer and take folders stored under the market directory.
    public void scanFolders() {
        folders.clear();
        String[] names = marketDir.list();
        // An unreadable or missing directory leaves the list empty.
        if (names == null) {
            return;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            File folder = new File(marketDir, names[i]);
            if (!folder.isDirectory()) {
                continue;
            }
            boolean offer = new File(folder, "listing.json").isFile();
            boolean take = new File(folder, "take.json").isFile();
            if (!offer && !take) {
                continue;
            }
            // Folders with a missing, oversized or malformed listing file are skipped, so they
            // show up nowhere.
            JSONObject file = DexFiles.readJson(new File(folder, offer ? "listing.json" : "take.json"), 65536);
            if (file == null || !isValidListing(file.optJSONObject("listing"))) {
                continue;
            }
            Folder entry = new Folder();
            entry.path = folder.getPath();
            entry.kind = offer ? "offer" : "take";
            entry.listing = file.optJSONObject("listing");
            entry.id = entry.listing.optJSONObject("listing").optString("id");
            // Marker files are applied in order: agreed when a journal exists or an offer has a
            // non-null takenBy, then cancelled, then renewed overriding both; withdrawn and
            // refused apply only while still open, and refused only to takes.
            entry.state = new File(folder, "journal.json").isFile() || offer && !file.isNull("takenBy") && file.has("takenBy") ? "agreed" : "open";
            if (new File(folder, "cancelled").exists() || new File(folder, "abandoned").exists()) {
                entry.state = "cancelled";
            }
            entry.renew = offer && new File(folder, "renew").exists();
            if (new File(folder, "renewed").exists()) {
                entry.state = "renewed";
            }
            File withdrawn = new File(folder, "withdrawn");
            if ("open".equals(entry.state) && withdrawn.isFile()) {
                entry.state = "withdrawn";
                byte[] bytes = DexFiles.readBytes(withdrawn, 400);
                String message = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
                entry.detail = message.length() > 200 ? message.substring(0, 200) : message;
            }
            File refused = new File(folder, "refused");
            if ("open".equals(entry.state) && !offer && refused.isFile()) {
                entry.state = "refused";
                byte[] bytes = DexFiles.readBytes(refused, 400);
                String message = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
                entry.detail = message.length() > 200 ? message.substring(0, 200) : message;
            }
            folders.add(entry);
        }
    }

    public void setMainWallet(JSONObject mainWallet) {
        this.mainWallet = mainWallet;
    }

    public void setSolAccount(String solAccount) {
        this.solAccount = solAccount;
    }

    /**
     * Collects the market state and one row per folder for display; if any row cannot be built,
     * the whole status is an empty object.
     */
    public JSONObject buildStatus(String message) {
        try {
            JSONArray tradesResult = new JSONArray();
            int decimals = DexConfig.coinDecimals(chainId);
            for (int i = 0; i < folders.size(); i++) {
                Folder folder = (Folder) folders.get(i);
                JSONObject value = folder.listing.optJSONObject("listing");
                // Unconvertible amounts show as empty strings rather than dropping the folder.
                String coin = hexToDecimal(value.optString("value"));
                String xmz = normalizeUint(value.opt("xmz"));
                tradesResult.put(new JSONObject()
                    .put("folder", folder.path).put("kind", folder.kind).put("state", folder.state).put("detail", folder.detail)
                    .put("id", folder.id).put("pair", value.optString("pair")).put("side", value.optString("side"))
                    .put("coin", coin == null ? "" : DexFiles.formatUnits(coin, decimals))
                    .put("xmz", xmz == null ? "" : DexFiles.formatUnits(xmz, privateDecimals()))
                    .put("price", coin == null || xmz == null ? "" : computePrice(coin, xmz, decimals, privateDecimals()))
                    .put("expiresAt", value.optLong("expiresAt")).put("partial", value.has("minXmz")).put("renew", folder.renew));
            }
            return new JSONObject()
                .put("configured", true).put("busy", busy).put("state", state).put("error", error)
                .put("command", command).put("listings", listings).put("mine", tradesResult).put("withdrawal", withdrawal)
                .put("chainId", chainId).put("coin", getCoin()).put("decimals", decimals).put("solAccount", solAccount).put("message", message)
                .put("pair", getPair()).put("privateCoin", privateMode ? "XMR" : "XMZ").put("privateDecimals", privateDecimals());
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    // Advances one open folder per call, taking turns between them.
    public boolean serveOrTake(String walletSeedHex) {
        // Example: with three open folders and rotation at 4, the second (index 1) is chosen and
        // rotation becomes 5.
        List open = new ArrayList();
        for (int i = 0; i < folders.size(); i++) {
            Folder folder = (Folder) folders.get(i);
            if (folder.state.equals("open")) {
                open.add(folder);
            }
        }
        if (busy || open.isEmpty()) {
            return false;
        }
        Folder selected = (Folder) open.get(rotation++ % open.size());
        try {
            JSONObject tick = buildTick(walletSeedHex, null);
            if (tick == null) {
                return false;
            }
            // Open offers are served (waiting for a taker) and open takes are pushed forward with
            // the helper.
            JSONObject request = buildRequest(selected.kind.equals("offer") ? "serve" : "take", selected.path).put("tick", tick);
            return send(request, selected.path);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Only listings from the last listings answer can be taken, and never one that already has a
     * folder with the same id; xmzAtoms, when given, asks for a partial amount and must be
     * decimal.
     */
    public boolean takeListing(String walletSeedHex, String listingId, String xmzAtoms) {
        JSONObject listing = (JSONObject) signedListingsById.get(listingId);
        if (xmzAtoms != null && !decimalPattern.matcher(xmzAtoms).matches()) {
            return false;
        }
        if (busy || listing == null) {
            return false;
        }
        for (int i = 0; i < folders.size(); i++) {
            if (listingId.equals(((Folder) folders.get(i)).id)) {
                return false;
            }
        }
        try {
            JSONObject tick = buildTick(walletSeedHex, null);
            if (tick == null) {
                return false;
            }
            // The folder name uses the 16 hex digits after "0x" of the id, which is safe because
            // stored ids passed the bytes32 check.
            String tradeDir = new File(marketDir, "take-" + listingId.substring(2, 18)).getPath();
            JSONObject request = buildRequest("take", tradeDir).put("tick", tick).put("listing", listing);
            if (xmzAtoms != null) {
                request.put("xmzAtoms", xmzAtoms);
            }
            return send(request, tradeDir);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns null without a seed or a main wallet, which makes every caller give up; with no
     * separate swap wallet the main wallet fills both roles.
     */
    public JSONObject buildTick(String walletSeedHex, JSONObject swapWallet) throws JSONException {
        if (walletSeedHex == null || mainWallet == null) {
            return null;
        }
        JSONObject tick = new JSONObject()
            .put("evmRpc", evmRpc).put("walletSeedHex", walletSeedHex).put("accountIndex", 0)
            .put("mainWallet", mainWallet).put("swapWallet", swapWallet == null ? mainWallet : swapWallet);
        if (!witnessDaemons.isEmpty()) {
            tick.put("witnessDaemons", new JSONArray(witnessDaemons));
        }
        return tick;
    }
}
