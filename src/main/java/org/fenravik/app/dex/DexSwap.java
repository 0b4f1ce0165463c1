/*
 * Holds the swap screen's state and turns its actions and periodic polls into engine calls.
 * refreshState copies engine snapshots in through the worker. fetchBalances reads chain balances
 * on its own thread and hands them back through the scheduler to onBalances. A plain swap moves
 * through the stage field: form, then deposit or moving until funded, then started. An XMR route
 * (base XMR, coin XMZ) runs two legs through a via coin, tracked by routeStep and the route and
 * routeAsk stages. buildStateJson turns all of this into the one JSON object the screen draws
 * from.
 */
package org.fenravik.app.dex;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State and actions of the swap screen.
 *
 * <p>Trade actions are handed to the engine's worker through runOnWorker, and
 * the screen only waits for their result.
 *
 * <p>Amounts are decimal strings, parsed with BigDecimal/BigInteger.
 */
final class DexSwap {
    /** The coins selectable in the swap form. */
    public static final String[] COINS = {"SOL", "ETH", "BNB", "USDT", "USDT-BSC"};

    /**
     * Copied from the engine's hasXmrWallet on each refreshState; applyForm only lets the XMR book
     * be picked while it is true.
     */
    public boolean xmrAvailable;
    // wei quoted when the swap was confirmed: a re-plan beyond +/-3% stops the swap
    public BigInteger quotedAmount;
    /**
     * Number of legs handed to the engine by the last successful executeSwap; shown as the started
     * count.
     */
    public int legCount;
    /**
     * Set in onBalances to the start time of the read that just landed. Setting it to 0 lets the
     * next refreshBalances(false) through its 60-second gate. advanceRoute compares it with
     * secondSwapMillis.
     */
    public long lastRefreshMillis;
    /**
     * True from the moment refreshBalances starts a balance thread until onBalances runs; while
     * set, further refreshes return at once, so one read is in flight at a time.
     */
    public boolean refreshing;
    // When the read now running started; it becomes lastRefreshMillis once the read lands.
    public long refreshStartedMillis;
    /**
     * The engine's agreement queue size; while above zero, refreshState judges no refusal and
     * takesFinished reports false.
     */
    public int pendingTakes;
    // the last started swap was the second leg of a route
    public boolean secondLegStarted;
    /**
     * Optional; when set, startSwap and startRoute need its chosen wallets, and buildStateJson
     * adds its status.
     */
    public DexAuto auto;
    // when the current swap was handed over
    public long startMillis;
    /**
     * Capped at three: the fourth refusal of the same swap ends it with the error text.
     */
    public int retryCount; // auto-retries for a refused take this swap
    /**
     * Also 0 while a route waits to be funded. From 2 on, payCoin, swapSide and currentPlan all
     * describe the second leg.
     */
    public int routeStep; // 1 = first leg running, 2 = second leg running
    /**
     * advanceRoute allows the first leg 8 hours from this time; takesFinished waits 2 minutes from
     * it for the takes to appear in the book.
     */
    public long firstSwapMillis;
    /**
     * Set when routeStep becomes 2. The second leg must start within 90 minutes of it, and only
     * balance reads begun after it count.
     */
    public long secondSwapMillis;
    /**
     * Set to 0, it turns the price check in advanceRoute off.
     */
    public long secondWanted; // atoms the second swap was quoted to bring
    // route mode state: routeTarget = what the first leg was planned to bring
    public BigInteger routeTarget;
    /**
     * The wei the second leg was quoted to spend. Together with secondWanted it gives the quoted
     * rate that advanceRoute checks the re-plan against; null turns that check off.
     */
    public BigInteger secondTarget;
    /**
     * setPaymentState only stores "sending" or "sent". refreshState sets "sent" when a refused
     * take sends the swap back to its funded stage, since the funds are already in.
     */
    public String paymentState = "";
    /**
     * Always "buy" or "sell" after applyForm. In a route it picks the direction: buy gives XMZ and
     * gets XMR, sell the reverse.
     */
    public String side = "buy";
    /**
     * The typed amount as entered, in the coin given. amountUnits parses it, and applyForm empties
     * it past 40 characters.
     */
    public String amount = "";
    /**
     * One of form, deposit, moving, started, route or routeAsk; most actions check it first and do
     * nothing outside the stages they accept.
     */
    public String stage = "form";
    /**
     * When empty, buildStateJson shows the wallet's message instead, and after that the engine's
     * startRefusal.
     */
    public String message = "";
    public String base = "XMZ"; // the book: XMZ or XMR
    public String via = "";     // route only: the coin both legs pass through, as picked on screen
    /**
     * Fixed when a route starts so viaCoin cannot change under a running route; cleared by
     * resetToForm, restart and resetSwap.
     */
    public String activeVia = ""; // the coin a running route passes through
    // route mode: the first leg's offer ids
    public final List tradeFolders = new ArrayList();
    // the book and coin the current swap was started against
    public String lastPayCoin = "XMZ";
    /**
     * Together with lastPayCoin, picks the book whose take result refreshState checks for a
     * refusal.
     */
    public String targetCoin = "";

    // what the screen sees, updated after every refresh
    public JSONObject xmrWallet = new JSONObject();
    /**
     * Per coin symbol, the X/XMR book as the engine reports it; marketsFor returns this map for
     * XMR.
     */
    public JSONObject xmrMarkets = new JSONObject();
    /**
     * Symbol to BigInteger balance of the trading accounts, in the coin's smallest unit. A missing
     * key means not read yet, and remainingNeeded and remainingToLock then return null rather than
     * guess.
     */
    public final Map balances = new HashMap();
    /**
     * Per coin symbol, the X/XMZ book: its configured flag, listings, own "mine" rows and the
     * command, state and error of its last action.
     */
    public JSONObject markets = new JSONObject();
    /**
     * The XMZ wallet status; refreshState adds the engine's last error as message and the evm, sol
     * and solUsdt trade accounts.
     */
    public JSONObject wallet = new JSONObject();
    /**
     * The selected trade's JSON. Its stepError or error is shown on that trade's row, and its
     * startRefusal is the last fallback for the message.
     */
    public JSONObject status = new JSONObject();
    public JSONArray trades = new JSONArray();
    public boolean autoApprove = true;
    /**
     * The engine's isIdle flag; sendXmz refuses while it is false.
     */
    public boolean nothingOpen = true;
    public String limits = "";

    /**
     * Set by takeOffer. While non-empty, listOffers keeps only this offer. Any form change,
     * successful start or resetSwap clears it.
     */
    public String pinnedOffer = "";
    /**
     * Chosen own wallet per normalized symbol, filled by setWalletAddress, which never stores XMZ.
     */
    public final Map walletAddresses = new HashMap();
    /**
     * Keyed by coin symbol, while walletAddresses is keyed by normalized symbol; walletSnapshot
     * and setWalletAddress match the two through DexAuto.normalizeSymbol.
     */
    public final Map walletBalances = new HashMap();
    /**
     * Names from setWalletAddress, cut to 64 characters; an empty name when none was given.
     */
    public final Map walletNames = new HashMap();
    /**
     * Set by setXmzWallet and shown under "XMZ" in walletSnapshot when non-empty.
     */
    public JSONObject renameInfo = new JSONObject();

    public final DexEngine engine;
    /**
     * Folder for the recovery-words flag, the trading keys file and the swaps that
     * DexConfirmed.recordSwap records.
     */
    public final File dir;
    public final File recoveryWordsFile;
    public final File keysFile;
    /**
     * Carries the balance thread's result back, so onBalances runs after the current event instead
     * of on the "dex-balance" thread.
     */
    public final Later scheduler;
    /**
     * Run at the end of onBalances so the screen redraws with the new balances.
     */
    public final Runnable onChange;
    /**
     * The picked coin. XMZ here together with base XMR means the two-leg route.
     */
    public String coin;

    /**
     * Only sets fields and reads no engine state; attachEngine starts the engine work.
     */
    public DexSwap(DexEngine engine, File dir, Later scheduler, Runnable onChange) {
        String first = "";
        this.engine = engine;
        this.dir = dir;
        this.recoveryWordsFile = new File(dir, "recovery-words-written-down");
        this.keysFile = tradingKeysFile(dir);
        this.scheduler = scheduler;
        this.onChange = onChange;
        // the first coin with a known chain is the default
        for (String symbol : COINS) {
            // The isEmpty check keeps the earliest match in COINS order. If no coin has a listed
            // chain, coin stays empty, and currentPlan and subscribeOffers then do nothing.
            if (first.isEmpty() && coinChainId(symbol) != 0L) {
                first = symbol;
            }
        }
        this.coin = first;
    }

    /** A deferred action, posted to run after the event being handled. */
    public interface Later {
        /**
         * Runs the action later rather than now; onBalances relies on it to get back off the
         * balance thread.
         */
        void run(Runnable action);
    }

    /** At most 8 decimals; a nonzero amount that rounds to zero says so
     *  instead of showing "0". */
    public static String formatAmount(BigInteger balanceWei, int decimals) {
        // Example: 1234567890123456789 wei at 18 decimals is 1.234567890123456789, cut down to
        // 1.23456789. 5 wei gives zero at 8 places, so the text reads "less than 0.00000001".
        final int SHOWN = 8;
        // Math.min keeps a coin with fewer than 8 decimals at its own scale. stripTrailingZeros
        // turns 1.50000000 into 1.5.
        BigDecimal value = new BigDecimal(balanceWei).movePointLeft(decimals)
                .setScale(Math.min(SHOWN, decimals), RoundingMode.DOWN).stripTrailingZeros();
        if (value.signum() == 0) {
            return balanceWei.signum() == 0 ? "0" : "less than 0.00000001";
        }
        return value.toPlainString();
    }

    /** The coin name shown to the user, with the chain of a USDT variant. */
    public static String displayCoin(String chain) {
        if (chain.equals("USDT")) return "USDT (SOL)";
        if (chain.equals("USDT-BSC")) return "USDT (BNB)";
        return chain;
    }

    /** What happened to the last withdrawal, in words. */
    public static String withdrawalText(JSONObject withdrawal, long chainId) {
        // A tx field means the withdrawal went out; otherwise the reason is shown, or a plain
        // "nothing sent" when there is none.
        if (withdrawal.has("tx")) {
            String amount = withdrawal.optString("amountWei");
            // If the amount does not format, the raw amountWei string is shown as it came.
            try {
                amount = DexFiles.formatUnits(amount, DexConfig.coinDecimals(chainId))
                        + " " + DexConfig.coinSymbol(chainId);
            } catch (Exception ignored) { // an unparseable amount stays raw
            }
            return "Sent " + amount + " to " + withdrawal.optString("to") + ".";
        }
        String reason = withdrawal.optString("reason");
        return reason.isEmpty() ? "Nothing was sent." : "Not sent: " + reason;
    }

    /** The chain id of a coin on the XMR book, or 0. */
    public static long xmrChainId(String symbol) {
        // First chain with a matching symbol wins; 0 is the "not on this book" value every caller
        // tests for.
        for (long chainId : DexConfig.supportedChainIds()) {
            if (DexConfig.coinSymbol(chainId).equals(symbol)) {
                return chainId;
            }
        }
        return 0L;
    }

