/*
 * Runs a whole swap through the dex channel against the harness's servers. readyForOffer sets up
 * keys, wallet, home addresses, one listed ETH offer and a buy form, with auto-approve off.
 * fundAndTake then swaps, credits the deposit address and waits for the trade to stop at approval.
 * The two tests branch from there: one approves and runs the trade to its end, the other cancels
 * it and sends the funds home.
 */
package org.fenravik.app.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexChannelSwapTest extends ServiceHarness {
    static final String OFFER = "0x" + "5e".repeat(32);
    static final String HOME = "0x" + "66".repeat(20);

    /**
     * Returns the ETH entry from the coins array, or null when there is none.
     */
    static JSONObject eth(JSONObject state) throws Exception {
        JSONArray coins = state.getJSONArray("coins");
        for (int i = 0; i < coins.length(); i++) {
            if (coins.getJSONObject(i).getString("coin").equals("ETH")) return coins.getJSONObject(i);
        }
        return null;
    }

    /** Keys, wallet, home wallets, a listed offer and the form for it; auto-approve off. */
    JSONObject readyForOffer() throws Exception {
        host.call(DEX, "start", null);
        host.call(DEX, "createKeys", null);
        host.call(DEX, "confirmBackup", null);
        // Waits for both the wallet and the ETH coin before the listing and home addresses are
        // set.
        JSONObject ready = waitFor(s -> s.optBoolean("walletReady") && eth(s).getBoolean("configured"));
        servers.postListing(new JSONObject().put("signature", "00").put("listing", new JSONObject().put("id", OFFER)
                .put("pair", "ETH/XMZ").put("side", "sell-xmz").put("value", "0x2386f26fc10000")
                .put("xmz", 100_000_000_000L).put("maker", "0x" + "77".repeat(20))
                .put("expiresAt", System.currentTimeMillis() / 1000 + 3600).put("chainId", 11155111L)));
        // An XMZ home must pass the address check. Here a Z followed by 94 x's, 95 characters in
        // all, passes.
        assertEquals(true, host.call(DEX, "setHome", Map.of("network", "XMZ", "address", "Z" + "x".repeat(94), "name", "mine")).value);
        assertEquals(true, host.call(DEX, "setHome", Map.of("network", "ETH", "address", HOME, "name", "mine")).value);
        // The wallet's own evm address is refused as the ETH home.
        assertEquals(false, host.call(DEX, "setHome", Map.of("network", "ETH", "address", ready.getString("evm"))).value);
        // With auto-approve off, the trade stops at approval, which both tests rely on.
        host.call(DEX, "setAutoApprove", Map.of("on", false));
        host.call(DEX, "setForm", Map.of("base", "XMZ", "side", "buy", "coin", "ETH", "amount", "1"));
        // Waits until the one posted offer is counted and the form can swap.
        waitFor(s -> eth(s).getInt("offers") == 1 && s.getBoolean("canSwap"));
        return ready;
    }

    /** Swaps, funds the deposit and waits for the agreed trade to ask for approval. */
    JSONObject fundAndTake(JSONObject ready) throws Exception {
        host.call(DEX, "swap", null);
        JSONObject deposit = waitFor(s -> s.getString("stage").equals("deposit") && s.optBoolean("paymentsKnown"));
        // The deposit address is the wallet's own evm address.
        assertEquals(ready.getString("evm"), deposit.getJSONObject("deposit").getString("address"));
        servers.credit(ready.getString("evm"), new BigInteger("1000000000000000000"));
        // The credit lets the trade go ahead: one trade ends up awaiting, in the approval state.
        JSONObject trade = waitFor(s -> s.getInt("awaiting") == 1).getJSONArray("trades").getJSONObject(0);
        assertEquals("approval", trade.getString("state"));
        return trade;
    }

    @Test
    public void aBuyIsFundedTakenApprovedAndSwapped() throws Exception {
        JSONObject trade = fundAndTake(readyForOffer());
        assertTrue(trade.getBoolean("buyer"));
        assertEquals(true, host.call(DEX, "approve", Map.of("tradeDir", trade.getString("tradeDir"))).value);
        waitFor(s -> !s.getJSONArray("trades").getJSONObject(0).getBoolean("awaitingApproval"));
        // stop answers false while the trade is still running.
        assertEquals(false, host.call(DEX, "stop", null).value);
        JSONObject done = waitFor(s -> s.getJSONArray("trades").getJSONObject(0).getBoolean("done"));
        // A finished buy reads the stage Done(Swapped).
        assertEquals("Done(Swapped)", done.getJSONArray("trades").getJSONObject(0).getString("stage"));
    }

    @Test
    public void anUnlockedTradeIsCancelledAndTheFundsGoBack() throws Exception {
        JSONObject ready = readyForOffer();
        JSONObject trade = fundAndTake(ready);
        // stopWaiting is refused for a folder that holds no take.
        assertEquals(false, host.call(DEX, "stopWaiting", Map.of("folder", "/no/such/take")).value);
        // A step may be running; the app says to try again in a moment.
        Object cancelled = false;
        // Retries every 200 ms, up to 50 times, until cancelTrade answers true.
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(cancelled); i++) {
            host.idle(200);
            cancelled = host.call(DEX, "cancelTrade", Map.of("tradeDir", trade.getString("tradeDir"))).value;
        }
        assertEquals(true, cancelled);
        // A cancelled trade leaves no trade in the state.
        assertEquals(0, state().getJSONArray("trades").length());
        assertEquals(true, host.call(DEX, "back", Map.of("clear", true)).value);

        // 0x12 fails the address check, so withdraw answers false and leaves the explanation in
        // message.
        assertEquals(false, host.call(DEX, "withdraw", Map.of("coin", "ETH", "address", "0x12")).value);
        assertEquals("Check the address: it must be an address on Sepolia (test network).", state().getString("message"));
        // The market may be busy with a helper request; the app says to try again later.
        Object sent = false;
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(sent); i++) {
            host.idle(200);
            sent = host.call(DEX, "withdraw", Map.of("coin", "ETH", "address", HOME)).value;
        }
        assertEquals(true, sent);
        // Waits until the home address holds a balance. The whole credited amount is expected to
        // arrive there.
        for (int i = 0; i < 100 && servers.balance(HOME).signum() == 0; i++) host.idle(100);
        assertEquals(new BigInteger("1000000000000000000"), servers.balance(HOME));
        // Zshort fails the XMZ address check, and the reason is left in message.
        assertEquals(false, host.call(DEX, "returnXmz", Map.of("address", "Zshort")).value);
        assertEquals("That is not an XMZ address.", state().getString("message"));
        assertEquals(true, host.call(DEX, "retryReturns", null).value);
    }
}
