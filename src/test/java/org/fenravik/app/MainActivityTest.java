/*
 * Boots the app under Robolectric and checks that each channel MainActivity registers answers. It
 * covers the dex channel's default state and simple methods, the USB device list, the first
 * phone-call event, and unknown methods on both USB channels falling through to notImplemented.
 */
package org.fenravik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.List;

import org.fenravik.app.stubs.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bootRegistersTheAppChannels() throws Exception {
        Host host = Host.boot(null);
        // The dex state comes back as a JSON string rather than a map, so it is parsed before
        // fields are read. A fresh boot reports off, testnet and three coins.
        JSONObject state = new JSONObject((String) host.call("org.fenravik.app/dex", "state", null).value);
        assertEquals(false, state.getBoolean("on"));
        assertEquals("testnet", state.getString("network"));
        assertEquals(3, state.getJSONArray("coins").length());
        // selfCheck is not a dex method, so the reply's kind is checked instead of a value.
        assertEquals("notImplemented", host.call("org.fenravik.app/dex", "selfCheck", null).kind);
        assertEquals(false, host.call("org.fenravik.app/dex", "watch", null).value);
        assertEquals(true, host.call("org.fenravik.app/dex", "stopIfIdle", null).value);
        // marketRelays is also a JSON string. A fresh boot lists two relays.
        JSONObject relays = new JSONObject((String) host.call("org.fenravik.app/dex", "marketRelays", null).value);
        assertEquals(2, relays.getJSONArray("relays").length());
        assertTrue(host.call("bitbox_usb", "getDevices", null).value instanceof List);
        List<Object> calls = host.listen(MainActivity.PHONE_CALL_EVENTS);
        assertNotNull(calls);
        // Listening delivers an event at once: false when no call is in progress.
        assertEquals(false, calls.get(0));
        assertEquals("notImplemented", host.call("bitbox_usb_transport", "reset", null).kind);
        // The committed R ids name the packed resources.
        Resources res = host.app.getResources();
        // getResourceName throws for an unknown id, so a resource missing from the package fails
        // here as well as a misnamed one.
        assertEquals(List.of("org.fenravik.app:xml/device_filter", "org.fenravik.app:mipmap/ic_launcher",
                "org.fenravik.app:style/LaunchTheme"), List.of(res.getResourceName(R.xml.device_filter),
                res.getResourceName(R.mipmap.ic_launcher), res.getResourceName(R.style.LaunchTheme)));
    }
}