    /** The chain id of a coin on the XMZ book, or 0. */
    public static long coinChainId(String symbol) {
        // Same search as xmrChainId but over the listed chains; the constructor, buildStateJson
        // and applyForm treat 0 as "not offered on XMZ".
        for (long chainId : DexConfig.listedChainIds()) {
            if (DexConfig.coinSymbol(chainId).equals(symbol)) {
                return chainId;
            }
        }
        return 0L;
    }

    /** The typed amount in atoms of the coin given; 0 when it does not parse. */
    public final long amountUnits() {
        // The given coin is XMZ or XMR: in a route the one the user gives, otherwise the base.
        int decimals = displayDigits(isXmrRoute() ? giveCoin() : base);
        // Commas are taken as thousands separators, so "1,000.5" reads as 1000.5.
        String clean = amount.replace(",", "").trim();
        // Digits with up to 12 fraction digits, no sign or exponent. Example: "2.5" on XMZ (11
        // digits) becomes 250000000000 atoms.
        if (!clean.matches("[0-9]+(\\.[0-9]{0,12})?")) {
            return 0L;
        }
        try {
            // longValueExact throws when nonzero digits remain past the coin's scale (12 fraction
            // digits on XMZ) or the value exceeds a long; both give 0.
            return new BigDecimal(clean).movePointRight(decimals).longValueExact();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Atomic digits: 12 for XMR, 11 for XMZ. */
    public static int displayDigits(String symbol) {
        // Any symbol other than XMR counts as XMZ here.
        return "XMR".equals(symbol) ? 12 : 11;
    }

    /** At most 6 decimals, rounded up. */
    public static String formatAmountUp(BigInteger wei, int decimals) {
        // Rounded up, so an amount to pay is never shown below what is needed. Example:
        // 1000000000000001 wei at 18 decimals shows as 0.001001.
        final int SHOWN = 6;
        BigDecimal value = new BigDecimal(wei).movePointLeft(decimals)
                .setScale(Math.min(SHOWN, decimals), RoundingMode.CEILING).stripTrailingZeros();
        if (value.signum() == 0) {
            return "0";
        }
        return value.toPlainString();
    }

    public static int decimalsFor(String coin) {
        // A symbol with no listed chain falls back to 18 decimals.
        long chainId = coinChainId(coin);
        return chainId == 0L ? 18 : DexConfig.coinDecimals(chainId);
    }

    /** The whole state the screen needs, as JSON. */
    public JSONObject buildStateJson() throws JSONException {
        // Only reads fields and builds plans from the current books. The stage decides which of
        // the quote, deposit, move, route and payments parts appear.
        JSONObject out = new JSONObject();
        boolean keysReady = wallet.optBoolean("keysReady");
        boolean walletReady = "ready".equals(wallet.optString("state"));
        out.put("network", DexConfig.networkName())
            .put("keysReady", keysReady)
            .put("keysExist", wallet.optBoolean("keysExist"))
            .put("keysBusy", wallet.optBoolean("keysBusy"))
            .put("keysMessage", wallet.optString("keysMessage"))
            .put("backedUp", hasRecoveryWords())
            .put("walletState", wallet.optString("state"))
            .put("walletError", wallet.optString("error"))
            .put("walletReady", walletReady)
            .put("tradingAddress", wallet.optString("address"))
            .put("xmzBalance", wallet.optString("balance", "0"))
            .put("xmzUnlocked", wallet.optString("unlocked", "0"))
            .put("daemon", wallet.optString("daemon"))
            .put("evm", wallet.optString("evm"))
            .put("sol", wallet.optString("sol"))
            .put("side", side)
            .put("coin", coin)
            .put("amount", amount)
            .put("stage", stage)
            .put("base", base)
            .put("autoApprove", autoApprove)
            .put("limits", limits)
            .put("pendingTakes", pendingTakes)
            .put("nothingOpen", nothingOpen);

        // One row per coin offered on the XMZ book, in COINS order, with trading and own-wallet
        // balances and the state of both books.
        JSONArray coins = new JSONArray();
        for (String symbol : COINS) {
            long chainId = coinChainId(symbol);
            if (chainId == 0L) {
                continue; // no known chain: never in the form
            }
            JSONObject market = markets.optJSONObject(symbol);
            // A missing balance is shown as an empty string, not 0, so the screen can tell "not
            // read yet" from an empty account.
            BigInteger balance = (BigInteger) balances.get(symbol);
            JSONObject row = new JSONObject()
                    .put("coin", symbol)
                    .put("label", displayCoin(symbol))
                    .put("chainId", DexConfig.baseChainId(chainId))
                    .put("network", DexConfig.chainName(chainId))
                    .put("feeCoin", DexSwapPlan.chainOf(symbol))
                    .put("solana", DexConfig.isSolanaChain(chainId))
                    .put("token", DexConfig.isUsdtChain(chainId))
                    .put("account", DexConfig.isSolanaChain(chainId)
                            ? wallet.optString("sol") : wallet.optString("evm"))
                    .put("balance", balance == null ? "" : formatAmount(balance, DexConfig.coinDecimals(chainId)))
                    .put("walletBalance", walletBalances.get(symbol) == null ? ""
                            : formatAmount((BigInteger) walletBalances.get(symbol), DexConfig.coinDecimals(chainId)))
                    .put("walletAddress", walletAddresses.get(DexAuto.normalizeSymbol(symbol)) == null ? ""
                            : walletAddresses.get(DexAuto.normalizeSymbol(symbol)))
                    .put("configured", market != null && market.optBoolean("configured"))
                    .put("offers", market != null && market.optJSONArray("listings") != null
                            ? market.optJSONArray("listings").length() : 0)
                    .put("marketState", market == null ? "" : market.optString("state"))
                    .put("marketError", market == null ? "" : market.optString("error"));
            // the last reported withdrawal: where it went or why it was not sent
            JSONObject withdrawal =
                    market == null ? null : market.optJSONObject("withdrawal");
            // An empty withdrawal object counts as no report.
            if (withdrawal != null && withdrawal.length() > 0) {
                row.put("withdrawal", withdrawalText(withdrawal, chainId));
            }
            JSONObject xmrMarket = xmrMarkets.optJSONObject(symbol);
            // xmrMarket only says whether the coin has a chain on the XMR book; xmrConfigured says
            // whether that book is set up.
            row.put("xmrMarket", xmrChainId(symbol) != 0L)
                    .put("xmrConfigured", xmrMarket != null && xmrMarket.optBoolean("configured"))
                    .put("xmrOffers", xmrMarket != null && xmrMarket.optJSONArray("listings") != null
                            ? xmrMarket.optJSONArray("listings").length() : 0)
                    .put("xmrMarketError", xmrMarket == null ? "" : xmrMarket.optString("error"));
            coins.put(row);
        }
        out.put("coins", coins);
        out.put("xmrAvailable", xmrAvailable)
                .put("xmrWalletState", xmrWallet.optString("state"))
                .put("xmrWalletError", xmrWallet.optString("error"))
                .put("xmrTradingAddress", xmrWallet.optString("address"))
                .put("xmrBalance", xmrWallet.optString("balance", "0"))
                .put("xmrUnlocked", xmrWallet.optString("unlocked", "0"))
                .put("xmrMessage", xmrWallet.optString("message"))
                // route mode: the coins usable as the bridging "via"
                .put("vias", new JSONArray(availableVias()))
                .put("via", isXmrRoute() ? viaCoin() : via);

        // Built once here and shared by the quote, deposit, move and payments parts below; null
        // when no coin is picked.
        DexSwapPlan.Plan plan = coin.isEmpty() ? null : currentPlan();
        String tradeCoin = tradeCoin();
        String payCoin = payCoin();
        String swapSide = swapSide();
        // coinDigits are the decimals of the locking coin (the via coin in a route); sendDigits
        // are the atomic digits of the XMZ or XMR paid in.
        int coinDigits = decimalsFor(tradeCoin);
        int sendDigits = displayDigits(payCoin);
        long amountAtoms = amountUnits();
        JSONObject quote = new JSONObject().put("base", base);
        if (isXmrRoute()) {
            // two books: the first leg sells into the via coin, the second buys out of it
            DexSwapPlan.Plan[] routePlan = stage.equals("form") ? routePlans() : null;
            boolean found = routePlan != null && !routePlan[0].legs.isEmpty() && !routePlan[1].legs.isEmpty();
            quote.put("asked", amountAtoms > 0L)
                    .put("found", found)
                    .put("route", true)
                    .put("via", viaCoin())
                    .put("viaLabel", displayCoin(viaCoin()));
            if (amountAtoms > 0L && found) {
                String giveCoin = giveCoin();
                String getCoin = receiveCoin();
                String feeCoin = DexSwapPlan.chainOf(viaCoin());
                // Giving XMR takes DexSwapPlan.totalFee of the first plan; giving XMZ adds the fee
                // for its atoms and leg count. feeText below is this total minus the book atoms.
                long addFee = "XMR".equals(giveCoin)
                        ? DexSwapPlan.totalFee(routePlan[0])
                        : DexSwapPlan.addFeeFor(routePlan[0].totalAtoms, routePlan[0].legs.size());
                quote.put("giveText", DexFiles.formatUnits(String.valueOf(routePlan[0].totalAtoms), displayDigits(giveCoin)))
                        .put("giveLabel", giveCoin)
                        .put("getText", DexFiles.formatUnits(String.valueOf(routePlan[1].totalAtoms), displayDigits(getCoin)))
                        .put("getLabel", getCoin)
                        .put("coinText", formatAmountUp(routePlan[0].totalWei, coinDigits))
                        .put("coinLabel", displayCoin(viaCoin()))
                        .put("spendText", formatAmountUp(routePlan[1].totalWei, coinDigits))
                        .put("offers", routePlan[0].legs.size())
                        .put("offers2", routePlan[1].legs.size())
                        .put("shortOf", routePlan[0].unfilled)
                        .put("price1", DexMarket.computePrice(routePlan[0].totalWei.toString(),
                                String.valueOf(routePlan[0].totalAtoms), coinDigits,
                                displayDigits(giveCoin)))
                        .put("price2", DexMarket.computePrice(routePlan[1].totalWei.toString(),
                                String.valueOf(routePlan[1].totalAtoms), coinDigits,
                                displayDigits(getCoin)))
                        // what the app asks on top of the book price, in the coin it is paid in;
                        // the reserve is what the second swap keeps of what the first brings
                        .put("feeText", DexFiles.formatUnits(String.valueOf(addFee - routePlan[0].totalAtoms), displayDigits(giveCoin)))
                        .put("feeCoin", giveCoin)
                        .put("reserveText", formatAmountUp(
                                routePlan[0].totalWei.subtract(routePlan[1].totalWei).max(BigInteger.ZERO), coinDigits))
                        .put("reserveCoin", feeCoin)
                        .put("xmzText", DexFiles.formatUnits(String.valueOf(routePlan[0].totalAtoms), displayDigits(giveCoin)));
            }
            out.put("quote", quote);
            // routePlans is built again here, so canSwap reflects the same books as the quote.
            out.put("canSwap", stage.equals("form")
                    && routeReady(routePlans()));
        } else {
            quote.put("asked", amountAtoms > 0L)
                    .put("found", plan != null && !plan.legs.isEmpty());
            // A quote is only filled when an amount parsed and the plan has legs; an unfilled plan
            // is still quoted, with shortOf telling the screen.
            if (amountAtoms > 0L && plan != null && !plan.legs.isEmpty()) {
                String feeCoin = DexSwapPlan.chainOf(tradeCoin);
                quote.put("coinText", formatAmountUp(plan.totalWei, coinDigits))
                        .put("coinLabel", displayCoin(tradeCoin))
                        .put("xmzText", DexFiles.formatUnits(String.valueOf(plan.totalAtoms), sendDigits))
                        .put("offers", plan.legs.size())
                        .put("shortOf", plan.unfilled)
                        .put("price", DexMarket.computePrice(plan.totalWei.toString(), String.valueOf(plan.totalAtoms), coinDigits, sendDigits));
                // On a buy the user pays network fees in the chain's coin. On a sell the app's fee
                // is the XMZ or XMR added on top of the book atoms.
                if (swapSide.equals("buy")) {
                    // buying: the network fees are paid in the chain's coin
                    quote.put("feeText", formatAmountUp(networkFee(plan.legs.size()), decimalsFor(feeCoin)))
                            .put("feeCoin", feeCoin);
                } else {
                    quote.put("feeText", DexFiles.formatUnits(String.valueOf(targetUnits(plan) - plan.totalAtoms), sendDigits))
                            .put("feeCoin", payCoin);
                }
            }
            out.put("quote", quote);
            out.put("canSwap", stage.equals("form") && canSwap(plan));
        }

        // what the screen must show at the deposit and moving stages
        JSONObject walletForPay = walletForCoin(payCoin);
        if (stage.equals("deposit")) {
            // Null when the balances are not read yet; the deposit then shows empty amounts
            // instead of a guess.
            BigInteger[] shortfall = plan == null ? null : remainingNeeded(plan);
            String feeCoin = DexSwapPlan.chainOf(tradeCoin);
            // SOL and USDT use the Solana trade account, every other coin the EVM one; the same
            // rule appears in the payments part and in listOffers.
            String account = tradeCoin.equals("SOL") || tradeCoin.equals("USDT")
                    ? wallet.optString("sol") : wallet.optString("evm");
            out.put("deposit", new JSONObject()
                    .put("coinShort", shortfall == null ? "" : formatAmountUp(shortfall[0], coinDigits))
                    .put("coinLabel", displayCoin(tradeCoin))
                    .put("gasShort", shortfall == null || shortfall[1].signum() == 0
                            ? "" : formatAmountUp(shortfall[1], decimalsFor(feeCoin)))
                    .put("gasCoin", feeCoin)
                    .put("address", account)
                    .put("network", DexConfig.chainName(
                            coinChainId(tradeCoin))));
        } else if (stage.equals("moving")) {
            // needed is the exact remaining atoms; the amount to send is
            // rounded up to the rounding unit
            long needed = plan == null ? 0L
                    : Math.max(0L, targetUnits(plan) - Math.max(0L, unlockedRaw()));
            // Example with XMZ: the unit is 100000000000 atoms (1 XMZ at 11 digits). Needing
            // 150000000000 atoms gives (150000000000 + 99999999999) / 100000000000 * 100000000000
            // = 200000000000, so 2 XMZ are asked.
            long unit = roundingUnits();
            out.put("move", new JSONObject()
                    .put("needXmz", DexFiles.formatUnits(String.valueOf(needed), sendDigits))
                    .put("sendXmz", DexFiles.formatUnits(String.valueOf(
                            (needed + unit - 1L) / unit * unit), sendDigits))
                    .put("address", walletForPay.optString("address"))
                    .put("base", payCoin)
                    .put("arrived", plan != null && walletBalanceRaw() >= targetUnits(plan)));
        } else if (stage.equals("started")) {
            out.put("started", legCount);
        }

        // Shown while the route is being funded (step 0), while a leg runs, and while the user is
        // asked about a moved price.
        if (isXmrRoute() && (stage.equals("route") || stage.equals("routeAsk") || stage.equals("moving"))) {
            // viaHeld uses coinDigits, which in a route are the via coin's decimals, since
            // tradeCoin is then the via coin.
            BigInteger viaCoinHeld = (BigInteger) balances.get(viaCoin());
            // route progress
            JSONObject r = new JSONObject()
                    .put("step", stage.equals("moving") ? 0 : routeStep)
                    .put("gives", giveCoin())
                    .put("gets", receiveCoin())
                    .put("via", viaCoin())
                    .put("viaLabel", displayCoin(viaCoin()))
                    .put("leg1Trades", tradeFolders.size())
                    .put("viaHeld", viaCoinHeld != null ? formatAmount(viaCoinHeld, coinDigits) : "")
                    .put("asking", stage.equals("routeAsk"));
            out.put("route", r);
        }

        out.put("mode", keysStatus())
           .put("paid", paymentState)
           .put("pinned", !pinnedOffer.isEmpty());

        // own open takes in both books, so each can be stopped from here
        JSONArray ownOffers = new JSONArray();
        // Walks both books for every coin, so a take left open by any earlier swap can still be
        // stopped.
        for (String route : new String[]{"XMZ", "XMR"}) {
            for (String symbol : COINS) {
            JSONObject market = marketsFor(route).optJSONObject(symbol);
            JSONArray mine = market == null ? null : market.optJSONArray("mine");
            for (int i = 0; mine != null && i < mine.length(); i++) {
                JSONObject offer = mine.optJSONObject(i);
                if (offer == null) {
                    continue;
                }
                if ("take".equals(offer.optString("kind")) && "open".equals(offer.optString("state"))) {
                    ownOffers.put(new JSONObject()
                            .put("folder", offer.optString("folder"))
                            .put("text", (offer.optString("side").equals("sell-xmz") ? "Buy " : "Sell ")
                                    + offer.optString("xmz") + " " + route + " \u00b7 "
                                    + offer.optString("coin") + " " + displayCoin(symbol)));
                }
            }
            }
        }
        out.put("openTakes", ownOffers);

        // where to send what, shown only when the amounts are known
        JSONArray payments = new JSONArray();
        if (stage.equals("deposit") && plan != null) {
            BigInteger[] shortfall = remainingNeeded(plan);
            String feeCoin = DexSwapPlan.chainOf(tradeCoin);
            String account = tradeCoin.equals("SOL") || tradeCoin.equals("USDT")
                    ? wallet.optString("sol") : wallet.optString("evm");
            // Both the shortfall and the trade account must be known; otherwise no payments are
            // listed and paymentsKnown stays unset.
            if (shortfall != null && !account.isEmpty()) {
                if (shortfall[0].signum() > 0) {
                    payments.put(new JSONObject()
                            .put("coin", tradeCoin)
                            .put("network", DexAuto.normalizeSymbol(tradeCoin))
                            .put("amount", formatAmountUp(shortfall[0], coinDigits))
                            .put("to", account));
                }
                if (shortfall[1].signum() > 0) {
                    payments.put(new JSONObject()
                            .put("coin", feeCoin)
                            .put("network", feeCoin)
                            .put("amount", formatAmountUp(shortfall[1], decimalsFor(feeCoin)))
                            .put("to", account));
                }
                out.put("paymentsKnown", true);
            }
        } else if (stage.equals("moving") && plan != null
                && !walletForPay.optString("address").isEmpty()) {
            // Counts against the whole pay-wallet balance, unlike the move part above, which uses
            // unlocked funds.
            long needed = Math.max(0L, targetUnits(plan) - Math.max(0L, walletBalanceRaw()));
            BigInteger toLock = remainingToLock();
            long unit = roundingUnits();
            // A balance of -1 means it did not parse; a null toLock means the native fee balance
            // is not read yet. Either way nothing is listed.
            if (walletBalanceRaw() >= 0L && toLock != null) {
                if (needed > 0L) {
                    payments.put(new JSONObject()
                            .put("coin", payCoin)
                            .put("network", payCoin)
                            .put("amount", DexFiles.formatUnits(String.valueOf(
                                    (needed + unit - 1L) / unit * unit), sendDigits))
                            .put("to", walletForPay.optString("address")));
                }
                String feeCoin = DexSwapPlan.chainOf(tradeCoin);
                // The fee top-up is listed only when the trade account exists on that chain.
                if (toLock.signum() > 0
                        && !wallet.optString(feeCoin.equals("SOL") ? "sol" : "evm").isEmpty()) {
                    payments.put(new JSONObject()
                            .put("coin", feeCoin)
                            .put("network", feeCoin)
                            .put("amount", formatAmountUp(toLock, decimalsFor(feeCoin)))
                            .put("to", wallet.optString(
                                    feeCoin.equals("SOL") ? "sol" : "evm")));
                }
                out.put("paymentsKnown", true);
            }
        }
        out.put("payments", payments);

        // Read once into a local, so the null check and the call use the same object even if
        // setAuto runs meanwhile.
        DexAuto auto = this.auto;
        if (auto != null) {
            out.put("auto", auto.getStatus());
        }
        // Fallback chain for the message: this message, then the wallet's message, then the
        // engine's startRefusal.
        out.put("message", message.isEmpty() ? wallet.optString("message") : message);
        out.put("message", out.optString("message").isEmpty()
                ? status.optString("startRefusal") : out.optString("message"));

        JSONArray tradeRows = new JSONArray();
        int needsApproval = 0;
        for (int i = 0; i < trades.length(); i++) {
            JSONObject trade = trades.optJSONObject(i);
            if (trade == null) {
                continue;
            }
            // A trade counts as waiting for approval only until it is done.
            if (trade.optBoolean("awaitingApproval") && !trade.optBoolean("done")) {
                needsApproval++;
            }
            tradeRows.put(tradeJson(trade));
        }
        out.put("trades", tradeRows);
        out.put("awaiting", needsApproval);
        return out;
    }

    /** Which trading keys exist: none, derived from the recovery words, or legacy. */
    public String keysStatus() {
        // Without the wallet's keysExist flag the answer is "none" whatever files exist; otherwise
        // keysFile decides between derived and legacy.
        if (!wallet.optBoolean("keysExist")) {
            return "none";
        }
        if (keysFile.isFile()) {
            return "derived";
        }
        return "legacy";
    }

    /**
     * Used for plain swaps and, through routeReady, for a route's first leg. routeReady also needs
     * a second plan with legs.
     */
    public final boolean canSwap(DexSwapPlan.Plan plan) {
        return wallet.optBoolean("keysReady")
                && "ready".equals(wallet.optString("state"))
                && hasRecoveryWords()
                && plan != null
                && !plan.legs.isEmpty()
                && !plan.unfilled
                && (!"XMR".equals(base) || "ready".equals(xmrWallet.optString("state")));
    }

    public final boolean hasRecoveryWords() {
        // Either file counts. When neither exists, startSwap and startRoute stop and ask for the
        // 12 trading words.
        return recoveryWordsFile.isFile() || keysFile.isFile();
    }

    public static File tradingKeysFile(File dir) {
        // Static, so the constructor and other callers get the same path from just the folder.
        return new File(dir, "trading-keys.derived.json");
    }

    /**
     * Records that the recovery words were written down. The file is the flag;
     * a trading-keys file counts too.
     */
    public boolean isRecoverySetUp() {
        // Writes the flag file only when neither file exists yet; the result is then whatever
        // DexFiles.writeText reports.
        return hasRecoveryWords()
                || DexFiles.writeText(recoveryWordsFile, "the user confirmed writing down the recovery words\n");
    }

    public final BigInteger[] remainingNeeded(DexSwapPlan.Plan plan) {
        // Despite the name, payCoin here holds the locking coin from tradeCoin, not the XMZ or XMR
        // paid in.
        String payCoin = tradeCoin();
        BigInteger balance = (BigInteger) balances.get(payCoin);
        String feeCoin = DexSwapPlan.chainOf(payCoin);
        BigInteger feeBalance = (BigInteger) balances.get(feeCoin);
        // Unknown balances give null. For a stablecoin the native fee balance must be known as
        // well.
        if (balance == null || (isStablecoin() && feeBalance == null)) {
            return null; // not known yet (or the fee coin unreadable): no guess
        }
        // Example: a 1.0 ETH plan with two legs needs 1.0 ETH plus networkFee(2), less the ETH
        // held, and nothing second. A USDT plan needs the USDT less the USDT held, and separately
        // networkFee(2) less the native balance.
        BigInteger coinNeed = isStablecoin() ? plan.totalWei : plan.totalWei.add(networkFee(plan.legs.size()));
        BigInteger feeNeed = isStablecoin() ? networkFee(plan.legs.size()) : BigInteger.ZERO;
        BigInteger zero = BigInteger.ZERO;
        // a stablecoin's fee is paid in the chain's native coin; any other coin carries the fee itself
        return new BigInteger[]{
                coinNeed.subtract(balance).max(zero),
                isStablecoin() ? feeNeed.subtract(feeBalance).max(zero) : zero
        };
    }

    /**
     * Re-plans from the current books rather than reusing the quote. It runs once funds are in,
     * from startSwap, startRoute, onBalances, tick and advanceRoute.
     */
    public final void executeSwap() {
        DexSwapPlan.Plan plan = currentPlan();
        if (plan == null || plan.legs.isEmpty() || !canSwap(plan)) {
            // The first leg already ran, so restart reports where its result goes instead of the
            // plain no-offers message.
            if (isXmrRoute() && routeStep >= 2) {
                // the first swap already ran: its result goes back
                restart("The second swap could not start: no offer fits now. The "
                        + displayCoin(tradeCoin()) + " goes back to your wallet.");
                return;
            }
            message = "No offers for this amount right now.";
            resetToForm();
            routeStep = 0;
            return;
        }
        boolean isStep2 = isXmrRoute() && routeStep >= 2;
        String payCoin = payCoin();
        String swapSide = swapSide();
        String tradeCoin = tradeCoin();
        // The second leg is skipped here, because advanceRoute checks it against secondTarget.
        // Example: quoting 1000000 wei on a buy allows up to 1030000; on a sell anything under
        // 970000 stops. The integer division rounds the bound down.
        if (!isStep2 && quotedAmount != null && quotedAmount.signum() > 0) {
            // slippage guard against the re-plan: a buy pays at most +3%,
            // a sell receives at least -3%
            BigInteger bound = quotedAmount.multiply(
                    BigInteger.valueOf(swapSide.equals("buy") ? 103L : 97L)).divide(BigInteger.valueOf(100L));
            boolean worse = swapSide.equals("buy")
                    ? plan.totalWei.compareTo(bound) > 0
                    : plan.totalWei.compareTo(bound) < 0;
            if (worse) {
                message = "The price changed while waiting. Check the new amount and press Swap again.";
                resetToForm();
                return;
            }
        }
        // Each leg becomes an offer id plus its atoms, formatted with the digits of the coin paid
        // in.
        List legs = new ArrayList();
        for (DexSwapPlan.Leg leg : plan.legs) {
            legs.add(new String[]{leg.row.id, leg.formatAtoms(displayDigits(payCoin))});
        }
        long startedAt = System.currentTimeMillis();
        // XMR-book swaps record the chain id from the XMR list, XMZ-book swaps the one from the
        // listed chains.
        long chainId = "XMR".equals(payCoin) ? xmrChainId(tradeCoin) : coinChainId(tradeCoin);
        // Every leg is recorded with the same start time, even if the engine then refuses to
        // start.
        for (DexSwapPlan.Leg leg : plan.legs) {
            // recorded before anything is sent
            DexConfirmed.recordSwap(dir, leg.row.id, swapSide, chainId, leg.atoms, leg.wei, startedAt, payCoin);
        }
        List finalLegs = legs;

        Boolean started = engine.callOnWorker(
                () -> runLegs(finalLegs), Boolean.FALSE);
        // Set whatever the outcome: refreshState uses them to find the book to watch for a refused
        // take.
        lastPayCoin = payCoin;
        targetCoin = tradeCoin;
        secondLegStarted = isStep2;
        // A route's first leg moves to the route stage with routeStep 1 rather than to started.
        if (started != null && started && isXmrRoute() && !isStep2) {
            legCount = finalLegs.size();
            // the first leg of a route: the second one starts when it finishes
            stage = "route";
            routeStep = 1;
            tradeFolders.clear();
            for (DexSwapPlan.Leg leg : plan.legs) {
                tradeFolders.add(leg.row.id);
            }
            // Caps what currentPlan lets the second leg spend, whatever larger via balance is
            // later read.
            routeTarget = plan.totalWei;
            firstSwapMillis = startedAt;
            // Cleared so later re-plans of this swap are no longer held to the quote.
            quotedAmount = null;
            paymentState = "";
            pinnedOffer = "";

        } else if (started != null && started) {
            legCount = finalLegs.size();
            stage = "started";
            routeStep = 0;
            tradeFolders.clear();
            activeVia = "";
            quotedAmount = null;
            paymentState = "";
            pinnedOffer = "";
        } else if (isStep2) {
            // a started first swap must never become "nothing happened"
            restart("The second swap could not start now. The "
                    + displayCoin(tradeCoin) + " goes back to your " + displayCoin(tradeCoin) + " wallet.");
        } else {
            message = "The swap could not start now.";
            resetToForm();
        }
    }

    /**
     * Runs on the "dex-balance" thread started by refreshBalances. It writes no field; everything
     * read goes back through the scheduler to onBalances.
     */
    public final void fetchBalances(String evmProbeChain, String evmRpc,
            String evm, String sol, String solUsdt, String feeChain,
            String feeRpc, String walletAddress, String walletEvm,
            String walletSol, Map walletsCopy) {

        BigInteger trading = DexBalances.fetchBalance(evmProbeChain, evmRpc, evm, sol, solUsdt);
        // When the fee coin is the trading coin, the first read is reused instead of read twice.
        BigInteger feeBalance = feeChain.equals(evmProbeChain)
                ? trading : DexBalances.fetchBalance(feeChain,
                feeRpc, evm, sol, solUsdt);
        // The own-wallet trading balance is skipped for USDT and when no own wallet is set for
        // this coin; skipped reads stay null.
        BigInteger wTrading = walletAddress != null && !evmProbeChain.equals("USDT") ? DexBalances.fetchBalance(evmProbeChain, evmRpc, walletEvm, walletSol, "") : null;
        BigInteger wFeeBalance = walletAddress == null ? null : feeChain.equals(evmProbeChain) ? wTrading : DexBalances.fetchBalance(feeChain, feeRpc, walletEvm, walletSol, "");
        // own-wallet balances for the other chosen wallets
        Map wBalances = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) walletsCopy.entrySet()) {
            String sym = (String) entry.getKey();
            // The coin whose own wallet was just read is not read twice.
            if (sym.equals(DexAuto.normalizeSymbol(evmProbeChain))) continue; // already fetched
            long cid = coinChainId(sym);
            if (cid == 0L) continue;
            String rpc = engine.rpcUrlFor(cid);
            String address = (String) entry.getValue();
            // The address's form decides whether it is passed as the EVM or the Solana account.
            boolean evmAddr = DexConfig.isEthAddress(address);
            BigInteger bal = DexBalances.fetchBalance(sym, rpc,
                    evmAddr ? address : "", evmAddr ? "" : address, "");
            // A failed read (null) is left out, so the balance already held is kept.
            if (bal != null) wBalances.put(sym, bal);
        }
        scheduler.run(() -> onBalances(wBalances, trading, evmProbeChain,
                feeBalance, feeChain, wTrading, wFeeBalance));
    }

