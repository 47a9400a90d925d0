/*
 * Tracks the Essential receiver picked by the Phase selection service and publishes its receiver
 * state, both remote deck states and a transient-disconnect flag as read-only StateFlows. The
 * selected receiver is derived from the selection flow. LED write callbacks store colors in
 * per-receiver overlays and republish, so a new color shows before the next read. Callers can run
 * work between polling passes, or with auto selection paused while a receiver disconnect settles.
 * A firmware flash adds a responsiveness check first and runs under the critical-operation guard.
 */
@file:OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)

package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.RadioLink
import com.veltanix.manager.features.app_exit.CriticalOperation
import com.veltanix.manager.features.app_exit.CriticalOperationGuard
import com.veltanix.manager.features.essential_actions.getBatteryInfo
import com.veltanix.manager.features.essential_actions.getConnectedRemoteInfo
import com.veltanix.manager.features.essential_actions.getEssentialDeviceName
import com.veltanix.manager.features.essential_actions.getGeneralStatus
import com.veltanix.manager.features.essential_actions.getNrfGeneralStatus
import com.veltanix.manager.features.essential_actions.getPairedRemoteInfo
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationOffset
import com.veltanix.manager.features.essential_actions.getRemoteRadioData
import com.veltanix.manager.features.essential_actions.getRemoteSettings
import com.veltanix.manager.features.essential_actions.getUsbInfo
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.phase_selection.UsbRuntime
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.BatteryInfo
import com.veltanix.sdk.product.essential.parsers.BatteryState
import com.veltanix.sdk.product.essential.parsers.GeneralStatus
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor
import com.veltanix.sdk.product.essential.parsers.RemoteRadioData
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Service des receivers Essential USB.
 *
 * Maintient l'état du receiver dans [receiverState].
 */
