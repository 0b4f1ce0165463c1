/*
 * Runs swap trades on one dedicated handler thread. The constructor builds the key store, helper,
 * wallet services and risk tracker, and startServices starts the wallets and a 20-second poll.
 * When the XMZ wallet reports ready, walletsChanged starts one market per supported chain. The XMR
 * markets follow once their wallet is ready too. Each market reports an agreed trade folder
 * through agreed, which opens a swap wallet endpoint; openAgreedTrade then builds a DexTrade.
 * Trades report back through handleTradeUpdate and are stepped one at a time through
 * pendingTrades, with at most 8 unfinished or opening trades at once. The collections have no
 * locking, and the *Async methods, post and callOnWorker move work onto the worker thread.
 */
package org.fenravik.app.dex;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs the swap trades: the markets (one per EVM chain, plus the XMR
// markets) find the agreed trades, and the engine opens, approves and
// steps them on its own thread.
final class DexEngine implements DexWallets.Listener, DexMarket.Listener, DexTrade.Listener,
        DexDirect.Listener {
    /**
     * Exactly "0x" plus 64 lowercase hex digits. The \A and \z anchors match the whole string, so
     * uppercase hex or a trailing newline fails; toUuid uses it to accept trade ids.
     */
    public static final Pattern txHashPattern =
            Pattern.compile("\\A0x[0-9a-f]{64}\\z");
    public static final BigInteger bigUnit =
            BigInteger.valueOf(100_000_000_000L);
    public static final BigInteger unit =
            BigInteger.valueOf(1_000_000_000L);
    // Engine work runs on one dedicated thread.
    public final HandlerThread workerThread = new HandlerThread("dex-engine");
    /**
     * Bound to workerThread's looper in the constructor. Every post, postDelayed and callOnWorker
     * task runs on that single thread, in the order posted for tasks due at the same time.
     */
    public final Handler handler;
    /**
     * Per-network folder "dex/<network name>" under the app's files dir. The risk record, the
     * auto-approve-off flag, key data and the market folders under evm-trades all live below it.
     */
    public final File dataDir;
    public final DexConfig.Overrides overrides;   // node and RPC overrides shared by all markets
    public final DexHelper helper;
    public final DexKeys keys;
    public final DexWallets xmzWallets;
    /**
     * Every use in this class checks it for null before calling it.
     */
    public final DexWallets xmrWallets;           // null when no monero_wallet_rpc binary is installed
    public final DexRisk risk;
    /**
     * Every opened DexTrade, finished ones included, in opening order. removeTrade is the only
     * place that takes one out, and advanceTrades trims the list to 8 once none is unfinished.
     */
    public final List trades = new ArrayList();

    /**
     * An unconfigured trade that selectedTrade falls back to. It is never added to trades, and no
     * path sets selectedTrade to null, so callers can use selectedTrade without a null check.
     */
    public final DexTrade placeholderTrade;
    public DexTrade selectedTrade;

    // Trades are stepped one at a time, each in order.
    public final List pendingTrades = new ArrayList();

    // Finished trade dirs whose wallet sessions were already closed.
    public final Set notifiedTrades = new HashSet();

    // Trade ids of swapped claimer trades already reported to their market (once each).
    public final Set claimedTrades = new HashSet();

    // Dirs of unfinished trades that have reached a stage.
    public final Set stagedTrades = new HashSet();

    // Trade ids we already judged for auto-approve (one attempt each).
    public final Set promptedOffers = new HashSet();

    // Agreed dirs found in the journals after a restart: auto-approve checks
    // each against the user's confirmation first.
    public final Set agreedDirs = new HashSet();

    // Agreed trades waiting for a free slot (the 8-trade limit): [market, dir].
    public final List queuedAgreements = new ArrayList();

    // Auto-approve is on unless the auto-approve-off file exists.
    public boolean autoApprove = true;
    /**
     * Set once by scanJournals, so restart recovery runs a single time. startXmrMarkets reads it
     * to choose between a full scan and opening only the XMR markets' folders.
     */
    public boolean journalsScanned;

    /**
     * LinkedHashMap keeps the order of supportedChainIds, so allMarkets lists the EVM markets in
     * that order before the XMR ones.
     */
    public final Map evmMarkets = new LinkedHashMap();    // chainId -> market

    /**
     * chainId -> market built with the extra true flag and the witness node list. agreed sends any
     * market whose privateMode is set to the XMR wallet service.
     */
    public final Map xmrMarkets = new LinkedHashMap();

    /**
     * Created only off mainnet and only when at least two non-Solana chains are supported. It
     * stays null otherwise, and every use in this class checks for that.
     */
    public DexDirect direct;
    /**
     * XMR markets start only after these, because startXmrMarkets returns while evmMarketsStarted
     * is false.
     */
    public boolean evmMarketsStarted;
    public boolean xmrMarketsStarted;
    /**
     * Prevents overlapping accounts requests. requestAccounts sets it, and the response handler
     * clears it; it is also cleared when the request cannot be built.
     */
    public boolean accountsRequested;
    /**
     * Once set, pollTask, processAgreements, agreed, openAgreedTrade and notifyListeners all
     * return early.
     */
    public boolean shutdown;

    public String statusText = "";
    // Trade ids of our own direct offers already recorded against the limits.
    public final Set recordedOffers = new HashSet();

    /**
     * The last message for the user, set by setError and failTrade. A successful take or return of
     * funds clears it, and every market status is built with it.
     */
    public String lastError = "";
    /**
     * Belongs to the selected trade only. selectedTradeJson hands it to describe, and startTrade
     * clears it only when the selected trade starts.
     */
    public String tradeMessage = "";
    public String keysMessage = "";
    /**
     * These three trade accounts come from the helper's accounts response. Each is kept only when
     * it passes its address check, and an empty evmTradeAccount makes syncAccounts ask again.
     */
    public String evmTradeAccount = "";
    public String solTradeAccount = "";

    public String solUsdtTradeAccount = "";

    public String walletMessage = "";

    /**
     * True while a key thread runs. Both key-start methods refuse a second run, and onRestoreDone
     * and onKeysDone clear it on the worker thread.
     */
    public boolean keysBusy;

    // Offers queued to be taken in order.
    public final List agreementQueue = new ArrayList();   // [orderId, xmzAmount] pairs
    /**
     * Counts the one-second waits for the head of agreementQueue. It is reset when the head is
     * taken or when new orders are queued.
     */
    public int waitTicks;
    /**
     * Agreements whose swap wallet is still opening. agreed increments it just before
     * openSwapEndpoint, and openAgreedTrade decrements it first, so the 8-trade limit counts
     * trades not yet built.
     */
    public int pendingAgreements;

    // Poll every 20 s: sync the accounts and advance the trades, until shutdown.
    public final Runnable pollTask = new Runnable() {
        public void run() {
            if (shutdown) return;
            syncAccounts();
            advanceTrades();
            // The next run is posted only after this one's work, so polls never overlap. shutdown
            // removes the queued run.
            handler.postDelayed(this, 20_000);
        }
    };
    /**
     * Markets where takeOffer succeeded. isIdle drops each one as soon as it is no longer busy.
     */
    public final Set activeMarkets = new HashSet();

    /**
     * Builds everything but starts no work besides the worker thread, and startServices begins the
     * wallets and polling. The node argument is replaced by the daemon override when one is set,
     * or else by the relay address when it is not a host:port. The XMR wallet service exists only
     * when its wallet RPC library file is present.
     */
    public DexEngine(Context context, String node) {
        Context appContext = context.getApplicationContext();
        workerThread.start();
        // The handler needs the thread's looper, so the thread has to be started on the line
        // before.
        handler = new Handler(workerThread.getLooper());
        dataDir = new File(new File(appContext.getFilesDir(), "dex"), DexConfig.networkName());
        // The data dir is prepared before the overrides, keys, wallets and risk record read from
        // or write under it.
        DexFiles.prepareDir(dataDir);
        overrides = new DexConfig.Overrides(dataDir);
        File libDir = new File(appContext.getApplicationInfo().nativeLibraryDir);
        helper = new DexHelper(new File(libDir, "libmonzero_dex_helper.so"), dataDir, handler);
        keys = new DexKeys(appContext, dataDir);
        if (!overrides.daemon.isEmpty()) {
            node = overrides.daemon;
        } else if (!DexConfig.isHostPort(node)) {
            node = DexConfig.relayHostPort();
        }
        xmzWallets = new DexWallets(dataDir, new File(libDir, "libmonzero_wallet_rpc.so"), node,
                DexConfig.xmzNetworkFlag(), helper, handler, this);
        // The password is passed as a supplier that reads the keys' trading words when called, not
        // as a value fixed here while the keys may still be locked.
        xmzWallets.setSeed(() -> xmzWalletPassword(), DexConfig.xmzRestoreHeight());
        // The XMR wallet exists only where its program ships for this phone.
        File xmrRpc = new File(libDir, "libmonero_wallet_rpc.so");
        String xmrNode = !overrides.xmrDaemon.isEmpty() ? overrides.xmrDaemon : DexConfig.xmrDaemonAddress();
        if (xmrRpc.isFile()) {
            xmrWallets = new DexWallets("xmr", new File(dataDir, "xmr"), xmrRpc, xmrNode,
                    DexConfig.xmrNetworkFlag(), helper, handler, this);
        } else {
            xmrWallets = null;
        }
        if (xmrWallets != null) {
            xmrWallets.setSeed(() -> xmrWalletPassword(), DexConfig.xmrRestoreHeight());
        }
        // The risk tracker keeps its record in started-trades.json and gets notifyListeners as its
        // callback.
        risk = new DexRisk("9eba2b1784ddfc23f028c03c78f862fecc81af81616722b56e671e6662e0a6fb",
                new File(dataDir, "started-trades.json"), handler, () -> notifyListeners());
        // The placeholder gets the same notify callback, so the selected trade reports through one
        // path whether or not it is real.
        placeholderTrade = new DexTrade(helper, () -> notifyListeners());
        selectedTrade = placeholderTrade;
        autoApprove = !new File(dataDir, "auto-approve-off").exists();
    }

    /**
     * Closes the dir's wallet RPC session in the XMZ service and, when present, in the XMR one.
     * Called when a trade finishes, fails to configure or is removed.
     */
    public final void dropWalletSession(String tradeDir) {
        xmzWallets.closeRpc(tradeDir);
        if (xmrWallets != null) xmrWallets.closeRpc(tradeDir);
    }

    public void addListenerOnThread(Listener listener) {
        // Added on the worker thread, where notifyListeners iterates the list.
        handler.post(() -> addListener(listener));
    }

    /**
     * Restores keys from a recovery phrase on a separate "dex-keys" thread. It refuses while a key
     * run is busy, when an input is missing or empty, or when keys already exist or are unlocked.
     * True means only that the thread started; the outcome arrives in onRestoreDone.
     */
    public boolean startKeyCreation(String password, String phrase) {
        // Token check on the caller's thread so double-taps never start two
        // key runs.
        if (keysBusy || password == null || phrase == null || phrase.isEmpty()
                || keys.isUnlocked() || keys.exists()) return false;
        keysBusy = true;
        keysMessage = "";
        notifyListeners();
        final String capturedPassword = password, capturedPhrase = phrase;
        new Thread(() -> createKeysTask(capturedPassword, capturedPhrase), "dex-keys").start();
        return true;
    }

    /**
     * Runs on the key thread, and the result is posted so onRestoreDone runs on the worker thread.
     */
    public final void createKeysTask(String password, String phrase) {
        boolean ok = keys.restore(password, phrase);
        handler.post(() -> onRestoreDone(ok));
    }

    /**
     * On success it asks for the trade accounts, starts any wallet service that is not yet ready
     * and tries the journal scan. The scan itself waits for markets, so it can run again later
     * from startEvmMarkets. On failure only the message changes.
     */
    public final void onRestoreDone(boolean ok) {
        keysBusy = false;
        if (!ok) {
            keysMessage = "These are not twelve valid recovery words.";
        } else {
            keysMessage = "";
            requestAccounts();
            if (!xmzWallets.isReady()) xmzWallets.startRpcService();
            if (xmrWallets != null && !xmrWallets.isReady()) xmrWallets.startRpcService();
            scanJournals();
        }
        notifyListeners();
    }

    public interface Listener {
        void engineChanged();
    }
    public final List listeners = new ArrayList();

    /**
     * A new list on each call: the EVM markets in insertion order, followed by the XMR markets.
     */
    public final List allMarkets() {
        List all = new ArrayList(evmMarkets.values());
        all.addAll(xmrMarkets.values());
        return all;
    }

    // Once the markets are up and the keys unlocked: after a restart every
    // agreed dir in the market journals is reopened, oldest first.
    public final void scanJournals() {
        // Returns before setting the flag when there are no markets yet or the keys are locked. A
        // later call from startEvmMarkets or a key handler can then still run the scan.
        if (journalsScanned || evmMarkets.isEmpty() || !keys.isUnlocked()) return;
        journalsScanned = true;
        List<Object[]> found = new ArrayList<>(); // [mtime, dir, market]
        for (DexMarket m : (List<DexMarket>) allMarkets()) {
            for (String dir : (List<String>) m.listAgreedFolders()) {
                File journal = new File(dir, "journal.json");
                // A dir without journal.json is dated by the dir itself, so it still takes its
                // place in the sort.
                File key = journal.exists() ? journal : new File(dir);
                found.add(new Object[]{ key.lastModified(), dir, m });
            }
        }
        // Sorted oldest first, so when more than 8 dirs are found, agreed opens the earliest and
        // queues the later ones.
        Collections.sort(found, (x, y) -> Long.compare((Long)x[0], (Long)y[0]));
        for (Object[] o : found) {
            // Dirs already open as trades are skipped. Each remaining dir is marked in agreedDirs,
            // so auto-approve first demands a stored confirmation for it.
            if (findTradeByDir((String)o[1]) != null) continue;
            agreedDirs.add((String)o[1]);
            agreed((DexMarket)o[2], (String)o[1]);
        }
    }

    /**
     * True when any trade is in the middle of a step. Stepping and queue draining wait on it, so
     * only one trade works at a time.
     */
    public final boolean anyTradeActive() {
        for (Iterator it = trades.iterator(); it.hasNext();)
            if (((DexTrade)it.next()).isBusy()) return true;
        return false;
    }

    /**
     * Drops the trade from both lists and resets it. If it was selected, selection moves to the
     * first unfinished trade in opening order, else to the newest trade left, else to the
     * placeholder.
     */
    public final void removeTrade(DexTrade t) {
        trades.remove(t);
        pendingTrades.remove(t);
        t.reset();
        if (selectedTrade == t) {
            selectedTrade = placeholderTrade;
            for (Iterator it = trades.iterator(); it.hasNext();) {
                DexTrade rest = (DexTrade)it.next();
                if (!rest.isDone()) { selectedTrade = rest; break; }
            }
            if (selectedTrade == placeholderTrade && !trades.isEmpty()) {
                selectedTrade = (DexTrade)trades.get(trades.size() - 1);
            }
        }
        notifyListeners();
    }

    public final boolean hasUnfinishedTrade() {
        for (Iterator it = trades.iterator(); it.hasNext();)
            if (!((DexTrade)it.next()).isDone()) return true;
        return false;
    }

    /**
     * Counts only unfinished trades. Added to pendingAgreements, it gives the total that agreed
     * and startQueuedAgreements hold below 8.
     */
    public final int countUnfinishedTrades() {
        int count = 0;
        for (Iterator it = trades.iterator(); it.hasNext();)
            if (!((DexTrade)it.next()).isDone()) count++;
        return count;
    }

    // An amount in base units as text, shown with at most six decimals.
    public static String formatAmount(String atoms, int decimals) {
        String text = DexFiles.formatUnits(atoms, decimals);
        int dot = text.indexOf('.');
        // Cuts rather than rounds: "1.23456789" has 8 decimals, so it becomes substring(0, 1 + 7)
        // = "1.234567". Text with 6 or fewer decimals is returned unchanged.
        if (dot >= 0 && text.length() - dot - 1 > 6) {
            text = text.substring(0, dot + 7);
        }
        return text;
    }

    // A trade id "0x" + 64 hex as a UUID made of its first 32 hex digits;
    // null for any other form.
    public static String toUuid(String id) {
        if (id == null || !txHashPattern.matcher(id).matches()) return null;
        // Keeps hex digits 2 to 33, the first 32 after "0x", and splits them 8-4-4-4-12. The last
        // 32 digits of the id are not used.
        String h = id.substring(2, 34);
        return h.substring(0, 8) + "-" + h.substring(8, 12)
                + "-" + h.substring(12, 16) + "-" + h.substring(16, 20)
                + "-" + h.substring(20);
    }

    // The value to pay for taking `atoms` of an offer: the whole value for the
    // whole offer, else its share, when the part taken and the part left are
    // each at least the offer's minimum; null otherwise.
    public static String weiForAmount(JSONObject o, BigInteger atoms) {
        // A missing or malformed number makes new BigInteger throw, and the catch turns that into
        // null.
        try {
            BigInteger xmz = new BigInteger(o.optString("xmzAtoms"));
            BigInteger wei = new BigInteger(o.optString("valueWei"));
            if (atoms.equals(xmz)) return wei.toString();
            if (!o.has("minXmzAtoms")) return null; // whole only
            BigInteger floor = new BigInteger(o.optString("minXmzAtoms"));
            // A partial take must be at least the minimum and strictly less than the whole, since
            // an exact whole take returned above.
            if (atoms.compareTo(floor) < 0 || atoms.compareTo(xmz) >= 0) return null;
            if (xmz.subtract(atoms).compareTo(floor) < 0) return null; // no valid remainder
            // The share is wei*atoms/xmz. With valueWei 1000, xmzAtoms 3 and atoms 1, 1000/3 gives
            // 333 remainder 1, so a sell-xmz offer asks 334 and any other side asks 333.
            BigInteger[] dm = wei.multiply(atoms).divideAndRemainder(xmz);
            // sells round up, buys round down
            if (o.optString("side").equals("sell-xmz") && dm[1].signum() != 0) return dm[0].add(BigInteger.ONE).toString();
            return dm[0].toString();
        } catch (Exception e) {
            return null;
        }
    }

    // One label per chain account: "sol" for Solana ids, "bsc" for BSC,
    // else the chain id; "" without one.
    public static String chainKey(DexTrade t) {
        JSONObject o = t.getOffer();
        long id = o == null ? 0 : o.optLong("chainId");
        if (id == 0) return "";
        if (id >= 501_000_000L && id < 502_000_000L) return "sol";
        if (id == 56 || id == 100_000_056L) return "bsc";
        return Long.toString(id);
    }

    // Send the trade account's funds on a chain back to toAddress, unless a
    // trade still runs.
    public boolean returnFunds(long chainId, String toAddress) {
        DexMarket m = (DexMarket) evmMarkets.get(chainId);
        if (m == null || !keys.isUnlocked()) return false;
        // Don't pull funds out from under a trade that still needs its account.
        if (hasUnfinishedTrade()) {
            return setError("A trade is running: its account needs its funds until it finishes.");
        }
        // The address is trimmed before withdraw, and the result sets lastError: empty on success,
        // a retry message on failure.
        boolean ok = m.withdraw(keys.exportKey(), toAddress.trim());
        lastError = ok ? "" : "The funds could not be sent back now.";
        notifyListeners();
        return ok;
    }

    // The risk limits first, then the start: a refusal leaves the trade
    // untouched and its message shown.
    public final boolean startTrade(DexTrade t, String expectedTradeId) {
        JSONObject listing = t.getOffer();
        if (listing == null || t.getTradeId().isEmpty()) return false;
        // The limit key comes from the chain and asset together through tokenChainId, the same way
        // consumeConfirmation and recordOffers derive it. An empty key means the chain is not
        // traded.
        String coin = DexConfig.networkKey(DexConfig.tokenChainId(
                listing.optLong("chainId"), listing.optString("asset")));
        if (coin.isEmpty()) return failTrade(t, "This chain is not supported for trading.");
        BigInteger sell, buy;
        try {
            String value = listing.optString("value");
            // The value may be hex with "0x" or decimal: "0x10" reads as 16, and "16" also reads
            // as 16.
            sell = value.startsWith("0x") ? new BigInteger(value.substring(2), 16) : new BigInteger(value);
            // An XMR trade carries no XMZ amount.
            String pc = listing.optString("privateCoin");
            String xmzStr = "XMR".equals(pc) ? "0"
                    : DexMarket.normalizeUint(listing.opt("xmzAmount"));
            buy = new BigInteger(xmzStr);
        } catch (Exception e) {
            return failTrade(t, "The trade amount could not be read.");
        }
        String wireId = toUuid(t.getTradeId());
        if (wireId == null)
            return failTrade(t, "The trade identifier could not be read.");
        // A non-empty result is the refusal message, and failTrade shows it without touching the
        // trade.
        String blocked = risk.checkTradeLimit(coin, wireId, sell, buy, 0);
        if (!blocked.isEmpty()) return failTrade(t, blocked);
        // The trade is recorded against the limits before it starts.
        if (!risk.recordTrade(coin, wireId, sell, 0))
            return failTrade(t, "The trade could not be recorded; not started.");
        // Only the selected trade shows tradeMessage, so only its old refusal is cleared.
        if (t == selectedTrade) tradeMessage = "";
        boolean ok = t.approveCommitment(expectedTradeId);
        // On success the trade is stepped after 1.5 s instead of waiting for the 20 s poll.
        if (ok) handler.postDelayed(() -> advanceTrades(), 1500);
        return ok;
    }

    /**
     * False without the XMR wallet, before it is ready, or for an address that fails isXmrAddress.
     */
    public boolean withdrawXmr(String dest) {
        return xmrWallets != null
                && xmrWallets.isReady()
                && DexConfig.isXmrAddress(dest)
                && xmrWallets.sendFunds(dest, "");
    }

    /**
     * Walks a copy of trades and sends each trade awaiting approval through startTrade with its
     * own commitment. Returns how many starts were accepted.
     */
    public int startReadyTrades() {
        int started = 0;
        for (Iterator it = new ArrayList(trades).iterator(); it.hasNext();) {
            DexTrade t = (DexTrade)it.next();
            if (!t.needsApproval()) continue;
            if (startTrade(t, t.getCommitment())) started++;
        }
        return started;
    }

    public boolean withdrawXmz(String address) {
        return xmzWallets.sendFunds(address, "");
    }

    public String rpcUrlFor(long chainId) {
        return overrides.getRpcUrl(chainId);
    }

    // Take an offer whole, or the part given in xmzAmount.
    public boolean takeOffer(String orderId, String xmzAmount) {
        // The first market that holds the order id handles it. If no market does, the result is
        // false and lastError is left unchanged.
        for (Iterator it = allMarkets().iterator(); it.hasNext();) {
            DexMarket m = (DexMarket)it.next();
            JSONObject o = m.findListing(orderId);
            if (o == null) continue;
            String coin = m.privateMode ? "XMR" : "XMZ";
            String valueWei = o.optString("valueWei");
            String text = xmzAmount == null ? "" : xmzAmount.trim();
            String takeAtoms = null;
            if (!text.isEmpty()) {
                // The text is converted at the market's decimals. A failed parse, or a share that
                // weiForAmount rejects, gives the range message built from the listing's minXmz
                // and xmz.
                takeAtoms = DexFiles.parseUnits(text, m.privateDecimals());
                valueWei = takeAtoms == null ? null : weiForAmount(o, new BigInteger(takeAtoms));
                if (valueWei == null) {
                    String floor = o.optString("minXmz");
                    return setError(floor.isEmpty() ? "This offer can only be taken whole."
                            : "Take at least " + floor + " " + coin + " and at most " + o.optString("xmz")
                            + " " + coin + ", leaving none or at least " + floor + " " + coin + ".");
                }
                // Taking exactly the whole is treated as a whole take: no amount and the listing's
                // full value.
                if (takeAtoms.equals(o.optString("xmzAtoms"))) {
                    takeAtoms = null;
                    valueWei = o.optString("valueWei");
                }
            }
            // An offer that allows partial takes still gets an explicit amount when it is taken
            // whole.
            if (takeAtoms == null && o.has("minXmzAtoms")) takeAtoms = o.optString("xmzAtoms");
            // USDT pairs are checked against the USDT limits of their chain.
            String pair = o.optString("pair");
            // The value side is checked under its USDT chain for USDT pairs, and under the
            // listing's own chain otherwise.
            long valueChain = pair.startsWith("USDT/") || pair.startsWith("USDT-BSC/")
                    ? DexConfig.tokenChainId(o.optLong("chainId"), "usdt") : o.optLong("chainId");
            // An XMR market takes no XMZ: its XMZ amount is checked as zero.
            String guard = validateOffer(valueChain, valueWei, m.privateMode ? "0" : (takeAtoms == null ? o.optString("xmzAtoms") : takeAtoms));
            if (!guard.isEmpty()) return setError(guard);
            boolean ok = m.takeListing(keys.exportKey(), orderId, takeAtoms);
            // Recorded so isIdle keeps reporting work until this market is no longer busy.
            if (ok) activeMarkets.add(m);
            lastError = ok ? "" : "The offer could not be taken now.";
            notifyListeners();
            return ok;
        }
        return false;
    }

    // The risk check for taking an offer, before the trade has an id.
    public final String validateOffer(long chainId, String valueWei, String xmzAtoms) {
        String coin = DexConfig.networkKey(chainId);
        if (coin.isEmpty()) return "This chain is not supported for trading.";
        BigInteger sell, buy;
        try {
            sell = new BigInteger(valueWei);
            // Either amount failing to parse gives a readable refusal instead of an exception.
            buy = new BigInteger(xmzAtoms);
        } catch (Exception e) {
            return "The amount could not be read.";
        }
        return risk.checkTradeLimit(coin, "6f666665-722d-4368-9563-6b0000000000", sell, buy, 0);
    }

    /**
     * Accepts 1 to 20 orders per call. Each entry must be a String[] {orderId, xmzAmount}, because
     * processAgreements casts it that way. Only a queue that was empty starts processing;
     * otherwise the running chain reaches the new orders.
     */
    public boolean queueAgreements(List orders) {
        if (orders == null || orders.isEmpty() || orders.size() > 20) return false;
        boolean wasEmpty = agreementQueue.isEmpty();
        agreementQueue.addAll(orders);
        waitTicks = 0;
        if (wasEmpty) processAgreements();
        notifyListeners();
        return true;
    }

    // Take the queued offers one by one, waiting while the offer's market is
    // busy, up to 120 tries.
    public final void processAgreements() {
        if (shutdown || agreementQueue.isEmpty()) return;
        String[] next = (String[])agreementQueue.get(0);
        for (Iterator it = allMarkets().iterator(); it.hasNext();) {
            DexMarket m = (DexMarket)it.next();
            // Retries after one second. Because of the pre-increment, the 120th busy check falls
            // through instead of waiting again.
            if (m.findListing(next[0]) != null && m.isBusy() && ++waitTicks < 120) {
                handler.postDelayed(() -> processAgreements(), 1000);
                return;
            }
        }
        // After 120 tries the offer is taken anyway.
        takeOffer(next[0], next[1]);
        // The head is removed whether the take worked or not; a failed take leaves its message in
        // lastError.
        agreementQueue.remove(0);
        waitTicks = 0;
        notifyListeners();
        if (!agreementQueue.isEmpty()) {
            // Later offers follow 1.5 s apart.
            handler.postDelayed(() -> processAgreements(), 1500);
        }
    }

    // Ask the market of this pair for its listings; false when none holds the pair or it is busy.
    public boolean requestMarket(String pair) {
        for (Iterator it = allMarkets().iterator(); it.hasNext();)
            if (((DexMarket)it.next()).requestListings(pair)) return true;
        return false;
    }

    public int agreementQueueSize() {
        return agreementQueue.size();
    }

    public final void onAccountsResponse(JSONObject response) {
        accountsRequested = false;
        // A failed or missing response only clears the request flag. syncAccounts asks again on a
        // later poll while the EVM account is empty.
        if (response == null || !response.optBoolean("ok")) return;
        String evm = response.optString("evm");
        if (DexConfig.isEthAddress(evm)) evmTradeAccount = evm;
        String sol = response.optString("sol");
        if (DexConfig.isSolanaAddress(sol)) solTradeAccount = sol;
        String solUsdt = response.optString("solUsdt");
        if (DexConfig.isSolanaAddress(solUsdt)) solUsdtTradeAccount = solUsdt;
        // Every market gets the Solana account, even when it is still empty.
        for (Iterator it = allMarkets().iterator(); it.hasNext();)
            ((DexMarket)it.next()).setSolAccount(solTradeAccount);
        notifyListeners();
    }

    // Whether any market still has work in hand.
    public boolean anyMarketBusy() {
        for (Iterator it = allMarkets().iterator(); it.hasNext();)
            if (((DexMarket)it.next()).hasOpenFolder()) return true;
        return false;
    }

    /**
     * Pops trades until one tick returns true. Trades already removed or finished are skipped.
     * With the keys locked the queue is dropped, and advanceTrades rebuilds it on a later poll. A
     * later handleTradeUpdate posts this again to continue the queue.
     */
    public final void processPendingTrade() {
        if (anyTradeActive()) return;
        if (!keys.isUnlocked()) {
            pendingTrades.clear();
            return;
        }
        while (!pendingTrades.isEmpty()) {
            DexTrade pendingTrade = (DexTrade)pendingTrades.remove(0);
            if (!trades.contains(pendingTrade) || pendingTrade.isDone()) continue;
            if (pendingTrade.tick(keys.exportKey())) return;
        }
    }

    // Queue the unfinished trades for stepping; with none, keep at most 8
    // trades, dropping the oldest other than the selected one.
    public final void advanceTrades() {
        // Does nothing while a round is queued or a trade is working, so no trade is queued twice.
        if (!pendingTrades.isEmpty() || anyTradeActive()) return;
        for (Iterator it = trades.iterator(); it.hasNext();) {
            DexTrade t = (DexTrade)it.next();
            if (!t.isDone()) pendingTrades.add(t);
        }
        if (!pendingTrades.isEmpty()) {
            processPendingTrade();
            return;
        }
        // Trimming happens only when every trade is done. With 10 trades and the first one
        // selected, the second and then the third are removed.
        while (trades.size() > 8) {
            DexTrade oldest = null;
            for (Iterator it = trades.iterator(); it.hasNext();) {
                DexTrade t = (DexTrade)it.next();
                if (t != selectedTrade) { oldest = t; break; }
            }
            if (oldest == null) return;
            removeTrade(oldest);
        }
    }

    /**
     * Poll step. While the keys are unlocked, it retries the account request if the EVM account is
     * unknown, lets every idle market serve or take with the key, and queues the direct folder
     * actions.
     */
    public final void syncAccounts() {
        if (!keys.isUnlocked()) return;
        if (evmTradeAccount.isEmpty()) requestAccounts();
        for (Iterator it = allMarkets().iterator(); it.hasNext();) {
            DexMarket m = (DexMarket)it.next();
            if (!m.isBusy()) m.serveOrTake(keys.exportKey());
        }
        if (direct != null) direct.queueFolderActions(keys.exportKey());
    }

    public final void onTradeStarted(DexTrade[] started) {
        handleTradeUpdate(started[0]);
    }

    // Worker thread: react to a trade's new state.
    public final void handleTradeUpdate(DexTrade trade) {
        // Updates from trades no longer listed only refresh the listeners.
        if (!trades.contains(trade)) {
            notifyListeners();
            return;
        }
        String dir = trade.getTradeDir();
        if (trade.getSnapshot().has("stage") && !trade.isDone()) stagedTrades.add(dir);
        if (trade.isDone() && !trade.isBusy()) {
            JSONObject state = trade.getSnapshot();
            DexMarket market = findMarketByDir(dir);
            // claimedTrades is filled only when requestReport accepts the report, so a refused
            // report is tried again on the next update.
            if (state.optString("role").equals("claimer") && state.optString("stage").equals("Done(Swapped)")
                    && !claimedTrades.contains(trade.getTradeId()) && market != null && market.requestReport(dir)) {
                claimedTrades.add(trade.getTradeId());
            }
            // add is true only the first time for a dir, so the session closes and the queue is
            // rechecked once, however often the trade reports.
            if (notifiedTrades.add(dir)) {
                dropWalletSession(dir);
                handler.post(() -> startQueuedAgreements());
            }
            if (trade.hasPayout()) {
                // Mark every finished trade on the same chain account as finished.
                for (Iterator it = new ArrayList(trades).iterator(); it.hasNext();) {
                    DexTrade other = (DexTrade)it.next();
                    if (other.isDone() && !other.isBusy() && (other == trade || chainKey(other).equals(chainKey(trade)))) {
                        File finished = new File(other.getTradeDir(), "finished");
                        if (!finished.exists()) DexFiles.writeText(finished, "finished\n");
                        // Other finished trades on the same chain account are removed unless
                        // selected, and the reporting trade itself stays.
                        if (other != trade && other != selectedTrade) removeTrade(other);
                    }
                }
            }
        }
        // A dir recovered after a restart is started only with a matching stored confirmation. On
        // a match it leaves agreedDirs, so the next block can start it; without one it stays there
        // and is not auto-started.
        if (autoApprove && agreedDirs.contains(dir) && trade.needsApproval() && !trade.isBusy()
                && consumeConfirmation(trade, dir)) {
            agreedDirs.remove(dir);
        }
        // add is false for a commitment already judged, so each commitment gets one auto-start
        // attempt until setAutoApprove clears the set.
        if (autoApprove && !agreedDirs.contains(dir) && trade.needsApproval() && !trade.isBusy()
                && promptedOffers.add(trade.getCommitment())) {
            String expected = trade.getCommitment();
            // Posted to run after this update. autoStartTrade skips the trade if it has been
            // removed by then.
            handler.post(() -> autoStartTrade(trade, expected));
        }
        // When this trade has stopped working and others are queued, draining resumes on the
        // worker thread.
        if (!trade.isBusy() && !pendingTrades.isEmpty() && !anyTradeActive()) {
            handler.post(() -> processPendingTrade());
        }
        notifyListeners();
    }

    public final void autoStartTrade(DexTrade trade, String expectedTradeId) {
        if (trades.contains(trade)) startTrade(trade, expectedTradeId);
    }

    // Whether the user confirmed this take on these terms; a match is used up.
    public final boolean consumeConfirmation(DexTrade trade, String dir) {
        try {
            String listingId = "";
            // The listing id comes from take.json at listing.listing.id. A missing file or field
            // leaves it empty for findSwap.
            JSONObject take = DexFiles.readJson(new File(dir, "take.json"), 65536);
            JSONObject outer = take == null ? null : take.optJSONObject("listing");
            JSONObject inner = outer == null ? null : outer.optJSONObject("listing");
            if (inner != null) listingId = inner.optString("id");
            JSONObject confirmed = DexConfirmed.findSwap(dataDir, listingId);
            JSONObject listing = trade.getOffer();
            if (confirmed == null || listing == null) return false;
            long assetChain = DexConfig.tokenChainId(listing.optLong("chainId"), listing.optString("asset"));
            String coin = DexConfig.networkKey(assetChain);
            String wireId = toUuid(trade.getTradeId());
            if (coin.isEmpty() || wireId == null) return false;
            DexMarket market = findMarketByDir(dir);
            boolean xmr = "XMR".equals(listing.optString("privateCoin"));
            // The market kind must match the listing: an XMR listing needs a market with
            // privateMode set, and any other listing needs one without it.
            if (market == null || market.privateMode != xmr) return false;
            String value = listing.optString("value");
            BigInteger sell = value.startsWith("0x") ? new BigInteger(value.substring(2), 16) : new BigInteger(value);
            BigInteger xmzAmount = new BigInteger(DexMarket.normalizeUint(listing.opt("xmzAmount")));
            // The refusal text is not acted on here; matchesConfirmedSwap receives it together
            // with the terms and the current time.
            String refusal = risk.checkTradeLimit(coin, wireId, sell, xmr ? BigInteger.ZERO : xmzAmount, 0);
            if (!DexConfirmed.matchesConfirmedSwap(confirmed, xmr ? "XMR" : "XMZ", trade.getSnapshot().optString("role"), assetChain,
                    xmzAmount, sell, System.currentTimeMillis(), autoApprove, refusal)) {
                return false;
            }
            DexConfirmed.removeSwap(dataDir, listingId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void shutdownAsync() {
        handler.post(() -> shutdown());
    }

    /**
     * Stops the poll, wallets, risk tracker, keys and helper, and drops the listeners. quitSafely
     * lets tasks already due run, but delayed posts such as later processAgreements or
     * advanceTrades calls are discarded.
     */
    public final void shutdown() {
        shutdown = true;
        handler.removeCallbacks(pollTask);
        xmzWallets.shutdown();
        if (xmrWallets != null) xmrWallets.shutdown();
        risk.stop();
        keys.clear();
        helper.shutdown();
        listeners.clear();
        workerThread.quitSafely();
    }

    public final void openAgreedTrade(String tradeDir, DexMarket market, DexWallets walletService, JSONObject swapSettings) {
        // Decremented first so the count added in agreed balances on every return path below. The
        // posted call runs after this returns, so a queued dir may take a slot this open left free.
        pendingAgreements--;
        handler.post(() -> startQueuedAgreements());
        // The early return still balances the count and queues the recheck, because both happened
        // above.
        if (shutdown || findTradeByDir(tradeDir) != null) return;
        if (swapSettings == null) {
            setError("The trade's swap wallet could not start: " + tradeDir);
            return;
        }
        // The callback must name its own trade, which is built in the same expression, so the
        // lambda reads it from a one-slot array filled right after.
        final DexTrade[] holder = new DexTrade[1];
        DexTrade t = new DexTrade(helper, () -> onTradeStarted(holder));
        holder[0] = t;
        t.setRelays(overrides.getRelays());
        tradeMessage = "";
        // If configure fails, the wallet session opened for this dir is closed again.
        if (!t.configure(tradeDir, market.evmRpc, walletService.getEndpoint(), swapSettings, market.witnessDaemons)) {
            dropWalletSession(tradeDir);
            setError("The agreed trade could not be opened: " + tradeDir);
            return;
        }
        trades.add(t);
        // A new trade becomes selected only when the placeholder or a finished trade was selected.
        if (selectedTrade == placeholderTrade || selectedTrade.isDone()) selectedTrade = t;
        t.refreshStatus();
        // Step the new trade soon instead of waiting for the next poll.
        handler.postDelayed(() -> advanceTrades(), 2000);
        notifyListeners();
    }

    @Override
    public void agreed(DexMarket m, String tradeDir) {
        if (shutdown || findTradeByDir(tradeDir) != null) return;
        // At 8 unfinished trades, counting those whose wallet is still opening, the dir waits in
        // queuedAgreements, once per dir. startQueuedAgreements takes it when a slot frees.
        if (countUnfinishedTrades() + pendingAgreements >= 8) {
            for (Iterator it = queuedAgreements.iterator(); it.hasNext();)
                if (((Object[])it.next())[1].equals(tradeDir)) return;
            queuedAgreements.add(new Object[] { m, tradeDir });
            setError((countUnfinishedTrades() + pendingAgreements) + " trades are running; the new one starts as soon as one finishes.");
            return;
        }
        String tradeId = "";
        // The listing id is read from listing.json, else take.json, at listing.listing.id; it
        // stays empty when neither has it.
        String[] names = { "listing.json", "take.json" };
        for (int i = 0; i < names.length; i++) {
            JSONObject led = DexFiles.readJson(new File(tradeDir, names[i]), 65536);
            JSONObject l = led == null ? null : led.optJSONObject("listing");
            JSONObject inner = l == null ? null : l.optJSONObject("listing");
            if (inner != null) {
                tradeId = inner.optString("id");
                break;
            }
        }
        // An XMR market needs the XMR wallet, which may be absent on this device; that returns
        // before pendingAgreements is touched.
        DexWallets walletService = m.privateMode ? xmrWallets : xmzWallets;
        if (walletService == null) {
            setError("This wallet has no Monero program for this phone: the Monero trade cannot run here.");
            return;
        }
        pendingAgreements++;
        walletService.openSwapEndpoint(tradeDir, tradeId,
                (swapSettings) -> openAgreedTrade(tradeDir, m, walletService, swapSettings));
    }

    /**
     * Fills free slots from the front of queuedAgreements and drops dirs already open. Each
     * successful agreed raises pendingAgreements, so the loop stops when the slots are full.
     */
    public final void startQueuedAgreements() {
        while (countUnfinishedTrades() + pendingAgreements < 8 && !queuedAgreements.isEmpty()) {
            Object[] next = (Object[])queuedAgreements.remove(0);
            if (findTradeByDir((String)next[1]) == null) agreed((DexMarket)next[0], (String)next[1]);
        }
    }

    public final DexTrade findTradeByDir(String dir) {
        for (Iterator it = trades.iterator(); it.hasNext();) {
            DexTrade t = (DexTrade)it.next();
            if (t.getTradeDir().equals(dir)) return t;
        }
        return null;
    }

    /**
     * Keeps the selection when it is configured and awaits approval; otherwise it selects the
     * first trade that does. Returns false when none waits, and it sends no listener notice.
     */
    public boolean selectActiveTrade() {
        if (selectedTrade.isConfigured() && selectedTrade.needsApproval()) return true;
        for (Iterator it = trades.iterator(); it.hasNext();) {
            DexTrade t = (DexTrade)it.next();
            if (t.needsApproval()) {
                selectedTrade = t;
                return true;
            }
        }
        return false;
    }

    public boolean selectTrade(String dir) {
        DexTrade t = dir == null ? null : findTradeByDir(dir);
        if (t == null) return false;
        selectedTrade = t;
        tradeMessage = "";
        notifyListeners();
        return true;
    }

    public String getSelectedTradeId() {
        // The selected trade's commitment, which startTradeById and startTrade expect as the trade
        // id.
        return selectedTrade.getCommitment();
    }

    // Runs the callable on the engine thread and waits up to 20 s for it;
    // the fallback on any failure.
    public <T> T callOnWorker(Callable<T> callable, T fallback) {
        // On the worker itself it runs directly, because posting and then waiting would block the
        // only thread that can run the task.
        if (Thread.currentThread() == workerThread) {
            try {
                return callable.call();
            } catch (Exception e) {
                return fallback;
            }
        }
        FutureTask<T> task = new FutureTask<>(callable);
        // post returns false once the looper is quitting, which gives the fallback.
        if (handler.post(task)) {
            try {
                // After a timeout the task stays queued and can still run later, while the caller
                // already has the fallback.
                return task.get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                return fallback;
            }
        }
        return fallback;
    }

    public boolean isAutoApprove() {
        return autoApprove;
    }

    /**
     * The setting persists as the presence of the auto-approve-off file. Earlier judgments are
     * forgotten, and turning it on replays handleTradeUpdate for every trade so waiting ones get
     * an auto-start attempt.
     */
    public void setAutoApprove(boolean on) {
        if (autoApprove == on) return;
        autoApprove = on;
        File off = new File(dataDir, "auto-approve-off");
        if (on) {
            off.delete();
        } else {
            DexFiles.writeText(off, "the user approves each trade\n");
        }
        promptedOffers.clear();
        if (on) {
            for (Iterator it = new ArrayList(trades).iterator(); it.hasNext();)
                handleTradeUpdate((DexTrade)it.next());
        }
        notifyListeners();
    }

    public boolean reclaimTrade(String dir) {
        // False for a null dir, a dir under no market folder, or a cancel the market refuses.
        DexMarket market = dir == null ? null : findMarketByDir(dir);
        return market != null && market.cancelFolder(keys.exportKey(), dir);
    }

    /**
     * Runs once, after the XMZ wallet is ready. Each supported chain gets a market with folders
     * under evm-trades/<chainId>, the main wallet endpoint and the Solana account. Off mainnet,
     * the direct service gets the RPC URLs of the non-Solana chains, with the Solana chains listed
     * separately. Then the journal scan runs, and the XMR markets start if their wallet is ready.
     */
    public final void startEvmMarkets() {
        if (evmMarketsStarted || !xmzWallets.isReady()) return;
        evmMarketsStarted = true;
        JSONObject walletInfo = xmzWallets.getEndpoint();
        for (long chainId : DexConfig.supportedChainIds()) {
            DexMarket market = new DexMarket(chainId, overrides.getRpcUrl(chainId),
                    new File(new File(dataDir, "evm-trades"), String.valueOf(chainId)), overrides.getRelays(),
                    overrides.localContract, helper, this);
            market.setMainWallet(walletInfo);
            market.setSolAccount(solTradeAccount);
            evmMarkets.put(chainId, market);
        }
        if (!DexConfig.isMainnet()) {
            Map rpcUrls = new LinkedHashMap();
            List nonEvmChains = new ArrayList();
            for (long chainId : DexConfig.supportedChainIds()) {
                if (!DexConfig.isSolanaChain(chainId)) {
                    rpcUrls.put(chainId, overrides.getRpcUrl(chainId));
                } else {
                    nonEvmChains.add(chainId);
                }
            }
            // Direct trades need at least two chains.
            if (rpcUrls.size() >= 2) {
                direct = new DexDirect(new File(new File(dataDir, "evm-trades"), "direct"), rpcUrls, nonEvmChains,
                        overrides.getRelays(), false, "", (request, done) -> sendDirectRequest(request, done), this);
            }
        }
        scanJournals();
        if (xmrWallets != null && xmrWallets.isReady()) startXmrMarkets();
        notifyListeners();
    }

    public final void startXmrMarkets() {
        if (xmrMarketsStarted || !evmMarketsStarted) return;
        if (xmrWallets == null || !xmrWallets.isReady()) return;
        xmrMarketsStarted = true;
        // Witness nodes come from the override list when it is non-empty, else from the public
        // defaults.
        List nodes = !overrides.xmrWitnesses.isEmpty() ? overrides.xmrWitnesses : DexConfig.publicXmrNodes();
        JSONObject walletInfo = xmrWallets.getEndpoint();
        for (long chainId : DexConfig.supportedChainIds()) {
            DexMarket market = new DexMarket(chainId, true, nodes, overrides.getRpcUrl(chainId),
                    new File(new File(dataDir, "evm-trades"), "xmr-" + chainId), overrides.getRelays(),
                    overrides.localContract, helper, this);
            market.setMainWallet(walletInfo);
            market.setSolAccount(solTradeAccount);
            xmrMarkets.put(chainId, market);
        }
        // If the journals were already scanned, only the new XMR markets' agreed folders are
        // opened, each marked for the confirmation check like a full scan would mark it.
        if (!journalsScanned) {
            scanJournals();
        } else {
            for (DexMarket market : (Collection<DexMarket>) xmrMarkets.values()) {
                for (String dir : (List<String>) market.listAgreedFolders()) {
                    if (findTradeByDir(dir) == null) {
                        agreedDirs.add(dir);
                        agreed(market, dir);
                    }
                }
            }
        }
        notifyListeners();
    }

    public final void notifyListeners() {
        if (shutdown) return;
        // Iterates a copy, so a listener added during a notice does not disturb the loop.
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();)
            ((Listener)it.next()).engineChanged();
    }

    public String getEvmTradeAccount() {
        return evmTradeAccount;
    }

    public String getSolTradeAccount() {
        return solTradeAccount;
    }

    public String getSolUsdtTradeAccount() {
        return solUsdtTradeAccount;
    }

    public boolean isKeysBusy() {
        return keysBusy;
    }

    public final String xmzWalletPassword() {
        return keys.getXmzTradingWords();
    }

    public final String xmrWalletPassword() {
        return keys.getXmrTradingWords();
    }

    public final boolean failTrade(DexTrade t, String message) {
        // Returns false so callers can return it as their failure result.
        if (t == selectedTrade) tradeMessage = message;  // only the selected trade shows it
        lastError = message;
        notifyListeners();
        return false;
    }

    public void startServicesAsync() {
        handler.post(() -> startServices());
    }

    public final void addListener(Listener listener) {
        listeners.add(listener);
    }

    public final void startServices() {
        // Starts risk tracking for the network of each supported chain before the wallets start.
        for (long chain : DexConfig.supportedChainIds())
            risk.start(DexConfig.networkKey(chain));
        xmzWallets.startRpcService();
        if (xmrWallets != null) xmrWallets.startRpcService();
        // First poll in 5 s. A queued poll is removed first, so only one polling chain runs.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 5000);
    }

    public boolean hasKeys() {
        return keys.exists();
    }

    public String getKeyFor(String password) {
        return keys.getMnemonic(password);
    }

    public String encodeWithKeys(byte[] bytes) {
        return keys.toMnemonic(bytes);
    }

    // Whether the trading keys are unlocked.
    public boolean isKeysReady() {
        return keys.isUnlocked();
    }

    /**
     * Refuses while a key run is busy, when the password is null or empty, or when the keys are
     * already unlocked.
     */
    public boolean createTradingKeys(String password) {
        if (keysBusy || password == null || password.isEmpty() || keys.isUnlocked()) return false;
        keysBusy = true;
        keysMessage = "";
        notifyListeners();
        // Existing keys are unlocked; otherwise new ones are made.
        final boolean create = !keys.exists();
        new Thread(() -> runKeyTask(create, password), "dex-keys").start();
        return true;
    }

    public final void runKeyTask(boolean create, String password) {
        boolean ok = create ? keys.create(password) : keys.unlock(password);
        handler.post(() -> onKeysDone(ok, create));
    }

    // Worker thread: the result of making or unlocking the keys.
    public final void onKeysDone(boolean ok, boolean creating) {
        keysBusy = false;
        if (!ok) {
            keysMessage = creating
                    ? "The trading keys could not be made."
                    : "That is not the trading password.";
        } else {
            keysMessage = "";
            requestAccounts();
            if (!xmzWallets.isReady()) xmzWallets.startRpcService();
            if (xmrWallets != null && !xmrWallets.isReady()) xmrWallets.startRpcService();
            scanJournals();
        }
        notifyListeners();
    }

    /**
     * Returns false so a caller can write return setError(...) on its failure path.
     */
    public final boolean setError(String err) {
        lastError = err;
        notifyListeners();
        return false;
    }

    // Ask the helper for the trade account addresses derived from the key.
    public final void requestAccounts() {
        String hex = keys.exportKey();
        // Nothing is sent without an exported key or while a request is outstanding.
        if (hex == null || accountsRequested) return;
        accountsRequested = true;
        try {
            JSONObject noWallet = new JSONObject().put("url", "http://127.0.0.1:1");
            JSONObject tick = new JSONObject().put("evmRpc", "http://127.0.0.1:1")
                    .put("walletSeedHex", hex).put("accountIndex", 0)
                    .put("mainWallet", noWallet).put("swapWallet", noWallet);
            JSONObject request = new JSONObject()
                    .put("schema", "fenravik-xmz-evm-helper-request-v1")
                    .put("command", "accounts").put("tradeDir", dataDir.getPath()).put("tick", tick);
            helper.request(request, 30_000, 4096, (response) -> onAccountsResponse(response));
        } catch (Exception e) {
            // If building the JSON throws, the flag is cleared so a later poll can ask again.
            accountsRequested = false;
        }
    }

    public final void sendDirectRequest(JSONObject request, DexHelper.Done done) {
        helper.request(request, 120_000, 8388608, done);
    }

    // Record our own direct offers against the risk limits, once each.
    public final void recordOffers() {
        if (direct == null) return;
        JSONArray mine = direct.statusJson("", false).optJSONArray("mine");
        for (int index = 0; mine != null && index < mine.length(); index++) {
            JSONObject entry = mine.optJSONObject(index);
            JSONObject trade = entry == null ? null : entry.optJSONObject("trade");
            // Only entries of kind "offer" that carry a trade object count. The limit key uses the
            // gives side's chain and asset.
            if (trade == null || !"offer".equals(entry.optString("kind"))) continue;
            String wireId = toUuid(trade.optString("tradeId"));
            JSONObject gives = trade.optJSONObject("gives");
            // Already recorded ids are skipped. An id that fails to record is not added, so it is
            // tried on the next directChanged.
            if (wireId == null || gives == null || recordedOffers.contains(wireId)) continue;
            String coin = DexConfig.networkKey(DexConfig.tokenChainId(
                    gives.optLong("chainId"), gives.optString("asset")));
            try {
                if (coin.isEmpty()
                        || !risk.recordTrade(coin, wireId,
                        new BigInteger(gives.optString("value")), 0))
                    continue;
                // Retried on a later read until the record is written.
                recordedOffers.add(wireId);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The market name is the part before the first slash. A name ending in "/XMR" is looked up
     * among the XMR markets, any other among the EVM markets; with no slash the result is false.
     */
    public boolean cancelMarketOffer(String name) {
        int slash = name.indexOf('/');
        DexMarket market = slash < 0 ? null : name.endsWith("/XMR")
                ? findXmrMarketByName(name.substring(0, slash))
                : findEvmMarketByName(name.substring(0, slash));
        return market != null && market.cancelFolder(keys.exportKey(), name);
    }

    public final DexMarket findMarketByDir(String dir) {
        for (Iterator it = allMarkets().iterator(); it.hasNext();) {
            DexMarket m = (DexMarket)it.next();
            // The dir must be under the market dir plus "/", so evm-trades/1 does not claim a dir
            // under evm-trades/10.
            if (dir.startsWith(m.marketDir.getPath() + "/")) return m;
        }
        return null;
    }

    public final DexMarket findEvmMarketByName(String name) {
        for (DexMarket m : (Collection<DexMarket>) evmMarkets.values()) {
            if (m.getCoin().equals(name)) return m;
        }
        return null;
    }

    public final DexMarket findXmrMarketByName(String name) {
        for (DexMarket m : (Collection<DexMarket>) xmrMarkets.values()) {
            if (m.getCoin().equals(name)) return m;
        }
        return null;
    }

    // Remove the selected trade if it allows it, then let queued
    // agreements in.
    public boolean removeSelectedTrade() {
        DexTrade t = selectedTrade;
        if (t == placeholderTrade) return false;     // nothing selected
        String dir = t.getTradeDir();
        // When abandonIfUnlocked refuses, nothing is changed and false is returned.
        if (!t.abandonIfUnlocked()) return false;
        if (!dir.isEmpty()) dropWalletSession(dir);
        tradeMessage = "";
        removeTrade(t);
        // Removing the selected trade can free a slot.
        for (Iterator it = allMarkets().iterator(); it.hasNext();)
            ((DexMarket)it.next()).scanFolders();
        startQueuedAgreements();
        notifyListeners();
        return true;
    }

    /**
     * Starts the trade whose commitment matches. With no match, or an empty id, it falls back to
     * the selected trade, which may be the placeholder.
     */
    public boolean startTradeById(String expectedTradeId) {
        for (Iterator it = trades.iterator(); it.hasNext();) {
            DexTrade trade = (DexTrade)it.next();
            if (expectedTradeId != null && !expectedTradeId.isEmpty()
                    && trade.getCommitment().equals(expectedTradeId)) {
                return startTrade(trade, expectedTradeId);
            }
        }
        return startTrade(selectedTrade, expectedTradeId);
    }

    public boolean hasApprovedTrade() {
        for (Iterator it = trades.iterator(); it.hasNext();) {
            DexTrade t = (DexTrade)it.next();
            // True for an unfinished trade whose snapshot is approved, or when the direct service
            // reports an agreement.
            if (!t.isDone() && t.getSnapshot().optBoolean("approved")) return true;
        }
        return direct != null && direct.hasAgreed();
    }

    public JSONObject selectedTradeJson() {
        JSONObject json = selectedTrade.describe(tradeMessage);
        try {
            // Adds the trade count and the auto-approve setting to the selected trade's
            // description. A JSON failure leaves them out.
            json.put("openTrades", trades.size()).put("autoApprove", autoApprove);
        } catch (Exception e) {}
        return json;
    }

    // The trade list as JSON; a trade whose row cannot be built is left out.
    public JSONArray tradesJson() {
        JSONArray array = new JSONArray();
        for (Iterator it = trades.iterator(); it.hasNext();) {
            DexTrade trade = (DexTrade)it.next();
            try {
                JSONObject state = trade.getSnapshot();
                JSONObject listing = trade.getOffer();
                JSONObject row = new JSONObject().put("tradeDir", trade.getTradeDir()).put("tradeId", trade.getTradeId())
                        .put("selected", trade == selectedTrade)
                        .put("role", state.optString("role")).put("stage", state.optString("stage"))
                        .put("done", trade.isDone()).put("awaitingApproval", trade.needsApproval())
                        .put("approved", state.optBoolean("approved"));
                if (listing != null) {
                    long assetChain = DexConfig.tokenChainId(listing.optLong("chainId"), listing.optString("asset"));
                    row.put("chainId", listing.optLong("chainId")).put("value", listing.optString("value"))
                            .put("xmzAmount", DexMarket.normalizeUint(listing.opt("xmzAmount")))
                            .put("privateCoin", listing.optString("privateCoin"))
                            .put("coin", DexConfig.coinSymbol(assetChain))
                            .put("decimals", DexConfig.coinDecimals(assetChain));
                }
                // True only for an unfinished trade whose describe reports a non-empty
                // awaitingFunding object.
                JSONObject funding = trade.describe("").optJSONObject("awaitingFunding");
                row.put("awaitingFunding", funding != null && funding.length() > 0 && !trade.isDone());
                array.put(row);
            } catch (Exception e) {}
        }
        return array;
    }

    public boolean isJournalsScanned() {
        return journalsScanned;
    }

    public String getXmzAddress() {
        return xmzWallets.getAddress();
    }

    public boolean isXmzWalletReady() {
        return xmzWallets.isReady();
    }

    public boolean isXmzWalletBusy() {
        // Busy while the XMZ wallet has requests outstanding.
        return xmzWallets.pendingRequests > 0;
    }

    // The current trade limits, one line per chain.
    public String limitsText() {
        StringBuilder text = new StringBuilder();
        for (long chainId : DexConfig.supportedChainIds()) {
            JSONObject limits = risk.status(DexConfig.networkKey(chainId));
            // Networks without a status are left out, and lines are joined with newlines.
            if (limits == null) continue;
            if (text.length() > 0) text.append('\n');
            text.append(DexConfig.coinSymbol(chainId));
            text.append(": ");
            if (!limits.optBoolean("open")) {
                text.append("new trades paused (");
                text.append(limits.optString("why"));
                text.append(")");
            } else if (limits.optString("perTrade").length() >= 19 && limits.optString("xmzPerTrade").length() >= 19) {
                text.append("open, no trade limits");
            } else {
                text.append("up to ");
                text.append(formatAmount(limits.optString("perTrade"), DexConfig.coinDecimals(chainId)));
                text.append(" per trade, ");
                text.append(formatAmount(limits.optString("perDay"), DexConfig.coinDecimals(chainId)));
                text.append(" a day, ");
                // XMZ is formatted at 11 decimals, without formatAmount's six-decimal cut.
                text.append(DexFiles.formatUnits(limits.optString("xmzPerTrade"), 11));
                text.append(" XMZ per trade");
            }
        }
        return text.toString();
    }

    public JSONObject xmzStatus() {
        JSONObject status = xmzWallets.statusJson();
        try {
            status.put("keysReady", keys.isUnlocked()).put("keysBusy", keysBusy).put("keysExist", keys.exists())
                    .put("tradeAccount", evmTradeAccount).put("keysMessage", keysMessage);
            // The Solana account is added only once it is known.
            if (!solTradeAccount.isEmpty()) status.put("solTradeAccount", solTradeAccount);
        } catch (Exception e) {}
        return status;
    }

    public JSONObject evmOfferJson(String orderId) {
        for (DexMarket m : (Collection<DexMarket>) evmMarkets.values()) {
            JSONObject offer = m.findListing(orderId);
            if (offer == null) continue;
            try {
                // The listing is copied through its text, so adding coinName leaves the market's
                // own object unchanged.
                return new JSONObject(offer.toString()).put("coinName", m.getCoin());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public String getXmrAddress() {
        if (xmrWallets == null) return "";
        return xmrWallets.getAddress();
    }

    public boolean hasXmrWallet() {
        return xmrWallets != null;
    }

    public String getLastError() {
        return lastError;
    }

    public JSONObject evmMarketsJson() {
        JSONObject json = new JSONObject();
        try {
            for (DexMarket m : (Collection<DexMarket>) evmMarkets.values()) {
                json.put(m.getCoin(), m.buildStatus(lastError));
            }
        } catch (Exception e) {}
        return json;
    }

    public JSONObject xmrMarketsJson() {
        JSONObject json = new JSONObject();
        try {
            for (DexMarket m : (Collection<DexMarket>) xmrMarkets.values()) {
                json.put(m.getCoin(), m.buildStatus(lastError));
            }
        } catch (Exception e) {}
        return json;
    }

    // Whether nothing is running or waiting: no key scan, agreement, take,
    // trade or market work left.
    public boolean isIdle() {
        // Existing keys with journals not yet scanned count as work still to do.
        if (keys.exists() && !journalsScanned) return false;
        if (pendingAgreements > 0) return false;
        // Markets no longer busy are dropped while checking; the first busy one stops the loop and
        // keeps the rest.
        for (Iterator it = activeMarkets.iterator(); it.hasNext();) {
            if (((DexMarket)it.next()).isBusy()) return false;
            it.remove();
        }
        if (!hasUnfinishedTrade() && agreementQueue.isEmpty() && queuedAgreements.isEmpty() && !anyMarketBusy()) {
            // Otherwise idle, it still waits for any agreement held by the direct service.
            return direct == null || !direct.hasAgreed();
        }
        return false;
    }

    public JSONObject xmrStatus() {
        // Without the XMR wallet the status is a fixed "unavailable" object.
        if (xmrWallets == null) {
            try {
                return new JSONObject().put("state", "unavailable").put("coin", "xmr");
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        JSONObject status = xmrWallets.statusJson();
        try {
            status.put("message", walletMessage);
        } catch (Exception e) {}
        return status;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void directChanged() {
        // Every change in the direct service first records any new own offers against the limits.
        recordOffers();
        notifyListeners();
    }

    @Override
    public void marketChanged() {
        notifyListeners();
    }

    @Override
    public void tradeChanged() {
        notifyListeners();
    }

    @Override
    public void walletsChanged() {
        // Wallet readiness drives startup: the XMZ wallet's first ready notice starts the EVM
        // markets, and the XMR markets follow once they are up and the XMR wallet is ready.
        if (xmzWallets.isReady() && !evmMarketsStarted) startEvmMarkets();
        if (evmMarketsStarted && !xmrMarketsStarted && xmrWallets != null && xmrWallets.isReady()) {
            startXmrMarkets();
        }
        notifyListeners();
    }

}
