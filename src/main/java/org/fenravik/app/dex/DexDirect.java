/*
 * Keeps the state of direct trades for a screen: trade folders read from disk, the signed listings
 * a helper reports, and a queue of helper requests run one at a time. Requests built by
 * buildRequest go through enqueue; startNext takes the head, records its command and folder and
 * hands it to the runner, and onResult stores the outcome, applies a successful answer through
 * applyResult and starts the next run. The fields command and folderPath tie each answer to its
 * request. reloadFolders derives each folder's state from files on disk, answers update it in
 * memory, and statusJson turns everything into one JSON snapshot.
 */
package org.fenravik.app.dex;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Direct trades: signed listings fetched through the helper, the trade
 *  folders on disk and a queue of helper requests that run one at a
 *  time. */
final class DexDirect {
    /** Everything the screen renders for one trade folder. */
    public static final class Folder {
        /**
         * Full path of the trade folder; findFolder, the carry-over in reloadFolders and the
         * duplicate check in queueFolderActions all match folders by this string.
         */
        public String path;
        public String kind;               /** "offer" | "take" */
        public String state;              /** open | agreed | done | expired | refused |
                                        cancelled */
        public String id, detail = "";
        public JSONObject listing;        /** the signed listing, straight from disk */
        public JSONObject trade      = new JSONObject(); /** last trade answer of the helper */
    }

    public interface Listener {
        void directChanged();
    }

    /** Runs one helper request and hands the answer to done. */
    public interface Runner {
        void run(JSONObject request, DexHelper.Done done);
    }

    /**
     * A 32-byte hash: 0x followed by exactly 64 lowercase hex digits.
     */
    public static final Pattern HASH_PATTERN
            = Pattern.compile("\\A0x[0-9a-f]{64}\\z");
    /**
     * At most 78 digits, enough for any 256-bit unsigned value, since 2^256 has 78 decimal digits.
     */
    public static final Pattern DECIMAL_PATTERN
            = Pattern.compile("\\A[0-9]{1,78}\\z");
    /**
     * Lowercase hex only, 1 to 64 digits, so hexToDecimal never yields more than 256 bits.
     */
    public static final Pattern HEX_PATTERN
            = Pattern.compile("\\A0x[0-9a-f]{1,64}\\z");
    /**
     * Unlike the hex patterns, mixed case is accepted here, but exactly 40 digits are required.
     */
    public static final Pattern ADDRESS_PATTERN
            = Pattern.compile("\\A0x[0-9a-fA-F]{40}\\z");
    /**
     * Both sides must be one of the five coin symbols that coinSymbol can return.
     */
    public static final Pattern PAIR_PATTERN
            = Pattern.compile("\\A(BNB|ETH|SOL|USDT|USDT-BSC)/"
                    + "(BNB|ETH|SOL|USDT|USDT-BSC)\\z");

    public final File tradeDir;
    /**
     * Held as a TreeMap, so chainIds and the rpcs object in buildRequest list the chains in
     * ascending id order.
     */
    public final Map<Long, String> rpcs;
    public final List<String> relays;
    public final boolean mainnet;
    public final String localSolProgram;
    public final List<Long> watchedChains = new ArrayList<>();
    public final Runner runner;
    public final Listener listener;
    /** The folder list, refreshed from disk while keeping the in-memory
     *  trade state of known folders. */
    public final List<Folder> folders = new ArrayList<>();
    /** Signed listings by id (refreshed by every directListings
     *  answer). */
    public final Map<String, JSONObject> listingsById = new HashMap<>();

    public static final class Run {
        public final JSONObject request;
        public final String folderPath;

        public Run(JSONObject request, String folderPath) {
            this.request = request;
            this.folderPath = folderPath;
        }
    }

