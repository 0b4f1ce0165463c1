/*
 * Keeps the state of one swap and drives an external helper with JSON requests for it. configure
 * points at the trade-dir and wallets, and the status, tick and approve calls go through
 * sendRequest. sendRequest marks the trade busy and passes the request to the helper, with
 * onHelperReply as the callback. Because sendRequest refuses while busy, at most one request is in
 * flight, and onHelperReply clears busy before it checks the reply, stores it, and may send a
 * queued approval. The listener hears of each visible change, and reset returns everything to
 * unconfigured once the round is done.
 */
package org.fenravik.app.dex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The one in-flight EVM swap: its trade-dir, its wallets, and the requests
// to the trade helper that advance it.
final class DexTrade {
  public interface Listener {
    // Called whenever trade display state changed.
    void tradeChanged();
  }

  public final DexHelper helper;
  public final Listener listener;

  /**
   * An empty tradeDir is what isConfigured reads as unconfigured.
   */
  public String tradeDir = "";
  public String evmRpc = "";
  /**
   * tradeId and commitment stay empty until the first accepted reply; after that, every reply must
   * carry both unchanged.
   */
  public String tradeId = "";
  public String commitment = "";
  /**
   * The command of the request last sent; the reply does not name its command, so onHelperReply
   * reads this field to decide how to treat the reply.
   */
  public String command = "";
  public String state = "unconfigured"; // unconfigured | ready | ok | running | failed | mismatch | refused
  public String error = "";
  public String stepError = "";
  /**
   * The commitment whose approval was tapped while busy; empty means nothing is queued.
   */
  public String pendingApproval = "";
  public boolean awaitingApproval;
  public boolean busy;
  public JSONObject mainWallet;
  public JSONObject swapWallet;
  public List witnessDaemons = new ArrayList();
  public List relays = new ArrayList();
  public JSONObject snapshot = new JSONObject();
  /**
   * Replaced by every accepted tick reply, and set to null when that reply has none.
   */
  public JSONObject awaitingFunding;
  /**
   * Set only by a reply to a "payout" command.
   */
  public JSONObject payout;

  public DexTrade(DexHelper helper, Listener listener) {
    this.helper = helper;
    this.listener = listener;
  }

  public boolean isConfigured() {
    return !tradeDir.isEmpty();
  }

  public boolean isBusy() {
    return busy;
  }

  public String getCommitment() {
    return commitment;
  }

  public String getTradeId() {
    return tradeId;
  }

  public JSONObject getSnapshot() {
    return snapshot;
  }

  public String getTradeDir() {
    return tradeDir;
  }

  public JSONObject getOffer() {
    return snapshot.optJSONObject("offer");
  }

  public boolean hasPayout() {
    return payout != null && payout.length() > 0;
  }

  public void setRelays(List relays) {
    // The list is copied, so later changes to the caller's list do not reach the requests.
    this.relays = new ArrayList(relays);
  }

  // Point at an existing trade-dir, the chain's RPC, the wallets and the
  // witness daemons to use.
  public boolean configure(String tradeDir, String evmRpc, JSONObject mainWallet,
      JSONObject swapWallet, List witnessDaemons) {
    // A trade that is already set must be reset before another configure; both wallets are
    // required because every tick sends them.
    if (isConfigured() || busy || mainWallet == null || swapWallet == null) return false;
    // The trade-dir has to exist already; nothing here creates it.
    if (!new File(tradeDir).isDirectory()) return false;
    this.witnessDaemons = new ArrayList(witnessDaemons);
    this.tradeDir = tradeDir;
    this.evmRpc = evmRpc;
    this.mainWallet = mainWallet;
    this.swapWallet = swapWallet;
    state = "ready";
    listener.tradeChanged();
    return true;
  }

  // Read the helper's snapshot from the trade-dir without doing anything.
  public boolean refreshStatus() {
    JSONObject request;
    try {
      request = buildRequest("status");
    } catch (Exception e) {
      return false;
    }
    // Also false when busy, unconfigured, or the helper is unavailable.
    return sendRequest(request);
  }

  // Send one tick with the wallet seed; false when it could not be sent.
  public boolean tick(String mnemonic) {
    try {
      JSONObject tickArgs = buildHelperArgs(mnemonic);
      if (tickArgs == null) return false;
      // The wallet arguments travel nested under "tick" alongside the common request fields.
      return sendRequest(buildRequest("tick").put("tick", tickArgs));
    } catch (Exception e) {
      return false;
    }
  }

