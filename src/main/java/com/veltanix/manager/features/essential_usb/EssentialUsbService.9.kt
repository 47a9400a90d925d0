/*
 * Tracks the Essential receiver chosen in the phase selection service and publishes its left and
 * right remote states, passing each through an LED color overlay for that receiver. The states as
 * read are kept apart from the published ones, so the overlay is applied again on every publish.
 * All three state flows are updated together under one lock. Polling is tied to the selected
 * receiver: it restarts only when that receiver has a mounted device, and stopping can also clear
 * the published states, the missing-remote times and the polling caches.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class EssentialUsbService(
    private val phaseSelectionService: PhaseSelectionService,
    private val scope: CoroutineScope,
    scanConfig: ScanConfig = ScanConfig(),
    private val pollIntervalMillis: Long,
    private val remoteReadyTimeoutMillis: Long,
    private val remoteLedColorHoldMillis: Long,
) {
    /**
     * Every selection change becomes a receiver, or null when the entry is not a PhaseEssential
     * backed by an EssentialReceiver. Eager sharing starts collecting at construction, so value is
     * current even with no subscribers.
     */
    private val selectedEssential: StateFlow<EssentialReceiver?> = phaseSelectionService.selectedEntry
        .map { entry -> entry.toEssentialReceiverOrNull() }
        .stateIn(scope, SharingStarted.Eagerly, null)
    private val remoteStatesPublishLock = Any()
    /**
     * Holds the last states without the overlay. Both publishing and settling write it, always
     * while holding remoteStatesPublishLock.
     */
    private var readRemoteStates = EssentialRemoteStates(null, null)
    private val remoteStates: MutableStateFlow<EssentialRemoteStates>
    private val leftRemoteState: MutableStateFlow<EssentialRemoteState?>
    private val rightRemoteState: MutableStateFlow<EssentialRemoteState?>
    /**
     * Per-deck marks of when a remote went missing. They are cleared only when polling stops with
     * clearRemoteStates set.
     */
    private val missingRemoteSinceByDeck: MutableMap<DeckId, TimeMark>
    private val remoteLedOverlay: EssentialLedColorOverlay<EssentialReceiver, DeckId, List<Color>>
    private val phaseUsbDeviceScanner = PhaseUsbDeviceScanner(scanConfig)
    private var monitoringJob: Job? = null
    private var pollingJob: Job? = null
    private var pollingReceiver: EssentialReceiver? = null

    private fun publishRemoteStates(left: EssentialRemoteState?, right: EssentialRemoteState?) {
        synchronized(remoteStatesPublishLock) {
            readRemoteStates = EssentialRemoteStates(left, right)
            val selectedReceiver = selectedEssential.value
            // The overlay is looked up for whichever receiver is selected at the moment of
            // publishing.
            val nextLeft = left?.withLedOverlay(selectedReceiver)
            val nextRight = right?.withLedOverlay(selectedReceiver)
            val nextStates = EssentialRemoteStates(left = nextLeft, right = nextRight)

            // All three flows are set inside the lock, so two concurrent publishers cannot mix one
            // call's left state with another call's right state.
            remoteStates.value = nextStates
            leftRemoteState.value = nextLeft
            rightRemoteState.value = nextRight
        }
    }

    private fun EssentialRemoteState.withLedOverlay(
        receiver: EssentialReceiver?,
    ): EssentialRemoteState {
        // If the overlay has no colors for this receiver and deck, the state is returned
        // unchanged.
        val colors = remoteLedOverlay.colors(receiver, deck) ?: return this
        return copy(ledColors = colors)
    }

    /**
     * Replaces the LED colors with the colors read for this deck, converted to Compose colors. If
     * the settings have no entry for the deck, the current colors are kept.
     */
    private fun EssentialRemoteState.withReadLedColors(
        settings: Pair<RemoteSettings, RemoteSettings>,
    ): EssentialRemoteState =
        copy(ledColors = settings.settingsFor(deck)?.colors?.map { it.toComposeColor() } ?: ledColors)

    // Completes the pending LED read and, for the selected receiver, stores the read colors
    // in the last read remote states.
    private fun EssentialReceiver.settleRemoteLedColors(
        settings: Pair<RemoteSettings, RemoteSettings>,
        readStart: Long,
    ) {
        synchronized(remoteStatesPublishLock) {
            remoteLedOverlay.readCompleted(this, readStart)
            // This is an identity check. A receiver that is no longer selected only completes its
            // overlay read and leaves the read states untouched.
            if (this === selectedEssential.value) {
                readRemoteStates = EssentialRemoteStates(
                    left = readRemoteStates.left?.withReadLedColors(settings),
                    right = readRemoteStates.right?.withReadLedColors(settings),
                )
            }
        }
    }

    private fun stopPolling(
        clearRemoteStates: Boolean,
    ) {
        pollingJob?.cancel()
        pollingReceiver = null
        if (clearRemoteStates) {
            publishRemoteStates(left = null, right = null)
            missingRemoteSinceByDeck.clear()
            clearPollingCaches()
        }
    }

    private suspend fun stopPollingAndJoin(
        clearRemoteStates: Boolean,
    ) {
        // The job is captured before stopPolling cancels it. The caller then resumes only after
        // that job has fully completed.
        val job = pollingJob
        stopPolling(clearRemoteStates = clearRemoteStates)
        job?.cancelAndJoin()
    }

    // If the selected receiver is USB-mounted, restart polling and ask for its current state immediately.
    private fun restartPollingIfPossible() {
        val receiver = selectedEssential.value ?: return

        if (receiver.mountedDevice().value != null) {
            startPolling(receiver = receiver, refreshReceiverStateNow = true)
        }
    }

    private fun stopMonitoring() {
        monitoringJob?.cancel()
        // Stopping monitoring keeps the published remote states and the missing-remote times.
        stopPolling(clearRemoteStates = false)
    }

    private fun PhaseSelectionService.Entry?.toEssentialEntryOrNull(): PhaseSelectionService.Entry? =
        this?.takeIf { entry ->
            entry.productType == PhaseEssential &&
                entry.underlyingProduct is EssentialReceiver
        }

    private fun PhaseSelectionService.Entry?.toEssentialReceiverOrNull(): EssentialReceiver? =
        this.toEssentialEntryOrNull()?.underlyingProduct as? EssentialReceiver

    companion object
}
