/*
 * Drives DexEngine and the market, trade, swap and wallet classes it uses under Robolectric, with
 * no helper or wallet program to run, so the tests check what the engine refuses, the messages it
 * leaves in getLastError or tradeMessage, and the order of its checks. Each test gets a fresh
 * engine whose native library dir points at a path that does not exist, and shuts it down
 * afterwards. market() puts a DexMarket for one chain straight into the engine's evmMarkets map,
 * aimed at a local address, so tests can set its listings by hand.
 */
package org.fenravik.app.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DexEngineTest {
    /**
     * A 32-byte id written as 0x and 64 hex digits, used as the listing id both in the market's
     * listings and in the reopened take folder.
     */
    static final String ID = "0x" + "ab".repeat(32);
    DexEngine engine;

    @Before
    public void setUp() {
        // No stand-in programs here: the helper and wallet services are absent.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/nonexistent";
        engine = new DexEngine(RuntimeEnvironment.getApplication(), "");
    }

    @After
    public void tearDown() {
        // @After runs whether the test passed or failed, so every engine from setUp is shut down.
        engine.shutdown();
    }

    /**
     * Files the market's trades under dataDir/evm-trades/<chainId> and registers it in evmMarkets,
     * replacing any earlier market for that chain, so the engine's lookups by chain find this one.
     */
    DexMarket market(long chainId) {
        DexMarket market = new DexMarket(chainId, "http://127.0.0.1:1",
                new File(engine.dataDir, "evm-trades/" + chainId), new ArrayList(), "", engine.helper, engine);
        engine.evmMarkets.put(chainId, market);
        return market;
    }

    @Test
    public void weiForAmountTakesWholePartsAndRefusesRemaindersUnderTheMinimum() throws Exception {
        JSONObject offer = new JSONObject().put("xmzAtoms", "1000").put("valueWei", "250").put("minXmzAtoms", "300")
                .put("side", "sell-xmz");
        // Taking all 1000 atoms gives the whole value of 250 wei.
        assertEquals("250", DexEngine.weiForAmount(offer, BigInteger.valueOf(1000)));
        // 333 atoms is 250 × 333 / 1000 = 83.25 wei; on a sell-xmz offer the expected value is
        // rounded up to 84.
        assertEquals("84", DexEngine.weiForAmount(offer, BigInteger.valueOf(333)));
        // The same part on a buy-xmz offer is rounded down to 83. put changes the shared offer and
        // returns it, so the side stays buy-xmz for the lines below.
        assertEquals("83", DexEngine.weiForAmount(offer.put("side", "buy-xmz"), BigInteger.valueOf(333)));
        // Taking 800 would leave 200 atoms, under the 300-atom minimum, so no price is given.
        assertNull(DexEngine.weiForAmount(offer, BigInteger.valueOf(800)));
        // With the minimum raised to the whole amount and xmzAtoms unreadable, a 1-atom take gives
        // null rather than an exception.
        assertNull(DexEngine.weiForAmount(offer.put("minXmzAtoms", "1000").put("xmzAtoms", "x"), BigInteger.ONE));
    }

    @Test
    public void directPairsNameTheBscTokenApartFromSolanaUsdt() {
        // The same token string gives different pair names on chain 56 and on chain 501000101, so
        // the two USDT pairs never share a name.
        assertEquals("BNB/USDT-BSC", DexDirect.pairName(56L, DexConfig.tokenChainId(56L, "0x55")));
        assertEquals("SOL/USDT", DexDirect.pairName(501000101L, DexConfig.tokenChainId(501000101L, "0x55")));
    }

    @Test
    public void aTakeOnAChainThatIsNotTradedIsRefusedBeforeTheMarket() throws Exception {
        DexMarket market = market(1L);
        market.listings = new JSONArray().put(new JSONObject().put("id", ID).put("chainId", 1L).put("pair", "ETH/XMZ")
                .put("valueWei", "1000").put("xmzAtoms", "100000000000").put("xmz", "1"));
        // Chain 1 has a market and a matching listing, yet a whole take is refused with the chain
        // message.
        assertFalse(engine.takeOffer(ID, null));
        assertEquals("This chain is not supported for trading.", engine.getLastError());
        // A part take of the same listing gets the whole-only message instead, so for part amounts
        // that check answers before the chain check.
        assertFalse(engine.takeOffer(ID, "0.5"));
        assertEquals("This offer can only be taken whole.", engine.getLastError());
    }

    @Test
    public void aTradeWhoseRiskCheckRefusesItStaysUnstarted() throws Exception {
        // Unreadable contents in the started-trades record must pause new trades rather than be
        // read as an empty record.
        DexFiles.writeText(new File(engine.dataDir, "started-trades.json"), "not a record");
        DexTrade trade = new DexTrade(engine.helper, () -> {});
        trade.tradeId = "0x" + "12".repeat(32);
        trade.commitment = trade.tradeId;
        trade.snapshot = new JSONObject().put("offer", new JSONObject().put("chainId", 11155111L).put("value", "0x10")
                .put("xmzAmount", "5").put("asset", "0x0"));
        engine.selectedTrade = trade;
        assertFalse(engine.startTrade(trade, trade.commitment));
        assertEquals("The local trade-limit record is unreadable; new trades are paused.", engine.tradeMessage);
        // The risk check must refuse before approval: the snapshot never gains approved=true.
        assertFalse(trade.snapshot.optBoolean("approved"));
    }

    @Test
    public void agreedTradeFoldersAreReopenedAfterARestart() throws Exception {
        // A folder laid out as an agreed take: take.json holds the signed listing, and
        // journal.json holds an empty journal.
        File dir = new File(engine.dataDir, "evm-trades/11155111/take-abababababababab");
        dir.mkdirs();
        JSONObject signed = new JSONObject().put("signature", "00").put("listing", new JSONObject().put("id", ID)
                .put("pair", "ETH/XMZ").put("side", "sell-xmz").put("value", "0x10").put("xmz", 5)
                .put("maker", "0x" + "11".repeat(20)).put("expiresAt", 1L).put("chainId", 11155111L));
        DexFiles.writeText(new File(dir, "take.json"), new JSONObject().put("listing", signed).toString());
        DexFiles.writeText(new File(dir, "journal.json"), "{}");
        DexMarket market = market(11155111L);
        engine.keys.key = new byte[64];
        // The scan finds the folder under the chain's evm-trades dir and records it in agreedDirs,
        // then tries to open its swap wallet.
        engine.scanJournals();
        assertTrue(engine.agreedDirs.contains(dir.getPath()));
        // The reopened trade asks for its swap wallet, which has no program here.
        assertEquals("The trade's swap wallet could not start: " + dir.getPath(), engine.getLastError());
        // The market's own listing of agreed folders includes the same path, so the engine and the
        // market agree after the restart.
        assertTrue(market.listAgreedFolders().contains(dir.getPath()));
        // While eight trade wallets are still opening, another agreed folder waits for a slot.
        engine.pendingAgreements = 8;
        engine.agreed(market, dir.getPath());
        assertEquals("8 trades are running; the new one starts as soon as one finishes.", engine.getLastError());
    }

    @Test
    public void aBalanceReadBegunBeforeARoutesSecondLegIsNotTakenForIt() throws Exception {
        List<Runnable> landed = new CopyOnWriteArrayList<>();
        // Each result is collected in landed instead of being run, so the test chooses when the
        // balance read lands.
        DexSwap swap = new DexSwap(engine, engine.dataDir, landed::add, () -> {});
        swap.coin = "ETH";
        swap.wallet.put("sol", "none");
        swap.refreshBalances(true);
        // Waits up to 500 × 10 ms = 5 s for the read to hand back its result.
        for (int i = 0; i < 500 && landed.isEmpty(); i++) Thread.sleep(10);
        // The first leg finishes before the read lands, and the second leg begins.
        swap.stage = "route";
        swap.routeStep = 2;
        swap.secondSwapMillis = System.currentTimeMillis();
        // Lets the clock move on from secondSwapMillis before the older read is applied.
        Thread.sleep(5);
        landed.get(0).run();
        // Not planned from that read: the route waits for a newer one.
        assertEquals("route", swap.stage);
    }

    @Test
    public void aRestartedWalletServiceGetsItsOwnOpenRetries() throws Exception {
        File program = new File(engine.dataDir, "wallet-rpc");
        // A shell script that only sleeps is run as the wallet service, so the process stays up
        // for 30 s but never answers.
        DexFiles.writeText(program, "#!/bin/sh\nexec /bin/sleep 30\n");
        program.setExecutable(true);
        Handler handler = new Handler(Looper.getMainLooper());
        DexWallets wallets = new DexWallets(new File(engine.dataDir, "w"), program, "127.0.0.1:1", "",
                new DexHelper(program, engine.dataDir, handler), handler, () -> {});
        assertTrue(wallets.startRpcService());
        DexWalletRpc first = wallets.walletRpc;
        // Every open fails while the service runs, until the retries are used up.
        for (int i = 0; i < 6; i++) wallets.onWalletOpened(null);
        assertEquals("failed", wallets.state);
        // Starting the service again gives fresh retries: one failed open now leaves the state at
        // starting, not failed.
        assertTrue(wallets.startRpcService());
        wallets.onWalletOpened(null);
        assertEquals("starting", wallets.state);
        // first still refers to the earlier service run, so its process is stopped here as well as
        // through shutdown.
        first.stopAsync();
        wallets.shutdown();
    }
}