class EssentialUsbService(
    private val scope: CoroutineScope,
    private val phaseSelectionService: PhaseSelectionService,
    private val criticalOperationGuard: CriticalOperationGuard,
    usbRuntime: UsbRuntime,
) {
    private var monitoringJob: Job? = null
    /**
     * Holds the single polling loop; startPolling cancels it before launching a new one.
     */
    private var pollingJob: Job? = null
    private var pollingReceiver: EssentialReceiver? = null
    /**
     * Read once from the current selection, so the initial value of selectedEssential and the seed
     * of receiverState come from the same entry before the mapped flow emits.
     */
    private val initialSelectedEssentialEntry: PhaseSelectionService.Entry? =
        phaseSelectionService.selectedEntry.value.toEssentialEntryOrNull()
    /**
     * Every selection change becomes a receiver, or null when the entry is not a PhaseEssential
     * backed by an EssentialReceiver. Eager sharing starts collecting at construction, so value is
     * current even with no subscribers.
     *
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
    /**
     * Starts from the currently selected entry, with hasUsbReadError false because no USB read has
     * been tried yet; null when that entry gives no receiver or no serial.
     * Its previous value supplies the fallback NRF version when the current read yields none.
     */
    internal val receiverState = MutableStateFlow<EssentialReceiverState?>(
        fallbackReceiverState(initialSelectedEssentialEntry),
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
    /**
     * Tracks radio status reads: readStarted gives the epoch taken before a read, and onShown is
     * told once a running status from that read has been published for a receiver.
     */
    private val radioStatus = RadioStatusReads<EssentialReceiver>()
    internal val pollingTurns = PollingTurns()
    /**
     * Counts the settle sections that are open at once; monitoring starts polling only while this
     * is zero.
     */
    private val receiverTransientDisconnectLocks = MutableStateFlow(0)
    private val receiverTransientDisconnectInProgressState = MutableStateFlow(false)
    /**
     * Records when each deck's remote first went missing. shouldKeepMissingRemote fills it, and an
     * entry is cleared once that deck's remote is present again or has moved to another deck.
     */
    private val missingRemoteSinceByDeck: MutableMap<DeckId, TimeMark> = LinkedHashMap()
    /**
     * Guards both probeFailureLogs and probeFailedSteps so that the check and the update happen as
     * one step; the Logger calls happen outside the lock.
     */
    private val probeLogLock = Any()
    /**
     * Suivi des échecs courants des steps de probe USB, pour ne pas répéter le même log à
     * chaque échec ; au recovery on logge une trace.
     */
    private val probeFailureLogs: MutableMap<String, ProbeFailureLog> = LinkedHashMap()
    /**
     * Steps whose last outcome was a failure; logProbeRecovery uses it to log a recovery only once
     * after a failure.
     */
    private val probeFailedSteps: MutableSet<String> = LinkedHashSet()
    /**
     * The receiver the cached settings came from. It is compared by identity (===), so a different
     * receiver object always forces a fresh read.
     */
    private var cachedRemoteSettingsReceiver: EssentialReceiver? = null
    private var cachedRemoteSettings: Pair<RemoteSettings, RemoteSettings>? = null
    /**
     * Epoch milliseconds after which the cache is stale. Starting at zero means the first call
     * always reads.
     */
    private var nextRemoteSettingsRefreshAtMs: Long = 0L
    /**
     * readStarted is called on this overlay before every settings read, and its returned marker
     * goes to settleRemoteLedColors when that read succeeds.
     */
    private val remoteLedOverlay = EssentialLedColorOverlay<EssentialReceiver, DeckId, List<Color>>()
    /**
     * readStarted and readCompleted bracket each USB info read, and colors gives a colour that
     * takes priority for a receiver.
     */
    private val usbLedOverlay = EssentialLedColorOverlay<EssentialReceiver, Unit, Color>()
    /**
     * Held around reading readRemoteStates and publishing from it, so each publish sees the left
     * and right values together. Guards reads and publications of [readRemoteStates].
     */
    internal val remoteStatesPublishLock = Any()
    /**
     * Holds the last states without the overlay. Both publishing and settling write it, always
     * while holding remoteStatesPublishLock.
     */
    internal var readRemoteStates = EssentialRemoteStates()

    /**
     * Pairs the colour with the receiver it came from. Volatile makes a write from one thread
     * visible to withUsbLedOverlay on another.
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
        private val MCU_STATUS_RETRY_INTERVAL: Duration = 1.seconds
        /**
         * Grace period for the missing-remote bridging that shouldKeepMissingRemote enforces.
         */
        private val MISSING_REMOTE_GRACE_PERIOD: Duration = 6.seconds
        // Minimum gap before the same failure of a step is logged again.
        private const val PROBE_FAILURE_RECALL_INTERVAL_MS = 30_000L
        /**
         * Timeout shared by the STM and NRF general status reads.
         */
        private const val STATUS_READ_TIMEOUT = 1000L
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
            zone = deckId,
            colors = colors.map { it.toComposeColor() },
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
            zone = Unit,
            colors = color.toComposeColor(),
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
    suspend fun <T> betweenPollingPasses(turnTimeout: Duration, block: suspend () -> T): T? =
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
            criticalOperationGuard.hold(CriticalOperation.FirmwareUpdate, block)
        }
    }

    /*
     * Tracks the selected Essential receiver over USB, and does so only while something collects its
     * state flows. observeSubscribers watches the subscription counts of those flows and starts or
     * stops monitoring. Monitoring follows the selected receiver's recognition flow, writes the
     * connected flag into receiverState, and starts or stops polling. Device writes run inside a
     * critical-operation hold and a transient-disconnect settle. The settle pauses polling through a
     * shared lock count and resumes it only when the last holder finishes.
     */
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
                    selectedEssential.flatMapLatest { it?.mountedDevice() ?: flowOf(null) }.first { it != null }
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
                scope.launch {
                    selectedReceiver?.let { StartMonitoringInit(this@EssentialUsbService, it).run() } ?: initStatesFor(null)
                }
            }
            .flatMapLatest { selected ->
                selected?.startDeviceRecognition()?.map { selected to it } ?: flowOf(null to false)
            }
            .debounce(100.milliseconds)
            .distinctUntilChanged()
            .onEach { (selected, connected) ->
                // Only an existing state is updated; a null receiverState stays null.
                receiverState.update { current -> current?.copy(isConnected = connected) }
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

    /*
     * Keeps a receiver state flow and the left and right remote states current for one receiver.
     * startPolling runs a single background loop that reads and publishes remote states on each pass
     * and rereads the receiver state at most every 10 seconds. initStatesFor switches receivers: it
     * drops LED requests for other receivers, publishes a fallback state, then makes time-bounded
     * reads. Remote states carry over only when the serial number is unchanged. readRemoteStates is
     * shared between the loop and initStatesFor under remoteStatesPublishLock.
     */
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
        pollingJob = scope.launch(Dispatchers.IO) {
            PollingLoop(refreshReceiverStateNow, receiver, this@EssentialUsbService, silence).run()
        }
    }

    internal suspend fun refreshReceiverStateForPollingIfNeeded(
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
        if (!silence.isReceiverUnreachable && currentReadSucceeded && now < nextRefreshAtMs) {
            // Not due yet: keep the current read and mark the receiver as connected.
            receiverState.update { it?.copy(isConnected = true) }
            return nextRefreshAtMs
        }

        runCatching { readReceiverState(receiver, radioStatus.isDue(receiver, current.radioVersionOf(receiver))) }
            .onSuccess { read ->
                if (read != null && !silence.holdsReceiverRead(!read.state.hasUsbReadError, System.currentTimeMillis())) {
                    receiverState.update { existing ->
                        // The connection flag comes from the current snapshot, not from the read.
                        read.state.copy(
                            isConnected = existing?.isConnected ?: true,
                        ).withUsbLedOverlay()
                    }
                    read.shownOn(radioStatus)
                }
            }
            .onFailure { logProbeFailure("Essential receiver state refresh", it) }

        // The next deadline is 10 seconds from the start of this call, whether the read succeeded,
        // failed or was held. A failure is therefore retried at the normal pace.
        return now + 10_000L
    }

    internal suspend fun initStatesFor(receiver: EssentialReceiver?) {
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
            fetchRemoteStates(receiver, primeLeft, primeRight) { false }
        } ?: (primeLeft to primeRight)
        publishRemoteStates(newLeft, newRight)

        // A null receiver still goes through the reads and publishing above before polling stops
        // and the remote states are cleared.
        if (receiver == null) stopPolling(clearRemoteStates = true)
    }

    /*
     * Builds an EssentialReceiverState for one USB receiver from its info, its MCU status probes, its
     * name and its USB LED colour. readReceiverState drives the reads in a fixed order and calls
     * readMcuStatus first, which probes the STM and optionally the NRF. Each probe logs either a
     * recovery or a failure, and a failed probe leaves a null field rather than ending the read. The
     * LED colour is recorded in readUsbLedColor, and withUsbLedOverlay then layers the overlay colour
     * over it.
     */
    /**
     * Returns null only for a null receiver. Passing false for readsRadio skips the NRF status
     * probe.
     */
    private suspend fun readReceiverState(receiver: EssentialReceiver?, readsRadio: Boolean = true): ReceiverRead? {
        if (receiver == null) {
            return null
        }

        val infos = receiver.infos()
        // Taken before any probe and returned in ReceiverRead with the state.
        val radioStatusGeneration = radioStatus.readStarted()
        val mcuStatus = readMcuStatus(receiver, readsRadio)
        val stm = mcuStatus.stm

        val nameRead = receiver.getEssentialDeviceName()
        if (nameRead.isSuccess) logProbeRecovery("Essential name read")
        nameRead.exceptionOrNull()?.let { logProbeFailure("Essential name read", it) }
        val deviceName = nameRead.getOrNull()

        val usbLedColorGeneration = usbLedOverlay.readStarted()
        val info = receiver.getUsbInfo()
        if (info.isSuccess) {
            // Completed only on success, so a failed info read never marks this generation
            // complete.
            usbLedOverlay.readCompleted(receiver, usbLedColorGeneration)
            logProbeRecovery("Essential USB info read")
        }
        info.exceptionOrNull()?.let { logProbeFailure("Essential USB info read", it) }
        val usbInfo = info.getOrNull()
        val readColor = usbInfo?.ledColor.toComposeColor()
        // Written even when the info read failed, using whatever toComposeColor gives for a null
        // colour.
        readUsbLedColor = receiver to readColor
        // Falls back in order, for example: if the info serial is invalid and stm is null, the raw
        // info serial is used.
        val serialNumber = asValidEssentialMwmSerial(infos.serialNumber)
            ?: asValidEssentialMwmSerial(stm?.mwmSerial)
            ?: infos.serialNumber
        val name = deviceName ?: infos.name ?: PhaseEssential.displayName
        val state = EssentialReceiverState(
            serialNumber = serialNumber,
            name = name,
            version = versionFrom(receiver, stm),
            isVersionFromUsbDescriptor = stm?.softVersion.knownDescription() == null,
            isConnected = receiver.mountedDevice().value != null,
            isInDfu = mcuStatus.isInBootloader,
            isNrfInBootloader = mcuStatus.isNrfInBootloader,
            nrfVersion = mcuStatus.nrfVersionOr(receiverState.value.radioVersionOf(receiver)),
            backLedColor = readColor,
            hasUsbReadError = mcuStatus.isUnreachable,
            executor = receiver
        ).withUsbLedOverlay()
        return ReceiverRead(
            state,
            radioStatusGeneration,
            mcuStatus.nrfApplicationVersion,
        )
    }

    // Prefers the overlay colour, then the colour last read from this same receiver, then the state's own colour.
    private fun EssentialReceiverState.withUsbLedOverlay(): EssentialReceiverState {
        // Used only when stored for this exact receiver instance, compared by identity.
        val readColor = readUsbLedColor
            ?.takeIf { (readReceiver, _) -> readReceiver === executor }
            ?.second
        return copy(backLedColor = usbLedOverlay.colors(executor, Unit) ?: readColor ?: backLedColor)
    }

    private suspend fun readMcuStatus(receiver: EssentialReceiver, readsRadio: Boolean): EssentialReceiverMcuStatus {
        val dfu = receiver.isDfu
        // A receiver in DFU gets no STM probe, so stm stays null.
        val stm = if (dfu) null else {
            val status = receiver.getGeneralStatus(STATUS_READ_TIMEOUT, 0)
            if (status.isSuccess) logProbeRecovery("Essential STM status probe")
            status.exceptionOrNull()?.let { logProbeFailure("Essential STM status probe", it) }
            status.getOrNull()
        }
        val mcuStatus = EssentialReceiverMcuStatus(
            descriptorIsDfu = dfu,
            hasBootloaderVersionFlag = receiver.infos().version.hasBootloaderVersionFlag(),
            stm = stm,
            nrf = null,
        )
        // Skipped when the caller opts out or canReadNrf is false. nrf then stays null.
        if (!readsRadio || !mcuStatus.canReadNrf) {
            return mcuStatus
        }

        Logger.info("Essential radio status read")
        val nrfStatus = receiver.getNrfGeneralStatus(STATUS_READ_TIMEOUT, 0)
        if (nrfStatus.isSuccess) logProbeRecovery("Essential NRF status probe")
        nrfStatus.exceptionOrNull()?.let { logProbeFailure("Essential NRF status probe", it) }

        return mcuStatus.copy(nrf = nrfStatus.getOrNull())
    }

    /**
     * Attend que le périphérique MWM rapporte un bootstrap "application running".
     * @param timeout - Le time out max du bloc
     * @returns La donnée de status si status running ; si timeout dépassé, retourne le dernier status
     */
    suspend fun awaitRunningMcuStatus(
        receiver: EssentialReceiver,
        timeout: Duration,
    ): EssentialReceiverMcuStatus {
        // Uses a monotonic clock so that wall-clock changes cannot stretch or cut the wait. At
        // least one read always happens, then one every second until running is confirmed or the
        // deadline passes; a 3 s timeout gives about four reads.
        val deadline = TimeSource.Monotonic.markNow() + timeout
        // Holds the epoch taken before the read that produced the returned status, not before the
        // first attempt, so onShown gets the epoch of the status it actually shows.
        var radioStatusGeneration = radioStatus.readStarted()
        var status = readMcuStatus(receiver, readsRadio = true)

        while (!status.isConfirmedRunning && deadline.hasNotPassedNow()) {
            delay(MCU_STATUS_RETRY_INTERVAL)
            radioStatusGeneration = radioStatus.readStarted()
            status = readMcuStatus(receiver, readsRadio = true)
        }

        val mcu = status.stm
        // The published state changes only when the MCU status exists and its appKind equals 2;
        // otherwise the status is returned without touching receiverState.
        if (mcu != null && mcu.appKind == 2) {
            // No-op if the user selected a different receiver while we polled; guarded by executor
            // identity.
            val version = versionFrom(receiver, mcu)
            // updateAndGet returns the state actually stored, so the check below tells whether
            // this receiver's state was updated or another receiver's state was kept.
            val updated =
                receiverState.updateAndGet {
                    it?.takeIf { state -> state.executor == receiver }
                        ?.withRunningStatus(status, mcu, version) ?: it
                }
            if (updated?.executor == receiver) {
                radioStatus.onShown(receiver, radioStatusGeneration, status.nrfApplicationVersion)
            }
        }

        return status
    }

    /**
     * Prefers the known description of the MCU soft version and falls back to the short version
     * from the USB device infos.
     */
    private fun versionFrom(
        receiver: EssentialReceiver,
        mcu: GeneralStatus?,
    ): String? =
        mcu?.softVersion.knownDescription()
            ?: versionFromDeviceShort(receiver.infos().version)

    /**
     * Logge l'échec d'un step de probe s'il n'a pas encore été loggé, si la
     * signature de l'erreur a changé, ou si le dernier log date d'au moins
     * 30 s. Sinon on n'écrit rien.
     */
    private fun logProbeFailure(
        step: String,
        error: Throwable,
    ) {
        // Example: step "open" fails with "timeout" at 0 s and logs; the same failure at 10 s is
        // silent, at 30 s it logs again, and a different message logs at once.
        val now = System.currentTimeMillis()
        val signature = error.message ?: error.javaClass.name
        val shouldLog =
            synchronized(probeLogLock) {
                probeFailedSteps.add(step)
                val previous = probeFailureLogs[step]
                val hasChanged =
                    previous == null ||
                        previous.signature != signature ||
                        now - previous.loggedAtMs >= PROBE_FAILURE_RECALL_INTERVAL_MS
                if (hasChanged) probeFailureLogs[step] = ProbeFailureLog(signature, now)
                hasChanged
            }
        // Writes at most one warning per call; when shouldLog is false the failure is still
        // recorded in probeFailedSteps.
        if (shouldLog) Logger.warn("$step failed: $signature")
    }

    /**
     * Appelé sur succès d'un step. Purge son état, puis logge une trace
     * `recovered after previous failure` uniquement si le step était en
     * état d'échec.
     */
    private fun logProbeRecovery(step: String) {
        // The result comes from removing the step from probeFailedSteps. Clearing probeFailureLogs
        // as well makes the next failure of this step log at once.
        val wasFailing =
            synchronized(probeLogLock) {
                probeFailureLogs.remove(step)
                probeFailedSteps.remove(step)
            }
        if (wasFailing) Logger.info("$step recovered after previous failure")
    }

    /**
     * Publie l'état de repli de [receiver], sauf si [silence] retient la
     * lecture du receiver.
     */
    internal fun publishReceiverFailure(
        receiver: EssentialReceiver,
        silence: EssentialReceiverSilence,
    ) {
        // When silence holds the read, nothing is published and the last state stays as it is.
        if (!silence.holdsReceiverRead(false, System.currentTimeMillis())) {
            publishFallbackReceiverState(receiver)
        }
    }

    private fun publishFallbackReceiverState(
        receiver: EssentialReceiver?,
        hasUsbReadError: Boolean = true,
    ) {
        // The new state is built from the current one inside update, so its fields carry over only
        // when it belongs to this receiver.
        receiverState.update { fallbackReceiverState(receiver, it, hasUsbReadError) }
    }

    /**
     * Fallback state published for [receiver]. Every source (the last
     * published state, the selected entry, live infos) is only used when it
     * belongs to that same receiver.
     */
    private fun fallbackReceiverState(
        receiver: EssentialReceiver?,
        current: EssentialReceiverState?,
        hasUsbReadError: Boolean = true,
    ): EssentialReceiverState? {
        // No receiver means no state: a null receiverState clears the receiver.
        if (receiver == null) return null

        val stateFromReceiver = current?.takeIf { it.executor == receiver }
        val entryFromReceiver =
            phaseSelectionService.selectedEntry.value
                ?.takeIf { it.underlyingProduct == receiver }

        val infos = runCatching { receiver.infos() }.getOrNull()

        // Order: valid MWM serial from live infos, last state's serial, valid serial of the
        // selected entry, then the raw serials. With none, the whole state is null.
        val serial =
            asValidEssentialMwmSerial(infos?.serialNumber)
                ?: stateFromReceiver?.serialNumber
                ?: asValidEssentialMwmSerial(entryFromReceiver?.serialNumber)
                ?: infos?.serialNumber
                ?: entryFromReceiver?.serialNumber
                ?: return null

        val name =
            stateFromReceiver?.name
                ?: entryFromReceiver?.deviceName
                ?: infos?.name
                ?: PhaseEssential.displayName

        // A version already in this receiver's state wins over the short version read from the USB
        // descriptor.
        val version =
            stateFromReceiver?.version
                ?: infos?.version?.let(::versionFromDeviceShort)

        // True when the version cannot have come from an earlier state; otherwise the earlier flag
        // is kept.
        val isVersionFromUsbDescriptor =
            stateFromReceiver == null ||
                stateFromReceiver.version == null ||
                stateFromReceiver.isVersionFromUsbDescriptor

        val isDeviceMounted = receiver.mountedDevice().value != null

        // Live DFU read; if it fails, the last state of this same receiver is used.
        val isDfu = runCatching { receiver.isDfu }.getOrElse { stateFromReceiver?.isInDfu ?: false }
        // Taken only from the earlier state, never read here; when true it also forces isInDfu to
        // true.
        val isNrfInBootloader = stateFromReceiver?.isNrfInBootloader ?: false
        return EssentialReceiverState(
            serialNumber = serial,
            name = name,
            version = version,
            isVersionFromUsbDescriptor = isVersionFromUsbDescriptor,
            isConnected = isDeviceMounted,
            isInDfu = isDfu || isNrfInBootloader,
            isNrfInBootloader = isNrfInBootloader,
            nrfVersion = stateFromReceiver?.nrfVersion,
            executor = receiver,
            backLedColor = stateFromReceiver?.backLedColor ?: Color.Transparent,
            hasUsbReadError = hasUsbReadError,
        )
    }

    /**
     * Builds the state from the selected entry alone, with no earlier state to reuse.
     */
    @Suppress("DEPRECATION")
    private fun fallbackReceiverState(entry: PhaseSelectionService.Entry?): EssentialReceiverState? =
        fallbackReceiverState(
            receiver = entry?.toEssentialReceiverOrNull(),
            current = null,
            hasUsbReadError = false,
        )

    /*
     * Polls an Essential receiver once per tick and turns its raw reads into the left and right remote
     * states. fetchRemoteStates reads battery, cached settings and four presence bits, then lets the
     * caller drop the tick on a bad presence read. It then builds connected states for the two
     * physical slots, and paired-only states for decks that no connected remote claims. The previous
     * tick's states feed both builders and the missing-remote grace step, and the result is placed
     * back into physical slots.
     */
    /**
     * Query the four presence bits independently, then build the connected and paired lists
     * from the same snapshot.
     *
     * [holdsFailedPresenceRead] receives whether all four presence reads succeeded without a
     * misread; when it returns true this tick is skipped and null is returned.
     */
    internal suspend fun fetchRemoteStates(
        receiver: EssentialReceiver?,
        oldLeft: EssentialRemoteState?,
        oldRight: EssentialRemoteState?,
        holdsFailedPresenceRead: (Boolean) -> Boolean,
    ): Pair<EssentialRemoteState?, EssentialRemoteState?>? {
        // With no receiver both slots come back empty and the callback is never called, so this
        // case is never held back.
        if (receiver == null) return Pair(null, null)

        val batteryInfo = receiver.getBatteryInfo().getOrNull()
        val cachedSettings = receiver.getCachedRemoteSettings()

        val presenceResults = arrayOf(
            receiver.getConnectedRemoteInfo(DeckId.A),
            receiver.getConnectedRemoteInfo(DeckId.B),
            receiver.getPairedRemoteInfo(DeckId.A),
            receiver.getPairedRemoteInfo(DeckId.B),
        )
        // A read counts as good only if it succeeded and isMisread rejects its value; when the
        // caller answers true, the tick ends before any radio or offset reads are made.
        val allReadsOk = presenceResults.all { it.isSuccess && !it.getOrNull().isMisread() }
        if (holdsFailedPresenceRead(allReadsOk)) return null

        // Indices follow the array order above: 0 and 1 are the connected reads for A and B, and 2
        // and 3 are the paired reads. A failed read that the caller let through becomes null here.
        val presenceA = presenceResults[0].getOrNull()
        val presenceB = presenceResults[1].getOrNull()
        val pairedPresence = mapOf(
            DeckId.A to presenceResults[2].getOrNull(),
            DeckId.B to presenceResults[3].getOrNull(),
        )

        // The merged map always holds both keys, and a failed read maps its deck to null rather
        // than dropping the key.
        val radioByDeck = receiver.getRemoteRadioData(DeckId.A).getOrNull()
            .let { a -> mapOf(DeckId.A to a) } + (receiver.getRemoteRadioData(DeckId.B).getOrNull()
            .let { b -> mapOf(DeckId.B to b) })
        // Built the same way, so a failed offset read leaves that deck mapped to null.
        val runningOffsetByDeck = receiver.getRemoteCalibrationOffset(DeckId.A).getOrNull()?.offsetRunning
            .let { a -> mapOf(DeckId.A to a) } + (receiver.getRemoteCalibrationOffset(DeckId.B).getOrNull()?.offsetRunning
            .let { b -> mapOf(DeckId.B to b) })
        val oldStates = listOfNotNull(oldLeft, oldRight)

        // Previous state of the remote on the given deck, if any.
        fun oldStateFor(id: DeckId) = oldStates.firstOrNull { it.deck == id }

        // By default the left slot is tied to deck A and the right slot to deck B, with battery
        // data taken for that same deck.
        val physicalRemotes = listOf(
            ConnectedRemoteSlot(
                position = EssentialRemotePosition.LEFT,
                defaultDeckId = DeckId.A,
                remoteInfo = presenceA,
                batteryState = stateFor(batteryInfo, DeckId.A),
                batteryLevel = levelFor(batteryInfo, DeckId.A),
            ),
            ConnectedRemoteSlot(
                position = EssentialRemotePosition.RIGHT,
                defaultDeckId = DeckId.B,
                remoteInfo = presenceB,
                batteryState = stateFor(batteryInfo, DeckId.B),
                batteryLevel = levelFor(batteryInfo, DeckId.B),
            ),
        )
        // Resolve unpaired decks by physical side; otherwise the slot keeps its default deck.
        val unpairedByPosition = physicalRemotes.unpairedDeckIds(pairedPresence)
        val connectedCandidates = buildList {
            for (slot in physicalRemotes) {
                // A slot listed by unpairedDeckIds takes that deck instead of its default, and a
                // null from createConnectedRemoteState leaves the slot out.
                val deckId = unpairedByPosition[slot.position] ?: slot.defaultDeckId
                createConnectedRemoteState(
                    connectedRemoteSlot = slot,
                    unpairedDeckId = deckId,
                    remoteInfos = pairedPresence,
                    remoteSettings = cachedSettings,
                    oldState = { id -> oldStateFor(id) },
                )?.let(::add)
            }
        }

        // Decks already claimed by a connected candidate are skipped, so each deck yields at most
        // one state. For example, if only the left slot produced a connected remote on A, only B
        // is tried here.
        val pairedCandidates = listOf(DeckId.A, DeckId.B)
            .filter { deckId -> connectedCandidates.none { it.state.deck == deckId } }
            .mapNotNull { deckId ->
                createPairedRemoteState(
                    deckId = deckId,
                    pairedInfo = pairedPresence[deckId],
                    radioData = radioByDeck[deckId],
                    remoteSettings = settingsFor(cachedSettings, deckId),
                    isCalibratingRead = runningOffsetByDeck[deckId],
                    oldState = oldStateFor(deckId),
                )
            }

        // Grace is applied to the combined list with the old states before the states are placed
        // into physical slots.
        return placeIntoPhysicalSlots(withMissingRemoteGrace(connectedCandidates + pairedCandidates, oldStates))
    }

    /*
     * Builds EssentialRemoteState snapshots for Essential remotes seen through a USB receiver, either
     * a remote connected directly or one paired to a deck. Each builder merges fresh reads with the
     * previous state, so any field a read did not supply keeps its last known value. Remote settings
     * reads go through a per-receiver cache with a ten-second refresh window, and each successful read
     * is passed to settleRemoteLedColors together with the marker from the LED overlay. Both builders
     * wrap the state in a RemoteStateCandidate whose isInPhysicalSlot flag separates connected
     * remotes from paired ones.
     */
    // Reuses the last settings read from the same receiver until the refresh time passes;
    // when a read fails, the last settings of that receiver are returned instead.
    private suspend fun EssentialReceiver.getCachedRemoteSettings(): Pair<RemoteSettings, RemoteSettings>? {
        // now is taken before the read, so the window counts from the read's start. A read begun
        // at 1000 ms keeps the cache until 11000 ms, however long it took.
        val now = System.currentTimeMillis()
        if (
            cachedRemoteSettingsReceiver === this &&
            cachedRemoteSettings != null &&
            now < nextRemoteSettingsRefreshAtMs
        ) {
            return cachedRemoteSettings
        }

        val readStart = remoteLedOverlay.readStarted()
        val result = this.getRemoteSettings()
        result.onSuccess { settings ->
            cachedRemoteSettingsReceiver = this
            cachedRemoteSettings = settings
            nextRemoteSettingsRefreshAtMs = now + 10_000L
            settleRemoteLedColors(settings, readStart)
            logProbeRecovery("Essential remote settings read")
        }.onFailure { error ->
            logProbeFailure("Essential remote settings read", error)
        }

        return if (result.isSuccess) {
            result.getOrNull()
        } else if (cachedRemoteSettingsReceiver === this) {
            cachedRemoteSettings
        } else {
            null
        }
    }

    private fun createConnectedRemoteState(
        connectedRemoteSlot: ConnectedRemoteSlot,
        unpairedDeckId: DeckId,
        remoteInfos: Map<DeckId, RemoteInfoDescriptor?>,
        remoteSettings: Pair<RemoteSettings, RemoteSettings>?,
        oldState: (DeckId) -> EssentialRemoteState?,
    ): RemoteStateCandidate? {
        val remoteInfo = connectedRemoteSlot.remoteInfo
        // A remote with no serial number yields no candidate at all.
        val serialNumber = remoteInfo.serialNumber() ?: return null
        val pairedDeckId = remoteInfos.deckIdForSerial(serialNumber)
        // If the serial matches a deck in remoteInfos, that deck is used and the remote counts as
        // paired. Otherwise it is placed under the caller's unpairedDeckId.
        val deckId = pairedDeckId ?: unpairedDeckId
        val pairedInfo = remoteInfos[deckId]
        val previous = oldState(deckId)
        // The battery state from the remote info wins unless it is UNKNOWN, in which case the
        // slot's own state is used.
        val detailedBatteryState = remoteInfo?.battery?.state
            ?.takeIf { it != BatteryState.UNKNOWN }
            ?: connectedRemoteSlot.batteryState
        val inBootloader = connectedRemoteSlot.remoteInfo.isInBootloader()
        val batteryLevelPercent = validBatteryLevel(connectedRemoteSlot.remoteInfo)
            ?: connectedRemoteSlot.batteryLevel
        // The version comes from this read first, then the previous state, then the paired record.
        val version = remoteInfo?.nrfSoftVersion.knownDescription()
            ?: previous?.version
            ?: pairedInfo?.nrfSoftVersion.knownDescription()
        val position = connectedRemoteSlot.position
        return RemoteStateCandidate(
            state = EssentialRemoteState(
                serialNumber = serialNumber,
                version = version,
                deck = deckId,
                position = position,
                batteryLevel = batteryLevelPercent ?: previous?.batteryLevel,
                isCharging = when (detailedBatteryState) {
                    // CHARGING gives true, and CHARGED or IN_USE give false. Any other value,
                    // including UNKNOWN from both sources, keeps the previous flag, which defaults
                    // to false.
                    BatteryState.CHARGING -> true
                    BatteryState.CHARGED,
                    BatteryState.IN_USE,
                        -> false
                    else -> previous?.isCharging ?: false
                },
                isDocked = true,
                isCalibrating = false,
                isDetectedByReceiver = true,
                isPaired = pairedDeckId != null,
                qos = remoteInfo?.perf ?: previous?.qos ?: 0,
                ledColors = settingsFor(remoteSettings, deckId)
                    ?.colors
                    ?.map { it.toComposeColor() }
                    ?: previous?.ledColors
                    ?: emptyList(),
                isInBootloader = inBootloader,
            ),
            isInPhysicalSlot = true,
        )
    }

    private fun createPairedRemoteState(
        deckId: DeckId,
        pairedInfo: RemoteInfoDescriptor?,
        radioData: RemoteRadioData?,
        remoteSettings: RemoteSettings?,
        isCalibratingRead: Boolean?,
        oldState: EssentialRemoteState?,
    ): RemoteStateCandidate? {
        val serialNumber = pairedInfo.serialNumber() ?: return null
        val batteryLevelPercent = validBatteryLevel(pairedInfo)
        // The calibration value falls back from this read to the old state and then to false. A
        // calibrating remote counts as detected and in air-pairing mode even when the radio data
        // reports it not found.
        val isCalibrating = isCalibratingRead ?: oldState?.isCalibrating ?: false
        val isDetected = isCalibrating ||
            (radioData?.found ?: oldState?.isDetectedByReceiver ?: false)
        val inBootloader = pairedInfo.isInBootloader()

        // Unlike the connected case, serial number and version prefer the old state over the fresh
        // read, and position is the deck's default. qos falls back from radio performance to
        // pairedInfo.perf, then the old qos, then 0.
        return RemoteStateCandidate(
            state = EssentialRemoteState(
                serialNumber = oldState?.serialNumber ?: serialNumber,
                version = oldState?.version ?: pairedInfo?.nrfSoftVersion.knownDescription(),
                deck = deckId,
                position = defaultPosition(deckId),
                batteryLevel = batteryLevelPercent ?: oldState?.batteryLevel,
                isCharging = false,
                isDocked = false,
                isCalibrating = isCalibrating,
                isDetectedByReceiver = isDetected,
                isPaired = true,
                qos = radioData?.performance ?: pairedInfo?.perf ?: oldState?.qos ?: 0,
                ledColors = remoteSettings
                    ?.colors
                    ?.map { it.toComposeColor() }
                    ?: oldState?.ledColors
                    ?: emptyList(),
                isInBootloader = inBootloader,
                radioLink = pairedInfo?.let { info ->
                    RadioLink(
                        signalDb = info.nodeRssi,
                        qos = info.perf,
                    )
                },
            ),
            isInPhysicalSlot = false,
        )
    }

    /*
     * Turns each receiver's remote reports into a steady left/right pair of remotes. On each report,
     * candidates first go through withMissingRemoteGrace, which keeps a remote that briefly vanished
     * for up to six seconds using per-deck timers. They then go through placeIntoPhysicalSlots, which
     * fills each side with at most one remote and never sets two remotes paired to the same deck side
     * by side. Battery and settings helpers map deck A to the first value and deck B to the second.
     */
    private data class GracedRemotePair(
        val pair: Pair<EssentialRemoteState?, EssentialRemoteState?>,
        val hadCurrentA: Boolean,
        val hadCurrentB: Boolean,
    )

    private fun placeIntoPhysicalSlots(
        candidates: List<RemoteStateCandidate>,
    ): Pair<EssentialRemoteState?, EssentialRemoteState?> {
        // A LEFT candidate sitting in a physical slot wins; otherwise any LEFT candidate is taken.
        val left = candidates.firstOrNull { it.isInPhysicalSlot && it.state.position == EssentialRemotePosition.LEFT }
            ?: candidates.firstOrNull { it.state.position == EssentialRemotePosition.LEFT }
        val leftDeckId = left?.state?.let(::pairedDeck)

        // Uses the same preference for RIGHT, but skips a remote paired to the deck already
        // claimed by the left one. For example, if the left remote is paired to deck A, a RIGHT
        // remote also paired to A is rejected, and right stays empty unless another candidate
        // fits.
        val right = candidates.firstOrNull {
            it.isInPhysicalSlot &&
                it.state.position == EssentialRemotePosition.RIGHT &&
                !conflictsWithPairedDeck(it, leftDeckId)
        } ?: candidates.firstOrNull {
            it.state.position == EssentialRemotePosition.RIGHT &&
                !conflictsWithPairedDeck(it, leftDeckId)
        }

        // Leftovers exclude the chosen remotes and any remote paired to a deck they already hold,
        // so a deck never appears twice through the fallback.
        val consumed = listOfNotNull(left, right)
        val consumedDeckIds = consumed.mapNotNull { pairedDeck(it.state) }.toSet()
        val overflows = candidates
            .filterNot { it in consumed }
            .filterNot { pairedDeck(it.state)?.let(consumedDeckIds::contains) == true }
        // An empty side is filled from the leftovers, with the remote's position rewritten to
        // match that side.
        val leftState = left?.state ?: overflows.firstOrNull()?.state?.copy(position = EssentialRemotePosition.LEFT)
        val rightState = right?.state ?: overflows
            .firstOrNull { !conflictsWithPairedDeck(it, leftState?.let(::pairedDeck)) }
            ?.state
            ?.copy(position = EssentialRemotePosition.RIGHT)

        return leftState to rightState
    }

    /**
     * Only a paired remote claims its deck, so an unpaired one never conflicts with another
     * remote.
     */
    private fun pairedDeck(state: EssentialRemoteState): DeckId? = if (state.isPaired) state.deck else null

    private fun conflictsWithPairedDeck(
        candidate: RemoteStateCandidate,
        deckId: DeckId?,
    ): Boolean = deckId != null && pairedDeck(candidate.state) == deckId

    // Keeps a remote that dropped out of the current report for a short grace period,
    // unless it has shown up on another deck in the meantime.
    private fun withMissingRemoteGrace(
        candidates: List<RemoteStateCandidate>,
        oldStates: List<EssentialRemoteState>,
    ): List<RemoteStateCandidate> {
        val oldStatesByDeck = oldStates.associateBy { it.deck }
        val candidatesByDeck = candidates.associateBy { it.state.deck }
        // Covers decks from both the previous and the current report. Timers for decks absent from
        // both are pruned, so the map stays bounded by the decks in play.
        val deckIds = oldStatesByDeck.keys + candidatesByDeck.keys
        missingRemoteSinceByDeck.keys.removeAll { it !in deckIds }

        return deckIds.mapNotNull { deckId ->
            val candidate = candidatesByDeck[deckId]
            val oldState = oldStatesByDeck[deckId]
            val remoteMovedToAnotherDeck = oldState?.let { oldRemote ->
                hasCurrentCandidateOnAnotherDeck(
                    state = oldRemote,
                    candidatesByDeck = candidatesByDeck,
                    deckId = deckId,
                )
            } == true

            // The order matters. A present remote resets its timer. A remote that now shows up on
            // another deck is dropped at once. Only then does the grace check start or consult a
            // timer.
            when {
                candidate?.state?.let(::hasRemotePresence) == true -> {
                    missingRemoteSinceByDeck.remove(deckId)
                    candidate
                }
                remoteMovedToAnotherDeck -> {
                    missingRemoteSinceByDeck.remove(deckId)
                    null
                }
                // Bridges only a remote that was present before and whose serial does not
                // contradict the current report, and only while its timer is within the grace
                // period.
                oldState != null &&
                    shouldBridgeMissingRemote(oldState, candidate?.state) &&
                    shouldKeepMissingRemote(deckId) -> {
                    // The substitute is never treated as physically slotted, so
                    // placeIntoPhysicalSlots prefers any real remote for that side.
                    RemoteStateCandidate(
                        state = asMissingRemoteGraceState(candidate?.state ?: oldState),
                        isInPhysicalSlot = false,
                    )
                }
                else -> candidate
            }
        }
    }

    private fun shouldBridgeMissingRemote(
        state: EssentialRemoteState,
        candidate: EssentialRemoteState?,
    ): Boolean =
        hasRemotePresence(state) && hasSameSerialNumberAs(state, candidate)

    private fun hasCurrentCandidateOnAnotherDeck(
        state: EssentialRemoteState,
        candidatesByDeck: Map<DeckId, RemoteStateCandidate>,
        deckId: DeckId,
    ): Boolean {
        val serialNumber = state.serialNumber ?: return false
        // Returns false when the old remote has no serial, because a move cannot be proven without
        // one.
        return candidatesByDeck.any { (candidateDeckId, candidate) ->
            candidateDeckId != deckId &&
                candidate.state.serialNumber == serialNumber &&
                hasRemotePresence(candidate.state)
        }
    }

    /**
     * An unknown serial on either side counts as a match; only two known, differing serials count
     * as different remotes.
     */
    private fun hasSameSerialNumberAs(
        state: EssentialRemoteState,
        candidate: EssentialRemoteState?,
    ): Boolean =
        candidate?.serialNumber == null ||
            state.serialNumber == null ||
            candidate.serialNumber == state.serialNumber

    private fun hasRemotePresence(state: EssentialRemoteState): Boolean =
        state.isDetectedByReceiver || state.isCalibrating || state.isDocked

    /**
     * The grace state is marked docked and calibrating, so hasRemotePresence is true for it. If it
     * is fed back as an old state, bridging continues until the timer runs out.
     */
    private fun asMissingRemoteGraceState(
        state: EssentialRemoteState,
    ): EssentialRemoteState =
        state.copy(
            isPaired = false,
            isDetectedByReceiver = false,
            isCalibrating = true,
            isDocked = true,
            isMissingRemoteGrace = true,
        )

    private fun shouldKeepMissingRemote(deckId: DeckId): Boolean {
        // The first miss starts the clock; later calls measure against that same mark using
        // monotonic time.
        val since = missingRemoteSinceByDeck.getOrPut(deckId) {
            TimeSource.Monotonic.markNow()
        }
        return since.elapsedNow() <= MISSING_REMOTE_GRACE_PERIOD
    }

    private fun validBatteryLevel(info: RemoteInfoDescriptor?): Float? {
        val battery = info?.battery
        if (battery == null || battery.state == BatteryState.UNKNOWN) return null
        // Scales a 0–100 reading to a fraction, so 85 becomes 0.85. A reading such as 150, an
        // unknown state or a missing battery gives null.
        return battery.level.takeIf { it in 0..100 }?.let { it / 100f }
    }

    private fun defaultPosition(deck: DeckId): EssentialRemotePosition =
        when (deck) {
            DeckId.A -> EssentialRemotePosition.LEFT
            DeckId.B -> EssentialRemotePosition.RIGHT
        }

    private fun settingsFor(
        pair: Pair<RemoteSettings, RemoteSettings>?,
        deckId: DeckId,
    ): RemoteSettings? = when (deckId) {
        DeckId.A -> pair?.first
        DeckId.B -> pair?.second
    }

    private fun levelFor(
        info: BatteryInfo?,
        deckId: DeckId,
    ): Float? {
        // With no info the state is null, which differs from UNKNOWN, so the missing level below
        // is what returns null.
        val state = stateFor(info, deckId)
        if (state == BatteryState.UNKNOWN) return null
        val level = when (deckId) {
            DeckId.A -> info?.levelA
            DeckId.B -> info?.levelB
        } ?: return null
        return level.takeIf { it in 0..100 }?.let { it / 100f }
    }

    private fun stateFor(
        info: BatteryInfo?,
        deckId: DeckId,
    ): BatteryState? = when (deckId) {
        DeckId.A -> info?.stateA
        DeckId.B -> info?.stateB
    }

    /**
     * Resets the cached settings together with the receiver they belong to, sets the refresh time
     * to zero, and empties both LED overlays in one step.
     */
    private fun clearPollingCaches() {
        cachedRemoteSettingsReceiver = null
        cachedRemoteSettings = null
        nextRemoteSettingsRefreshAtMs = 0L
        remoteLedOverlay.clear()
        usbLedOverlay.clear()
    }

    /*
     * Tracks the Essential receiver chosen in the phase selection service and publishes its left and
     * right remote states, passing each through an LED color overlay for that receiver. The states as
     * read are kept apart from the published ones, so the overlay is applied again on every publish.
     * All three state flows are updated together under one lock. Polling is tied to the selected
     * receiver: it restarts only when that receiver has a mounted device, and stopping can also clear
     * the published states, the missing-remote times and the polling caches.
     */
    internal fun publishRemoteStates(left: EssentialRemoteState?, right: EssentialRemoteState?) {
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
        copy(ledColors = settingsFor(settings, deck)?.colors?.map { it.toComposeColor() } ?: ledColors)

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
}

