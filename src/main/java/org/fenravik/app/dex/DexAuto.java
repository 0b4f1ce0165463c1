/*
 * Watches an engine's wallet state and forwards held XMZ, XMR, ETH, BNB and SOL funds to home
 * wallet addresses saved in app-wallets.json. A periodic caller runs poll, which reads one engine
 * snapshot on the worker and derives the readiness flags. It starts a background balance fetch at
 * most once a minute, and after 30 continuous idle seconds it makes at most one send attempt, with
 * six tries per coin spaced three minutes apart. Fetched balances return through the service
 * executor into the shared balances map, and onChange prompts the owner to re-read getStatus.
 */
package org.fenravik.app.dex;

import java.io.File;

import org.json.JSONObject;

final class DexAuto {
  /**
   * Consulted by poll after the balance refresh; returning true blocks sending and restarts the
   * 30-second quiet wait.
   */
  public interface Waiting {
    boolean waiting();
  }

  public final DexEngine engine;
  public final File walletFile;
  public final Waiting waiting;
  public final Runnable onChange;
  /**
   * Maps a coin symbol to an object holding address and name; it is loaded by the constructor and
   * rewritten whole by saveWalletAddress.
   */
  public JSONObject homeWallets = new JSONObject();
  /**
   * Recomputed by each poll that gets past the key and wallet check; getStatus and
   * hasPendingPayout read them.
   */
  public boolean xmzReady, xmrReady;
  /**
   * Start of the current idle stretch, or zero while the engine is busy or the owner is waiting.
   */
  public long waitStartMillis;
  public String xmrBalance = "";
  /**
   * Symbol to BigInteger atomic balance from the last fetch; entries are added or replaced, never
   * removed here.
   */
  public final java.util.Map balances = new java.util.HashMap();
  /**
   * Per-symbol time and count of ETH, BNB and SOL send attempts; XMZ and XMR use the separate
   * fields below.
   */
  public final java.util.Map lastAttemptMillis = new java.util.HashMap();
  public final java.util.Map attemptCounts = new java.util.HashMap();
  public static final String[] symbols = { "XMZ", "ETH", "BNB", "SOL", "XMR" };
  public long lastXmzAttemptMillis;
  public int xmzAttempts;
  public long lastXmrAttemptMillis;
  public int xmrAttempts;
  public long lastBalanceCheckMillis;
  /**
   * True while a fetch thread is in flight, so refreshBalances does not start a second one.
   */
  public boolean balanceCheckRunning;
  public String note = "";

  public DexAuto(DexEngine engine, File directory, Waiting waiting, Runnable onChange) {
    this.engine = engine;
    this.walletFile = new File(directory, "app-wallets.json");
    this.waiting = waiting;
    this.onChange = onChange;
    JSONObject store = DexFiles.readJson(walletFile, 8192);
    // The stored map is adopted only when the schema tag matches and a home object exists;
    // otherwise the empty map stays.
    if (store != null && "fenravik-app-dex-home-v1".equals(store.optString("schema"))
        && store.optJSONObject("home") != null)
      homeWallets = store.optJSONObject("home");
  }

  /**
   * Folds a USDT token symbol into its host coin: USDT-BSC becomes BNB, USDT becomes SOL, and
   * anything else passes through.
   */
  public static String normalizeSymbol(String symbol) {
    return symbol.equals("USDT-BSC") ? "BNB" : symbol.equals("USDT") ? "SOL" : symbol;
  }

  /**
   * Fee reserve in atomic units: ETH 0.0003 at 18 decimals gives 300000000000000, BNB 0.0002 gives
   * 200000000000000, and SOL 0.00002 at 9 decimals gives 20000.
   */
  public static java.math.BigInteger getFeeAmount(String symbol) {
    String decimal = symbol.equals("ETH") ? "0.0003" : symbol.equals("BNB") ? "0.0002" : "0.00002";
    int decimals = symbol.equals("SOL") ? 9 : 18;
    return new java.math.BigDecimal(decimal).movePointRight(decimals).toBigInteger();
  }