    public final Deque<Run> queue = new ArrayDeque<>();
    /**
     * Displayable listings built by listingToJson; the whole array is replaced on each
     * directListings answer.
     */
    public JSONArray listings = new JSONArray();
    /**
     * Payout object of the last directPayout answer, with the folder path of that request added.
     */
    public JSONObject payout = new JSONObject();
    /**
     * Set by startNext and cleared by onResult; while true, newly queued runs wait.
     */
    public boolean busy;
    public String state = "ready"; // ready, running, ok, refused, failed
    /**
     * Refusal or failure text of the last run, cut to 300 characters and cleared on success.
     */
    public String error = "";
    /**
     * Command and folder of the running or last run; applyResult and onResult read them to know
     * which request an answer belongs to.
     */
    public String command = "";
    public String folderPath = "";

    public DexDirect(File tradeDir, Map<Long, String> rpcs, List<Long> chainIds,
            List<String> relays, boolean mainnet, String localSolProgram,
            Runner runner, Listener listener) {
        this.tradeDir = tradeDir;
        // Copies the map, so later changes to the caller's map do not reach the requests.
        this.rpcs = new TreeMap<>(rpcs);
        // keep only the known chain ids whose base chain has an RPC
        for (long id : chainIds)
            if (DexConfig.isUsdtChain(id)
                    && this.rpcs.containsKey(DexConfig.baseChainId(id)))
                watchedChains.add(id);
        this.relays = relays;
        this.mainnet = mainnet;
        this.localSolProgram
                = localSolProgram == null ? "" : localSolProgram;
        this.runner = runner;
        this.listener = listener;
        // The directory is created before reloadFolders lists it; on a failed mkdirs, list returns
        // null and the folder list stays empty.
        DexFiles.prepareDir(tradeDir);
        reloadFolders();
    }

    /** Base units -> {chainId, coin, units, amount}, amount in human
     *  form. */
    public static JSONObject toAmountJson(long chainId, String units)
            throws JSONException {
        // The amount is the units shifted by the chain's decimals, e.g. units "1500000" with 6
        // decimals gives "1.5".
        return new JSONObject()
                .put("chainId", chainId)
                .put("coin", coinSymbol(chainId))
                .put("units", units)
                .put("amount",
                        DexFiles.formatUnits(units, decimalsOf(chainId)));
    }

    /** A listing leg: exactly chainId, contract, asset and an unsigned
     *  hex value. */
    public static boolean isValidLeg(JSONObject leg) {
        // length() == 4 together with the four checks means a leg with any extra or missing key is
        // rejected.
        return leg != null && leg.length() == 4
                && leg.opt("chainId") instanceof Number
                && isSupportedChain(leg.optLong("chainId"))
                && ADDRESS_PATTERN.matcher(
                        leg.optString("contract")).matches()
                && ADDRESS_PATTERN.matcher(
                        leg.optString("asset")).matches()
                && HEX_PATTERN.matcher(leg.optString("value")).matches();
    }

    public static int decimalsOf(long chainId) {
        return DexConfig.coinDecimals(chainId);
    }

    /** The chain ids a listing leg may name. */
    public static boolean isSupportedChain(long chainId) {
        return chainId == 1L || chainId == 56L || chainId == 11155111L
                || chainId == 97L || chainId == 31337L
                || chainId == 501000101L || chainId == 501000102L
                || chainId == 501000103L;
    }

    /** 0x-quantity -> decimal string, null on a malformed value. */
    public static String hexToDecimal(String hex) {
        // Rejects null, uppercase digits, a missing 0x and over 64 digits, e.g. "0xff" passes and
        // becomes "255".
        if (hex == null || !HEX_PATTERN.matcher(hex).matches())
            return null;
        return new BigInteger(hex.substring(2), 16).toString();
    }

    /** The only accepted shape of a signed listing. */
    public static boolean isValidListing(JSONObject signed) {
        // Exactly two top-level keys are required, but only the "listing" one is inspected here.
        if (signed == null || signed.length() != 2)
            return false;
        JSONObject listing = signed.optJSONObject("listing");
        return listing != null
                && "fenravik-dex-direct-listing/1".equals(
                        listing.optString("schema"))
                && HASH_PATTERN.matcher(listing.optString("id")).matches()
                && PAIR_PATTERN.matcher(listing.optString("pair")).matches()
                && ADDRESS_PATTERN.matcher(
                        listing.optString("maker")).matches()
                && isValidLeg(listing.optJSONObject("gives"))
                && isValidLeg(listing.optJSONObject("wants"))
                && listing.opt("expiresAt") instanceof Number
                && listing.opt("createdAt") instanceof Number;
    }

