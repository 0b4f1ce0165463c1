/*
 * Runs one trading wallet and a set of per-trade swap wallet services for one coin, xmr or
 * otherwise xmz. startRpcService launches the main service, and waitForRpc polls it on the handler
 * every 250 ms. Once the service is reachable, openOrRestore either restores from seed words on a
 * worker thread or asks the helper to open the wallet. onWalletOpened then sets state to ready and
 * starts a 30 second status poll. Swap services live in rpcByKey under their trade directory path
 * and are started on demand by openSwapEndpoint. shutdown sets closed, and delayed callbacks check
 * it before acting.
 */
package org.fenravik.app.dex;

import android.os.Handler;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// The trading wallet and the per-trade swap wallet services: starts them,
// opens the wallet through the helper and keeps its status.
final class DexWallets {
    /**
     * 90 to 110 ASCII letters or digits; this checks length and characters only, not a checksum.
     */
    public static final Pattern ADDRESS_PATTERN = Pattern.compile("\\A[0-9A-Za-z]{90,110}\\z");
    /**
     * A positive whole number of atoms with no leading zero and at most 20 digits; for example
     * 1500000000 passes, while 0 and 007 fail.
     */
    public static final Pattern ATOMS_PATTERN = Pattern.compile("\\A[1-9][0-9]{0,19}\\z");
    /**
     * 0x followed by exactly 64 lowercase hex digits; checked before a swap service is started.
     */
    public static final Pattern HASH_PATTERN = Pattern.compile("\\A0x[0-9a-f]{64}\\z");

    public interface Listener {
        // Any wallet changed state.
        void walletsChanged();
    }

    /**
     * Called at most once per openSwapEndpoint request. No call happens if the wallets are shut
     * down or the trade's service is closed while it is still starting.
     */
    public interface Endpoint {
        // The endpoint (url and loginFile), or null when the trade's wallet
        // cannot be provided.
        void ready(JSONObject endpoint);
    }

    /**
     * words() may be asked several times per start, by needsSeed and restoreFromSeed; null means
     * the words are not available yet.
     */
    public interface SeedSource {
        // The seed phrase to restore the wallet from.
        String words();
    }

    public final File tradeDir;
    /**
     * Checked with isFile and passed as the binary to every service start.
     */
    public final File programDir;    // the wallet service program
    public final String daemonAddress;
    public final String extraArgs;
    public final DexHelper helper;
    public final Handler handler;
    public final Listener listener;
    public final String coin;    // the trading coin each wallet dir belongs to

    /**
     * One of configured, starting, ready, failed or stopped; startRpcService only proceeds from
     * configured, stopped or failed.
     */
    public String state = "configured";
    public String errorMessage = "";
    public JSONObject walletInfo = new JSONObject();
    public DexWalletRpc walletRpc;
    /**
     * Swap services keyed by trade directory path; the map is raw, so values are cast to
     * DexWalletRpc when taken out.
     */
    public final Map rpcByKey = new HashMap();
    /**
     * Set by shutdown and cleared by startRpcService; delayed callbacks check it and drop their
     * work.
     */
    public boolean closed;
    /**
     * Helper requests sent but not yet answered; refreshStatus skips while this is above zero.
     */
    public int pendingRequests;
    public SeedSource seedSource;    // non-null when restoring from the seed
    public long restoreHeight;
    /**
     * Failed open attempts for the current service, reset on a new start and on success.
     */
    public int retryCount;

    // Defaults to the xmz coin.
    public DexWallets(File tradeDir, File programDir, String daemonAddress, String extraArgs,
               DexHelper helper, Handler handler, Listener listener) {
        this("xmz", tradeDir, programDir, daemonAddress, extraArgs, helper, handler, listener);
    }

