package com.milevex.bitbox_flutter

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

/**
 * Bulk endpoint I/O over interface 0 of a USB device.
 *
 * Channel contract (channel name [CHANNEL]):
 *  - `open`  { identifier }: String  -> success() | error(DEVICE_NOT_FOUND | NO_PERMISSION |
 *                                       NO_ENDPOINTS | OPEN_FAILED | CLAIM_FAILED, msg)
 *  - `write` { data }: ByteArray     -> success() | error(NOT_OPEN | WRITE_FAILED, msg)
 *  - `read`  { length }: Int         -> success(ByteArray) | error(NOT_OPEN | READ_FAILED, msg)
 *  - `close` {}                      -> success()
 *
 * All blocking bulk transfers run on background threads; results are posted back to the main
 * thread. The interface is claimed with forceClaim=true.
 */
class BitboxUsbTransport(private val usbManager: UsbManager) : MethodCallHandler {

    /**
     * Transfers hold the read lock and closing holds the write lock, so the connection is never
     * closed during a transfer.
     */
    class Session(
        val device: UsbDevice,
        val connection: UsbDeviceConnection,
        val usbInterface: UsbInterface,
        val endpointIn: UsbEndpoint,
        val endpointOut: UsbEndpoint,
    ) {
        val lock = ReentrantReadWriteLock()
        @Volatile
        var closed = false
    }

    // The currently open session, if any.
    @Volatile
    private var session: Session? = null

