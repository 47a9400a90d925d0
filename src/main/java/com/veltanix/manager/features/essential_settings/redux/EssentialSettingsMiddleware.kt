/*
 * Middleware for the Essential receiver settings screen. It intercepts dispatched actions, usually
 * forwards them with context.next, and then starts coroutines that read from or write to the
 * receiver through EssentialUsbService. Each coroutine reports back by dispatching result actions
 * and emitting side effects such as messages and dialogs. Mutable state is shared across calls:
 * the serial whose settings were last requested, plus Job handles for the settings load, the
 * debounced shutdown write, calibration and each device operation. Those handles are checked
 * against each other so that pairing renewal, calibration, restart and factory reset do not
 * overlap. StartCalibration and the device-operation helpers are handed this instance, and the
 * internal members are the entry points available to them.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.essential_actions.getGeneralStatus
import com.veltanix.manager.features.essential_actions.getRemoteSettings
import com.veltanix.manager.features.essential_actions.getTimecodeInfo
import com.veltanix.manager.features.essential_actions.getUserStorage
import com.veltanix.manager.features.essential_actions.saveRegisters
import com.veltanix.manager.features.essential_calibration.CalibrationResult
import com.veltanix.manager.features.essential_calibration.EssentialCalibrationService
import com.veltanix.manager.features.essential_pairing.EssentialPairingOutcome
import com.veltanix.manager.features.essential_pairing.EssentialPairingService
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability
import com.veltanix.manager.features.essential_settings.EssentialDeviceOperation
import com.veltanix.manager.features.essential_settings.EssentialDeviceTarget
import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.manager.features.essential_settings.analyticsDeviceType
import com.veltanix.manager.features.essential_settings.calibrationRemotesSnapshot
import com.veltanix.manager.features.essential_settings.canStartDeviceOperation
import com.veltanix.manager.features.essential_settings.defaultEssentialShutdownOption
import com.veltanix.manager.features.essential_settings.factoryResetDestinations
import com.veltanix.manager.features.essential_settings.firmwareMajorOrNull
import com.veltanix.manager.features.essential_settings.isCalibrationJudgedPerDeck
import com.veltanix.manager.features.essential_settings.nearestShutdownOption
import com.veltanix.manager.features.essential_settings.restartDestinations
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.isReadyForCommands
import com.veltanix.manager.features.essential_usb.silentReceiverFailureOrNull
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_during
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_start_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_success
import com.veltanix.manager.product.phaseessential.resources.essential_settings_error_load
import com.veltanix.manager.product.phaseessential.resources.essential_settings_error_no_receiver_found
import com.veltanix.manager.product.phaseessential.resources.essential_settings_error_update
import com.veltanix.manager.product.phaseessential.resources.essential_settings_reset_device_dialog_description
import com.veltanix.manager.product.phaseessential.resources.essential_settings_reset_device_dialog_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_reset_device_progress_description
import com.veltanix.manager.product.phaseessential.resources.essential_settings_reset_device_progress_error_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_reset_device_progress_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_restart_device_error_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_success_custom_frequency_updated
import com.veltanix.manager.product.phaseessential.resources.essential_settings_success_dvs_updated
import com.veltanix.manager.product.phaseessential.resources.essential_settings_success_remote_shutdown_updated
import com.veltanix.manager.product.phaseessential.resources.essential_settings_success_remote_speed_updated
import com.veltanix.manager.product.phaseessential.resources.essential_settings_success_reset_sent
import com.veltanix.manager.ui_components.dialogBox.DialogBoxLoadingType
import com.veltanix.manager.ui_components.dialogBox.DialogBoxStateItem
import com.veltanix.manager.utils.Middleware
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.cancel
import com.veltanix.phase_manager.resources.notification_renew_pairing_success_message
import com.veltanix.phase_manager.resources.reset
import com.veltanix.sdk.product.essential.EssentialReceiver
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.StringResource

/**
 * Handles the Essential settings actions: loads the settings from the receiver, applies
 * settings writes, runs device operations (restart, factory reset) and launches the
 * calibration flow.
 */