/*
 * Chooses decks for connected remotes that have no stored pairing, and derives receiver state from
 * device status reports. Deck assignment starts from the stored deck-to-remote map and reserves
 * the decks whose remote is connected now. It then walks the unpaired slots in list order, tries
 * weaker avoidance sets through deckAvoiding, and reserves each pick. The other helpers update an
 * EssentialReceiverState from a running-status report and decode packed version shorts.
 */

/** Maximum time to wait for the receiver to settle after a transient disconnect. */
internal val receiverTransientDisconnectMaxSettleDelay = 5.toDuration(DurationUnit.SECONDS)

/** Short gap after the receiver reconnects from a transient disconnect. */
internal val receiverTransientDisconnectPostReconnectDelay = 250.toDuration(DurationUnit.MILLISECONDS)

/**
 * Assigns a deck to every slot whose reported serial number has no stored pairing in
 * [pairedInfos] (deck -> remote info). Slots without a serial number, or whose serial is
 * already paired to a deck, need no assignment and map to no entry.
 *
 * Decks that hold a paired remote, and decks whose paired remote is one of the connected
 * slots, are avoided where possible. The slot's default deck is used if it is free; otherwise
 * the first unused deck in enum order is selected. If every deck is taken, a deck that is not
 * reserved by a connected remote or an earlier assignment is used, and as a last resort the
 * slot's default deck. Each assigned deck is reserved for the following slots.
 */