    /**
     * Runs on the scheduler after fetchBalances. Null results never overwrite known balances.
     */
    public final void onBalances(Map wBal, BigInteger trading, String evmProbeChain, BigInteger feeBalance,
            String feeChain, BigInteger wTrading, BigInteger wFeeBalance) {
        walletBalances.putAll(wBal);
        refreshing = false;
        if (trading != null) balances.put(evmProbeChain, trading);
        if (feeBalance != null) balances.put(feeChain, feeBalance);
        if (wTrading != null) walletBalances.put(evmProbeChain, wTrading);
        if (wFeeBalance != null) walletBalances.put(feeChain, wFeeBalance);
        // The read's start, not its landing, so a read begun before a route's second leg does not
        // count for it.
        lastRefreshMillis = refreshStartedMillis;
        // A funded plain swap or route start goes ahead as soon as the new balances cover it, but
        // only when a fresh engine snapshot could be taken.
        if ((stage.equals("deposit") || stage.equals("moving"))
                && refreshState() && canSettleNow()) {
            executeSwap();
        } else if (stage.equals("route") && routeStep == 2) {
            if (refreshState()) advanceRoute();
        }
        onChange.run();
    }

    public void refreshSoon() {
        // Not forced: the 60-second gate in refreshBalances still applies.
        refreshBalances(false);
    }

