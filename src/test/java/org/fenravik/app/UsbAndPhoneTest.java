package org.fenravik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;

import java.util.List;
import java.util.Map;

import org.fenravik.app.stubs.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbAndPhoneTest {
    @Test
    public void bitboxChannelsListDevicesAndGuardPermission() throws Exception {
        Host host = Host.boot(null);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        List<?> devices = (List<?>) host.call("bitbox_usb", "getDevices", null).value;
        assertEquals("/dev/bus/usb/001/002", ((Map<?, ?>) devices.get(0)).get("identifier"));
        Map<String, Object> args = Map.of("identifier", "/dev/bus/usb/001/002");
        assertEquals(true, host.call("bitbox_usb", "requestPermission", args).value);
        assertEquals("DEVICE_NOT_FOUND", host.call("bitbox_usb", "requestPermission", Map.of("identifier", "x")).code);
        assertEquals("DEVICE_NOT_FOUND", host.call("bitbox_usb_transport", "open", Map.of("identifier", "x")).code);
        assertEquals("NOT_OPEN", host.call("bitbox_usb_transport", "read", Map.of("length", 64)).code);
        assertEquals("notImplemented", host.call("bitbox_usb", "reset", null).kind);
        host.activity.destroy();
        assertEquals("notImplemented", host.call("bitbox_usb", "getDevices", null).kind);
    }

    @Test
    public void phoneCallStatusFollowsTheAudioMode() {
        Host host = Host.boot(null);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        List<Object> events = host.listen(MainActivity.PHONE_CALL_EVENTS);
        assertEquals(true, events.get(0));
        audio.setMode(AudioManager.MODE_NORMAL);
        host.idle(50);
        assertTrue(events.size() <= 2);
        if (events.size() == 2) assertEquals(false, events.get(1));
        host.messenger.cancel(MainActivity.PHONE_CALL_EVENTS, null);
    }
}