  public static String balanceKey(String symbol) {
    return symbol;
  }

  /**
   * Returns the first listed non-USDT chain whose coin symbol matches, or zero, which callers
   * treat as an unsupported coin.
   */
  public static long findNetworkBySymbol(String symbol) {
    long[] chains = DexConfig.listedChainIds();
    for (long chain : chains) {
      if (!DexConfig.isUsdtChain(chain) && DexConfig.coinSymbol(chain).equals(symbol))
        return chain;
    }
    return 0;
  }

  public static String getUsdtAlias(String symbol) {
    return symbol.equals("BNB") ? "USDT-BSC" : symbol.equals("SOL") ? "USDT" : "";
  }

  /**
   * A native balance must exceed the fee reserve, but any positive USDT balance on the same chain
   * also qualifies; for example, BNB at 150000000000000 with no USDT-BSC entry is false.
   */
  public final boolean hasEnoughBalance(String symbol) {
    java.math.BigInteger balance = (java.math.BigInteger) balances.get(balanceKey(symbol));
    java.math.BigInteger usdtBalance = getUsdtAlias(symbol).isEmpty()
        ? null : (java.math.BigInteger) balances.get(getUsdtAlias(symbol));
    return (balance != null && balance.compareTo(getFeeAmount(symbol)) > 0)
        || (usdtBalance != null && usdtBalance.signum() > 0);
  }

  /**
   * Null addresses and unknown symbols are rejected; XMZ only checks for 90 to 110 letters or
   * digits.
   */
  public static boolean isValidAddress(String symbol, String address) {
    if (address == null)
      return false;
    switch (symbol) {
      case "XMZ":
        return address.matches("[0-9A-Za-z]{90,110}");
      case "XMR":
        return DexConfig.isXmrAddress(address);
      case "SOL":
        return DexConfig.isSolanaAddress(address);
      case "ETH":
      case "BNB":
        return DexConfig.isEthAddress(address);
      default:
        return false;
    }
  }

  /**
   * An empty result means no saved wallet; every send and needsWallet decision uses this test.
   */
  public String getAddress(String symbol) {
    JSONObject entry = homeWallets.optJSONObject(symbol);
    return entry == null ? "" : entry.optString("address");
  }

