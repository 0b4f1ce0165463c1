package org.fenravik.app.dex;

import static org.junit.Assert.assertTrue;

import org.fenravik.app.stubs.Host;
import org.fenravik.app.stubs.Servers;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** The app booted with the stand-in programs and servers, played through the dex channel. */
public abstract class ServiceHarness {
    static final String DEX = "org.fenravik.app/dex";
    Servers servers;
    Host host;

    @Before
    public void bootApp() throws Exception {
        servers = new Servers(0, 0);
        host = Host.bootWithStandIns(servers);
    }

    @After
    public void stopApp() {
        // Skips destroy when the host holds no service, so stopping the servers still happens.
        if (host.service != null) host.service.destroy();
        servers.stop();
    }

    JSONObject state() throws Exception {
        return new JSONObject((String) host.call(DEX, "state", null).value);
    }

    interface Check {
        boolean holds(JSONObject state) throws Exception;
    }

    /** Ticks the swap and lets time pass until the state passes the check (at most about 3 minutes). */
    JSONObject waitFor(Check check) throws Exception {
        JSONObject state = state();
        // 300 rounds of 500 ms idle bound the wait at about 150 s plus the time the calls take.
        for (int i = 0; i < 300 && !check.holds(state); i++) {
            host.call(DEX, "tick", null);
            host.idle(500);
            state = state();
        }
        // The assertion message is the last state, so a timeout shows how far the swap got.
        assertTrue(state.toString(), check.holds(state));
        return state;
    }
}