    public void setAutoApproveAsync(boolean on) {
        // Posted to the engine rather than waited on; the screen sees the new flag after the next
        // refreshState.
        engine.post(() -> applyAutoApprove(on));
    }

    public boolean sendXmz(String address) {
        // Refreshed first so nothingOpen reflects the engine now.
        refreshState();
        // Only shape is checked here: 90 to 110 letters and digits.
        if (address == null || !address.matches("[0-9A-Za-z]{90,110}")) {
            message = "That is not an XMZ address.";
            return false;
        }
        if (!nothingOpen || !stage.equals("form")) {
            message = "A trade is open: the XMZ stays in the trading account until it finishes.";
            return false;
        }
        // Boolean.FALSE is the answer used when the worker gives none, so a silent worker reads as
        // not sent.
        Boolean ok = engine.callOnWorker(
                () -> sendPayment(address), Boolean.FALSE);
        if (Boolean.TRUE.equals(ok)) {
            message = "Sending the XMZ to your wallet. It arrives in a few minutes.";
        } else {
            message = "The XMZ could not be sent now (it may still be unlocking).";
        }
        return Boolean.TRUE.equals(ok);
    }

    // ---------------------------------------------------------------- flow

    public void startSwap() {
        if (!stage.equals("form")) {
            return;
        }
        message = "";
        // Refreshed first so the plan and the readiness checks below use the engine's current
        // books and wallet.
        refreshState();
        if (isXmrRoute()) {
            startRoute();
            return;
        }
        DexSwapPlan.Plan plan = currentPlan();
        if (plan == null || plan.legs.isEmpty()) {
            message = "No offers for this amount right now.";
            return;
        }
        if (!canSwap(plan)) {
            message = !hasRecoveryWords() ? "Write down your 12 trading words first."
                    : plan.unfilled ? "The offers do not cover this amount." : "Trading is not ready yet.";
            return;
        }
        DexAuto auto = this.auto;
        // The base wallet and the coin's wallet must both be chosen when auto is set.
        if (auto != null && (auto.getAddress(base).isEmpty()
                || this.auto.getAddress(DexAuto.normalizeSymbol(coin)).isEmpty())) {
            message = "Choose the wallets for this swap first.";
            return;
        }
        // The quote executeSwap's slippage check compares against; paymentState and retries start
        // over for this swap.
        quotedAmount = plan.totalWei;
        paymentState = "";
        retryCount = 0;
        // Already funded, so the swap starts now without a deposit or moving stage.
        if (canSettleNow()) {
            executeSwap();
            return;
        }
        // A buy waits for the coin to arrive in the trade account; a sell waits for XMZ or XMR to
        // be moved into the trading wallet.
        stage = side.equals("buy") ? "deposit" : "moving";
        startMillis = System.currentTimeMillis();
        // Forced past the 60-second gate, so checking for funds starts at once.
        refreshBalances(true);
    }