  // Approval of the snapshot's own commitment. A tap while the helper is
  // busy is remembered and sent once its reply arrives.
  public boolean approveCommitment(String commitment) {
    // Only the commitment from the last accepted reply can be approved, so nothing can be approved
    // before the first reply.
    if (this.commitment.isEmpty() || !this.commitment.equals(commitment)) {
      return false;
    }
    // Queuing counts as success; onHelperReply sends it after the current reply.
    if (busy) {
      pendingApproval = commitment;
      listener.tradeChanged();
      return true;
    }
    try {
      return sendRequest(buildRequest("approve").put("commitment", commitment));
    } catch (Exception e) {
      return false;
    }
  }

  // The last tick asked for approval, none is recorded and none is queued.
  public boolean needsApproval() {
    // True only if the last tick reported awaitingApproval, the snapshot's "approved" is not true,
    // and no approval is queued.
    return awaitingApproval && !snapshot.optBoolean("approved") && pendingApproval.isEmpty();
  }

  public boolean isDone() {
    return snapshot.optBoolean("done");
  }

  // Clear the finished round, and only the finished round.
  public boolean reset() {
    // Nothing to clear, so an unconfigured trade counts as reset.
    if (!isConfigured()) return true;
    // A reply still in flight or an unfinished snapshot blocks the reset.
    if (busy || !isDone()) return false;
    // The relays are left as they are; they are set only through setRelays.
    tradeDir = "";
    evmRpc = "";
    tradeId = "";
    commitment = "";
    command = "";
    error = "";
    stepError = "";
    awaitingApproval = false;
    pendingApproval = "";
    mainWallet = null;
    swapWallet = null;
    witnessDaemons = new ArrayList();
    snapshot = new JSONObject();
    awaitingFunding = null;
    payout = null;
    state = "unconfigured";
    listener.tradeChanged();
    return true;
  }

  // A started swap whose coin has not been locked yet may be dropped; a
  // marker file in the trade-dir records it.
  public boolean abandonIfUnlocked() {
    String stage = snapshot.optString("stage");
    // Refused while a request is in flight or an approval is queued, and at any stage other than
    // "Start" or "WaitingForEvmLock".
    if (!isConfigured() || busy || !pendingApproval.isEmpty()
        || (!stage.equals("Start") && !stage.equals("WaitingForEvmLock"))) {
      return false;
    }
    // If the marker cannot be written, the trade stays exactly as it was.
    if (!DexFiles.writeText(
        new File(tradeDir, "abandoned"), "abandoned before anything was locked\n")) {
      return false;
    }
    try {
      // Marking the snapshot done locally lets reset's isDone check pass.
      snapshot.put("done", true);
    } catch (Exception ignored) {
    }
    return reset();
  }

  public final JSONObject buildHelperArgs(String mnemonic) throws JSONException {
    // A null seed gives no arguments, and tick then returns false.
    if (mnemonic == null) return null;
    JSONObject args =
        new JSONObject()
            .put("evmRpc", evmRpc)
            .put("walletSeedHex", mnemonic)
            .put("accountIndex", 0)
            .put("mainWallet", mainWallet)
            .put("swapWallet", swapWallet);
    // The witness daemons are left out when the list is empty.
    if (!witnessDaemons.isEmpty()) args.put("witnessDaemons", new JSONArray(witnessDaemons));
    return args;
  }

  public final JSONObject buildRequest(String command) throws JSONException {
    return new JSONObject()
        .put("schema", "fenravik-xmz-evm-helper-request-v1")
        .put("command", command)
        .put("tradeDir", tradeDir)
        .put("relays", new JSONArray(relays));
  }

  public final boolean sendRequest(JSONObject request) {
    if (busy || !isConfigured() || !helper.isAvailable()) return false;
    command = request.optString("command");
    busy = true;
    state = "running";
    error = "";
    // A tick may take up to 300000 ms, about five minutes; every other command gets 30000 ms.
    helper.request(
        request,
        command.equals("tick") ? 300000L : 30000L,
        65536,
        DexTrade.this::onHelperReply);
    listener.tradeChanged();
    return true;
  }