    public DexWallets(String coin, File tradeDir, File programDir, String daemonAddress,
               String extraArgs, DexHelper helper, Handler handler, Listener listener) {
        // Any value other than xmr becomes xmz; coin must not be null, because equals is called on
        // it.
        this.coin = coin.equals("xmr") ? "xmr" : "xmz";
        this.tradeDir = tradeDir;
        this.programDir = programDir;
        this.daemonAddress = daemonAddress;
        this.extraArgs = extraArgs;
        this.helper = helper;
        this.handler = handler;
        this.listener = listener;
    }

    public boolean isMonero() {
        return "xmr".equals(coin);
    }

    public int atomDigits() {
        return isMonero() ? 12 : 11;    // piconero vs atoms
    }

    public boolean isReady() {
        return "ready".equals(state);
    }

    // A seed restore was asked for, no wallet keys exist yet, and the seed
    // words are not available.
    public boolean needsSeed() {
        return seedSource != null && !hasKeys() && seedSource.words() == null;
    }

    public final File passwordFile() {
        return new File(tradeDir, coin + "-wallet.password");
    }

    // Writes a random wallet password unless one is already saved.
    public final boolean ensurePasswordFile() {
        // An existing file is kept as is, so the wallet keeps the password it was opened with.
        if (passwordFile().isFile()) return true;
        // 24 random bytes give a 48-character hex password.
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        return DexFiles.writeText(passwordFile(), DexFiles.toHex(raw));
    }

    // Start the trading wallet service; does nothing while it is already
    // starting or ready.
    public boolean startRpcService() {
        if (!"configured".equals(state)
                && !"stopped".equals(state)
                && !"failed".equals(state)) return false;
        // Returns without calling fail, so state stays as it was until seed words are available.
        if (needsSeed()) return false;
        if (!programDir.isFile() || !helper.isAvailable()) {
            fail("This build has no trading programs for this phone.");
            return false;
        }
        if (!DexFiles.prepareDir(tradeDir) || !ensurePasswordFile()) {
            fail("The DEX folder could not be created.");
            return false;
        }
        File walletDirectory = new File(tradeDir, coin + "-wallet");
        // A valid saved port is reused across runs; the free port found here is saved only when no
        // valid port is saved.
        int port = DexWalletRpc.readOrSavePort(new File(tradeDir, coin + "-wallet.port"),
                DexWalletRpc.findFreePort());
        walletRpc = newRpc(walletDirectory, port);
        state = "starting";
        errorMessage = "";
        // Clears an earlier shutdown so callbacks for the new service are not dropped.
        closed = false;
        // A new service gets its own open retries.
        retryCount = 0;
        // Listeners see starting before the process is launched.
        listener.walletsChanged();
        if (!walletRpc.startWallet(programDir, daemonAddress, extraArgs)) {
            walletRpc = null;
            fail("The trading wallet service could not start.");
            return false;
        }
        // retryOpen runs on the handler once the login file exists and the port accepts
        // connections.
        waitForRpc(walletRpc, 0, this::retryOpen);
        return true;
    }

    public final void waitForRpc(DexWalletRpc rpc, int attempts, Runnable onStarted) {
        handler.postDelayed(() -> {
            // Drops the poll when shut down, or when this service was replaced or closed in the
            // meantime.
            if (closed || (rpc != walletRpc && !rpcByKey.containsValue(rpc))) return;
            if (rpc.isReachable()) {
                onStarted.run();
                return;
            }
            // attempts runs from 0 to 240, which is 241 polls 250 ms apart, about a minute. A
            // process that exits ends the wait at once.
            if (rpc.isRunning() && attempts <= 240) {    // about a minute
                waitForRpc(rpc, attempts + 1, onStarted);
                return;
            }
            // Only the main wallet service failing is reported here; a swap
            // service's callback checks reachability itself.
            if (rpc == walletRpc) fail("The trading wallet service did not start.");
            else onStarted.run();
        }, 250L);
    }

    public final void retryOpen() {
        openOrRestore();
    }

    public final void openOrRestore() {
        // A keys file on disk means the wallet exists, so restore is chosen only when the wallet
        // has not been made yet.
        if (seedSource != null && !hasKeys()) restoreFromSeed();
        else openWallet();
    }

