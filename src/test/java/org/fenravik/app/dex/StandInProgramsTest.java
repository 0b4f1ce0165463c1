package org.fenravik.app.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.fenravik.app.stubs.Programs;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StandInProgramsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Polls for up to 3000 × 10 ms = 30 s, idling the main looper each time so a result posted to
     * the main handler can run. The one-element array lets the lambda set done, and the final
     * assert fails the test if no answer came.
     */
    JSONObject ask(DexHelper helper, JSONObject request, long timeoutMs, int max) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        boolean[] done = {false};
        helper.request(request, timeoutMs, max, result -> { answer.set(result); done[0] = true; });
        for (int i = 0; i < 3000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return answer.get();
    }

    @Test
    public void theHelperKeepsAnAnswerAndRefusesSlowOrLongOnes() throws Exception {
        File programs = Programs.write(temp.newFolder("programs"));
        Handler main = new Handler(Looper.getMainLooper());
        DexHelper helper = new DexHelper(new File(programs, "libmonzero_dex_helper.so"), temp.getRoot(), main);
        JSONObject accounts = ask(helper, new JSONObject().put("schema", "fenravik-xmz-evm-helper-request-v1")
                .put("command", "accounts").put("tick", new JSONObject().put("walletSeedHex", "00")), 60_000, 4096);
        assertTrue(accounts.getBoolean("ok"));
        assertTrue(DexConfig.isEthAddress(accounts.getString("evm")));

        File slow = temp.newFile("slow");
        Files.writeString(slow.toPath(), "#!/bin/sh\nsleep 5\n");
        slow.setExecutable(true);
        DexHelper tooSlow = new DexHelper(slow, temp.getRoot(), main);
        // The script sleeps 5 s against a 1000 ms limit, so the answer is null, and the message
        // gives the limit in seconds.
        assertNull(ask(tooSlow, new JSONObject(), 1000, 4096));
        assertEquals("it took longer than 1 seconds", tooSlow.getLastError());
        File talky = temp.newFile("talky");
        // yes and head write 100000 bytes of repeated {} lines, far over the limit of 100, so the
        // answer is refused long before the 10 s timeout.
        Files.writeString(talky.toPath(), "#!/bin/sh\nyes '{}' | head -c 100000\n");
        talky.setExecutable(true);
        DexHelper tooLong = new DexHelper(talky, temp.getRoot(), main);
        assertNull(ask(tooLong, new JSONObject(), 10_000, 100));
        assertEquals("its answer was too long", tooLong.getLastError());
    }

    @Test
    public void walletRpcCallsPassItsDigestAuth() throws Exception {
        File programs = Programs.write(temp.newFolder("programs"));
        // The third argument must match the user in the login files read below: the wrong one
        // reuses that user with another password.
        DexWalletRpc rpc = new DexWalletRpc(temp.newFolder("wallet"), DexWalletRpc.findFreePort(), "fenravik-wallet-rpc");
        assertTrue(rpc.startWallet(new File(programs, "libmonzero_wallet_rpc.so"), "127.0.0.1:28081", "--testnet"));
        try {
            // Waits up to 300 × 50 ms = 15 s for the service to come up before the first call.
            for (int i = 0; i < 300 && !rpc.isReachable(); i++) Thread.sleep(50);
            JSONObject made = DexRpc.callRpc(rpc.port, rpc.loginFile(), "restore_deterministic_wallet",
                    new JSONObject().put("filename", "dex").put("password", "pw").put("seed", "words"), 10_000);
            assertNotNull(made);
            // The restore call counts only if it left a keys file under the service's data dir.
            assertTrue(new File(rpc.dataDir, "wallets/dex.keys").isFile());
            File wrong = temp.newFile("wrong.login");
            Files.writeString(wrong.toPath(), "fenravik-wallet-rpc:wrong");
            // The right user with the wrong password gets no answer, so callRpc is not passing a
            // request that the digest check refuses.
            assertNull(DexRpc.callRpc(rpc.port, wrong, "get_height", new JSONObject(), 10_000));
        } finally {
            // The process is destroyed in finally so a failed assertion does not leave the wallet
            // service running.
            rpc.process.destroy();
        }
    }
}