  public final void onHelperReply(JSONObject response) {
    busy = false;
    if (response == null || !response.optBoolean("ok")) {
      // A failed command drops any queued approval.
      pendingApproval = "";
      // "failed" means the helper gave no reply; "refused" means it replied without "ok".
      state = response == null ? "failed" : "refused";
      String message =
          response == null
              ? "no valid answer from the helper (" + helper.getLastError() + ")"
              : response.optString("error");
      // The stored error is cut to 300 characters.
      error = message.length() > 300 ? message.substring(0, 300) : message;
      if (command.equals("tick")) {
        // After a failed tick, re-read the status from the trade-dir.
        stepError = error;
        listener.tradeChanged();
        // busy is already false here, so this status request can go out.
        refreshStatus();
      } else {
        listener.tradeChanged();
      }
      return;
    }
    // A reply about another trade than the one already shown is refused.
    JSONObject offer = response.optJSONObject("offer");
    String repliedTradeId = offer == null ? "" : offer.optString("tradeId");
    String repliedCommitment = response.optString("commitment");
    // While tradeId is empty, the first valid reply adopts its trade; after that, a different
    // tradeId or commitment is a mismatch and the snapshot is kept unchanged.
    if (!isValidSnapshot(response)
        || (!tradeId.isEmpty()
            && (!repliedTradeId.equals(tradeId) || !repliedCommitment.equals(commitment)))) {
      pendingApproval = "";
      state = "mismatch";
      error = "the helper answered for another trade";
      listener.tradeChanged();
      return;
    }
    tradeId = repliedTradeId;
    commitment = repliedCommitment;
    // The whole validated reply becomes the snapshot.
    snapshot = response;
    // Only a tick reply can set this; any other accepted reply clears it.
    awaitingApproval = command.equals("tick") && response.optBoolean("awaitingApproval");
    if (command.equals("tick")) {
      // Every tick replaces the funding shortfall, also with none.
      awaitingFunding = response.optJSONObject("awaitingFunding");
      stepError = "";
    }
    if (command.equals("payout")) payout = response.optJSONObject("payout");
    state = "ok";
    listener.tradeChanged();
    // The queued approval is dropped without sending if the new snapshot is already approved;
    // approveCommitment then checks it against the commitment just stored.
    if (!pendingApproval.isEmpty()) {
      String queued = pendingApproval;
      pendingApproval = "";
      if (!snapshot.optBoolean("approved") && !approveCommitment(queued)) {
        state = "refused";
        error = "the approval could not be sent";
        listener.tradeChanged();
      }
    }
  }

  // One read-only JSON view of everything display-relevant.
  public JSONObject describe(String startRefusal) {
    try {
      return new JSONObject()
          .put("configured", isConfigured())
          .put("busy", busy)
          .put("state", state)
          .put("error", error)
          .put("tradeId", tradeId)
          .put("commitment", commitment)
          .put("awaitingApproval", awaitingApproval)
          .put("snapshot", snapshot)
          .put("approvalPending", !pendingApproval.isEmpty())
          .put("stepError", stepError)
          .put("account", snapshot.optString("account"))
          .put("solAccount", snapshot.optString("solAccount"))
          .put("awaitingFunding", awaitingFunding == null ? new JSONObject() : awaitingFunding)
          .put("payout", payout == null ? new JSONObject() : payout)
          .put("startRefusal", startRefusal);
    } catch (Exception e) {
      // Any JSON failure gives an empty object instead of a partial one.
      return new JSONObject();
    }
  }

  /**
   * "0x" followed by exactly 64 lowercase hex digits.
   */
  public static final Pattern TRADE_ID_PATTERN = Pattern.compile("\\A0x[0-9a-f]{64}\\z");
  /**
   * Letters, optionally followed by a bracketed word, for example "Locked" or "Done(Swapped)".
   */
  public static final Pattern STAGE_PATTERN = Pattern.compile("\\A[A-Za-z]{1,32}(\\([A-Za-z]{1,16}\\))?\\z");
  /**
   * A non-negative decimal integer of 1 to 78 digits.
   */
  public static final Pattern WEI_PATTERN = Pattern.compile("\\A[0-9]{1,78}\\z");
  public static final Set KNOWN_KEYS =
      new HashSet(
          Arrays.asList(
              "schema", "ok", "role", "stage", "done", "approved", "commitment", "offer",
              "deadlines", "evmTxs", "xmzLock", "xmzSweeps", "awaitingApproval", "account",
              "awaitingFunding", "payout", "progress", "solAccount"));

