/*
 * Suppresses failed receiver and remote reads during a bounded silence window, then lets them
 * through. Both entry points share one silence clock and one count of held failures. Only an
 * answered remote read ends the silence, and a reachable receiver read returns without holding but
 * leaves the clock running.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.logger.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How long failed reads of a receiver that went silent are held before they are published. */
val ESSENTIAL_RECEIVER_SILENCE_LIMIT: Duration = 5.seconds

/**
 * Holds failed receiver reads for up to [holdFor] after the receiver first went silent;
 * beyond that the failures pass through.
 */
class EssentialReceiverSilence(private val holdFor: Duration = ESSENTIAL_RECEIVER_SILENCE_LIMIT) {
    var isReceiverUnreachable: Boolean = false
        private set

    private var silentSinceMs: Long? = null
    private var heldFailures = 0
    private var expiryLogged = false

    /**
     * Whether a remote read that did not answer should be held instead of published.
     * An answered read ends the silence.
     */
    fun holdsRemoteRead(answered: Boolean, nowMs: Long): Boolean {
        if (!answered) return holdsFailure(nowMs)
        end(nowMs) // a remote answered, therefore the channel is alive
        return false
    }

    /** Whether a failed receiver read should be held; also records whether the receiver is unreachable. */
    fun holdsReceiverRead(reachable: Boolean, nowMs: Long): Boolean {
        isReceiverUnreachable = !reachable
        if (reachable) return false
        return holdsFailure(nowMs)
    }

    private fun holdsFailure(nowMs: Long): Boolean {
        // The clock starts at the first failure and later failures keep it, so the window is
        // measured from the start of the silence.
        val since = silentSinceMs ?: nowMs.also { silentSinceMs = it }
        // With holdFor at 5 s and the first failure at 1000 ms, reads are held up to 5999 ms and
        // pass from 6000 ms.
        val holding = nowMs - since < holdFor.inWholeMilliseconds
        if (holding) {
            heldFailures++
        } else if (!expiryLogged) {
            expiryLogged = true
            Logger.warn("Essential receiver silent for ${nowMs - since} ms; publishing its failed reads")
        }
        return holding
    }

    private fun end(nowMs: Long) {
        val since = silentSinceMs ?: return
        // The summary is logged only if something was actually held.
        if (heldFailures > 0) {
            Logger.info("Essential receiver answered after ${nowMs - since} ms; held $heldFailures failed reads")
        }
        silentSinceMs = null
        heldFailures = 0
        expiryLogged = false
    }
}