    public final void openWallet() {
        try {
            // The reply arrives through onWalletOpened; an exception here comes from building the
            // command.
            sendRequest(walletCommand("open"), this::onWalletOpened);
        } catch (Exception exception) {
            fail("The trading wallet could not be opened.");
        }
    }

    // Restore the trading wallet from the seed words through the wallet
    // service.
    public final void restoreFromSeed() {
        String seedWords = seedSource.words();
        DexWalletRpc rpc = walletRpc;
        // Read on the handler thread before the worker starts, at most 256 bytes.
        byte[] password = DexFiles.readBytes(passwordFile(), 256);
        if (seedWords == null || rpc == null || password == null) {
            fail("The trading wallet could not be made: the trading keys are not open.");
            return;
        }
        // Everything the worker needs is copied into locals, so it does not read fields that the
        // handler thread changes.
        long height = restoreHeight;
        new Thread(() -> restoreWallet(rpc, password, seedWords, height),
                "dex-wallet-seed").start();
    }

    // Worker thread: the restore scans the chain, so it can take minutes.
    public final void restoreWallet(DexWalletRpc rpc, byte[] password, String seedWords,
                               long height) {
        JSONObject result = null;
        try {
            // Two-minute timeout; any exception leaves result null, which counts as failure.
            result = DexRpc.callRpc(rpc.port, rpc.loginFile(),
                    "restore_deterministic_wallet",
                    new JSONObject()
                            .put("filename", "dex")
                            .put("password", new String(password, "UTF-8").trim())
                            .put("seed", seedWords)
                            .put("restore_height", height)
                            .put("language", "English")
                            .put("autosave_current", true),
                    120000);
        } catch (Exception ignored) {
        }
        // Success is judged only by a non-empty address in the reply.
        boolean ok = result != null && !result.optString("address").isEmpty();
        // The result goes back to the handler thread, where state is changed.
        handler.post(() -> onWalletCreated(rpc, ok));
    }

    // Back on the handler thread: open the restored wallet through the helper.
    public final void onWalletCreated(DexWalletRpc rpc, boolean ok) {
        // Ignored after shutdown or once a newer service has replaced this one.
        if (closed || rpc != walletRpc) return;
        // Even a successful RPC must have left the keys file; otherwise the wallet counts as not
        // made.
        if (ok && hasKeys()) openWallet();
        else fail("The trading wallet could not be made from your trading keys.");
    }

    public boolean hasKeys() {
        // tradeDir/<coin>-wallet/wallets/dex.keys matches the wallet dir the service is started
        // with and the wallet name dex used by restore and walletCommand.
        return new File(new File(new File(tradeDir, coin + "-wallet"), "wallets"),
                "dex.keys").isFile();
    }

    public final JSONObject walletCommand(String action) throws JSONException {
        // The helper gets the service endpoint, the wallet name and the path of the password file,
        // not the password itself.
        return new JSONObject()
                .put("wallet", endpointInfo(walletRpc))
                .put("action", action)
                .put("name", "dex")
                .put("passwordFile", passwordFile().getPath());
    }

