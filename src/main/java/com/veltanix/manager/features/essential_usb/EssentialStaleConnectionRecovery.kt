/*
 * Watches the polling passes of one receiver and, once they have kept failing for longer than a
 * silent receiver is tolerated, hands the receiver to the USB runtime to recover its connection.
 * Nothing is done while recovery is blocked (receiver in DFU, auto selection paused).
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.EssentialReceiver

class EssentialStaleConnectionRecovery(
    private val isBlocked: () -> Boolean,
    private val onConfirmedStale: (EssentialReceiver) -> Unit,
) {
    @Volatile
    private var receiver: EssentialReceiver? = null
    @Volatile
    private var failingSinceMs: Long? = null

    /** Starts watching [receiver]'s passes, forgetting earlier failures. */
    fun track(receiver: EssentialReceiver) {
        this.receiver = receiver
        failingSinceMs = null
    }

    /** Records one polling pass; a success or a blocked state restarts the count. */
    fun onPass(succeeded: Boolean) {
        if (succeeded || isBlocked()) {
            failingSinceMs = null
            return
        }
        val now = System.currentTimeMillis()
        val since = failingSinceMs ?: now.also { failingSinceMs = it }
        if (now - since < STALE_AFTER_MS) return
        failingSinceMs = null
        val stale = receiver ?: return
        Logger.warn("Essential receiver failed every polling pass for ${now - since} ms; recovering its connection")
        onConfirmedStale(stale)
    }

    private companion object {
        /** Twice the silence a receiver is allowed before its failed reads are published. */
        val STALE_AFTER_MS = ESSENTIAL_RECEIVER_SILENCE_LIMIT.inWholeMilliseconds * 2
    }
}
