// Stand-in for the USB device at the other end of a UsbDeviceConnection, as a Robolectric shadow:
// bulk OUT transfers land in sent, bulk IN transfers hand out what the test queued in toSend (one
// queued message a transfer, cut to the buffer), and an empty queue times out with -1.
package org.fenravik.app.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbDeviceStandIn extends ShadowUsbDeviceConnection {
    public static final LinkedBlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();
    public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // OUT transfers always take all length bytes at once and ignore timeout, while a real
        // device may stall and return -1.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (sent) {
                sent.write(buffer, 0, length);
            }
            return length;
        }
        try {
            byte[] message = toSend.poll(timeout, TimeUnit.MILLISECONDS);
            if (message == null) return -1;
            int count = Math.min(length, message.length);
            System.arraycopy(message, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