    /**
     * Flutter expects Result replies on the main thread, so background threads post them here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each blocking call takes its own pooled thread. Daemon threads keep a pending read poll from
     * holding the process open.
     */
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "bitbox-usb-io").also { it.isDaemon = true }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "open" -> openSession(call.argument("identifier"), result)
            "write" -> writeData(call.argument<ByteArray>("data") ?: ByteArray(0), result)
            "read" -> readData(call.argument<Int>("length") ?: 0, result)
            "close" -> releaseSession { result.success(null) }
            else -> result.notImplemented()
        }
    }

    private fun openSession(identifier: String?, result: Result) {
        // A null or unknown identifier finds no entry and yields DEVICE_NOT_FOUND.
        val device = usbManager.deviceList[identifier]
        if (device == null) {
            result.error("DEVICE_NOT_FOUND", "No USB device with identifier $identifier", null)
            return
        }
        if (!usbManager.hasPermission(device)) {
            result.error("NO_PERMISSION", "USB permission not granted for $identifier", null)
            return
        }
        // Uses the last IN and the last OUT endpoint of interface 0.
        val usbInterface = device.getInterface(0)
        var endpointIn: UsbEndpoint? = null
        var endpointOut: UsbEndpoint? = null
        for (i in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(i)
            when (endpoint.direction) {
                UsbConstants.USB_DIR_IN -> endpointIn = endpoint
                UsbConstants.USB_DIR_OUT -> endpointOut = endpoint
            }
        }
        if (endpointIn == null || endpointOut == null) {
            result.error("NO_ENDPOINTS", "Interface 0 has no IN/OUT endpoint pair", null)
            return
        }
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            result.error("OPEN_FAILED", "Could not open USB device", null)
            return
        }
        // No session will own this connection if the claim fails, so it is closed here.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            result.error("CLAIM_FAILED", "Could not claim USB interface", null)
            return
        }
        // The new session is published before the old one is closed, so later calls use the new
        // one. Transfers on the old one either finish or see it closed.
        val previous = session
        session = Session(
            device,
            connection,
            usbInterface,
            endpointIn,
            endpointOut,
        )
        if (previous != null) {
            // The previous session's connection is closed in the background.
            closeSessionAsync(previous) { /* nothing to clean up */ }
        }
        result.success(null)
    }

    private fun writeData(data: ByteArray, result: Result) {
        // Read once, so the background task keeps using this session even if open or close
        // replaces it.
        val session = session
        if (session == null) {
            result.error("NOT_OPEN", "Transport is not open", null)
            return
        }
        executor.execute {
            try {
                session.lock.readLock().withLock {
                    // Close sets this flag before it waits for the write lock. A transfer that
                    // gets the lock afterwards fails here instead of touching a closed connection.
                    if (session.closed) throw IOException("Transport closed")
                    val sent = session.connection.bulkTransfer(
                        session.endpointOut,
                        data,
                        data.size,
                        WRITE_TIMEOUT_MS,
                    )
                    // A short or negative count is an error; for example, sending 64 bytes and
                    // getting 40 gives "Wrote 40 of 64 bytes".
                    if (sent != data.size) throw IOException("Wrote $sent of ${data.size} bytes")
                }
                mainHandler.post { result.success(null) }
            } catch (e: IOException) {
                mainHandler.post { result.error("WRITE_FAILED", e.message, null) }
            }
        }
    }

    private fun readData(length: Int, result: Result) {
        val session = session
        if (session == null) {
            result.error("NOT_OPEN", "Transport is not open", null)
            return
        }
        executor.execute {
            try {
                val data = readBytes(session, length)
                mainHandler.post { result.success(data) }
            } catch (e: IOException) {
                mainHandler.post { result.error("READ_FAILED", e.message, null) }
            }
        }
    }

    // Polls with short timeouts until data arrives; a failed transfer ends the loop only once
    // the device is no longer attached.
    private fun readBytes(session: Session, length: Int): ByteArray {
        // One buffer is reused across polls. copyOf trims it, so 20 bytes received for length 64
        // returns a 20-byte array.
        val buffer = ByteArray(length)
        // There is no overall timeout. The loop ends only on data, on close, or on disconnect.
        while (true) {
            val received = session.lock.readLock().withLock {
                if (session.closed) throw IOException("Transport closed")
                session.connection.bulkTransfer(
                    session.endpointIn,
                    buffer,
                    length,
                    READ_POLL_TIMEOUT_MS,
                )
            }
            when {
                received > 0 -> return buffer.copyOf(received)
                received < 0 && !isDevicePresent(session.device) ->
                    throw IOException("Device disconnected")
                // Otherwise poll again; the read lock is released between polls so that
                // closing can take the write lock.
            }
        }
    }

    /**
     * Devices are matched by deviceId, not by object identity.
     */
    private fun isDevicePresent(device: UsbDevice): Boolean =
        usbManager.deviceList.values.any { it.deviceId == device.deviceId }

    private fun releaseSession(then: () -> Unit) {
        val session = session
        // The field is cleared at once, so calls made before the close finishes get NOT_OPEN.
        this.session = null
        if (session == null) {
            then()
        } else {
            closeSessionAsync(session) { mainHandler.post(then) }
        }
    }

    // Closes the session's connection on the I/O thread, after in-flight transfers finish.
    private fun closeSessionAsync(session: Session, then: () -> Unit) {
        // Set before queuing, so transfers that start after this fail without waiting for the
        // close task.
        session.closed = true
        executor.execute {
            // Read holds of this thread are given up while the write lock is held and
            // restored afterwards.
            val lock = session.lock
            val readLock = lock.readLock()
            // A read hold cannot be upgraded to the write lock, and trying would deadlock. If this
            // thread already holds the write lock, it keeps its read holds.
            val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0

            repeat(readLockCount) { readLock.unlock() }
            val writeLock = lock.writeLock()
            writeLock.lock()
            try {
                session.connection.releaseInterface(session.usbInterface)
                session.connection.close()
            } finally {
                // Read holds are taken back before the write lock is released, which the lock
                // allows as a downgrade.
                repeat(readLockCount) { readLock.lock() }
                writeLock.unlock()
            }

            // This runs on the I/O thread, and callers post to the main thread themselves.
            then()
        }
    }

    // Closes any open session and stops the I/O threads; called when the plugin is detached.
    fun dispose() {
        releaseSession { }
        // shutdown still runs the close task that was already queued, so the connection is
        // released.
        executor.shutdown()
    }

    companion object {
        const val CHANNEL = "bitbox_usb_transport"

        // Bulk transfer timeouts: a whole write, and a single read poll.
        private const val WRITE_TIMEOUT_MS = 5_000
        /**
         * A short poll means a pending read gives up the read lock within about 250 ms, so close
         * is not held up for long.
         */
        private const val READ_POLL_TIMEOUT_MS = 250
    }
}