    public static long assetKey(JSONObject leg) {
        // The key combines the leg's chain with its asset address, so USDT on a chain gets a chain
        // id distinct from the chain's native coin.
        return DexConfig.tokenChainId(leg.optLong("chainId"),
                leg.optString("asset"));
    }

    /** Coin symbol of a chain id. */
    public static String coinSymbol(long chainId) {
        // The USDT checks come first so that a token chain id is not named after its base chain.
        if (DexConfig.isSolanaUsdtChain(chainId))
            return "USDT";
        if (DexConfig.isBscUsdtChain(chainId))
            return "USDT-BSC";
        if (DexConfig.isSolanaChain(chainId))
            return "SOL";
        // the BSC chains pay in BNB, the rest in ETH
        return chainId == 56L || chainId == 97L ? "BNB" : "ETH";
    }

    /** Canonical pair name: the sorted symbols joined as BASE/QUOTE. */
    public static String pairName(long chainA, long chainB) {
        String a = coinSymbol(chainA), b = coinSymbol(chainB);
        // The lower symbol comes first, e.g. "ETH" and "BNB" give "BNB/ETH"; "USDT" sorts before
        // "USDT-BSC" because it is a prefix of it.
        return a.compareTo(b) <= 0 ? a + "/" + b : b + "/" + a;
    }

