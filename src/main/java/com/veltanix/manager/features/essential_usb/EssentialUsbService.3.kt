/*
 * Keeps a receiver state flow and the left and right remote states current for one receiver.
 * startPolling runs a single background loop that reads and publishes remote states on each pass
 * and rereads the receiver state at most every 10 seconds. initStatesFor switches receivers: it
 * drops LED requests for other receivers, publishes a fallback state, then makes time-bounded
 * reads. Remote states carry over only when the serial number is unchanged. readRemoteStates is
 * shared between the loop and initStatesFor under remoteStatesPublishLock.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EssentialUsbService {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so a later polling
     * loop can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single polling loop; startPolling cancels it before launching a new one.
     */
    private var pollingJob: Job? = null
    private var pollingReceiver: EssentialReceiver? = null
    private val receiverState = MutableStateFlow<EssentialReceiverState?>(null)
    private val remoteLedOverlay = EssentialLedColorOverlay<EssentialReceiver, DeckId, List<Color>>()
    private val usbLedOverlay = EssentialLedColorOverlay<EssentialReceiver, Unit, Color>()
    private val staleConnectionRecovery = EssentialStaleConnectionRecovery()

    /** When each deck was first seen missing from a remote read. */
    private val missingRemoteSinceByDeck = mutableMapOf<DeckId, TimeMark>()
    private val radioStatus = RadioStatusReads<EssentialReceiver>()

    // Guards reads and publications of [readRemoteStates].
    private val remoteStatesPublishLock = Any()
    private var readRemoteStates = EssentialRemoteStates()

    private fun startPolling(
        receiver: EssentialReceiver,
        refreshReceiverStateNow: Boolean = false,
    ) {
        pollingJob?.cancel()
        pollingReceiver = receiver
        if (refreshReceiverStateNow) radioStatus.invalidate()
        staleConnectionRecovery.track(receiver)
        // A new tracker per loop, so silence seen with an earlier receiver does not carry into
        // this loop.
        val silence = EssentialReceiverSilence()
        pollingJob = scope.launch {
            // A zero deadline makes the first pass read the receiver state right away.
            var nextReceiverRefreshAt =
                if (refreshReceiverStateNow) 0L else System.currentTimeMillis() + 10_000L
            while (isActive) {
                // Only the snapshot is taken under the lock; the USB fetch runs outside it, so a
                // slow read does not block other publishers.
                val current = synchronized(remoteStatesPublishLock) { readRemoteStates }
                val (left, right) = fetchRemoteStates(receiver, current.left, current.right)
                publishRemoteStates(left, right)
                nextReceiverRefreshAt = refreshReceiverStateForPollingIfNeeded(receiver, nextReceiverRefreshAt, silence)
                // Each pass waits until the next receiver-refresh deadline, so remote states are
                // also read about every 10 seconds. A deadline already past gives a non-positive
                // delay, which returns at once.
                delay(nextReceiverRefreshAt - System.currentTimeMillis())
            }
        }
    }

    private suspend fun refreshReceiverStateForPollingIfNeeded(
        receiver: EssentialReceiver,
        nextRefreshAtMs: Long,
        silence: EssentialReceiverSilence,
    ): Long {
        val now = System.currentTimeMillis()
        val current = receiverState.value
        // A read counts as good only if it came from this same receiver object, compared by
        // identity, and had no USB read error.
        val currentReadSucceeded = current != null &&
            current.executor === receiver &&
            !current.hasUsbReadError
        // The reread is skipped only when the receiver is reachable, the last read was good and
        // the deadline is still ahead.
        if (!silence.isReceiverUnreachable() && currentReadSucceeded && now < nextRefreshAtMs) {
            // Not due yet: keep the current read and mark the receiver as connected.
            receiverState.update { it?.copy(isConnected = true, isUsbReadStale = false) }
            return nextRefreshAtMs
        }

        runCatching { readReceiverState(receiver, radioStatus.isDue(receiver, current.radioVersionOf(receiver))) }
            .onSuccess { read ->
                if (read != null && !silence.holdsReceiverRead(!read.state.hasUsbReadError, System.currentTimeMillis())) {
                    receiverState.update { existing ->
                        // The connection flag comes from the current snapshot, not from the read.
                        withUsbLedOverlay(
                            read.state.copy(
                                isConnected = existing?.isConnected ?: true,
                            ),
                        )
                    }
                    read.shownOn(radioStatus)
                }
            }
            .onFailure { logProbeFailure("Essential receiver state refresh", it) }

        // The next deadline is 10 seconds from the start of this call, whether the read succeeded,
        // failed or was held. A failure is therefore retried at the normal pace.
        return now + 10_000L
    }

    private suspend fun initStatesFor(receiver: EssentialReceiver?) {
        remoteLedOverlay.dropRequestsExcept(receiver)
        usbLedOverlay.dropRequestsExcept(receiver)
        radioStatus.invalidate()
        // A fallback state is published at once, so observers have a value before the bounded read
        // finishes.
        publishFallbackReceiverState(receiver, hasUsbReadError = false)
        val previousReceiverSerial = receiverState.value?.serialNumber

        // Bounded read; a failed or timed-out read falls back to the last known state.
        val read = withTimeoutOrNull(RECEIVER_STATE_REFRESH_TIMEOUT) {
            // An exception becomes null, as does a timeout, and both lead to the fallback state.
            runCatching { readReceiverState(receiver) }.getOrNull()
        }
        val identity = read?.state ?: fallbackReceiverState(
            receiver,
            receiverState.value,
        )
        val currentReceiverSerial = identity?.serialNumber
        // Two null serials also count as the same receiver.
        val isSameReceiverRecord = currentReceiverSerial == previousReceiverSerial
        val persisted = synchronized(remoteStatesPublishLock) {
            readRemoteStates
        }
        // Remote states are only carried over for the same receiver.
        val primeLeft = persisted.left.takeIf { isSameReceiverRecord }
        val primeRight = persisted.right.takeIf { isSameReceiverRecord }

        if (!isSameReceiverRecord) {
            missingRemoteSinceByDeck.clear()
            clearPollingCaches()
        }
        receiverState.value = identity
        read?.shownOn(radioStatus)

        // If the fetch times out, the primed states are published unchanged. For a new receiver
        // those are both null.
        val (newLeft, newRight) = withTimeoutOrNull(RECEIVER_STATE_REFRESH_TIMEOUT) {
            fetchRemoteStates(receiver, primeLeft, primeRight)
        } ?: (primeLeft to primeRight)
        publishRemoteStates(newLeft, newRight)

        // A null receiver still goes through the reads and publishing above before polling stops
        // and the remote states are cleared.
        if (receiver == null) stopPolling(clearRemoteStates = true)
    }

    companion object {
        private val RECEIVER_STATE_REFRESH_TIMEOUT: Duration = 5.seconds
    }
}
