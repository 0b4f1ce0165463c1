/*
 * Looks up a USB device by the identifier argument and replies on the channel with whether the app
 * may use it. When permission is missing, it registers a broadcast receiver first. It then asks
 * UsbManager to show the system prompt, with a PendingIntent that broadcasts ACTION_USB_PERMISSION
 * back to this package. The receiver replies on the held Result once the answer for this device
 * arrives, so the reply comes after onMethodCall has returned.
 */
package com.milevex.bitbox_flutter.operations

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Answers true at once when permission for the device is held; otherwise asks the system and
 * answers with the user's choice. An unknown identifier is a DEVICE_NOT_FOUND error.
 */
class RequestPermissionOperation(private val usbManager: UsbManager) : MethodCallOperation {
    override fun onMethodCall(context: Context, call: MethodCall, result: Result) {
        // A missing argument gives null, which matches no key, so it also ends in
        // DEVICE_NOT_FOUND.
        val identifier = call.argument<String>("identifier")
        val device = usbManager.deviceList[identifier]
        if (device == null) {
            result.error("DEVICE_NOT_FOUND", "No USB device with identifier $identifier", null)
            return
        }
        if (usbManager.hasPermission(device)) {
            result.success(true)
            return
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Each request waits for the answer about its own device.
                if (intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) != device) return
                // Unregistering before replying means a later broadcast for the same device cannot
                // reach this Result a second time.
                context.unregisterReceiver(this)
                // A missing grant extra reads as false, so only an explicit grant answers true.
                result.success(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        // The receiver is in place before the request is made, so an answer that arrives quickly
        // is not missed.
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered as not exported, so other apps cannot
            // deliver this action to it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // The system fills in the extras, so the intent must stay mutable.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // Below API 31 no mutability flag is passed, and the intent stays mutable by default.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.milevex.bitbox_flutter.USB_PERMISSION"
    }
}
