/*
 * Exercises the USB method channels and the phone-call stream through the booted host. Devices are
 * planted in Robolectric's UsbManager shadow by reflection, because UsbDevice, UsbInterface and
 * UsbEndpoint have no public constructors. The helpers build one interface with either two bulk
 * endpoints or none, and choose whether permission is held. Permission answers are sent as app
 * broadcasts built like the system's, so RequestPermissionOperation's receivers can be answered in
 * any order.
 */
package org.fenravik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

import com.milevex.bitbox_flutter.operations.RequestPermissionOperation;

import org.fenravik.app.stubs.Host;
import org.fenravik.app.stubs.UsbDeviceStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbAndPhoneTest {
    @Test
    public void bitboxChannelsListDevicesAndGuardPermission() throws Exception {
        Host host = Host.boot(null);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // getDevices reports this name as the identifier, as the assertion below shows, so later
        // calls use the same string.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // true means permission is already held, so the request below answers at once without any
        // broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        List<?> devices = (List<?>) host.call("bitbox_usb", "getDevices", null).value;
        assertEquals("/dev/bus/usb/001/002", ((Map<?, ?>) devices.get(0)).get("identifier"));
        Map<String, Object> args = Map.of("identifier", "/dev/bus/usb/001/002");
        assertEquals(true, host.call("bitbox_usb", "requestPermission", args).value);
        // An unknown identifier fails the same way on the permission call and on the transport's
        // open.
        assertEquals("DEVICE_NOT_FOUND", host.call("bitbox_usb", "requestPermission", Map.of("identifier", "x")).code);
        assertEquals("DEVICE_NOT_FOUND", host.call("bitbox_usb_transport", "open", Map.of("identifier", "x")).code);
        // Reading before any open fails with NOT_OPEN.
        assertEquals("NOT_OPEN", host.call("bitbox_usb_transport", "read", Map.of("length", 64)).code);
        assertEquals("notImplemented", host.call("bitbox_usb", "reset", null).kind);
        // Once the activity is destroyed, the list call is expected to find no handler and read
        // notImplemented.
        host.activity.destroy();
        assertEquals("notImplemented", host.call("bitbox_usb", "getDevices", null).kind);
    }

    /**
     * Registers a device under name. permission decides what hasPermission reports. endpoints
     * chooses either two 64-byte bulk endpoints or an empty list, and the transport's open rejects
     * the empty list with NO_ENDPOINTS.
     */
    static UsbDevice device(UsbManager usb, String name, boolean permission, boolean endpoints) {
        // The constructor is hidden, so it is called reflectively with id, alternate setting,
        // name, class, subclass and protocol in that order.
        UsbInterface usbInterface = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "hid"),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        if (endpoints) {
            usbInterface.setEndpoints(new Parcelable[] {endpoint(0x81), endpoint(0x01)});
        } else {
            usbInterface.setEndpoints(new Parcelable[0]);
        }
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", name);
        // Setting the field directly gives the device exactly this one interface.
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[] {usbInterface});
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static UsbEndpoint endpoint(int address) {
        // The arguments are address, attributes, maximum packet size and interval.
        return ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, address),
                ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK), ClassParameter.from(int.class, 64),
                ClassParameter.from(int.class, 0));
    }

    /**
     * Rebuilds the broadcast sent after the prompt: same action, aimed at this package, naming the
     * device and carrying the user's choice.
     */
    static Intent permissionAnswer(Host host, UsbDevice device, boolean granted) {
        return new Intent(RequestPermissionOperation.ACTION_USB_PERMISSION).setPackage(host.app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    }

    @Test
    @Config(shadows = UsbDeviceStandIn.class)
    public void theTransportMovesBytesOnlyWhileOpen() throws Exception {
        Host host = Host.boot(null);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Each of open's failure paths gets its own device. locked and other lack permission, bare
        // has permission but no endpoints, and bitbox has both.
        UsbDevice locked = device(usb, "locked", false, true);
        UsbDevice other = device(usb, "other", false, true);
        device(usb, "bare", true, false);
        device(usb, "bitbox", true, true);
        String transport = "bitbox_usb_transport";
        assertEquals("NO_PERMISSION", host.call(transport, "open", Map.of("identifier", "locked")).code);
        assertEquals("NO_ENDPOINTS", host.call(transport, "open", Map.of("identifier", "bare")).code);
        // The system asks the user about each device; here the user grants the other and refuses the locked one.
        Host.Reply asked = host.send("bitbox_usb", "requestPermission", Map.of("identifier", "locked"));
        // send returns a pending Reply without waiting, so two requests are outstanding at once.
        Host.Reply askedOther = host.send("bitbox_usb", "requestPermission", Map.of("identifier", "other"));
        // Idling lets both requests register their receivers before any answer is broadcast.
        host.idle(50);
        // Answering other first, while locked is still pending, checks that a receiver ignores
        // answers naming another device.
        host.app.sendBroadcast(permissionAnswer(host, other, true));
        assertEquals(true, host.await(askedOther, 5000).value);
        // A null kind means the locked request has had no reply yet.
        assertNull(asked.kind);
        host.app.sendBroadcast(permissionAnswer(host, locked, false));
        assertEquals(false, host.await(asked, 5000).value);
        // Writing without an open fails, whatever permissions were granted.
        assertEquals("NOT_OPEN", host.call(transport, "write", Map.of("data", new byte[] {1})).code);
        assertEquals("success", host.call(transport, "open", Map.of("identifier", "bitbox")).kind);
        assertEquals("success", host.call(transport, "write", Map.of("data", new byte[] {1, 2, 3})).kind);
        assertArrayEquals(new byte[] {1, 2, 3}, UsbDeviceStandIn.sent.toByteArray());
        UsbDeviceStandIn.toSend.add(new byte[] {9, 8});
        // Reads hand back the queued array as it is, even when it is shorter than the requested
        // length.
        assertArrayEquals(new byte[] {9, 8}, (byte[]) host.call(transport, "read", Map.of("length", 64)).value);
        assertEquals("success", host.call(transport, "close", null).kind);
        // After close, reads fail again with NOT_OPEN.
        assertEquals("NOT_OPEN", host.call(transport, "read", Map.of("length", 64)).code);
    }

    @Test
    public void phoneCallStatusFollowsTheAudioMode() {
        Host host = Host.boot(null);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Setting the mode before listening checks that the first event reflects the mode already
        // in place. MODE_IN_COMMUNICATION counts as a call.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        List<Object> events = host.listen(MainActivity.PHONE_CALL_EVENTS);
        assertEquals(true, events.get(0));
        audio.setMode(AudioManager.MODE_NORMAL);
        // The mode change reaches the stream asynchronously, so the looper is idled before
        // checking.
        host.idle(50);
        assertEquals(List.of(true, false), events);
        // After the stream is cancelled, an in-call mode change must add no third event.
        host.messenger.cancel(MainActivity.PHONE_CALL_EVENTS, null);
        audio.setMode(AudioManager.MODE_IN_CALL);
        host.idle(50);
        assertEquals(2, events.size());
    }
}
