/*
 * Gives every channel method one shape: it gets the calling Context, the decoded call, and the
 * Result it replies through.
 */
package com.milevex.bitbox_flutter.operations

import android.content.Context

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/** One method of the "bitbox_usb" channel, as MethodCallRegistry runs it. */
interface MethodCallOperation {
    /**
     * Implementations may reply later from a callback rather than before returning, as
     * RequestPermissionOperation does while the system prompt is open.
     */
    fun onMethodCall(context: Context, call: MethodCall, result: Result)
}