    /** Quote per base, six significant digits, "" when either side is
     *  not positive or malformed. */
    public static String computePrice(String baseUnits, int baseDecimals,
            String quoteUnits, int quoteDecimals) {
        try {
            // Scaling the integer by the decimals turns base units into human amounts, e.g.
            // "2000000000000000000" with 18 gives 2.
            BigDecimal base = new BigDecimal(new BigInteger(baseUnits),
                    baseDecimals);
            BigDecimal quote = new BigDecimal(new BigInteger(quoteUnits),
                    quoteDecimals);
            if (base.signum() <= 0 || quote.signum() <= 0)
                return "";
            // Six significant digits, e.g. quote 5 over base 2 gives "2.5", and 1 over 3 gives
            // "0.333333".
            return quote.divide(base, new MathContext(6))
                    .stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The displayable form of one valid signed listing; null when a
     *  value is malformed or both legs are the same coin. */
    public static JSONObject listingToJson(JSONObject signed, int relays)
            throws JSONException {
        // The listing must already have passed isValidListing; a missing leg or value throws
        // JSONException.
        JSONObject listing = signed.getJSONObject("listing");
        JSONObject gives = listing.getJSONObject("gives");
        JSONObject wants = listing.getJSONObject("wants");
        long givesAsset = assetKey(gives), wantsAsset = assetKey(wants);
        String givesUnits = hexToDecimal(gives.getString("value"));
        String wantsUnits = hexToDecimal(wants.getString("value"));
        if (givesUnits == null || wantsUnits == null
                || coinSymbol(givesAsset).equals(coinSymbol(wantsAsset)))
            return null;
        String pair = pairName(givesAsset, wantsAsset);
        // "sell" = the maker sells the pair's base asset, "buy" that she
        // buys it (the base asset is the alphabetically lower coin)
        boolean sell = coinSymbol(givesAsset).equals(
                pair.substring(0, pair.indexOf('/')));
        // Example: gives ETH and wants BNB gives pair "BNB/ETH"; ETH is not the base, so side is
        // "buy" and base takes the wants units.
        String base = sell ? givesUnits : wantsUnits;
        String quote = sell ? wantsUnits : givesUnits;
        long baseAsset = sell ? givesAsset : wantsAsset;
        long quoteAsset = sell ? wantsAsset : givesAsset;
        return new JSONObject()
                .put("id", listing.getString("id"))
                .put("pair", pair)
                .put("maker", listing.getString("maker"))
                .put("side", sell ? "sell" : "buy")
                .put("gives", toAmountJson(givesAsset, givesUnits))
                .put("wants", toAmountJson(wantsAsset, wantsUnits))
                .put("base", DexFiles.formatUnits(base,
                        decimalsOf(baseAsset)))
                .put("quote", DexFiles.formatUnits(quote,
                        decimalsOf(quoteAsset)))
                .put("price", computePrice(base, decimalsOf(baseAsset),
                        quote, decimalsOf(quoteAsset)))
                .put("expiresAt", listing.getLong("expiresAt"))
                .put("relays", relays);
    }

    public static String readRefusedReason(File file) {
        // readBytes returns null for a file over 400 bytes, so such a reason shows as ""; a
        // shorter one is trimmed and cut to 200 characters.
        byte[] head = DexFiles.readBytes(file, 400);
        String reason = head == null ? ""
                : new String(head, StandardCharsets.UTF_8).trim();
        return reason.length() > 200 ? reason.substring(0, 200) : reason;
    }

    /** All configured and watched chain ids, sorted. */
    public List<Long> chainIds() {
        // An id that is both configured and watched appears twice; statusJson removes duplicate
        // pairs with its contains check.
        List<Long> all = new ArrayList<>(rpcs.keySet());
        all.addAll(watchedChains);
        Collections.sort(all);
        return all;
    }

    /**
     * Builds one helper request; a null or empty path selects the trade directory itself, and a
     * null seed leaves the wallet fields out.
     */
    public final JSONObject buildRequest(String command, String path,
            String seedHex) throws JSONException {
        JSONObject direct = new JSONObject();
        JSONObject rpcJson = new JSONObject();
        // The helper gets the RPC endpoints keyed by the chain id as a string.
        for (Map.Entry<Long, String> entry : rpcs.entrySet())
            rpcJson.put(String.valueOf(entry.getKey()), entry.getValue());
        direct.put("rpcs", rpcJson);
        if (seedHex != null)
            direct.put("walletSeedHex", seedHex).put("accountIndex", 0);
        JSONObject request = new JSONObject()
                .put("schema", "fenravik-xmz-evm-helper-request-v1")
                .put("command", command)
                .put("tradeDir", path == null || path.isEmpty()
                        ? tradeDir.getPath() : path)
                .put("relays", new JSONArray(relays))
                .put("direct", direct);
        if (mainnet)
            request.put("directMainnet", true);
        if (!localSolProgram.isEmpty())
            request.put("localSolProgram", localSolProgram);
        return request;
    }

    /**
     * Queues one run at the head or the tail; when idle, it starts at once, otherwise the listener
     * is told the queue length changed. Returns false when the queue already holds more than 64
     * runs.
     */
    public final boolean enqueue(JSONObject request, String path, boolean front) {
        // the queue is bounded
        if (queue.size() > 64)
            return false;
        if (front)
            queue.addFirst(new Run(request, path));
        else
            queue.addLast(new Run(request, path));
        if (!busy)
            startNext();
        else
            listener.directChanged();
        return true;
    }

    /**
     * Linear search by exact path; null when no folder matches.
     */
    public final Folder findFolder(String path) {
        for (Folder folder : folders)
            if (folder.path.equals(path))
                return folder;
        return null;
    }

    /**
     * Rebuilds the folder list from the subdirectories of the trade directory, sorted by name,
     * keeping the in-memory trade of folders already known.
     */
    public void reloadFolders() {
        List<Folder> fresh = new ArrayList<>();
        String[] names = tradeDir.list();
        long now = System.currentTimeMillis() / 1000;
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                File dir = new File(tradeDir, name);
                if (!dir.isDirectory())
                    continue;
                // A folder with both files is treated as an offer.
                boolean offer = new File(dir,
                        "direct-listing.json").isFile();
                boolean take = new File(dir,
                        "direct-take.json").isFile();
                if (!offer && !take)
                    continue;
                // The file is read with a 64 KiB cap; it wraps the signed listing under "listing"
                // and may carry a "closed" flag.
                JSONObject signed = DexFiles.readJson(new File(dir,
                        offer ? "direct-listing.json"
                        : "direct-take.json"),
                        64 * 1024);
                if (!isValidListing(
                        signed == null ? null : signed.optJSONObject(
                                "listing")))
                    continue;
                Folder folder = new Folder();
                folder.path = dir.getPath();
                folder.kind = offer ? "offer" : "take";
                folder.listing = signed.optJSONObject("listing");
                folder.id = folder.listing.optJSONObject("listing")
                        .optString("id");
                // expiresAt is compared with the current time in seconds, and an equal value
                // already counts as expired, e.g. 1000 at time 1000.
                boolean expired = folder.listing
                        .optJSONObject("listing").optLong("expiresAt") <= now;
                // The checks run in priority order: a journal means agreed, even if a cancel or
                // refused marker is present too. Only offers become expired here; a take reaches
                // that state only through a helper answer.
                if (new File(dir, "direct-journal.json").isFile())
                    folder.state = "agreed";
                else if (offer && signed.optBoolean("closed"))
                    folder.state = "cancelled";
                else if (new File(dir,
                        "cancelled").exists()
                        || new File(dir,
                        "abandoned").exists())
                    folder.state = "cancelled";
                else if (!offer && new File(dir,
                        "refused").isFile()) {
                    folder.state = "refused";
                    folder.detail = readRefusedReason(new File(dir,
                            "refused"));
                } else if (offer && expired)
                    folder.state = "expired";
                else
                    folder.state = "open";
                // carry over the trade and detail of an already known
                // folder
                for (Folder old : folders)
                    if (old.path.equals(folder.path)) {
                        // The answer object is shared with the old folder rather than copied.
                        folder.trade = old.trade;
                        // An old detail survives only when the state is unchanged and disk
                        // supplied no new reason.
                        if (folder.detail.isEmpty()
                                && folder.state.equals(old.state))
                            folder.detail = old.detail;
                    }
                // A trade the helper reported done outranks the agreed state read from disk.
                if (folder.state.equals("agreed")
                        && folder.trade.optBoolean("done"))
                    folder.state = "done";
                fresh.add(folder);
            }
        }
        // The list is refilled in place because the field is final and others hold it.
        folders.clear();
        folders.addAll(fresh);
    }