    public final void startRoute() {
        DexSwapPlan.Plan[] plans = routePlans();
        // Null plans mean no via coin or an unconfigured book; the message tells these two apart.
        if (plans == null || plans[0].legs.isEmpty()) {
            message = viaCoin().isEmpty() ? "No coin trades against both XMZ and XMR here right now."
                    : "No offers for this amount right now.";
            return;
        }
        if (!routeReady(plans)) {
            message = !hasRecoveryWords() ? "Write down your 12 trading words first."
                    : plans[0].unfilled ? "The offers do not cover this amount."
                    : plans[1].legs.isEmpty() ? "No " + receiveCoin() + " offer fits what the first swap brings."
                    : "Trading is not ready yet.";
            return;
        }
        DexAuto auto = this.auto;
        // A route needs the XMZ, XMR and via wallets when auto is set.
        if (auto != null && (auto.getAddress("XMZ").isEmpty() || this.auto.getAddress("XMR").isEmpty()
                || this.auto.getAddress(DexAuto.normalizeSymbol(viaCoin())).isEmpty())) {
            message = "Choose the wallets for this swap first.";
            return;
        }
        // activeVia fixes the via coin for the whole route. The second plan's atoms and wei become
        // the rate advanceRoute later compares to.
        routeStep = 0;
        tradeFolders.clear();
        activeVia = viaCoin();
        quotedAmount = plans[0].totalWei;
        DexSwapPlan.Plan second = plans[1];
        secondWanted = second.totalAtoms;
        secondTarget = second.totalWei;
        paymentState = "";
        retryCount = 0;
        if (canSettleNow()) {
            executeSwap();
            return;
        }
        // A route is always funded by moving the given XMZ or XMR in first.
        stage = "moving";
        startMillis = System.currentTimeMillis();
        refreshBalances(true);
    }

    // ---------------------------------------------------------------- route

    public final String payCoin() {
        // mid-route, the swap being funded is the one actually running
        if (!isXmrRoute()) return base;
        // Up to step 1 the given coin is paid; from step 2 the second leg pays with the coin
        // received.
        return routeStep >= 2 ? receiveCoin() : giveCoin();
    }

