/*
 * Connects the Dart side to the device's USB stack through two method channels that share one
 * UsbManager. Calls on "bitbox_usb" go through a MethodCallRegistry that holds operations for
 * getDevices and requestPermission. Calls on the transport channel go straight to a
 * BitboxUsbTransport. Every field is lateinit, so onAttachedToEngine must run before any call
 * arrives, and detaching undoes that setup.
 */
package com.milevex.bitbox_flutter

import android.content.Context
import android.hardware.usb.UsbManager

import com.milevex.bitbox_flutter.operations.GetDevicesOperation
import com.milevex.bitbox_flutter.operations.RequestPermissionOperation

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class BitboxFlutterPlugin: FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var usbManager: UsbManager
    private lateinit var registry: MethodCallRegistry
    private lateinit var transportChannel: MethodChannel
    private lateinit var transport: BitboxUsbTransport

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "bitbox_usb")
        channel.setMethodCallHandler(this)

        context = binding.applicationContext
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        transport = BitboxUsbTransport(usbManager)
        transportChannel = MethodChannel(binding.binaryMessenger, BitboxUsbTransport.CHANNEL)
        transportChannel.setMethodCallHandler(transport)

        registry = MethodCallRegistry()
        registry.registerMethodCall("getDevices", GetDevicesOperation(usbManager))
        registry.registerMethodCall("requestPermission", RequestPermissionOperation(usbManager))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        registry.clear()
        transportChannel.setMethodCallHandler(null)
        // The transport handler is cleared first, so no new open, read or write can arrive while
        // the open session is closed and the I/O threads are stopped.
        transport.dispose()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // The application context stored at attach time is passed on to whichever operation is
        // registered for the call's name.
        registry.onMethodCall(context, call, result)
    }
}
