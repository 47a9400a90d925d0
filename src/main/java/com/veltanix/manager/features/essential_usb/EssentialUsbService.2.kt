/*
 * Tracks the selected Essential receiver over USB, and does so only while something collects its
 * state flows. observeSubscribers watches the subscription counts of those flows and starts or
 * stops monitoring. Monitoring follows the selected receiver's recognition flow, writes the
 * connected flag into receiverState, and starts or stops polling. Device writes run inside a
 * critical-operation hold and a transient-disconnect settle. The settle pauses polling through a
 * shared lock count and resumes it only when the last holder finishes.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.features.app_exit.CriticalOperation
import com.veltanix.manager.features.app_exit.CriticalOperationGuard
import com.veltanix.sdk.product.essential.EssentialReceiver
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class EssentialUsbService(
    private val appLifetime: UsbAppLifetime,
    private val usbConnections: SharedUsbConnections,
    private val radioStatus: RadioStatusReads<EssentialReceiver>,
    private val criticalOperationGuard: CriticalOperationGuard,
    private val usbDeviceRemover: UsbDeviceRemover = RootlessUsbDeviceRemover,
) {
    companion object

    private val scope: CoroutineScope
    private var monitoringJob: Job? = null
    private var pollingJob: Job? = null
    private var pollingReceiver: EssentialReceiver? = null
    private val selectedEssential: StateFlow<EssentialReceiver?>
    internal val receiverState: MutableStateFlow<EssentialReceiverState?>
    private val remoteStates: MutableStateFlow<EssentialRemoteStates>
    private val leftRemoteState: MutableStateFlow<EssentialRemoteState>
    private val rightRemoteState: MutableStateFlow<EssentialRemoteState>
    /**
     * Counts the settle sections that are open at once; monitoring starts polling only while this
     * is zero.
     */
    private val receiverTransientDisconnectLocks: MutableStateFlow<Int>
    private val receiverTransientDisconnectInProgressState: MutableStateFlow<Boolean>

    suspend fun <T> withDeviceWrite(block: suspend () -> T): T {
        return withReceiverTransientDisconnectSettle {
            criticalOperationGuard.hold(CriticalOperation.DeviceWrite, block)
        }
    }

    suspend fun <T> holdingFirmwareRepair(block: suspend () -> T): T {
        return criticalOperationGuard.hold(CriticalOperation.FirmwareUpdate, block)
    }

    // Pauses polling while [block] runs; afterwards waits for the receiver to settle
    // before releasing the lock and, once no lock is left, restarting polling.
    private suspend fun <T> settleReceiverTransientDisconnect(block: suspend () -> T): T {
        // The count is raised before polling stops, so a monitoring update that arrives in between
        // sees a nonzero count and does not start polling again.
        receiverTransientDisconnectLocks.update { it + 1 }
        receiverTransientDisconnectInProgressState.value = true
        // Remote states are kept, so observers still see the last values during the write.
        stopPollingAndJoin(clearRemoteStates = false)
        try {
            return block()
        } finally {
            // The cleanup runs as NonCancellable so the lock is always released when the caller is
            // cancelled; otherwise the count would stay above zero and polling would never
            // restart.
            withContext(NonCancellable) {
                // The wait is capped, so a receiver that never reports being reconnected still
                // releases the lock after the maximum settle delay.
                withTimeoutOrNull(receiverTransientDisconnectMaxSettleDelay) {
                    receiverTransientDisconnectInProgress.first { !it }
                }
                delay(receiverTransientDisconnectPostReconnectDelay)
                // With two overlapping holders the count goes from 2 to 1, and in-progress stays
                // true. Going from 1 to 0 clears it and restarts polling. The count is never
                // allowed below zero.
                val remaining = receiverTransientDisconnectLocks.updateAndGet { (it - 1).coerceAtLeast(0) }
                receiverTransientDisconnectInProgressState.value = remaining > 0
                if (remaining == 0) restartPollingIfPossible()
            }
        }
    }

    // ---- subscriber observation + monitoring ----

    private fun observeSubscribers() {
        // This is true when any of the four flows has at least one collector. distinctUntilChanged
        // means monitoring toggles only when that changes.
        combine(
            receiverState.subscriptionCount,
            remoteStates.subscriptionCount,
            leftRemoteState.subscriptionCount,
            rightRemoteState.subscriptionCount,
        ) { counts ->
            counts.any { it > 0 }
        }
            .distinctUntilChanged()
            .onEach { hasSubscribers ->
                if (hasSubscribers) startMonitoring() else stopMonitoring()
            }
            .launchIn(scope)
    }

    private fun startMonitoring() {
        // Cancelling the old job first prevents two collectors from driving polling at the same
        // time.
        monitoringJob?.cancel()
        monitoringJob = selectedEssential
            .onEach { selectedReceiver ->
                scope.launch { usbConnections.startMonitoring(selectedReceiver) }
            }
            .flatMapLatest { selected ->
                selected?.startDeviceRecognition()?.map { selected to it } ?: flowOf(null to false)
            }
            .debounce(100.milliseconds)
            .distinctUntilChanged()
            .onEach { pair ->
                val (selected, connected) = pair
                // Only an existing state is updated; a null receiverState stays null.
                receiverState.update { one -> one?.copy(connected = connected) }
                if (!connected) {
                    radioStatus.invalidate()
                }

                val shouldPoll = selected != null &&
                    connected &&
                    receiverTransientDisconnectLocks.value == 0
                // Polling counts as already running only for the same receiver, so switching
                // receivers starts polling for the new one.
                val alreadyPolling = pollingJob?.isActive == true && pollingReceiver == selected
                when {
                    shouldPoll && !alreadyPolling -> startPolling(selected)
                    // Unlike the settle path, stopping here clears the remote states, because the
                    // receiver is gone or unselected.
                    !shouldPoll && pollingJob?.isActive == true -> stopPolling(clearRemoteStates = true)
                }
            }.launchIn(scope)

    }

}