    public final void onResult(JSONObject result) {
        // Answers null with "failed" and ok false with "refused"; only an answer with ok true is
        // applied.
        busy = false;
        if (result == null || !result.optBoolean("ok"))
            state = result == null ? "failed" : "refused";
        else {
            state = "ok";
            error = "";
            try {
                applyResult(result);
            } catch (Exception e) {
                // a malformed answer is ignored
            }
        }
        // Covers both failure states; a missing error text yields an empty string.
        if (!state.equals("ok")) {
            String reason = result == null
                    ? "no valid answer from the helper"
                    : result.optString("error");
            error = reason.length() > 300 ? reason.substring(0, 300) : reason;
            // show the refusal on the folder of the request
            Folder target = findFolder(folderPath);
            if (target != null)
                target.detail = error;
            if (command.equals("directPost")
                    || command.equals("directTake")) {
                // the request may have created a new folder on disk
                reloadFolders();
            }
        }
        // The next run starts only after the listener has seen this outcome, keeping the queue
        // moving one request at a time.
        listener.directChanged();
        startNext();
    }

    /** Applies a successful helper answer to the folders and lists. */
    public final void applyResult(JSONObject result) throws JSONException {
        // Dispatches on the command of the run that produced this answer, as recorded by
        // startNext.
        switch (command) {
        case "directCancel":
        case "directPost":
            // The cancelled marker written here makes the following reloadFolders report the
            // folder as cancelled.
            if (command.equals("directCancel")
                    && result.optBoolean("cancelled"))
                DexFiles.writeText(new File(folderPath,
                        "cancelled"),
                        "withdrawn by the user\n");
            reloadFolders();
            // A new post changes the public listings, so a refresh is queued; requestListings
            // skips it if one is already pending.
            if (command.equals("directPost"))
                requestListings();
            break;
        case "directPayout":
            // An answer without a payout object stores an empty one, so payout is never null for
            // statusJson.
            payout = result.optJSONObject("payout") == null
                    ? new JSONObject() : result.optJSONObject("payout");
            payout.put("folder", folderPath);
            Folder cleaner = findFolder(folderPath);
            if (cleaner != null)
                cleaner.trade.put("payout", result.optJSONObject("payout"));
            break;
        case "directListings":
            // Both collections are cleared first, so entries absent from this answer disappear;
            // invalid or same-coin listings are skipped.
            listingsById.clear();
            listings = new JSONArray();
            JSONArray listingAnswers = result.optJSONArray("listings");
            for (int i = 0; listingAnswers != null
                    && i < listingAnswers.length(); i++) {
                JSONObject answer = listingAnswers.optJSONObject(i);
                JSONObject signed = answer == null ? null
                        : answer.optJSONObject("signed");
                if (!isValidListing(signed))
                    continue;
                JSONArray relayAnswers = answer.optJSONArray("relays");
                // The number of relays that returned the listing is shown as its relay count.
                JSONObject json = listingToJson(signed, relayAnswers == null
                        ? 0 : relayAnswers.length());
                if (json == null)
                    continue;
                listingsById.put(json.getString("id"), signed);
                listings.put(json);
            }
            break;
        default:
            // a folder not yet known is looked for on disk once more
            if (findFolder(folderPath) == null)
                reloadFolders();
            Folder trader = findFolder(folderPath);
            if (trader == null)
                break;
            // A successful answer clears any earlier error shown on the folder.
            trader.detail = "";
            if (command.equals("directServe")) {
                if (result.optBoolean("taken"))
                    trader.state = "agreed";
                else if (result.optBoolean("expired"))
                    trader.state = "expired";
            } else if (command.equals("directTake")) {
                if (result.optBoolean("agreed")) {
                    trader.state = "agreed";
                    trader.trade = result;
                } else if (result.optBoolean("refusedFinal")) {
                    trader.state = "refused";
                    trader.detail = result.optString("refused");
                } else {
                    // A plain take answer that is neither agreed nor final keeps the folder open
                    // unless it expired, showing a passing refusal as detail.
                    if (result.optBoolean("expired"))
                        trader.state = "expired";
                    else if (result.has("refused")
                            && !result.isNull("refused"))
                        trader.detail = result.optString("refused");
                }
            } else {
                // The toString round trip gives a separate copy, so removing keys does not touch
                // the answer object.
                JSONObject agreed = new JSONObject(result.toString());
                agreed.remove("schema");
                agreed.remove("ok");
                // isNull is also true when the key is missing, so a payout stored earlier by
                // directPayout is kept.
                if (agreed.isNull("payout") && trader.trade.has("payout"))
                    agreed.put("payout", trader.trade.opt("payout"));
                trader.trade = agreed;
                trader.state = agreed.optBoolean("done")
                        ? "done" : "agreed";
            }
            break;
        }
    }