class EssentialSettingsMiddleware(
    private val coroutineScope: CoroutineScope,
    private val appScope: CoroutineScope,
    private val essentialUsbService: EssentialUsbService,
    internal val analyticsManager: AnalyticsManager,
    internal val essentialCalibrationService: EssentialCalibrationService,
    private val essentialPairingService: EssentialPairingService,
) : Middleware<EssentialSettingsAction, EssentialSettingsSideEffect> {

    /**
     * Serial of the receiver whose settings were last requested. SetDeviceState compares against
     * it to avoid reloading the same receiver. It is cleared when a load fails during a transient
     * disconnect, so the next state update after reconnection loads again.
     */
    private var settingsReceiverSerial: String? = null
    /**
     * The running settings load. It is cancelled before a new one starts, so at most one load for
     * the latest serial is alive.
     */
    private var settingsLoadJob: Job? = null
    /**
     * The pending debounced shutdown-time write. Every new value replaces it.
     */
    private var shutdownApplyJob: Job? = null
    /**
     * Checked with isActive to reject a second calibration start, and also counted as busy when
     * deciding whether a device operation may start.
     */
    private var calibrationJob: Job? = null
    /**
     * One Job per operation key. Finished jobs stay in the map, but only entries whose job
     * isActive count as busy.
     */
    private val deviceOperationJobs = mutableMapOf<EssentialDeviceOperation, Job>()

    /**
     * Most actions are forwarded first so the reducer has already updated the state before any
     * receiver work starts. For example, SelectVinylSpeed reaches the state before its write is
     * launched. RequestRenewPairing, StartCalibration, StartRestart and RequestFactoryReset are
     * not forwarded. For those, the middleware dispatches its own Started, Finished or result
     * actions, or only shows a dialog.
     */
    override fun onDispatched(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction
    ) {
        when (action) {
            is EssentialSettingsAction.SetDeviceState -> {
                context.next(action)
                checkIfLoadSettingsNeeded(context, action)
            }
            is EssentialSettingsAction.SelectDvsSignal -> {
                context.next(action)
                // Selecting CUSTOM only updates the state. The write waits for
                // ApplyCustomFrequency, which carries the entered value.
                if (action.signal != EssentialDvsSignal.CUSTOM) {
                    applyDvsSignal(context, action.signal, action.customFrequency)
                }
            }
            is EssentialSettingsAction.SetCustomFrequencyInput -> context.next(action)
            is EssentialSettingsAction.ApplyCustomFrequency -> {
                context.next(action)
                applyDvsSignal(
                    context,
                    EssentialDvsSignal.CUSTOM,
                    action.customFrequency,
                    successMessage = PhaseEssentialRes.string.essential_settings_success_custom_frequency_updated
                )
            }
            is EssentialSettingsAction.SelectVinylSpeed -> {
                context.next(action)
                applyVinylSpeed(context, action)
            }
            is EssentialSettingsAction.SetShutdownTimeMs -> {
                context.next(action)
                scheduleShutdownTimeApply(context, action.shutdownTimeMs)
            }
            EssentialSettingsAction.RequestRenewPairing -> renewPairing(context)
            EssentialSettingsAction.StartCalibration -> startCalibration(context)
            is EssentialSettingsAction.StartRestart -> restart(context, action)
            is EssentialSettingsAction.RequestFactoryReset -> {
                // Nothing is sent to the device here. The reset starts only from the dialog's
                // positive button.
                showWarningBeforeFactoryReset(context, action.target, action.deviceName)
            }
            else -> context.next(action)
        }
    }

    /**
     * Refused while a device operation runs or the USB link is deliberately dropped. The pairing
     * outcome maps to one message, or to none.
     */
    private fun renewPairing(context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>) {
        if (isReceiverHeld()) {
            Logger.warn("Essential pairing ignored, the receiver is rebooting")
            return
        }
        coroutineScope.launch {
            // The outcome is mapped as follows: Paired gives a success message, MissingReceiver
            // gives the no-receiver error, and any Failed gives the generic update error.
            val sideEffect = when (val outcome = essentialPairingService.renewPairing(false)) {
                EssentialPairingOutcome.Paired -> EssentialSettingsSideEffect.ShowSuccess(
                    Res.string.notification_renew_pairing_success_message
                )
                EssentialPairingOutcome.MissingReceiver -> EssentialSettingsSideEffect.ShowError(
                    PhaseEssentialRes.string.essential_settings_error_no_receiver_found
                )
                is EssentialPairingOutcome.Failed -> {
                    EssentialSettingsSideEffect.ShowError(
                        PhaseEssentialRes.string.essential_settings_error_update
                    )
                }
                // A renewal already in progress produces no message, so a repeated request does
                // not show a duplicate result.
                EssentialPairingOutcome.AlreadyRunning -> null
            }
            sideEffect?.let { context.emitSideEffect(it) }
        }
    }

    /**
     * Decides whether a device-state update should trigger a settings load, based on the ready
     * receiver's serial and the serial last requested.
     */
    private fun checkIfLoadSettingsNeeded(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction.SetDeviceState
    ) {
        // Defer the reload until the receiver USB link has come back: while it is
        // disconnected, read commands would fail.
        if (essentialUsbService.receiverTransientDisconnectInProgress().value) return

        // A receiver that is present but not ready for commands is treated as absent, so its
        // serial is null here.
        val receiverSerial = action.receiver
            ?.takeIf { it.isReadyForCommands() }
            ?.serialNumber
        // needsSettingsLoad weighs the new serial, the remembered one and the after-disconnect
        // flag. If it accepts a null serial, the old load is cancelled and the remembered serial
        // is cleared without starting a new load. Plugging the same receiver back in then reloads
        // it.
        if (!needsSettingsLoad(
                receiverSerial,
                settingsReceiverSerial,
                action.afterTransientDisconnect
            )
        ) return

        // Cancelling before the replacement is stored keeps a slow load for the previous receiver
        // from dispatching SettingsLoaded after the new one.
        settingsLoadJob?.cancel()
        settingsReceiverSerial = receiverSerial
        settingsLoadJob = receiverSerial?.let { serial ->
            coroutineScope.launch { loadSettings(context, serial) }
        }
    }

    /**
     * Dispatches SettingsLoadStarted before reading so the state can show loading. readSettings is
     * then passed to retryResult with 3 attempts and waits of 1 s then 2 s. Success dispatches the
     * SettingsLoaded action that readSettings built.
     */
    private suspend fun loadSettings(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        receiverSerial: String
    ) {
        context.next(EssentialSettingsAction.SettingsLoadStarted(receiverSerial))
        retryResult(
            3,
            SETTINGS_LOAD_RETRY_BACKOFF
        ) {
            readSettings(receiverSerial)
        }.onSuccess { action ->
            context.next(action)
        }.onFailure { error ->
            context.next(EssentialSettingsAction.SettingsLoadFailed)
            // A failure during a deliberate link drop is expected, so no error is shown. The
            // serial is only forgotten so that the SetDeviceState after reconnection starts a
            // fresh load.
            if (essentialUsbService.receiverTransientDisconnectInProgress().value) {
                // The equality check prevents erasing a newer receiver's serial that a later
                // SetDeviceState has already stored.
                if (settingsReceiverSerial == receiverSerial) settingsReceiverSerial = null
            } else {
                Logger.error("Failed to load Essential settings after 3 attempts", error)
                context.emitSideEffect(
                    EssentialSettingsSideEffect.ShowError(
                        PhaseEssentialRes.string.essential_settings_error_load
                    )
                )
            }
        }
    }

    /**
     * Reads one receiver's settings into a SettingsLoaded action. The read fails if the connected
     * receiver is not the requested serial, for example after a swap. Timecode info is mandatory,
     * while user storage and remote settings only fall back to derived or default values.
     */
    private suspend fun readSettings(receiverSerial: String): Result<EssentialSettingsAction.SettingsLoaded> {
        val receiver = currentReceiverStateOrNull()
            ?.takeIf { it.serialNumber == receiverSerial }
            ?.executor
            ?: return Result.failure(
                IllegalStateException("Essential receiver $receiverSerial is not connected")
            )
        // The early return inside getOrElse leaves readSettings with the timecode error, which
        // lets retryResult try again.
        val registers = receiver.getTimecodeInfo().getOrElse { error ->
            return Result.failure(error)
        }
        val userStorage = receiver.getUserStorage()
            .onFailure { Logger.warn("Could not read the Essential DVS signal, deriving it from the frequency") }
            .getOrNull()
        val remoteSettings = receiver.getRemoteSettings()
            .onFailure { Logger.warn("Could not read the Essential remote settings, showing the default shutdown") }
            .getOrNull()

        // The stored signal type wins. If storage could not be read, or its value maps to no
        // signal, the signal is derived from base frequency A.
        val initialSignal = EssentialDvsSignal.fromStorageValue(userStorage?.signalType)
            ?: EssentialDvsSignal.fromFrequency(registers.baseFrequencyA)
        // Uses the register frequency when it is positive. Otherwise it uses the signal's fixed
        // frequency, and otherwise 1000 Hz. For example, a register value of 0 with a signal that
        // has no fixed frequency yields 1000f.
        val dvsFrequencyHz = registers.baseFrequencyA.takeIf { it > 0f }
            ?: initialSignal.frequency
            ?: 1000f
        // The two remote settings are checked in order, and the first positive shutdown time is
        // snapped to a supported option by nearestShutdownOption. If the first reads 0 and the
        // second is positive, the second is used. If both are zero or unreadable,
        // DEFAULT_SHUTDOWN_MS is used.
        val shutdownTimeMs = listOfNotNull(
            remoteSettings?.first?.shutdownTime?.toInt(),
            remoteSettings?.second?.shutdownTime?.toInt()
        ).firstOrNull { it > 0 }
            ?.nearestShutdownOption()?.valueMs ?: DEFAULT_SHUTDOWN_MS

        return Result.success(
            EssentialSettingsAction.SettingsLoaded(
                receiverSerial = receiverSerial,
                dvsSignal = initialSignal,
                customFrequency = dvsFrequencyHz,
                vinylSpeed = registers.baseVinylSpeed,
                shutdownTimeMs = shutdownTimeMs
            )
        )
    }

    /**
     * Writes a DVS signal. The frequency is the signal's fixed one or, when it has none, the
     * custom value. Every outcome dispatches DvsSignalApplied or DvsSignalApplyFailed with the
     * same signal and frequency, so the reducer can confirm the choice or roll it back.
     */
    private fun applyDvsSignal(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        signal: EssentialDvsSignal,
        customFrequency: Float,
        successMessage: StringResource =
            PhaseEssentialRes.string.essential_settings_success_dvs_updated
    ) {
        val frequencyHz = signal.frequency ?: customFrequency
        // Only CUSTOM is range-checked, inclusively from 10 to 10000 Hz, and before any receiver
        // access. Entering 5 Hz dispatches the failure action at once, with no message and no
        // write.
        if (signal == EssentialDvsSignal.CUSTOM && customFrequency !in 10f..10000f) {
            context.next(EssentialSettingsAction.DvsSignalApplyFailed(signal, frequencyHz))
            return
        }

        coroutineScope.launch {
            // When no receiver is connected, currentReceiverOrNotify has already shown the
            // no-receiver error, so only the failure action is added.
            val receiver = currentReceiverOrNotify(context)
            if (receiver == null) {
                context.next(EssentialSettingsAction.DvsSignalApplyFailed(signal, frequencyHz))
                return@launch
            }
            // Any exception from the write becomes a failed Result, while cancellation still
            // propagates.
            val result = runSettingsOperation { applyDvsSignalResult(receiver, frequencyHz, signal) }
            result.onSuccess {
                context.next(EssentialSettingsAction.DvsSignalApplied(signal, frequencyHz))
            }
            result.onFailure {
                context.next(EssentialSettingsAction.DvsSignalApplyFailed(signal, frequencyHz))
            }
            // The result message is emitted after the state action, so the state is updated before
            // the message is shown.
            emitOperationResult(context, result, successMessage)
        }
    }

    /**
     * Same pattern as applyDvsSignal, but without validation or debounce. Each selection writes
     * immediately.
     */
    private fun applyVinylSpeed(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction.SelectVinylSpeed
    ) {
        coroutineScope.launch {
            val receiver = currentReceiverOrNotify(context)
            if (receiver == null) {
                context.next(EssentialSettingsAction.VinylSpeedApplyFailed(action.vinylSpeed))
                return@launch
            }
            val result = runSettingsOperation { applyVinylSpeedResult(receiver, action) }
            result.onSuccess {
                context.next(EssentialSettingsAction.VinylSpeedApplied(action.vinylSpeed))
            }
            result.onFailure {
                context.next(EssentialSettingsAction.VinylSpeedApplyFailed(action.vinylSpeed))
            }
            emitOperationResult(
                context,
                result,
                PhaseEssentialRes.string.essential_settings_success_remote_speed_updated
            )
        }
    }

    /**
     * Debounces shutdown-time writes. Each new value cancels the pending job, so only a value left
     * untouched for 180 ms is written. For example, three changes within 100 ms produce one write
     * of the last value and one message.
     */
    private fun scheduleShutdownTimeApply(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        shutdownTimeMs: Int
    ) {
        shutdownApplyJob?.cancel()
        // A job cancelled during the delay, or during the write because runSettingsOperation
        // rethrows cancellation, dispatches neither Applied nor ApplyFailed for that intermediate
        // value.
        shutdownApplyJob = coroutineScope.launch {
            delay(APPLY_DEBOUNCE)
            val receiver = currentReceiverOrNotify(context)
            if (receiver == null) {
                context.next(EssentialSettingsAction.ShutdownTimeApplyFailed(shutdownTimeMs))
                return@launch
            }
            val result =
                runSettingsOperation { ShutdownTimeApplyResult(receiver, shutdownTimeMs).execute() }
            result.onSuccess {
                context.next(EssentialSettingsAction.ShutdownTimeApplied(shutdownTimeMs))
            }
            result.onFailure {
                context.next(EssentialSettingsAction.ShutdownTimeApplyFailed(shutdownTimeMs))
            }
            emitOperationResult(
                context,
                result,
                PhaseEssentialRes.string.essential_settings_success_remote_shutdown_updated
            )
        }
    }

    /**
     * Starts calibration unless one is active or the receiver is held by a device operation or a
     * deliberate link drop.
     */
    private fun startCalibration(context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>) {
        if (calibrationJob?.isActive == true) {
            Logger.warn("Essential calibration already running, start ignored")
            return
        }
        if (isReceiverHeld()) {
            Logger.warn("Essential calibration ignored, the receiver is rebooting")
            return
        }
        // Takes a one-time snapshot of the left and right remote states.
        // calibrationRemotesSnapshot assigns each remote an availability, and only READY entries
        // are passed on as remotes to calibrate.
        val remoteStates = essentialUsbService.remoteStates().value
        val connectedRemotes = listOf(remoteStates.left, remoteStates.right)
        val availability = calibrationRemotesSnapshot(connectedRemotes)
        val readyRemotes = availability
            .filterValues { it == EssentialCalibrationAvailability.READY }
            .keys

        // The availability is dispatched before the job is launched, so the state knows every
        // remote's status before the run reports anything.
        context.next(EssentialSettingsAction.CalibrationStarted(availability))
        calibrationJob = coroutineScope.launch {
            StartCalibration(this@EssentialSettingsMiddleware, context, connectedRemotes.filterNotNull(), readyRemotes, availability).execute()
        }
    }

    /**
     * Completes a judged calibration run. If any deck was calibrated, the registers are saved
     * first. A failed save tracks "save_error", dispatches CalibrationFailed and returns before
     * CalibrationJudged is sent.
     */
    internal suspend fun finishJudgedCalibration(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        receiver: EssentialReceiver,
        judged: CalibrationResult.Judged,
        isSettlingRemoteSpun: Boolean,
        analyticsProperties: Map<String, String>
    ) {
        if (judged.hasCalibratedDeck) {
            receiver.saveRegisters().onFailure { error ->
                Logger.error("Failed to save the Essential calibration", error)
                trackCalibrationError("save_error", analyticsProperties)
                context.next(
                    EssentialSettingsAction.CalibrationFailed(
                        PhaseEssentialRes.string.essential_settings_calibration_error_during,
                        listOf(PhaseEssentialRes.string.essential_settings_calibration_error_start_detail)
                    )
                )
                return
            }
        }

        // Reached when there was nothing to save or the save succeeded. The per-deck verdicts are
        // always dispatched here, whatever the overall outcome.
        context.next(
            EssentialSettingsAction.CalibrationJudged(
                results = judged.decks,
                spunOutsideRun = judged.spunOutsideRun
            )
        )
        // A success message appears only for a successful run whose settling remote was not spun.
        // A successful run with a spun settling remote shows no message and is tracked as the
        // settling_remote_spun error. A failed run tracks the judged error code.
        if (judged.isSuccess && !isSettlingRemoteSpun) {
            trackCalibrationSuccess(analyticsProperties)
            context.emitSideEffect(
                EssentialSettingsSideEffect.ShowSuccess(
                    PhaseEssentialRes.string.essential_settings_calibration_success
                )
            )
        } else if (judged.isSuccess) {
            trackCalibrationError("settling_remote_spun", analyticsProperties)
        } else {
            trackCalibrationError(judged.errorCode, analyticsProperties)
        }
    }

    /**
     * Logged in its own coroutine so that sending analytics does not hold up the calibration flow.
     */
    private fun trackCalibrationSuccess(properties: Map<String, String>) {
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_settings_calibration_success",
                params = properties
            )
        }
    }

    /**
     * Logs a calibration error event in the background.
     */
    internal fun trackCalibrationError(
        errorCode: String,
        properties: Map<String, String> = emptyMap()
    ) {
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_settings_calibration_error",
                params = buildMap {
                    // Because "error" is put before putAll, a property with the key "error" would
                    // replace the error code in the sent map.
                    put("error", errorCode)
                    putAll(properties)
                }
            )
        }
    }

    /**
     * Restarts each destination from restartDestinations in list order. There is no progress
     * dialog or blocked message, and only a failed restart reaches the user.
     */
    private fun restart(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction.StartRestart
    ) {
        launchDeviceOperation(
            context = context,
            run = DeviceOperationRun(
                operation = EssentialDeviceOperation.Restart(action.target),
                label = "restart of ${action.target}",
                eventType = "phase_ess_settings_system_status_restart_device",
                properties = mapOf("device_type" to action.target.analyticsDeviceType()),
                destinations = action.target.restartDestinations(),
                step = { receiver, destination -> restart(receiver, destination) }
            ),
            onFinished = { result ->
                // Only a failed restart is reported.
                if (result.isFailure) {
                    context.emitSideEffect(
                        EssentialSettingsSideEffect.ShowError(
                            PhaseEssentialRes.string.essential_settings_restart_device_error_title
                        )
                    )
                }
            }
        )
    }

    /**
     * Asks for confirmation first. The positive button's callback captures context and target, and
     * only that callback starts factoryReset.
     */
    private fun showWarningBeforeFactoryReset(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        target: EssentialDeviceTarget,
        deviceName: String
    ) {
        context.emitSideEffect(
            EssentialSettingsSideEffect.ShowWarningBeforeResetDeviceDialogBox(
                stateItem = DialogBoxStateItem.Default(
                    title = PhaseEssentialRes.string.essential_settings_reset_device_dialog_title,
                    titleArgs = arrayOf(deviceName),
                    description = PhaseEssentialRes.string.essential_settings_reset_device_dialog_description,
                    descriptionArgs = arrayOf(deviceName),
                    negativeButtonAction = Res.string.cancel,
                    positiveButtonAction = Res.string.reset,
                    onPositiveButtonClickAction = { factoryReset(context, target) }
                )
            )
        )
    }

    /**
     * Unlike restart, a factory reset shows a locked progress dialog when it starts and an error
     * message when it is blocked. onFinished then replaces the progress with a success or error
     * dialog.
     */
    private fun factoryReset(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        target: EssentialDeviceTarget
    ) {
        launchDeviceOperation(
            context = context,
            run = DeviceOperationRun(
                operation = EssentialDeviceOperation.FactoryReset(target),
                label = "factory reset of $target",
                eventType = "phase_ess_settings_system_status_factory_reset",
                properties = mapOf("device_type" to target.analyticsDeviceType()),
                destinations = target.factoryResetDestinations(),
                step = { receiver, destination -> factoryReset(receiver, destination) }
            ),
            onStarted = {
                emitDeviceOperationDialog(
                    context = context,
                    title = PhaseEssentialRes.string.essential_settings_reset_device_progress_title,
                    message = PhaseEssentialRes.string.essential_settings_reset_device_progress_description,
                    loadingType = DialogBoxLoadingType.Loading(),
                    isLocked = true
                )
            },
            onBlocked = {
                context.emitSideEffect(
                    EssentialSettingsSideEffect.ShowError(
                        PhaseEssentialRes.string.essential_settings_reset_device_progress_error_title
                    )
                )
            },
            onFinished = { result ->
                emitFactoryResetResult(context, result)
            }
        )
    }

    private fun emitFactoryResetResult(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        result: Result<Unit>
    ) {
        // The device reboots on a factory reset, so a success only means the reset was
        // sent; that dialog dismisses itself, while a failure stays on screen.
        if (result.isSuccess) {
            // Locked and auto-dismissing, so the user cannot close the success dialog early and it
            // disappears on its own.
            emitDeviceOperationDialog(
                context = context,
                title = PhaseEssentialRes.string.essential_settings_success_reset_sent,
                loadingType = DialogBoxLoadingType.Success,
                isLocked = true,
                autoDismiss = true
            )
        } else {
            // Uses the default isLocked and autoDismiss values, both false, so the user closes
            // this error dialog.
            emitDeviceOperationDialog(
                context = context,
                title = PhaseEssentialRes.string.essential_settings_reset_device_progress_error_title,
                subInfo = PhaseEssentialRes.string.essential_settings_error_update,
                loadingType = DialogBoxLoadingType.Error
            )
        }
    }

    /**
     * Bundles what differs between restart and factory reset. operation is also the key into
     * deviceOperationJobs. The destinations are passed to step one by one in list order, and a
     * failed step Result is turned into an exception by getOrThrow.
     */
    internal data class DeviceOperationRun(
        val operation: EssentialDeviceOperation,
        val label: String,
        val eventType: String,
        val properties: Map<String, String>,
        val destinations: List<Int>,
        val step: suspend (EssentialReceiver, Int) -> Result<Unit>
    )

    /**
     * The order is fixed: blocked check, DeviceOperationStarted, the triggered analytics event,
     * onStarted, then the job. A blocked request dispatches nothing, so the state is never marked
     * as started for an operation that does not run.
     */
    private fun launchDeviceOperation(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        run: DeviceOperationRun,
        onStarted: () -> Unit = {},
        onBlocked: () -> Unit = {},
        onFinished: (Result<Unit>) -> Unit
    ) {
        if (isDeviceOperationBlocked(run.operation)) {
            Logger.warn(
                "Essential ${run.label} ignored, the receiver is busy with another operation"
            )
            onBlocked()
            return
        }

        context.next(EssentialSettingsAction.DeviceOperationStarted(run.operation))

        // Record that the operation was triggered.
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "${run.eventType}_triggered",
                params = run.properties
            )
        }

        onStarted()

        // Storing the job under its operation key overwrites any finished one. This entry is what
        // isReceiverHeld and isDeviceOperationBlocked see while the operation runs.
        deviceOperationJobs[run.operation] = coroutineScope.launch {
            try {
                // Runs in the app scope so that leaving the screen does not cancel the
                // device operation.
                val result = appScope.async {
                    // async in appScope is not a child of this coroutine, so cancelling
                    // coroutineScope cancels only the await below, not the device work.
                    launchDeviceOperationResult(run)
                }.await()
                // If this coroutine is cancelled while awaiting, await throws and onFinished is
                // skipped, so no result dialog appears. The device work carries on in appScope,
                // and the finally block still dispatches DeviceOperationFinished.
                onFinished(result)
            } finally {
                // Report the end of the operation even when this coroutine is cancelled.
                context.next(EssentialSettingsAction.DeviceOperationFinished(run.operation))
            }
        }
    }

    /**
     * True while a device operation is running or the receiver USB link is deliberately
     * dropped.
     */
    private fun isReceiverHeld(): Boolean =
        deviceOperationJobs.values.any { it.isActive } ||
            essentialUsbService.receiverTransientDisconnectInProgress().value

    /**
     * Gathers the inputs for canStartDeviceOperation: operations whose jobs are still active, the
     * transient-disconnect flag, and whether calibration or pairing renewal is running.
     * isReachable is always passed as true here.
     */
    private fun isDeviceOperationBlocked(operation: EssentialDeviceOperation): Boolean =
        !canStartDeviceOperation(
            isReachable = true,
            running = deviceOperationJobs.filterValues { it.isActive }.keys,
            isReceiverSettling =
                essentialUsbService.receiverTransientDisconnectInProgress().value,
            isReceiverBusy =
                calibrationJob?.isActive == true || essentialPairingService.isRenewing.value,
            operation = operation
        )

    /**
     * The whole operation runs inside runSettingsOperation, so any exception becomes a failed
     * Result and cancellation is rethrown.
     */
    internal suspend fun runDeviceOperation(run: DeviceOperationRun): Result<Unit> =
        runSettingsOperation {
            // A receiver that stopped answering fails the operation right away.
            essentialUsbService.silentReceiverFailureOrNull()?.let { throw it }
            // If a step fails, getOrThrow throws and the remaining destinations are skipped. With
            // destinations [a, b], a failure on a means b never runs.
            val steps: suspend () -> Unit = { DeviceOperationSteps(run, this@EssentialSettingsMiddleware).execute() }
            // A factory reset runs its steps inside withDeviceWrite, while a restart runs them
            // inside withReceiverTransientDisconnectSettle.
            if (run.operation is EssentialDeviceOperation.FactoryReset) {
                essentialUsbService.withDeviceWrite(steps)
            } else {
                essentialUsbService.withReceiverTransientDisconnectSettle(steps)
            }
        }

    /**
     * Returns the connected receiver's executor. When there is none, it emits the no-receiver
     * error itself, so callers only need to dispatch their own failure action.
     */
    private fun currentReceiverOrNotify(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>
    ): EssentialReceiver? {
        val receiver = currentReceiverStateOrNull()?.executor
        if (receiver == null) {
            context.emitSideEffect(
                EssentialSettingsSideEffect.ShowError(
                    PhaseEssentialRes.string.essential_settings_error_no_receiver_found
                )
            )
        }
        return receiver
    }

    /**
     * Same as currentReceiverOrNotify, but returns the whole connected state (serial, version,
     * executor) instead of just the executor.
     */
    internal fun currentReceiverStateOrNotify(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>
    ): EssentialReceiverState? =
        currentReceiverStateOrNull().also {
            if (it == null) {
                context.emitSideEffect(
                    EssentialSettingsSideEffect.ShowError(
                        PhaseEssentialRes.string.essential_settings_error_no_receiver_found
                    )
                )
            }
        }

    /**
     * Returns the executor at once if a receiver is connected. Otherwise it waits up to
     * RESET_RECEIVER_RECOVERY_TIMEOUT for the receiver-state flow to emit a connected receiver. A
     * receiver that reappears after 2 s is returned, while one that takes 6 s yields null and
     * fails a device operation as not connected.
     */
    internal suspend fun currentReceiverOrAwaitRecoveryOrNull(): EssentialReceiver? {
        currentReceiverStateOrNull()?.executor?.let { return it }
        return withTimeoutOrNull(RESET_RECEIVER_RECOVERY_TIMEOUT) {
            essentialUsbService.receiverState()
                .first { isReceiverConnected(it) }
                ?.executor
        }
    }

    /**
     * A receiver that is present but not connected is treated the same as no receiver.
     */
    private fun currentReceiverStateOrNull(): EssentialReceiverState? =
        essentialUsbService.receiverState().value?.takeIf { it.isConnected }

    /**
     * Finds the firmware major version and asks isCalibrationJudgedPerDeck about it. The version
     * field is tried first. If it is missing or cannot be parsed, the receiver is queried for its
     * general status and softVersion.major is used. If that query fails, null is passed on.
     */
    internal suspend fun EssentialReceiverState.usesF6CalibrationStatus(): Boolean {
        val major = version?.firmwareMajorOrNull() ?: run {
            executor.getGeneralStatus().getOrNull()?.softVersion?.major
        }
        return isCalibrationJudgedPerDeck(major)
    }

    /**
     * Turns a write result into exactly one message. Failures are logged and always shown as the
     * generic update error, whatever the cause.
     */
    private fun emitOperationResult(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        result: Result<Unit>,
        successMessage: StringResource
    ) {
        result.onSuccess {
            context.emitSideEffect(EssentialSettingsSideEffect.ShowSuccess(successMessage))
        }
        result.onFailure { error ->
            Logger.error("Essential settings operation failed", error)
            context.emitSideEffect(
                EssentialSettingsSideEffect.ShowError(
                    PhaseEssentialRes.string.essential_settings_error_update
                )
            )
        }
    }

    /**
     * Converts exceptions from block into a failed Result. CancellationException is rethrown
     * because on the JVM coroutine cancellation uses this type. Catching it would report a
     * cancelled debounced write or device job as a failure and break cancellation.
     */
    private suspend fun runSettingsOperation(
        block: suspend () -> Unit
    ): Result<Unit> {
        return try {
            block()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /**
     * Wraps every device-operation dialog in a Loading state. The onUrlClick target is fixed, and
     * the optional description and sub-information are null by default.
     */
    private fun emitDeviceOperationDialog(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        title: StringResource,
        message: StringResource? = null,
        subInfo: StringResource? = null,
        loadingType: DialogBoxLoadingType,
        isLocked: Boolean = false,
        autoDismiss: Boolean = false
    ) {
        context.emitSideEffect(
            EssentialSettingsSideEffect.ShowDeviceOperationProgressDialogBox(
                stateItem = DialogBoxStateItem.Loading(
                    title = title,
                    description = message,
                    subInformation = subInfo,
                    loadingType = loadingType,
                    onUrlClick = "https://support.vendor.example/support/home?utm_medium=referral&utm_source=manager&utm_campaign=errordialogbox",
                    autodismiss = autoDismiss,
                    isLocked = isLocked
                )
            )
        )
    }

    /**
     * DEFAULT_SHUTDOWN_MS comes from defaultEssentialShutdownOption when the device value cannot
     * be read, and APPLY_DEBOUNCE is the 180 ms shutdown-write debounce.
     */
    private companion object {
        // Used when the shutdown time cannot be read back from the device.
        private val DEFAULT_SHUTDOWN_MS = defaultEssentialShutdownOption.valueMs

        // Coalesces quick successive shutdown-time changes into a single write.
        private val APPLY_DEBOUNCE = 180.milliseconds

        /**
         * How long currentReceiverOrAwaitRecoveryOrNull waits for the receiver to reconnect before
         * giving up.
         */
        private val RESET_RECEIVER_RECOVERY_TIMEOUT = 5.seconds

        /**
         * Backoff passed to retryResult between attempts of a settings load.
         */
        private val SETTINGS_LOAD_RETRY_BACKOFF = 1.seconds
    }
}

/*
 * Retries failing suspend calls with linearly growing delays and decides when receiver settings
 * need loading.
 */
/**
 * Runs [block] up to [attempts] times while it fails, waiting `backoff * attempt` between tries.
 */
suspend fun <T> retryResult(
    attempts: Int,
    backoff: Duration,
    block: suspend () -> Result<T>,
): Result<T> {
    var attempt = 1
    var result = block()

    while (result.isFailure && attempt < attempts) {
        // With attempts 3 and backoff 1s, waits are 1s then 2s.
        delay(backoff * attempt)
        attempt++
        result = block()
    }

    currentCoroutineContext().ensureActive()

    return result
}

/**
 * True on any serial change, including to or from null, or after a transient disconnect with a
 * receiver present.
 */
internal fun needsSettingsLoad(
    receiverSerial: String?,
    loadedSerial: String?,
    afterTransientDisconnect: Boolean,
): Boolean = receiverSerial != loadedSerial || (afterTransientDisconnect && receiverSerial != null)