internal fun List<ConnectedRemoteSlot>.unpairedDeckIds(
    pairedInfos: Map<DeckId, RemoteInfoDescriptor?>,
): Map<EssentialRemotePosition, DeckId> {
    val reportedSerials = mapNotNull { it.remoteInfo.serialNumber() }.toSet()
    val pairedDecks = pairedInfos.filter { (_, info) -> info.serialNumber() != null }.keys
    // Starts as the decks whose paired remote is connected now. It grows during the loop, so slot
    // order decides which slot gets a contested deck.
    val reservedDecks = pairedInfos
        .filter { (_, info) -> info.serialNumber() in reportedSerials }
        .keys
        .toMutableSet()
    val needsUpdate = filter { slot -> needsUnpairedDeck(slot, pairedInfos) }

    val next = LinkedHashMap<EssentialRemotePosition, DeckId>()
    for (slot in needsUpdate) {
        // Prefer a deck that is neither paired nor reserved.
        val deckId = deckAvoiding(slot, pairedDecks + reservedDecks)
            // Otherwise reuse a paired deck whose remote is not connected, else the default deck.
            ?: deckAvoiding(slot, reservedDecks) ?: slot.defaultDeckId
        // Reserving the pick keeps later slots off it; two slots can share a deck only through the
        // final default-deck fallback.
        reservedDecks.add(deckId)
        next[slot.position] = deckId
    }
    return next
}

