/*
 * Drives the dex service through its method channel from start to stop. It starts with settings,
 * checks the foreground notification and the saved settings, and rejects bad key material. It then
 * creates keys until the wallet is ready, confirms the backup, and stops through the service's
 * stop intent. Calls whose effect comes later are followed by waitFor, which returns a state
 * matching the condition.
 */
package org.fenravik.app.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DexChannelKeysTest extends ServiceHarness {

    @Test
    public void keysAreMadeFromTheVaultAndTheWalletComesUp() throws Exception {
        List<Object> events = host.listen("org.fenravik.app/dex_events");
        // The daemon setting is saved, while the home value bad is expected to be stored as an
        // empty string.
        assertEquals(true, host.call(DEX, "start", Map.of("daemon", "127.0.0.1:28082", "home", "bad")).value);
        host.idle(200);
        DexService service = DexService.getInstance();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Fenravik swaps", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("127.0.0.1:28082", DexService.prefs(service).getString("daemon", ""));
        assertEquals("", DexService.prefs(service).getString("home", ""));

        // setupDerived refuses this entropy outright. restoreKeys accepts the call and reports the
        // bad words later, in keysMessage.
        assertEquals(false, host.call(DEX, "setupDerived", Map.of("entropy", "00ff")).value);
        assertEquals(true, host.call(DEX, "restoreKeys", Map.of("words", "not twelve words")).value);
        waitFor(s -> s.getString("keysMessage").equals("These are not twelve valid recovery words."));

        assertEquals(true, host.call(DEX, "createKeys", null).value);
        JSONObject ready = waitFor(s -> s.getBoolean("walletReady"));
        assertTrue(ready.getBoolean("keysReady"));
        assertTrue(DexConfig.isEthAddress(ready.getString("evm")));
        assertTrue(events.contains("changed"));
        // words returns the recovery phrase as one space-separated string of twelve words.
        assertEquals(12, ((String) host.call(DEX, "words", null).value).split(" ").length);
        // A fresh key set reads as not backed up until confirmBackup.
        assertFalse(ready.getBoolean("backedUp"));
        assertEquals(true, host.call(DEX, "confirmBackup", null).value);
        // Once the backup is confirmed, the first coin is expected to read configured.
        assertTrue(waitFor(s -> s.getBoolean("backedUp")).getJSONArray("coins").getJSONObject(0).getBoolean("configured"));

        host.deliverToService(new Intent(service, DexService.class).setAction(DexService.ACTION_STOP));
        assertNull(host.service);
        // With the service gone, the state still answers and reports off.
        assertEquals(false, state().getBoolean("on"));
    }
}