  /**
   * Forwards held funds to the saved home wallets; makes at most one send attempt per call.
   */
  public void poll() {
    Object[] snapshot = engine.callOnWorker(this::engineSnapshot, null);
    // Without ready keys and an XMZ wallet, the poll returns before any flag or balance is
    // touched.
    if (snapshot == null || !(Boolean) snapshot[0] || !(Boolean) snapshot[1])
      return;
    long timestamp = System.currentTimeMillis();
    JSONObject xmzStatus = (JSONObject) snapshot[3];
    long xmzBalanceAtomic = -1;
    long xmzUnlockedAtomic = -1;
    // XMZ amounts have 11 decimal places, so "0.5" becomes 50000000000; a parse failure leaves -1,
    // which fails the readiness threshold.
    try {
      xmzBalanceAtomic = new java.math.BigDecimal(xmzStatus.optString("balance", "0")).movePointRight(11)
          .longValue();
      xmzUnlockedAtomic = new java.math.BigDecimal(xmzStatus.optString("unlocked", "0")).movePointRight(11)
          .longValue();
    } catch (Exception _x) {
    }
    // Ready means at least 0.1 XMZ.
    xmzReady = xmzBalanceAtomic >= 10000000000L;

    JSONObject xmrStatus = (JSONObject) snapshot[7];
    boolean xmrRunning = "ready".equals(xmrStatus.optString("state"));
    long xmrBalanceAtomicUnits = -1;
    long xmrUnlockedAtomicUnits = -1;
    // XMR amounts are parsed only in the ready state and use 12 decimal places.
    if (xmrRunning) {
      try {
        xmrBalanceAtomicUnits = new java.math.BigDecimal(xmrStatus.optString("balance", "0"))
            .movePointRight(12).longValue();
        xmrUnlockedAtomicUnits = new java.math.BigDecimal(xmrStatus.optString("unlocked", "0"))
            .movePointRight(12).longValue();
      } catch (Exception _x) {
      }
    }
    // Ready means at least 0.001 XMR, which is 1000000000 at 12 decimals.
    xmrReady = xmrRunning && xmrBalanceAtomicUnits >= 1000000000L;
    // The raw decimal string is kept so getStatus can show it under held.
    xmrBalance = xmrReady ? xmrStatus.optString("balance") : "";

    // The refresh runs before the idle check, so balances stay current while the engine is busy.
    refreshBalances(timestamp, (String) snapshot[4], (String) snapshot[5], (String) snapshot[6]);

    // Any busy or waiting poll resets the timer, so the 30 quiet seconds must be continuous.
    if (!(Boolean) snapshot[2] || waiting.waiting()) {
      waitStartMillis = 0;
      return;
    }

    // The engine must have stayed idle for this long before anything is sent.
    long quietSeconds = 30;
    if (waitStartMillis == 0)
      waitStartMillis = timestamp;
    // The first idle poll stamps the start; a poll 29 seconds later still returns, and one at 30
    // seconds proceeds.
    if (timestamp - waitStartMillis < quietSeconds * 1000)
      return;

    // Send only when the whole balance is unlocked.
    if (xmzReady && xmzUnlockedAtomic == xmzBalanceAtomic && !xmzStatus.optBoolean("busy") && !getAddress("XMZ").isEmpty()
        && xmzAttempts < 6 && timestamp - lastXmzAttemptMillis > 180000) {
      // The try is counted before sending, so failed sends also use up the six tries, which need
      // gaps of more than 180000 ms. XMZ takes priority because each branch returns.
      lastXmzAttemptMillis = timestamp;
      xmzAttempts++;
      String address = getAddress("XMZ");
      // A null or failed result reads as false; the note keeps its old text, but onChange still
      // fires.
      boolean ok = Boolean.TRUE.equals(engine.callOnWorker(() -> sendXmz(address), false));
      note = ok ? "Sending your XMZ to your wallet." : note;
      onChange.run();
      return;
    }

    // Reached only when no XMZ send happened in this poll, under the same unlocked, busy, address
    // and retry rules.
    if (xmrReady && xmrUnlockedAtomicUnits == xmrBalanceAtomicUnits && !xmrStatus.optBoolean("busy")
        && !getAddress("XMR").isEmpty() && xmrAttempts < 6 && timestamp - lastXmrAttemptMillis > 180000) {
      lastXmrAttemptMillis = timestamp;
      xmrAttempts++;
      String address = getAddress("XMR");
      boolean ok = Boolean.TRUE.equals(engine.callOnWorker(() -> sendXmr(address), false));
      note = ok ? "Sending your XMR to your Monero wallet." : note;
      onChange.run();
      return;
    }

    // Coins are tried in this order, and the loop returns after the first attempt, so a poll sends
    // at most one coin.
    for (String symbol : new String[] { "ETH", "BNB", "SOL" }) {
      long chain = findNetworkBySymbol(symbol);
      if (chain == 0 || !hasEnoughBalance(symbol) || getAddress(symbol).isEmpty())
        continue;
      int count = attemptCounts.containsKey(symbol) ? (Integer) attemptCounts.get(symbol) : 0;
      Long lastTime = (Long) lastAttemptMillis.get(symbol);
      // Unlike the XMZ and XMR branches, a gap of exactly 180000 ms is allowed here.
      if (count < 6 && (lastTime == null || timestamp - lastTime >= 180000)) {
        lastAttemptMillis.put(symbol, timestamp);
        attemptCounts.put(symbol, count + 1);
        String address = getAddress(symbol);
        boolean ok = Boolean.TRUE.equals(engine.callOnWorker(() -> sendCoin(chain, address), false));
        if (ok) {
          String usdt = !getUsdtAlias(symbol).isEmpty() ? " and USDT" : "";
          note = "Sending your " + symbol + usdt + " to your wallet.";
        }
        // Bring the next balance check forward: it becomes due 20 seconds after this attempt.
        lastBalanceCheckMillis = timestamp - 40000;
        onChange.run();
        return;
      }
    }
  }