    /** True when any folder holds an agreed trade. */
    public boolean hasAgreed() {
        for (Folder folder : folders)
            if (folder.state.equals("agreed"))
                return true;
        return false;
    }

    public final void startNext() {
        // Does nothing while a run is active; onResult calls this again once the answer arrives.
        if (busy || queue.isEmpty())
            return;
        Run run = queue.pollFirst();
        // command and folderPath are set before busy and before the runner is called, because the
        // answer is matched by them.
        command = run.request.optString("command");
        folderPath = run.folderPath;
        busy = true;
        state = "running";
        listener.directChanged();
        DexDirect self = this;
        // The callback goes back into onResult, which clears busy and starts the next run.
        runner.run(run.request, result -> self.onResult(result));
    }

    /** Asks for the listings; a request already queued or running is
     *  not queued twice. */
    public boolean requestListings() {
        // Returns true without queuing when a listings request is already waiting or running.
        for (Run run : queue)
            if ("directListings".equals(
                    run.request.optString("command")))
                return true;
        if (busy && command.equals(
                "directListings"))
            return true;
        try {
            return enqueue(buildRequest(
                    "directListings", null, null),
                    "", false);
        } catch (Exception e) {
            return false;
        }
    }

    /** The displayable form of one trade folder. */
    public final JSONObject folderToJson(Folder folder) throws JSONException {
        // Relays are passed as 0, as folders carry no relay count.
        JSONObject json = listingToJson(folder.listing, 0);
        if (json == null)
            return null;
        // a take folder shows the legs from the taker's side
        if (folder.kind.equals("take")) {
            Object swap = json.get("gives");
            json.put("gives", json.get("wants"));
            json.put("wants", swap);
        }
        return json.put("folder", folder.path)
                .put("kind", folder.kind)
                .put("state", folder.state)
                .put("detail", folder.detail)
                .put("trade", folder.trade);
    }