    public final void onWalletOpened(JSONObject info) {
        // A late reply after shutdown is ignored.
        if (closed) return;
        if (info != null && info.optBoolean("ok")) {
            retryCount = 0;
            walletInfo = info;
            state = "ready";
            errorMessage = "";
            // Removing first means a reopen never leaves two polls running.
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, 30000L);
            listener.walletsChanged();
            return;
        }
        // Retry while the wallet service is still running before showing a
        // failure.
        if (walletRpc != null && walletRpc.isRunning()
                && ++retryCount < (seedSource != null ? 30 : 6)) {    // 90 seconds when restoring, else 18
            handler.postDelayed(() -> openOrRestore(), 3000);
            return;
        }
        fail(errorText(info));
    }

    /**
     * Reschedules itself every 30 seconds until shutdown removes it or a new successful open
     * replaces it.
     */
    public final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            handler.postDelayed(this, 30000L);
        }
    };

    public boolean refreshStatus() {
        // Skipping while any request is unanswered keeps status requests from piling up behind a
        // slow helper.
        if (!isReady() || pendingRequests > 0) return false;
        try {
            return sendRequest(walletCommand("status"), this::onStatus);
        } catch (Exception exception) {
            return false;
        }
    }

    public final void onStatus(JSONObject info) {
        // A failed status keeps the old walletInfo and state; only the error text changes.
        if (info != null && info.optBoolean("ok")) {
            walletInfo = info;
            errorMessage = "";
        } else {
            errorMessage = errorText(info);
        }
        listener.walletsChanged();
    }

    // Send from the trading wallet once the address and amount are well formed.
    public boolean sendFunds(String address, String atoms) {
        // A null or empty atoms leaves the amount field out of the request; a given amount must
        // match ATOMS_PATTERN.
        if (!isReady() || address == null
                || !ADDRESS_PATTERN.matcher(address).matches()
                || atoms != null && !atoms.isEmpty() && !ATOMS_PATTERN.matcher(atoms).matches()) return false;
        try {
            JSONObject wallet = walletCommand("send").put("to", address);
            if (atoms != null && !atoms.isEmpty()) wallet.put("atoms", atoms);
            return sendRequest(wallet, this::onSendDone);
        } catch (Exception exception) {
            return false;
        }
    }

    public final void onSendDone(JSONObject info) {
        // A successful send reply replaces walletInfo as a status reply does; a failure leaves
        // state ready and only sets the error.
        if (info != null && info.optBoolean("ok")) {
            walletInfo = info;
            errorMessage = "";
        } else {
            errorMessage = errorText(info);
        }
        listener.walletsChanged();
    }

    // The endpoint for one trade's swap service, starting it on first need.
    public void openSwapEndpoint(String tradeDir, String swapAddress, Endpoint onEndpoint) {
        // A running service for this trade is reused; a stopped one is replaced below.
        DexWalletRpc existing = (DexWalletRpc) rpcByKey.get(tradeDir);
        if (existing != null && existing.isRunning()) {
            onEndpoint.ready(endpointInfo(existing));
            return;
        }
        // The trade directory must already exist; it is not created here, though startWallet
        // creates the service's own data folder.
        if (swapAddress == null || !HASH_PATTERN.matcher(swapAddress).matches() || !new File(tradeDir).isDirectory()) {
            onEndpoint.ready(null);
            return;
        }
        File tradeRoot = new File(tradeDir);
        // Each trade gets its own data folder and saved port inside its trade directory.
        DexWalletRpc rpc = newRpc(new File(tradeRoot, "swap-service"),
                DexWalletRpc.readOrSavePort(new File(tradeRoot, "swap-service.port"),
                        DexWalletRpc.findFreePort()));
        if (!rpc.startWallet(programDir, daemonAddress, extraArgs)) {
            onEndpoint.ready(null);
            return;
        }
        // Registered before waiting, because waitForRpc drops a service that is neither walletRpc
        // nor in rpcByKey.
        rpcByKey.put(tradeDir, rpc);
        waitForRpc(rpc, 0, () -> onSwapReady(rpc, onEndpoint, tradeDir));
    }

    public final void onSwapReady(DexWalletRpc rpc, Endpoint onEndpoint, String tradeDir) {
        // waitForRpc also calls this when the service did not come up, so reachability is checked
        // again here.
        if (rpc.isReachable()) {
            onEndpoint.ready(endpointInfo(rpc));
            return;
        }
        // A service that did not come up is removed and stopped, so the next request starts a
        // fresh one.
        rpcByKey.remove(tradeDir);
        rpc.stopAsync();
        onEndpoint.ready(null);
    }

    /**
     * Does nothing for an unknown key; the stop runs on a background thread.
     */
    public void closeRpc(String tradeDir) {
        DexWalletRpc rpc = (DexWalletRpc) rpcByKey.remove(tradeDir);
        if (rpc != null) rpc.stopAsync();
    }

    // The url and login file of a wallet service.
    public static JSONObject endpointInfo(DexWalletRpc rpc) {
        try {
            // Always the loopback address, which matches the bind IP every service is started
            // with.
            return new JSONObject()
                    .put("url", "http://127.0.0.1:" + rpc.port)
                    .put("loginFile", rpc.loginFile().getPath());
        } catch (Exception exception) {
            return null;
        }
    }

    public final void fail(String message) {
        state = "failed";
        // An empty or null message keeps the previous error text.
        if (message != null && !message.isEmpty()) errorMessage = message;
        listener.walletsChanged();
    }

    // ---- helper requests ----

    // pendingRequests counts the requests not yet answered.
    public final boolean sendRequest(JSONObject xmzWallet, DexHelper.Done done) {
        try {
            JSONObject request = new JSONObject()
                    .put("schema", "fenravik-xmz-evm-helper-request-v1")
                    .put("command", "xmzWallet")
                    .put("tradeDir", tradeDir.getPath())
                    .put("xmzWallet", xmzWallet);
            // Incremented only after the request is built, and decremented in the reply callback
            // before done runs.
            pendingRequests++;
            helper.request(request, 120000L,
                    65536, (response) -> {
                        pendingRequests--;
                        done.done(response);
                    });
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    // ---- whole-wallet lifecycle ----

    // Stop every wallet service.
    public void shutdown() {
        // closed is set first so callbacks already queued drop their work.
        closed = true;
        handler.removeCallbacks(pollTask);
        if (walletRpc != null) walletRpc.stopAsync();
        walletRpc = null;
        // Each swap service stops on its own background thread.
        for (Object rpc : rpcByKey.values()) ((DexWalletRpc) rpc).stopAsync();
        rpcByKey.clear();
        state = "stopped";
    }

    public String getAddress() {
        return walletInfo.optString("address");
    }

    // The main wallet's endpoint, non-null only while the wallet is ready.
    public JSONObject getEndpoint() {
        return walletRpc != null && isReady() ? endpointInfo(walletRpc) : null;
    }

    public JSONObject statusJson() {
        try {
            // Balances are formatted from atom strings with 12 decimals for xmr and 11 otherwise,
            // and missing values count as 0. trades is the number of swap services.
            return new JSONObject()
                    .put("state", state)
                    .put("error", errorMessage)
                    .put("busy", pendingRequests > 0)
                    .put("address", walletInfo.optString("address"))
                    .put("coin", coin)
                    .put("daemon", daemonAddress)
                    .put("balance", DexFiles.formatUnits(
                            walletInfo.optString("balanceAtoms", "0"), atomDigits()))
                    .put("unlocked", DexFiles.formatUnits(
                            walletInfo.optString("unlockedAtoms", "0"), atomDigits()))
                    .put("height", walletInfo.optLong("height"))
                    .put("trades", rpcByKey.size());
        } catch (Exception exception) {
            // An empty object is returned if building fails, so callers never get null.
            return new JSONObject();
        }
    }

    public final DexWalletRpc newRpc(File walletDir, int port) {
        // The service name becomes part of the login file name, and startWallet deletes leftover
        // login files for both names.
        return new DexWalletRpc(walletDir, port,
                isMonero() ? "monero-wallet-rpc" : "fenravik-wallet-rpc");
    }

    // Restore the trading wallet from these seed words, scanning from the
    // given height.
    public void setSeed(SeedSource words, long creationHeight) {
        seedSource = words;
        // Negative heights are clamped to 0. The values are only stored and take effect at the
        // next open attempt.
        restoreHeight = Math.max(0, creationHeight);
    }

    public static String errorText(JSONObject info) {
        String error = info == null ? "the helper gave no answer" : info.optString("error");
        // Cut to 300 characters; a reply without an error field gives an empty string.
        return error.length() > 300 ? error.substring(0, 300) : error;
    }
}