/** Whether [slot] reports a serial number that no deck in [pairedInfos] is paired with. */
private fun needsUnpairedDeck(
    slot: ConnectedRemoteSlot,
    pairedInfos: Map<DeckId, RemoteInfoDescriptor?>,
): Boolean {
    val serial = slot.remoteInfo.serialNumber() ?: return false
    return pairedInfos.deckIdForSerial(serial) == null
}

/**
 * Returns the slot's default deck if it is not in decks, else the first DeckId entry outside
 * decks, or null when decks covers every entry.
 */
private fun deckAvoiding(slot: ConnectedRemoteSlot, decks: Set<DeckId>): DeckId? {
    val defaultDeckId = slot.defaultDeckId
    return if (defaultDeckId !in decks) {
        defaultDeckId
    } else {
        DeckId.entries.firstOrNull { it !in decks }
    }
}

/** The deck (if any) whose stored remote has serial number [serialNumber]. */
internal fun Map<DeckId, RemoteInfoDescriptor?>.deckIdForSerial(serialNumber: String): DeckId? =
    entries.firstOrNull { (_, info) -> info.serialNumber() == serialNumber }?.key

/**
 * The nRF version recorded in this state, or null if there is no state or it belongs to an
 * executor other than [receiver].
 */
internal fun EssentialReceiverState?.radioVersionOf(receiver: EssentialReceiver): String? =
    this?.takeIf { it.executor === receiver }?.nrfVersion

/**
 * The DFU and bootloader flags are only ever cleared here, never set, and only when the status
 * confirms the MCU is running.
 */
internal fun EssentialReceiverState.withRunningStatus(
    status: EssentialReceiverMcuStatus,
    stmApplication: GeneralStatus,
    version: String?,
): EssentialReceiverState =
    copy(
        version = version,
        // The version falls back to the USB descriptor when the application's one is not known.
        isVersionFromUsbDescriptor = stmApplication.softVersion.knownDescription() == null,
        isInDfu = isInDfu && !status.isConfirmedRunning,
        isNrfInBootloader = isNrfInBootloader && !status.isConfirmedRunning,
        nrfVersion = status.nrfVersionOr(nrfVersion),
    )

internal fun versionFromDeviceShort(version: Short): String? {
    // The high byte is the major and the low byte the minor, so 0x0203 gives "2.3" and 0x0000
    // gives null.
    val major = (version.toInt() and 0xFF00) shr 8
    val minor = version.toInt() and 0x00FF
    return "$major.$minor".takeUnless { it == "0.0" }
}

/**
 * Tests bit 15, the sign bit of the Short, so any negative value returns true.
 */
internal fun Short.hasBootloaderVersionFlag(): Boolean = (toInt() and 0x8000) != 0