  /**
   * Gives every coin six fresh tries and lets the next poll check balances at once; balances,
   * readiness flags and saved wallets are kept.
   */
  public void resetState() {
    xmzAttempts = 0;
    lastXmzAttemptMillis = 0;
    xmrAttempts = 0;
    lastXmrAttemptMillis = 0;
    attemptCounts.clear();
    lastAttemptMillis.clear();
    lastBalanceCheckMillis = 0;
    note = "";
  }

  public boolean saveWalletAddress(String symbol, String address, String name) {
    // The destination must also differ from each engine account; EVM addresses are compared
    // case-insensitively.
    if (!isValidAddress(symbol, address))
      return false;
    String trimmed = address.trim();
    if (trimmed.equalsIgnoreCase(engine.callOnWorker(engine::getEvmTradeAccount, ""))
        || trimmed.equals(engine.callOnWorker(engine::getSolTradeAccount, ""))
        || trimmed.equals(engine.callOnWorker(engine::getXmzAddress, ""))
        || trimmed.equals(engine.callOnWorker(engine::getXmrAddress, "")))
      return false;
    try {
      JSONObject existing = homeWallets.optJSONObject(symbol);
      // Saving the same address and name again succeeds without rewriting the file.
      if (existing != null && trimmed.equals(existing.optString("address")) && String.valueOf(name).equals(existing.optString("name")))
        return true;
      // Names are cut to 64 characters, and a null name is stored as empty.
      String safeName;
      if (name == null)
        safeName = "";
      else if (name.length() > 64)
        safeName = name.substring(0, 64);
      else
        safeName = name;
      homeWallets.put(symbol, new JSONObject().put("address", trimmed).put("name", safeName));
      // Persists the whole map under the schema tag that the constructor checks.
      if (!DexFiles.writeText(walletFile,
          new JSONObject().put("schema", "fenravik-app-dex-home-v1").put("home", homeWallets).toString()))
        return false;
      // A newly saved address clears that coin's try count so sending can resume; the last attempt
      // time is kept, so spacing still applies.
      attemptCounts.remove(symbol);
      if (symbol.equals("XMZ"))
        xmzAttempts = 0;
      if (symbol.equals("XMR"))
        xmrAttempts = 0;
      return true;
    } catch (Exception _x) {
      return false;
    }
  }

  /**
   * Index layout read by poll: 0 keys ready, 1 XMZ wallet ready, 2 idle, 3 XMZ status, 4 EVM
   * account, 5 SOL account, 6 SOL USDT account, 7 XMR status.
   */
  public final Object[] engineSnapshot() {
    return new Object[] { engine.isKeysReady(), engine.isXmzWalletReady(), engine.isIdle(), engine.xmzStatus(),
        engine.getEvmTradeAccount(), engine.getSolTradeAccount(), engine.getSolUsdtTradeAccount(),
        engine.xmrStatus() };
  }

  /**
   * Each send rechecks idleness when it runs on the worker, because the engine may have become
   * busy after the snapshot.
   */
  public final Boolean sendXmz(String address) {
    return engine.isIdle() && engine.withdrawXmz(address);
  }

  public final Boolean sendXmr(String address) {
    return engine.isIdle() && engine.withdrawXmr(address);
  }

  public final Boolean sendCoin(long chain, String address) {
    return engine.isIdle() && engine.returnFunds(chain, address);
  }

  public final void refreshBalances(long timestamp, String evmAddress, String solAddress, String solUsdtAddress) {
    // Checks run at most once per 60 seconds and never beside a running fetch, and are skipped
    // when neither account is known; the RPC map is built before the thread starts.
    if (balanceCheckRunning || timestamp - lastBalanceCheckMillis < 60000
        || (evmAddress.isEmpty() && solAddress.isEmpty()))
      return;
    balanceCheckRunning = true;
    lastBalanceCheckMillis = timestamp;
    java.util.Map<String, String> marketMap = new java.util.HashMap<String, String>();
    for (long chain : DexConfig.listedChainIds())
      marketMap.put(DexConfig.coinSymbol(chain), engine.rpcUrlFor(chain));
    new Thread(() -> fetchBalances(marketMap, evmAddress, solAddress, solUsdtAddress), "dex-auto-balance").start();
  }