    /** Whether every take of the first leg has finished. */
    public final boolean takesFinished() {
        // Any agreement still queued means the first leg is not done.
        if (pendingTakes > 0) {
            return false;
        }
        JSONObject marketForCoin = marketsFor(giveCoin()).optJSONObject(viaCoin());
        // Only judged when the book is not running a take command; otherwise the answer is false.
        if (marketForCoin != null && (!marketForCoin.optBoolean("busy")
                || !"take".equals(marketForCoin.optString("command")))) {
            JSONArray rows = marketForCoin.optJSONArray("mine");
            for (String folder : (List<String>) tradeFolders) {
                JSONObject row = null;
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject candidate = rows.optJSONObject(i);
                    if (candidate != null && "take".equals(candidate.optString("kind"))
                            && folder.equalsIgnoreCase(candidate.optString("id"))) {
                        row = candidate;
                    }
                }
                // A take missing from the book counts as not done for 2 minutes after the first
                // swap started; after that it is skipped.
                if (row == null) {
                    if (System.currentTimeMillis() - firstSwapMillis < 120_000L) {
                        return false;
                    }
                    continue;
                }
                String state = row.optString("state");
                if (state.equals("open")) {
                    return false;
                }
                // Takes that are neither open nor agreed do not hold the route back.
                if (!state.equals("agreed")) {
                    continue;
                }
                boolean finished = false;
                boolean matchingTrade = false;
                for (int i = 0; i < trades.length(); i++) {
                    JSONObject trade = trades.optJSONObject(i);
                    if (trade != null && row.optString("folder").equals(trade.optString("tradeDir"))) {
                        finished = trade.optBoolean("done");
                        matchingTrade = true;
                    }
                }
                // A matching entry in trades decides by its done flag; with none, a "finished"
                // file in the take's folder decides.
                if (!(matchingTrade ? finished : new File(row.optString("folder"), "finished").exists())) {
                    return false;
                }
            }
            // When tradeFolders is empty, this is reached as soon as the book is readable and not
            // running a take.
            return true;
        }
        return false;
    }

    public final BigInteger networkFee(int legCount) {
        // The fee is charged per leg in the chain's coin, whose decimals set the scale. Example: a
        // rate of 0.0005 per leg, 2 legs and 18 decimals give 1000000000000000. toBigInteger drops
        // any remainder.
        String payCoin = tradeCoin();
        String feeCoin = DexSwapPlan.chainOf(payCoin);
        return new BigDecimal(DexSwapPlan.feeRate(payCoin)).multiply(BigDecimal.valueOf(legCount))
                .movePointRight(decimalsFor(feeCoin)).toBigInteger();
    }

    public final boolean canSettleNow() {
        DexSwapPlan.Plan plan = currentPlan();
        if (plan == null || plan.legs.isEmpty()) {
            return false;
        }
        // A sell needs the unlocked funds to cover the target, and for stablecoins the native fee
        // coin read and covered; an unparseable unlocked balance (-1) never passes.
        if (swapSide().equals("sell")) {
            BigInteger toLock = remainingToLock();
            return unlockedRaw() >= targetUnits(plan) && toLock != null && toLock.signum() == 0;
        }
        // A buy needs both shortfalls known and at zero.
        BigInteger[] missing = remainingNeeded(plan);
        return missing != null && missing[0].signum() == 0 && missing[1].signum() == 0;
    }

    // -------------------------------------------------------------- state json

    public final JSONObject tradeJson(JSONObject trade) throws JSONException {
        // The role "owner" is the buyer, who locks the coin; the seller locks XMZ or XMR.
        boolean buyer = "owner".equals(trade.optString("role"));
        String coinText = "";
        String coin = displayCoin(trade.optString("coin", ""));
        String xmr = "XMR".equals(trade.optString("privateCoin")) ? "XMR" : "XMZ";
        int[] flow = DexSwapPlan.stepFlags(trade.optString("role"), trade.optString("stage"));
        boolean done = trade.optBoolean("done");
        // As used here, flow[0] counts the completed steps, flow[1] equal to 1 marks a refund, and
        // a nonzero flow[2] leaves no step marked current.
        boolean refunded = flow[1] == 1;
        String state = done ? (refunded ? "refunded" : "done")
                : trade.optBoolean("awaitingApproval") ? "approval"
                : trade.optBoolean("awaitingFunding") ? "funds" : "running";

        String raw = trade.optString("value");
        try {
            // The value may come as 0x hex or as decimal; one that does not parse leaves coinText
            // empty.
            BigInteger value = raw.startsWith("0x")
                    ? new BigInteger(raw.substring(2), 16) : new BigInteger(raw);
            coinText = formatAmountUp(value, trade.optInt("decimals", 18));
        } catch (Exception ignored) {
        }

        JSONArray steps = new JSONArray();
        String[] names = buyer
                ? new String[]{"Agreed", "You lock " + coin, "Seller locks " + xmr, xmr + " arrives"}
                : new String[]{"Agreed", "Buyer locks " + coin, "You lock " + xmr, coin + " arrives"};
        for (int i = 0; i < 4; i++) {
            boolean complete = i < flow[0];
            boolean current = i == flow[0] && flow[2] == 0;
            steps.put(new JSONObject().put("name", names[i])
                    .put("mark", complete ? "done" : current ? (refunded ? "refund" : "now") : "todo"));
        }

        JSONObject out = new JSONObject()
                .put("tradeDir", trade.optString("tradeDir"))
                .put("tradeId", trade.optString("tradeId"))
                .put("buyer", buyer)
                .put("coin", coin)
                .put("base", xmr)
                .put("coinText", coinText)
                .put("xmzText", DexFiles.formatUnits(trade.optString("xmzAmount", "0"),
                        xmr.equals("XMR") ? 12 : 11))
                .put("state", state)
                .put("stage", trade.optString("stage"))
                .put("done", done)
                .put("steps", steps)
                .put("awaitingApproval", trade.optBoolean("awaitingApproval") && !done)
                // a trade that has not locked anything yet may be cancelled
                .put("canCancel", !done && (trade.optString("stage").equals("Start")
                        || trade.optString("stage").equals("WaitingForEvmLock")));
        // The engine reports errors only for its selected trade, so only that row can show one.
        if (trade.optBoolean("selected")) {
            // the engine reports its error for the selected trade
            String why = status.optString("stepError").isEmpty()
                    ? status.optString("error") : status.optString("stepError");
            if (!why.isEmpty() && !done) {
                out.put("error", why);
            }
        }
        return out;
    }

    /**
     * Called from tick, onBalances and answerRouteAsk. Step 1 waits for the first leg's takes.
     * Step 2 waits for fresh balances, checks the price and starts the second leg.
     */
    public final void advanceRoute() {
        long now = System.currentTimeMillis();
        if (routeStep == 1) {
            if (now - firstSwapMillis > 8 * 60 * 60 * 1000L) {
                restart("The first swap did not finish in time, so the second one was not started. Whatever comes back goes to your wallets.");
                return;
            }
            if (!takesFinished()) {
                return; // the first leg is not done yet
            }
            // the first leg finished: now the second one runs
            routeStep = 2;
            secondSwapMillis = now;
            // lastRefreshMillis is reset so the forced refresh below starts a read after
            // secondSwapMillis, which the step-2 branch waits for.
            startMillis = now; // fresh clock for the second swap
            lastRefreshMillis = 0L;
            refreshBalances(true);
        } else {
            if (now - secondSwapMillis > 90 * 60 * 1000L) {
                restart("The second swap did not start in time. The " + displayCoin(viaCoin()) + " from the first swap goes back to your wallet.");
                return;
            }
            // lastRefreshMillis holds the start of the last read that landed, so only a read begun
            // after the second leg began passes.
            if (lastRefreshMillis <= secondSwapMillis) {
                // balances from before this leg say nothing about what is there now
                refreshBalances(true);
                return;
            }
            // In routeAsk nothing starts until answerRouteAsk sets the stage back to route.
            if (stage.equals("route")) {
                DexSwapPlan.Plan second = currentPlan();
                if (second == null || second.legs.isEmpty()) {
                    restart("The first swap brought too little " + displayCoin(viaCoin())
                            + " for the second one (or no offer fits now). It goes back to your "
                            + displayCoin(viaCoin()) + " wallet.");
                    return;
                }
                // Rates are compared by cross-multiplying, which avoids division. Example: quoted
                // 1000 atoms for 500 wei, now 950 for 500. 950*500*100 = 47500000 is below
                // 1000*500*97 = 48500000, so the user is asked.
                if (secondTarget != null && secondTarget.signum() > 0 && secondWanted > 0L) {
                    // ask first when the second swap now brings 3% less than quoted
                    BigInteger offeredNow = BigInteger.valueOf(second.totalAtoms).multiply(secondTarget);
                    BigInteger neededThen = BigInteger.valueOf(secondWanted).multiply(second.totalWei);
                    if (offeredNow.multiply(BigInteger.valueOf(100L))
                            .compareTo(neededThen.multiply(BigInteger.valueOf(97L))) < 0) {
                        stage = "routeAsk";
                        message = "The price of the second swap moved by more than 3% while "
                                + "the first one ran. Continue at the new price, or keep the "
                                + displayCoin(viaCoin()) + " (it goes back to your "
                                + displayCoin(viaCoin()) + " wallet).";
                        return;
                    }
                }
                executeSwap();
            }
        }
    }

    // --------------------------------------------------------------- xmr route

    /** The coins with a configured book against both XMZ and XMR. */
    public List availableVias() {
        // Stablecoins are never a via; a coin qualifies only when it has chains on both lists and
        // both its books are configured.
        List usable = new ArrayList();
        for (String coin : COINS) {
            if (coin.equals("USDT") || coin.equals("USDT-BSC")
                    || coinChainId(coin) == 0L || xmrChainId(coin) == 0L) {
                continue;
            }
            JSONObject xmzBook = markets.optJSONObject(coin);
            JSONObject xmrBook = xmrMarkets.optJSONObject(coin);
            if (xmzBook != null && xmzBook.optBoolean("configured")
                    && xmrBook != null && xmrBook.optBoolean("configured")) {
                usable.add(coin);
            }
        }
        return usable;
    }

    public final String giveCoin() { return side.equals("buy") ? "XMZ" : "XMR"; }

    public final String receiveCoin() { return side.equals("buy") ? "XMR" : "XMZ"; }

    public final boolean routeReady(DexSwapPlan.Plan[] plans) {
        // Needs the first plan to pass canSwap, so it must fully cover the amount. The second plan
        // only needs legs.
        return plans != null && canSwap(plans[0]) && !plans[1].legs.isEmpty();
    }

    /** Both plans of a route: the first for the amount asked, the second for
     *  what the first brings. */
    public final DexSwapPlan.Plan[] routePlans() {
        String via = viaCoin();
        if (via.isEmpty()) {
            return null;
        }
        // The first leg sells the given coin for the via coin on its book. The second buys the
        // received coin with the via coin, budgeted by what the first leg brings in wei.
        List first = listOffers(giveCoin(), via, "sell");
        List second = listOffers(receiveCoin(), via, "buy");
        if (first == null || second == null) {
            return null;
        }
        DexSwapPlan.Plan firstPlan = DexSwapPlan.planByAtoms(first, amountUnits());
        return new DexSwapPlan.Plan[]{firstPlan, replanForAmount(second, firstPlan.totalWei)};
    }

    /** A plan spending at most the budget less its fees, re-planned while fewer
     *  legs leave more to spend. */
    public final DexSwapPlan.Plan replanForAmount(List rows, BigInteger budget) {
        // The first try reserves one leg's fee. Example with a fee of 10 per leg and a budget of
        // 1000: planning for 990 needs 3 legs; replanning for 970 gives 2; replanning for 980
        // still gives 2, so that plan is returned.
        DexSwapPlan.Plan plan = DexSwapPlan.planByWei(rows, budget.subtract(networkFee(1)));
        // At most three re-plans, and only while plans use more than one leg.
        for (int i = 0; i < 3 && plan.legs.size() > 1; i++) {
            DexSwapPlan.Plan next = DexSwapPlan.planByWei(rows, budget.subtract(networkFee(plan.legs.size())));
            if (next.legs.size() >= plan.legs.size() || next.legs.isEmpty()) {
                return next;
            }
            plan = next;
        }
        return plan;
    }

    public final void restart(String why) {
        // Unlike resetToForm, it also drops the quote, payment state and first-leg offer ids.
        // Unlike resetSwap, it keeps the amount and sets the given message.
        activeVia = "";
        routeStep = 0;
        tradeFolders.clear();
        stage = "form";
        quotedAmount = null;

        paymentState = "";
        message = why;
    }

    public final void resetToForm() {
        // Keeps message, quote, paymentState and tradeFolders as they are; callers set the message
        // they need.
        stage = "form";
        routeStep = 0;
        activeVia = "";
    }

    public boolean checkCoinReady(String coinName) {
        // The argument is passed to hasWalletForCoin, which uses it as a trade folder;
        // refreshState then picks up the result.
        Boolean ready = engine.callOnWorker(
                () -> hasWalletForCoin(coinName), Boolean.FALSE);
        refreshState();
        return Boolean.TRUE.equals(ready);
    }

    public final Boolean hasWalletForCoin(String tradeDir) {
        // Selects the trade by folder, then starts it by the selected id; a failed selection or an
        // empty id gives false.
        if (!engine.selectTrade(tradeDir)) {
            return Boolean.FALSE;
        }
        String tradeId = engine.getSelectedTradeId();
        return !tradeId.isEmpty() && engine.startTradeById(tradeId);
    }

    /** The offers of a coin on a book; side is the XMZ side this swap takes. */
    public final List listOffers(String lastMarket, String coinName, String side) {
        JSONObject market = marketsFor(lastMarket).optJSONObject(coinName);
        // Null means no configured book; currentPlan and routePlans then return null.
        if (market == null || !market.optBoolean("configured")) {
            return null;
        }
        // The own account on the coin's chain, the current Unix time in seconds and the coin's
        // decimals are passed to DexSwapPlan.collectOffers with the listings.
        String ourAddress = wallet.optString(coinName.equals("SOL") || coinName.equals("USDT") ? "sol" : "evm");
        List offers = DexSwapPlan.collectOffers(market.optJSONArray("listings"), coinName,
                lastMarket, side, ourAddress,
                System.currentTimeMillis() / 1000L,
                decimalsFor(coinName));
        // Returns an empty list when the pinned offer is no longer among the collected offers.
        if (!pinnedOffer.isEmpty()) {
            // a pinned swap trades with that one offer only
            List pinned = new ArrayList();
            for (DexSwapPlan.Row row : (List<DexSwapPlan.Row>) offers) {
                if (row.id.equals(pinnedOffer)) {
                    pinned.add(row);
                }
            }
            return pinned;
        }
        return offers;
    }

    /** Reads every snapshot field the screen needs into one array, so a
     *  refresh is one round trip through the engine worker. */
    public final Object[] collectEngineState() {
        // refreshState reads this array by position, so the order here and the indexes there must
        // match.
        return new Object[]{
                engine.xmzStatus(),
                engine.evmMarketsJson(),
                engine.tradesJson(),
                engine.isAutoApprove(),
                engine.getLastError(),
                engine.getEvmTradeAccount(),
                engine.getSolTradeAccount(),
                engine.getSolUsdtTradeAccount(),
                engine.limitsText(),
                engine.agreementQueueSize(),
                engine.selectedTradeJson(),
                engine.isIdle(),
                engine.hasXmrWallet(),
                engine.xmrStatus(),
                engine.xmrMarketsJson()
        };
    }

    /** Takes one engine snapshot and reacts to a refused take; false when the
     *  worker gave no answer. */
    public boolean refreshState() {
        // A null fallback stands for "no answer"; the fields then keep their previous values.
        Object[] state = engine.callOnWorker(() -> collectEngineState(), null);
        if (state == null) {
            return false;
        }
        wallet = (JSONObject) state[0];
        markets = (JSONObject) state[1];
        trades = (JSONArray) state[2];
        autoApprove = (Boolean) state[3];
        limits = (String) state[8];
        pendingTakes = (Integer) state[9];
        status = (JSONObject) state[10];
        nothingOpen = (Boolean) state[11];
        xmrAvailable = (Boolean) state[12];
        xmrWallet = (JSONObject) state[13];
        xmrMarkets = (JSONObject) state[14];
        try {
            // The engine's last error and the three trade accounts are put into wallet, where
            // buildStateJson, listOffers and refreshBalances read them.
            wallet.put("message", state[4]).put("evm", state[5]).put("sol", state[6]).put("solUsdt", state[7]);
        } catch (Exception e) {
        }
        JSONObject market = marketsFor(lastPayCoin).optJSONObject(targetCoin);
        // A refusal is only judged for a started plain swap or a route's running first leg, after
        // the queue is empty and the book reports a finished take command that was refused or
        // failed with an error.
        boolean firstLeg = stage.equals("route") && routeStep == 1;
        if ((stage.equals("started") || firstLeg) && pendingTakes == 0 && market != null
                && "take".equals(market.optString("command"))
                && !market.optBoolean("busy")
                && ("refused".equals(market.optString("state")) || "failed".equals(market.optString("state")))
                && !market.optString("error").isEmpty()) {
            JSONArray mine = market.optJSONArray("mine");
            // Any open take in that book means something is still running, so the refusal is not
            // acted on yet.
            boolean anyOpen = false;
            for (int i = 0; mine != null && i < mine.length(); i++) {
                JSONObject row = mine.optJSONObject(i);
                anyOpen = anyOpen || row != null && "take".equals(row.optString("kind"))
                        && "open".equals(row.optString("state"));
            }
            String error = market.optString("error");
            boolean ours = false;
            // For a route's first leg, an open or agreed take with one of the leg's ids means the
            // leg is alive.
            for (int i = 0; firstLeg && mine != null && i < mine.length(); i++) {
                JSONObject row = mine.optJSONObject(i);
                if (row != null && "take".equals(row.optString("kind"))) {
                    for (String folder : (List<String>) tradeFolders) {
                        ours |= folder.equalsIgnoreCase(row.optString("id"))
                                && ("open".equals(row.optString("state"))
                                || "agreed".equals(row.optString("state")));
                    }
                }
            }
            if (!anyOpen && !ours) {
                // An HTTP 401 refusal goes back to the funded stage up to three times;
                // paymentState "sent" marks the funds as already in.
                if (error.contains("HTTP 401") && retryCount < 3) {
                    // refused at setup: back to the funded stage to try again
                    retryCount++;
                    if (startMillis == 0L) {
                        startMillis = System.currentTimeMillis();
                    }
                    // A refused second leg goes back to step 2 of the route, where advanceRoute
                    // plans and starts it again.
                    if (isXmrRoute() && secondLegStarted) {
                        stage = "route";
                        routeStep = 2;
                    } else {
                        if (firstLeg) {
                            routeStep = 0;
                            tradeFolders.clear();
                        }
                        stage = swapSide().equals("buy") ? "deposit" : "moving";
                    }
                    paymentState = "sent";
                    return true;
                }
                // Errors longer than 220 characters are cut and end with an ellipsis.
                String shown = error.length() > 220 ? error.substring(0, 220) + "\u2026" : error;
                if (firstLeg) {
                    // A failed first leg goes through restart, so the route's quote and offer ids
                    // are dropped too.
                    restart("The first swap could not start: " + shown
                            + " Anything paid in for it goes back to your wallet.");
                } else {
                    resetToForm();
                    message = "The swap could not start: " + shown
                            + " Anything paid in for it goes back to your wallet.";
                }
            }
        }
        return true;
    }

    /** The coin that locks: the one being bought or sold for the private coin. */
    public final String tradeCoin() {
        // In a route the via coin is the one locked, otherwise the picked coin.
        return isXmrRoute() ? viaCoin() : coin;
    }

    public final boolean isStablecoin() {
        String trade = tradeCoin();
        return trade.equals("USDT") || trade.equals("USDT-BSC");
    }

    /** The native coin still missing for one locking fee of a stablecoin;
     *  null = unknown. */
    public final BigInteger remainingToLock() {
        if (!isStablecoin()) {
            // Zero means nothing is missing.
            return BigInteger.ZERO; // other coins pay the fee from the same balance
        }
        BigInteger nativeBalance = (BigInteger) balances.get(DexSwapPlan.chainOf(tradeCoin()));
        if (nativeBalance == null) {
            return null; // not known yet: no guess
        }
        // Example: needing networkFee(1) = 100 with 30 held leaves 70 to send; holding 150 gives
        // 0.
        return networkFee(1).subtract(nativeBalance).max(BigInteger.ZERO);
    }

    public final long targetUnits(DexSwapPlan.Plan plan) {
        // What must be in the pay wallet: for XMR the plan's total fee, for XMZ the atoms plus the
        // added fee.
        if ("XMR".equals(payCoin())) {
            return DexSwapPlan.totalFee(plan);
        }
        return DexSwapPlan.addFeeFor(plan.totalAtoms, plan.legs.size());
    }

    public final long walletBalanceRaw() {
        String payCoin = payCoin();
        try {
            // Example: "1.5" XMZ reads as 150000000000 atoms. longValue drops digits past the
            // scale; an unparseable string gives -1.
            return new BigDecimal(walletForCoin(payCoin).optString("balance", "0"))
                    .movePointRight(displayDigits(payCoin)).longValue();
        } catch (Exception e) {
            return -1L;
        }
    }

    public final long unlockedRaw() {
        String payCoin = payCoin();
        try {
            // Same as walletBalanceRaw but for the unlocked part, which canSettleNow and the move
            // amount use.
            return new BigDecimal(walletForCoin(payCoin).optString("unlocked", "0"))
                    .movePointRight(displayDigits(payCoin)).longValue();
        } catch (Exception e) {
            return -1L;
        }
    }

    /** Direct offers live on the X/XMZ book, routed ones on X/XMR. */
    public final JSONObject marketsFor(String lastMarket) {
        return "XMR".equals(lastMarket) ? xmrMarkets : markets;
    }

    public final long roundingUnits() {
        // One rounding unit is 0.0001 XMR at 12 digits, or 1 XMZ at 11 digits.
        return "XMR".equals(payCoin()) ? 100_000_000L : 100_000_000_000L;
    }

    public final DexSwapPlan.Plan currentPlan() {
        String want = tradeCoin();
        if (want.isEmpty()) {
            return null;
        }
        // The pay coin picks the book, the trade coin the market, and swapSide the direction.
        List rows = listOffers(payCoin(), want, swapSide());
        if (rows == null) {
            return null;
        }
        if (isXmrRoute() && routeStep >= 2) {
            // the second swap spends what the first one brought, at most its plan
            BigInteger forBudget = (BigInteger) balances.get(want);
            if (forBudget != null) {
                BigInteger routeTarget = this.routeTarget;
                if (routeTarget != null) {
                    return replanForAmount(rows, forBudget.min(routeTarget));
                }
            }
            // With no via balance read or no routeTarget there is no second plan yet, so the leg
            // waits.
            return null;
        }
        return DexSwapPlan.planByAtoms(rows, amountUnits());
    }

    public final JSONObject walletForCoin(String coin) {
        return "XMR".equals(coin) ? xmrWallet : wallet;
    }

    public final void refreshBalances(boolean soon) {
        // Balances are read for the locking coin and the chain's fee coin, not for XMZ or XMR.
        String payCoin = tradeCoin();
        if (payCoin.isEmpty() || refreshing) {
            return;
        }
        // Unforced calls run at most once a minute; forced ones only wait while another read is
        // running.
        if (!soon && System.currentTimeMillis() - lastRefreshMillis < 60_000L) {
            return;
        }
        long chainId = coinChainId(payCoin);
        long feeChain = coinChainId(DexSwapPlan.chainOf(payCoin));
        String evmRpc = engine.rpcUrlFor(chainId);
        String feeRpc = engine.rpcUrlFor(feeChain);
        String evm = wallet.optString("evm");
        String sol = wallet.optString("sol");
        String solUsdt = wallet.optString("solUsdt");
        // With no trade accounts yet there is nothing to read.
        if (evm.isEmpty() && sol.isEmpty()) {
            return;
        }
        // Holds the fee coin's symbol, which fetchBalances compares with the trading coin's
        // symbol.
        String feeChainId = DexSwapPlan.chainOf(payCoin);
        String walletAddr = (String) walletAddresses.get(DexAuto.normalizeSymbol(payCoin));
        String walletEvm = walletAddr == null || !DexConfig.isEthAddress(walletAddr) ? "" : walletAddr;
        String walletSol = walletAddr == null || DexConfig.isEthAddress(walletAddr) ? "" : walletAddr;
        refreshing = true;
        refreshStartedMillis = System.currentTimeMillis();
        // Copied, so the thread never reads the map that setWalletAddress changes.
        Map walletsCopy = new HashMap(walletAddresses);
        new Thread(() -> fetchBalances(payCoin, evmRpc, evm, sol, solUsdt, feeChainId,
                feeRpc, walletAddr, walletEvm, walletSol, walletsCopy), "dex-balance").start();
    }

    public final String swapSide() {
        if (!isXmrRoute()) return side;
        // In a route the first leg sells, as seen from XMZ or XMR, and the second buys.
        return routeStep >= 2 ? "buy" : "sell";
    }

    public final String viaCoin() {
        // A running route keeps its coin. Otherwise the picked via if it is still usable, else the
        // first usable one, else empty.
        if (!activeVia.isEmpty()) {
            return activeVia;
        }
        List usable = availableVias();
        return usable.contains(via) ? via : usable.isEmpty() ? "" : (String) usable.get(0);
    }

    public boolean isRunningSwap() {
        // The stages in which a swap waits for funds or runs a route; started is not among them.
        return stage.equals("deposit") || stage.equals("moving")
                || stage.equals("route") || stage.equals("routeAsk");
    }

    /** One entry point for every poll, route or plain. */
    public void tick() {
        // Order: keep the books requested, start a balance read, take an engine snapshot, then act
        // on the stage.
        subscribeOffers();
        // Forced in the deposit stage; in the moving stage only for stablecoins, whose native fee
        // balance must be read. Otherwise the 60-second gate applies.
        refreshBalances(stage.equals("deposit") || stage.equals("moving") && isStablecoin());
        refreshState();
        // A running route is driven by advanceRoute; its own timeouts apply instead of the
        // 90-minute one.
        if (stage.equals("route") || stage.equals("routeAsk")) {
            advanceRoute();
        } else if (isRunningSwap() && System.currentTimeMillis() - startMillis > 90 * 60 * 1000L) {
            // a swap nobody funds in time is cancelled
            resetSwap(false);
            message = "The swap did not start in time and was cancelled. What was paid in goes back to your wallet.";
        } else if ((stage.equals("deposit") || stage.equals("moving"))
                && canSettleNow()) {
            executeSwap();
        }
    }

    public void setPaymentState(String state) {
        // Ignored unless a swap is waiting for funds or running a route.
        if (!isRunningSwap()) {
            return;
        }
        // A failed payment clears the whole swap; "sending" and "sent" are stored; anything else
        // is ignored.
        if ("failed".equals(state)) {
            resetSwap(false);
            message = "The payment was not sent, so the swap did not start. Nothing was moved.";
            return;
        }
        if ("sending".equals(state) || "sent".equals(state)) {
            paymentState = state;
        }
    }

    /** Pins the swap to one offer. False reasons are told on screen. */
    public boolean takeOffer(String id, String amountPreset) {
        // A swap that already started is cleared so a new one can be pinned.
        if (stage.equals("started")) {
            resetSwap(false);
        }
        if (!stage.equals("form")) {
            message = "A swap is already waiting: finish or cancel it first.";
            return false;
        }
        // Runs on the worker; without an answer the offer counts as no longer listed.
        JSONObject offer = engine.callOnWorker(
                () -> findOffer(id), null);
        if (offer == null || coinChainId(offer.optString("coinName")) == 0L) {
            message = "That offer is no longer listed.";
            return false;
        }
        // Taking an offer that sells XMZ means buying XMZ; a pinned take always uses the XMZ book.
        side = offer.optString("side").equals("sell-xmz") ? "buy" : "sell";
        base = "XMZ";
        coin = offer.optString("coinName");
        // Without a preset the whole offered XMZ amount is used.
        amount = amountPreset != null && !amountPreset.trim().isEmpty()
                ? amountPreset.trim() : offer.optString("xmz");
        pinnedOffer = id;
        message = "";
        // The book is requested and balances and state are read at once, so the quote shows
        // without waiting for a poll.
        subscribeOffers();
        refreshBalances(true);
        refreshState();
        return true;
    }

    public void updateForm(String side, String coin, String amount) {
        // Keeps the current base and via; only side, coin and amount come from the caller.
        applyForm(base, side, coin, amount, via);
    }

    public void applyForm(String base, String side, String coin, String amount, String via) {
        if (!stage.equals("form")) {
            // Also true for the started stage, so a finished swap needs resetSwap before the form
            // changes.
            return; // a swap in progress keeps its form
        }
        // The XMR book can only be picked while an XMR wallet is available.
        String newBase = "XMR".equals(base) && xmrAvailable ? "XMR" : "XMZ";
        String newSide = "sell".equals(side) ? "sell" : "buy";
        String newAmount = amount == null ? "" : amount.trim();
        // keep the coin only when the book did not change under it
        String newCoin = newBase.equals(this.base) ? this.coin : "";
        boolean instant = newBase.equals("XMR");
        if (instant && "XMZ".equals(coin)) {
            newCoin = "XMZ";
        } else {
            for (String symbol : COINS) {
                if (symbol.equals(coin) && (instant ? xmrChainId(symbol) : coinChainId(symbol)) != 0L) {
                    newCoin = symbol;
                }
            }
        }
        // No usable coin, or XMZ on the XMZ book, falls back to the first coin with a chain on the
        // chosen book; with none it stays empty.
        if (newCoin.isEmpty() || newBase.equals("XMZ") && newCoin.equals("XMZ")) {
            String fallback = "";
            for (String symbol : COINS) {
                if (fallback.isEmpty() && (instant ? xmrChainId(symbol) : coinChainId(symbol)) != 0L) {
                    fallback = symbol;
                }
            }
            newCoin = fallback;
        }
        String newVia = via == null ? "" : via;
        boolean viaKnown = false;
        // A via that is not a COINS symbol is dropped.
        for (String symbol : COINS) {
            viaKnown |= symbol.equals(newVia);
        }
        if (!viaKnown) {
            newVia = "";
        }
        // any change to the form drops the message and the offer pin
        boolean changed = !newCoin.equals(this.coin) || !newBase.equals(this.base) || !newVia.equals(this.via);
        if (!newSide.equals(this.side) || changed || !newAmount.equals(this.amount)) {
            message = "";
            pinnedOffer = "";
        }
        this.side = newSide;
        this.base = newBase;
        this.coin = newCoin;
        this.via = newVia;
        // Amounts over 40 characters are dropped rather than cut.
        this.amount = newAmount.length() <= 40 ? newAmount : "";
        // a changed book is subscribed now, not at the next poll
        if (changed) {
            subscribeOffers();
            refreshBalances(true);
        }
    }

    /** Asks the engine for the books this swap uses. */
    public void subscribeOffers() {
        // Nothing is requested while no coin is picked.
        if (coin.isEmpty()) return;
        if (!isXmrRoute()) {
            final String pair;
            if ("XMR".equals(base)) pair = coin + "/XMR";
            else pair = coin + "/XMZ";
            // Each request is posted to the engine and does not wait.
            engine.post(() -> unsubscribe(pair));
        } else if (!viaCoin().isEmpty()) {
            // a route uses both books of the via coin
            final String coinName = viaCoin();
            // Both of the via coin's books, XMZ and XMR, are requested; with no usable via nothing
            // is asked.
            engine.post(() -> unsubscribeXmz(coinName));
            engine.post(() -> unsubscribeXmr(coinName));
        }
    }

    public final void unsubscribeXmz(String coinName) {
        // Asks the engine for the via coin's book against XMZ.
        engine.requestMarket(coinName + "/XMZ");
    }

    public final void unsubscribeXmr(String coinName) {
        // Asks the engine for the via coin's book against XMR.
        engine.requestMarket(coinName + "/XMR");
    }

    public final void unsubscribe(String pair) {
        // Asks the engine for the given pair's book.
        engine.requestMarket(pair);
    }

    public void setXmzWallet(String name, String balance, boolean old) {
        // A JSON error leaves renameInfo as it was.
        try {
            renameInfo = new JSONObject().put("name", name).put("balance", balance).put("old", old);
        } catch (Exception e) {
        }
    }

    /** The chosen wallets with their names, addresses and known balances. */
    public JSONObject walletSnapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            // The XMZ entry comes from setXmzWallet, since walletAddresses never holds XMZ.
            if (renameInfo.length() > 0) {
                snapshot.put("XMZ", renameInfo);
            }
            for (Map.Entry entry : (Set<Map.Entry>) walletAddresses.entrySet()) {
                // balances of the coins on this wallet's chain
                JSONObject coinBalances = new JSONObject();
                for (String sym : COINS) {
                    long cid = coinChainId(sym);
                    // Lists every coin whose normalized symbol is this wallet's key and whose
                    // balance has been read.
                    if (cid != 0L && DexAuto.normalizeSymbol(sym).equals(entry.getKey()) && walletBalances.get(sym) != null) {
                        coinBalances.put(sym, formatAmount((BigInteger) walletBalances.get(sym), DexConfig.coinDecimals(cid)));
                    }
                }
                snapshot.put((String) entry.getKey(), new JSONObject()
                        .put("name", walletNames.get(entry.getKey()) == null ? "" : walletNames.get(entry.getKey()))
                        .put("address", entry.getValue())
                        .put("balances", coinBalances));
            }
        } catch (Exception e) {
        }
        return snapshot;
    }

    // ------------------------------------------------------------------ actions

    public final boolean isXmrRoute() { return "XMR".equals(base) && "XMZ".equals(coin); }

    public final JSONObject findOffer(String id) {
        // Runs on the worker when called through takeOffer.
        return engine.evmOfferJson(id);
    }

    public boolean stopOffer(String id) {
        // The offer id is passed to reclaimTrade on the worker; refreshState then shows what is
        // left.
        Boolean ok = engine.callOnWorker(
                () -> cancelOffer(id), Boolean.FALSE);
        refreshState();
        // Comparing against a TRUE constant reads a missing or false answer as not stopped.
        Boolean sent = Boolean.TRUE;
        message = sent.equals(ok)
                ? "Stopped waiting for that offer. Anything paid in for it goes back to your wallet."
                : "That could not be stopped right now. Try again in a moment.";
        return sent.equals(ok);
    }

    public final Boolean cancelOffer(String id) {
        return engine.reclaimTrade(id);
    }

    public boolean cancelTrade(String tradeDir) {
        Boolean ok = engine.callOnWorker(
                () -> cancelSelected(tradeDir), Boolean.FALSE);
        refreshState();
        // On failure, the trade's stage picks the message. Start or WaitingForEvmLock means a step
        // was busy and a retry may work; any other stage means funds are locked.
        if (!Boolean.TRUE.equals(ok)) {
            String tradeStage = "";
            for (int i = 0; i < trades.length(); i++) {
                JSONObject trade = trades.optJSONObject(i);
                if (trade != null && tradeDir.equals(trade.optString("tradeDir"))) {
                    tradeStage = trade.optString("stage");
                }
            }
            message = !tradeStage.equals("Start") && !tradeStage.equals("WaitingForEvmLock")
                    ? "This trade can no longer be cancelled: it has locked funds and runs to its end or refunds."
                    : "A step of this trade is running right now. Try Cancel again in a moment.";
        } else {
            message = "The trade was cancelled. Nothing of it had been locked.";
        }
        return Boolean.TRUE.equals(ok);
    }

    public final Boolean cancelSelected(String tradeDir) {
        // Removes only after the trade could be selected.
        return engine.selectTrade(tradeDir) && engine.removeSelectedTrade();
    }

    public final Boolean sendPayment(String address) {
        // Runs on the worker through sendXmz.
        return engine.withdrawXmz(address);
    }

    public final Boolean runLegs(List legs) {
        // Runs on the worker through executeSwap; its result decides whether the swap counts as
        // started.
        return engine.queueAgreements(legs);
    }

    public void setWalletAddress(String symbol, String address, String name) {
        // Invalid addresses and XMZ are ignored without a message.
        if (!DexAuto.isValidAddress(symbol, address) || symbol.equals("XMZ")) return;
        if (name == null) name = "";
        else if (name.length() > 64) name = name.substring(0, 64);
        walletNames.put(symbol, name);
        Object previous = walletAddresses.put(symbol, address);
        // A new or changed address drops the stale balances. lastRefreshMillis is set to 0 so the
        // next unforced refresh is not held by the 60-second gate.
        if (!address.equals(previous)) {
            // new or changed address: drop its stale balances
            for (String sym : COINS) {
                if (DexAuto.normalizeSymbol(sym).equals(symbol))
                    walletBalances.remove(sym);
            }
            lastRefreshMillis = 0L;
        }
    }

    public boolean sendCoin(String symbol, String address) {
        // Refreshed first so the stage and wallet state are current before checking.
        refreshState();
        long chainId = coinChainId(symbol);
        // Only coins with a listed chain can be sent, to an address valid on that chain after
        // trimming.
        if (chainId == 0L || address == null
                || !DexConfig.isValidAddress(chainId, address.trim())) {
            message = "Check the address: it must be an address on " + (
                    chainId == 0L ? "this network" : DexConfig.chainName(chainId)) + ".";
            return false;
        }
        if (!stage.equals("form")) {
            message = "A swap is waiting: finish or cancel it first.";
            return false;
        }
        // Runs on the worker. On failure the wallet's message, refreshed right after, says why.
        Boolean ok = engine.callOnWorker(
                () -> sendFromWallet(chainId, address), Boolean.FALSE);
        refreshState();
        message = Boolean.TRUE.equals(ok)
                ? "Sending. The result shows here in a moment." : wallet.optString("message");
        if (Boolean.TRUE.equals(ok)) {
            lastRefreshMillis = 0L; // show the new balance as soon as it has arrived
        }
        return Boolean.TRUE.equals(ok);
    }

    public final Boolean sendFromWallet(long chainId, String address) {
        // Trims the address again, as the value checked in sendCoin was trimmed.
        return engine.returnFunds(chainId, address.trim());
    }

    public void setAuto(DexAuto auto) {
        // Replacing or clearing it takes effect at the next buildStateJson or swap start.
        this.auto = auto;
    }

    public void attachEngine() {
        DexEngine engine = this.engine;
        // The start request is posted first; the books, balances and a snapshot follow without
        // waiting for it.
        engine.post(engine::startServices);
        subscribeOffers();
        refreshBalances(true);
        refreshState();
    }

    public final void applyAutoApprove(boolean on) {
        // Runs on the worker through setAutoApproveAsync.
        engine.setAutoApprove(on);
    }

    /** Lets the engine start trades that are already ready. */
    public void pollEngine() {
        DexEngine engine = this.engine;
        // Posted and not waited on.
        engine.post(engine::startReadyTrades);
    }

    /** Resets the form; drops the transient swap state and, if asked, the amount. */
    public void resetSwap(boolean clearAmount) {
        // The amount is kept unless asked. Unlike restart, the pin and the message are cleared
        // too.
        if (clearAmount) {
            amount = "";
        }
        routeStep = 0;
        tradeFolders.clear();
        activeVia = "";
        stage = "form";
        message = "";
        quotedAmount = null;
        paymentState = "";
        pinnedOffer = "";
    }

    public void answerRouteAsk(boolean cont) {
        // Ignored unless the route is waiting for this answer.
        if (!stage.equals("routeAsk")) {
            return;
        }
        // Declining keeps the first leg's result and ends the route through restart.
        if (!cont) {
            restart("Stopped after the first swap. The " + displayCoin(viaCoin()) + " goes back to your "
                    + displayCoin(viaCoin()) + " wallet.");
            return;
        }
        // continue at the new price: the quote check no longer applies
        secondTarget = null;
        // With the rate check off, advanceRoute goes straight on to executeSwap, which skips its
        // own quote check for the second leg.
        secondWanted = 0L;
        stage = "route";
        message = "";
        advanceRoute();
    }
}
