/*
 * Tracks the Essential receiver picked by the Phase selection service and publishes its receiver
 * state, both remote deck states and a transient-disconnect flag as read-only StateFlows. The
 * selected receiver is derived from the selection flow. LED write callbacks store colors in
 * per-receiver overlays and republish, so a new color shows before the next read. Callers can run
 * work between polling passes, or with auto selection paused while a receiver disconnect settles.
 * A firmware flash adds a responsiveness check first and runs under the critical-operation guard.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.app_exit.CriticalOperation
import com.veltanix.manager.features.app_exit.CriticalOperationGuard
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.phase_selection.UsbRuntime
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class EssentialUsbService(
    private val scope: CoroutineScope,
    private val phaseSelectionService: PhaseSelectionService,
    private val criticalOperationGuard: CriticalOperationGuard,
    usbRuntime: UsbRuntime,
) {
    private var monitoringJob: Job? = null
    private var pollingJob: Job? = null
    private var pollingReceiver: EssentialReceiver? = null
    /**
     * Read once from the current selection, so the initial value of selectedEssential and the seed
     * of receiverState come from the same entry before the mapped flow emits.
     */
    private val initialSelectedEssentialEntry: PhaseSelectionService.Entry? =
        phaseSelectionService.selectedEntry.value.toEssentialEntryOrNull()
    /**
     * Eager sharing keeps .value current even with no collectors, which the LED callbacks rely on
     * when they compare a receiver against the selection.
     */
    private val selectedEssential: StateFlow<EssentialReceiver?> = phaseSelectionService.selectedEntry
        .map { it.toEssentialReceiverOrNull() }
        .stateIn(
            scope,
            SharingStarted.Eagerly,
            initialSelectedEssentialEntry.toEssentialReceiverOrNull(),
        )
    internal val receiverState = MutableStateFlow<EssentialReceiverState?>(
        initialSelectedEssentialEntry.fallbackReceiverState(),
    )
    private val remoteStates = MutableStateFlow(EssentialRemoteStates())
    private val leftRemoteState = MutableStateFlow<EssentialRemoteState?>(null)
    private val rightRemoteState = MutableStateFlow<EssentialRemoteState?>(null)
    /**
     * Recovery is held off while the receiver is in DFU or auto selection is paused. A confirmed
     * stale connection is handed to usbRuntime.recoverStaleConnection.
     */
    internal val staleConnectionRecovery = EssentialStaleConnectionRecovery(
        isBlocked = { receiverState.value?.isInDfu == true || phaseSelectionService.isAutoSelectionPaused.value },
        onConfirmedStale = usbRuntime::recoverStaleConnection,
    )
    private val radioStatus = RadioStatusReads<EssentialReceiver>()
    internal val pollingTurns = PollingTurns()
    private val receiverTransientDisconnectLocks = MutableStateFlow(0)
    private val receiverTransientDisconnectInProgressState = MutableStateFlow(false)
    private val missingRemoteSinceByDeck: MutableMap<DeckId, TimeMark> = LinkedHashMap()
    private val probeLogLock = Any()
    private val probeFailureLogs: MutableMap<String, ProbeFailureLog> = LinkedHashMap()
    private val probeFailedSteps: MutableSet<String> = LinkedHashSet()
    private var cachedRemoteSettingsReceiver: EssentialReceiver? = null
    private var cachedRemoteSettings: Pair<RemoteSettings, RemoteSettings>? = null
    private var nextRemoteSettingsRefreshAtMs: Long = 0L
    private val remoteLedOverlay = EssentialLedColorOverlay<EssentialReceiver, DeckId, List<Color>>()
    private val usbLedOverlay = EssentialLedColorOverlay<EssentialReceiver, Unit, Color>()
    /**
     * Held around reading readRemoteStates and publishing from it, so each publish sees the left
     * and right values together.
     */
    internal val remoteStatesPublishLock = Any()
    internal var readRemoteStates = EssentialRemoteStates()

    /**
     * Volatile, so a write from one thread is seen by reads on another without extra locking.
     */
    @Volatile
    private var readUsbLedColor: Pair<EssentialReceiver, Color>? = null

    /**
     * The init block follows every property declaration, so all fields are already set when
     * observeSubscribers runs.
     */
    init {
        observeSubscribers()
    }

    companion object {
        /**
         * Constants are shared by all instances; POLLING_INTERVAL and POLLING_PASS_TIMEOUT are
         * internal, the rest private.
         */
        internal val POLLING_INTERVAL: Duration = 500.milliseconds
        internal val POLLING_PASS_TIMEOUT: Duration = 5.seconds
        private val RECEIVER_STATE_REFRESH_TIMEOUT: Duration = 5.seconds
        private val MCU_STATUS_RETRY_INTERVAL: Duration = 500.milliseconds
        private val MISSING_REMOTE_GRACE_PERIOD: Duration = 2000.milliseconds
    }

    fun receiverState(): StateFlow<EssentialReceiverState?> = receiverState.asStateFlow()

    fun remoteStates(): StateFlow<EssentialRemoteStates> = remoteStates.asStateFlow()

    fun remoteLeftState(): StateFlow<EssentialRemoteState?> = leftRemoteState.asStateFlow()

    fun remoteRightState(): StateFlow<EssentialRemoteState?> = rightRemoteState.asStateFlow()

    fun receiverTransientDisconnectInProgress(): StateFlow<Boolean> =
        receiverTransientDisconnectInProgressState.asStateFlow()

    /**
     * Updates the name of the currently connected receiver (e.g. after a Rename)
     * when its serial number matches [serialNumber].
     */
    fun updateReceiverName(serialNumber: String, name: String) {
        // The name changes only when a state exists and its serial number matches. For example,
        // renaming serial "B" while serial "A" is connected leaves the state as it is, and a null
        // state stays null.
        receiverState.update { current ->
            if (current == null || current.serialNumber != serialNumber) current
            else current.copy(name = name)
        }
    }

    /**
     * Listener called when remote LED color is changed via set command.
     * Updates the corresponding remote deck state immediately.
     */
    fun onRemoteLedColors(
        receiver: EssentialReceiver,
        deckId: DeckId,
        colors: List<com.veltanix.sdk.product.essential.parsers.Color>,
        stage: EssentialLedWriteStage,
    ) {
        val isSelected = receiver == selectedEssential.value
        // A REQUESTED write for a receiver that is not selected is dropped. Writes at other stages
        // still reach the overlay, so it stays in step for that receiver.
        if (!isSelected && stage == EssentialLedWriteStage.REQUESTED) return

        remoteLedOverlay.update(
            receiver = receiver,
            key = deckId,
            value = colors.map { it.toComposeColor() },
            stage = stage,
        )
        // Only the selected receiver's decks are republished; for any other receiver the overlay
        // is updated and nothing is emitted.
        if (!isSelected) return

        // The last read left and right values are published again, so the new overlay colors
        // appear at once without waiting for a polling pass.
        synchronized(remoteStatesPublishLock) {
            publishRemoteStates(left = readRemoteStates.left, right = readRemoteStates.right)
        }
    }

    /**
     * Listener called when USB LED color is changed via set command.
     * Updates the receiver state immediately.
     */
    fun onUsbLedColor(
        receiver: EssentialReceiver,
        color: com.veltanix.sdk.product.essential.parsers.Color,
        stage: EssentialLedWriteStage,
    ) {
        // Same rule as for remote LEDs: a REQUESTED color is ignored unless it targets the
        // selected receiver.
        if (receiver != selectedEssential.value && stage == EssentialLedWriteStage.REQUESTED) return

        usbLedOverlay.update(
            receiver = receiver,
            key = Unit,
            value = color.toComposeColor(),
            stage = stage,
        )
        // A null receiver state stays null; otherwise the overlay color is applied to a copy.
        receiverState.update { current ->
            current?.withUsbLedOverlay()
        }
    }

    /**
     * Runs [block] in a turn between receiver polling passes.
     */
    suspend fun <T> betweenPollingPasses(turnTimeout: Duration, block: suspend () -> T): T =
        pollingTurns.request(turnTimeout, block)

    /**
     * Runs [block] with automatic Phase selection paused, settling any transient receiver disconnect.
     */
    suspend fun <T> withReceiverTransientDisconnectSettle(block: suspend () -> T): T =
        phaseSelectionService.withAutoSelectionPaused {
            // The settle runs inside the paused section, so automatic selection cannot switch
            // receivers while the disconnect settles.
            settleReceiverTransientDisconnect(block)
        }

    /**
     * Runs a flash block that returns its own Result and passes that Result back, wrapping it in a
     * disconnect settle and the critical-operation guard.
     */
    suspend fun <T> withFirmwareFlash(block: suspend () -> Result<T>): Result<T> {
        // Fail fast when the receiver does not respond before starting a flash.
        silentReceiverFailureOrNull()?.let { error ->
            return Result.failure(error)
        }

        // Selection is paused on the outside and the guard on the inside, so the guard is held
        // only while the block runs. An early failure returns before either is taken.
        return withReceiverTransientDisconnectSettle {
            criticalOperationGuard.hold(CriticalOperation.firmwareUpdate, block)
        }
    }
}
