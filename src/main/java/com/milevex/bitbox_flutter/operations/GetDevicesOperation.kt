/*
 * Answers a channel call with a list holding one map per attached USB device.
 */
package com.milevex.bitbox_flutter.operations

import android.content.Context
import android.hardware.usb.UsbManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Lists the attached USB devices, each keyed by the identifier BitboxUsbTransport's open looks up.
 */
class GetDevicesOperation(private val usbManager: UsbManager) : MethodCallOperation {
    override fun onMethodCall(context: Context, call: MethodCall, result: Result) {
        // Each identifier is the deviceList key, the same key RequestPermissionOperation uses to
        // find a device. With nothing attached, the reply is an empty list sent as success.
        // productName and manufacturerName are null for devices that report no such string.
        result.success(usbManager.deviceList.map { (identifier, device) ->
            mapOf(
                "identifier" to identifier,
                "vendorId" to device.vendorId,
                "productId" to device.productId,
                "productName" to device.productName,
                "manufacturerName" to device.manufacturerName,
            )
        })
    }
}
