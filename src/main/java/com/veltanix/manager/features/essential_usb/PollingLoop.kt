/*
 * Runs an endless polling loop for one receiver: each pass waits for idle, reads and publishes
 * remote states under a timeout, and may refresh the receiver state on its own deadline. Every
 * pass reports its outcome to stale connection recovery, and only successful passes advance the
 * polling turns.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.EssentialReceiver
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits until [receiver] has an open USB handle, at most [timeout]; false when it stays busy
 * (re-enumerating, or taken by a reboot) for that long.
 */
internal suspend fun awaitIdle(receiver: EssentialReceiver, timeout: Duration): Boolean =
    withTimeoutOrNull(timeout) { receiver.openDevice().first { it?.isClosed == false } } != null

internal class PollingLoop(
    private val refreshReceiverStateNow: Boolean,
    private val receiver: EssentialReceiver,
    private val service: EssentialUsbService,
    private val silence: EssentialReceiverSilence,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run() {
        // First receiver state refresh happens right away or 10 s from now.
        var nextReceiverStateRefreshAtMs = if (refreshReceiverStateNow) {
            0L
        } else {
            System.currentTimeMillis() + 10_000L
        }
        while (true) {
            var succeeded = false
            try {
                // Receiver busy: record a failed pass and try again without the polling delay.
                if (!awaitIdle(receiver, EssentialUsbService.POLLING_PASS_TIMEOUT)) {
                    service.staleConnectionRecovery.onPass(false)
                    // The continue also skips the shared onPass call below, so this pass is
                    // reported exactly once.
                    continue
                }
                val completed = withTimeoutOrNull(EssentialUsbService.POLLING_PASS_TIMEOUT) {
                    // Left and right both come from this single read.
                    val states = synchronized(service.remoteStatesPublishLock) { service.readRemoteStates }
                    val pair = service.fetchRemoteStates(receiver, states.left, states.right) { allReadsOk ->
                        silence.holdsRemoteRead(allReadsOk, System.currentTimeMillis())
                    }
                    if (pair != null) {
                        service.publishRemoteStates(pair.first, pair.second)
                    }
                    // If the pass times out before this assignment, the previous deadline is kept
                    // for the next pass.
                    nextReceiverStateRefreshAtMs =
                        service.refreshReceiverStateForPollingIfNeeded(
                            receiver,
                            nextReceiverStateRefreshAtMs,
                            silence,
                        )
                }
                completed ?: service.publishReceiverFailure(receiver, silence)
                // A null receiverState counts as having no USB read error.
                succeeded = completed != null && !silence.isReceiverUnreachable &&
                    service.receiverState.value?.hasUsbReadError != true
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine ends the loop rather than counting as
                // a failed pass.
                throw e
            } catch (e: Throwable) {
                service.publishReceiverFailure(receiver, silence)
            }
            service.staleConnectionRecovery.onPass(succeeded)
            if (succeeded) service.pollingTurns.runNext()
            delay(EssentialUsbService.POLLING_INTERVAL)
        }
    }
}