    /** One snapshot of the whole state for the GUI. */
    public JSONObject statusJson(String message, boolean keys) {
        // Any exception leaves the status partly filled rather than failing the caller.
        JSONObject status = new JSONObject();
        try {
            JSONArray mine = new JSONArray();
            for (Folder folder : folders) {
                JSONObject json = folderToJson(folder);
                // Folders whose listing has a malformed value or the same coin on both legs are
                // left out.
                if (json != null)
                    mine.put(json);
            }
            JSONArray chains = new JSONArray();
            for (long chain : chainIds())
                chains.put(new JSONObject()
                        .put("chainId", chain)
                        .put("coin", coinSymbol(chain))
                        .put("decimals", decimalsOf(chain)));
            // the offered pairs: every pair of distinct coins among the
            // chains
            List<String> pairs = new ArrayList<>();
            List<Long> pairChains = chainIds();
            // Each ordered pair with a lower first symbol is tried once, so same-coin pairs never
            // appear and duplicates from repeated ids are skipped.
            for (long a : pairChains)
                for (long b : pairChains)
                    if (coinSymbol(a).compareTo(coinSymbol(b)) < 0
                            && !pairs.contains(pairName(a, b)))
                        pairs.add(pairName(a, b));
            Collections.sort(pairs);
            status.put("configured", true).put("keys", keys)
                    .put("busy", busy).put("queued", queue.size())
                    .put("state", state).put("error", error)
                    .put("command", command).put("message", message)
                    .put("listings", listings).put("mine", mine)
                    .put("payout", payout).put("chains", chains)
                    .put("pairs", new JSONArray(pairs))
                    .put("mainnet", mainnet);
        } catch (Exception ignored) {
        }
        return status;
    }

    /** Enqueues one helper run per actionable folder: open offers via
     *  directServe, open takes via directTake and agreed trades via
     *  directTick; a folder already running or queued is skipped.
     *  Returns true when something was queued. */
    public boolean queueFolderActions(String seedHex) {
        // Without a wallet seed no helper action can run, so nothing is queued.
        if (seedHex == null)
            return false;
        boolean anyQueued = false;
        // Iterates a copy, so the loop is not disturbed if folders is replaced while enqueue
        // starts a run.
        for (Folder folder : new ArrayList<>(folders)) {
            String action = "";
            if (folder.state.equals("open"))
                action = folder.kind.equals("offer")
                        ? "directServe"
                        : "directTake";
            else if (folder.state.equals("agreed"))
                action = "directTick";
            if (action.isEmpty())
                continue;
            // A folder counts as taken when it is running now or any queued run, of any command,
            // names its path.
            boolean dup = busy && folderPath.equals(folder.path);
            for (Run run : queue)
                dup |= run.folderPath.equals(folder.path);
            if (dup)
                continue;
            try {
                anyQueued |= enqueue(buildRequest(action, folder.path,
                        seedHex), folder.path, false);
            } catch (Exception ignored) {
                // one broken folder cannot block the others
            }
        }
        // True when at least one enqueue succeeded; a full queue makes the remaining enqueues
        // return false.
        return anyQueued;
    }
}