  // A helper reply must hold exactly the known keys, each in its expected form.
  public static boolean isValidSnapshot(JSONObject snapshot) {
    // Any key outside the set rejects the reply; the keys that are required are checked at the
    // end.
    for (Iterator keys = snapshot.keys(); keys.hasNext(); ) {
      if (!KNOWN_KEYS.contains(keys.next())) return false;
    }
    JSONObject offer = snapshot.optJSONObject("offer");
    if (offer == null || !TRADE_ID_PATTERN.matcher(offer.optString("tradeId")).matches()) {
      return false;
    }
    // A missing chainId reads as 0 and is then used for the solAccount and payout address checks.
    long chainId = offer.optLong("chainId");
    // progress: exactly the lock and sweep confirmation counters.
    if (snapshot.has("progress") && !snapshot.isNull("progress")) {
      JSONObject progress = snapshot.optJSONObject("progress");
      if (progress == null || progress.length() > 2) return false;
      for (Iterator keys = progress.keys(); keys.hasNext(); ) {
        String which = (String) keys.next();
        JSONObject counters = progress.optJSONObject(which);
        if (!(which.equals("xmzLock") || which.equals("xmzSweep"))
            || counters == null || counters.length() != 2) return false;
        long have = counters.optLong("confirmations", -1);
        long need = counters.optLong("needed", -1);
        // Missing counters read as -1 and fail, so {"confirmations":3,"needed":10} passes while 11
        // of 10 fails, and so does a needed above 1000.
        if (have < 0 || need < 1 || need > 1000 || have > need) return false;
      }
    }
    // The receive addresses; the Solana one only on a Solana chain.
    if (snapshot.has("account") && !DexConfig.isEthAddress(snapshot.optString("account"))) {
      return false;
    }
    if (snapshot.has("solAccount")
        && (!DexConfig.isSolanaChain(chainId)
            || !DexConfig.isSolanaAddress(snapshot.optString("solAccount")))) {
      return false;
    }
    // awaitingFunding: exactly the three wei amounts of the shortfall.
    if (snapshot.has("awaitingFunding") && !snapshot.isNull("awaitingFunding")) {
      JSONObject funding = snapshot.optJSONObject("awaitingFunding");
      if (funding == null || funding.length() != 3) return false;
      for (String key : new String[] {"neededWei", "haveWei", "missingWei"}) {
        if (!WEI_PATTERN.matcher(funding.optString(key)).matches()) return false;
      }
    }
    // payout: a destination on the trade's own chain, and either a sent tx
    // with its amount or an unsent reason.
    if (snapshot.has("payout")) {
      JSONObject payout = snapshot.optJSONObject("payout");
      // Exactly three fields: "to" plus "tx" and "amountWei", or "to" plus "sent" as false and a
      // string "reason".
      if (payout == null || payout.length() != 3
          || !DexConfig.isValidAddress(chainId, payout.optString("to"))) return false;
      if (payout.has("tx")) {
        if (!DexConfig.isTransactionId(payout.optString("tx"))
            || !WEI_PATTERN.matcher(payout.optString("amountWei")).matches()) return false;
      } else if (!Boolean.FALSE.equals(payout.opt("sent"))
          || !(payout.opt("reason") instanceof String)) return false;
    }
    String role = snapshot.optString("role");
    // Role, stage, done, approved, commitment and evmTxs must all be present and well formed;
    // awaitingApproval may be absent, but if present it must be a boolean.
    return (role.equals("owner") || role.equals("claimer"))
        && STAGE_PATTERN.matcher(snapshot.optString("stage")).matches()
        && snapshot.opt("done") instanceof Boolean
        && snapshot.opt("approved") instanceof Boolean
        && TRADE_ID_PATTERN.matcher(snapshot.optString("commitment")).matches()
        && snapshot.optJSONObject("evmTxs") != null
        && (!snapshot.has("awaitingApproval") || snapshot.opt("awaitingApproval") instanceof Boolean);
  }
}
