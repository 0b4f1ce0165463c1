/*
 * Dispatches each incoming call to the operation registered under its method name, or answers
 * notImplemented if there is none. Registering a name again replaces the earlier operation, and
 * clear() empties the map on detach.
 */
package com.milevex.bitbox_flutter

import android.content.Context

import com.milevex.bitbox_flutter.operations.MethodCallOperation

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

import java.util.HashMap

class MethodCallRegistry {
    private val operations = HashMap<String, MethodCallOperation>()

    fun clear() {
        operations.clear()
    }

    fun onMethodCall(context: Context, methodCall: MethodCall, result: Result) {
        operations[methodCall.method]
            ?.onMethodCall(context, methodCall, result)
            ?: result.notImplemented()
    }

    fun registerMethodCall(method: String, operation: MethodCallOperation) {
        operations[method] = operation
    }
}