  /**
   * Runs on the dex-auto-balance thread; a coin whose fetch returns null is left out, so its
   * previous balance stays.
   */
  public final void fetchBalances(java.util.Map marketMap, String evmAccount, String solAccount,
      String solUsdtAccount) {
    java.util.Map results = new java.util.HashMap();
    for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) marketMap.entrySet()) {
      java.math.BigInteger balance = DexBalances.fetchBalance((String) entry.getKey(), (String) entry.getValue(),
          evmAccount, solAccount, solUsdtAccount);
      if (balance != null)
        results.put((String) entry.getKey(), balance);
    }
    // Results are applied on the service executor, so the shared map and the running flag are not
    // written from the fetch thread.
    DexService.getExecutor().execute(() -> applyBalances(results));
  }

  public final void applyBalances(java.util.Map results) {
    balanceCheckRunning = false;
    balances.putAll(results);
    onChange.run();
  }

  /**
   * Builds the status object: saved wallets, note, pending flags, coins needing a wallet, positive
   * held balances, and failed when a funded coin has used all six tries.
   */
  public JSONObject getStatus() throws org.json.JSONException {
    JSONObject status = new JSONObject().put("home", homeWallets).put("note", note).put("pending", hasPendingPayout())
        .put("xmzPending", xmzReady).put("xmrPending", xmrReady);
    JSONObject needsWallet = new JSONObject();
    if (xmzReady && getAddress("XMZ").isEmpty())
      needsWallet.put("XMZ", true);
    if (xmrReady && getAddress("XMR").isEmpty())
      needsWallet.put("XMR", true);
    for (String symbol : new String[] { "ETH", "BNB", "SOL" })
      if (findNetworkBySymbol(symbol) != 0 && hasEnoughBalance(symbol) && getAddress(symbol).isEmpty())
        needsWallet.put(symbol, true);
    status.put("needsWallet", needsWallet);
    JSONObject held = new JSONObject();
    for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) balances.entrySet()) {
      // Keys without a DexSwap chain id, or with zero balance, are left out of held; amounts use
      // that chain's decimals.
      long chain = DexSwap.coinChainId((String) entry.getKey());
      if (chain != 0 && ((java.math.BigInteger) entry.getValue()).signum() > 0)
        held.put((String) entry.getKey(), DexSwap.formatAmount((java.math.BigInteger) entry.getValue(), DexConfig.coinDecimals(chain)));
    }
    if (!xmrBalance.isEmpty())
      held.put("XMR", xmrBalance);
    status.put("held", held);
    boolean failed = (xmzReady && xmzAttempts >= 6) || (xmrReady && xmrAttempts >= 6);
    for (String symbol : new String[] { "ETH", "BNB", "SOL" })
      failed |= hasEnoughBalance(symbol) && attemptCounts.containsKey(symbol) && (Integer) attemptCounts.get(symbol) >= 6;
    status.put("failed", failed);
    return status;
  }

  /**
   * True while some coin has funds, a saved address and tries left, matching poll's preconditions
   * without the idle, unlocked and timing checks.
   */
  public boolean hasPendingPayout() {
    if (xmzReady && !getAddress("XMZ").isEmpty() && xmzAttempts < 6)
      return true;
    if (xmrReady && !getAddress("XMR").isEmpty() && xmrAttempts < 6)
      return true;
    for (String symbol : new String[] { "ETH", "BNB", "SOL" }) {
      int count = attemptCounts.containsKey(symbol) ? (Integer) attemptCounts.get(symbol) : 0;
      if (findNetworkBySymbol(symbol) != 0 && hasEnoughBalance(symbol)
          && !getAddress(symbol).isEmpty() && count < 6)
        return true;
    }
    return false;
  }
}
