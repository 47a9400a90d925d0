/*
 * Holds the state of the Essential settings screen and changes it only through the pure `reduce`
 * function, which maps each `EssentialSettingsAction` to a new `EssentialSettingsState`. The
 * initial state is built from the current values of the USB and pairing services. After that, the
 * enhancers and middlewares dispatch actions that keep the state in step with the devices and run
 * the device work. Most settings follow the same cycle: a user choice is stored as pending, and it
 * is cleared when the device confirms it by an applied action or a settings load.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.essential_calibration.EssentialCalibrationService
import com.veltanix.manager.features.essential_pairing.EssentialPairingService
import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.utils.ReduxViewModel
import com.veltanix.sdk.product.essential.parsers.VinylSpeed
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

/**
 * Reads `.value` from each service flow once, so the first state already shows the current
 * devices, pairing and receiver-settling flags before any enhancer dispatches an update.
 */
class EssentialSettingsViewModel(
    private val essentialUsbService: EssentialUsbService,
    analyticsManager: AnalyticsManager,
    essentialCalibrationService: EssentialCalibrationService,
    essentialPairingService: EssentialPairingService,
    appScope: CoroutineScope
) : ReduxViewModel<EssentialSettingsState, EssentialSettingsAction, EssentialSettingsSideEffect>(
    initialState = EssentialSettingsState(
        isPairingLoading = essentialPairingService.isRenewing.value,
        isReceiverSettling = essentialUsbService.receiverTransientDisconnectInProgress().value
    ).withDeviceState(
        receiver = essentialUsbService.receiverState().value,
        leftRemote = essentialUsbService.remoteLeftState().value,
        rightRemote = essentialUsbService.remoteRightState().value
    ),
    middlewaresProvider = { middlewareScope ->
        listOf(
            EssentialSettingsAnalyticsMiddleware(middlewareScope, analyticsManager),
            EssentialSettingsMiddleware(
                coroutineScope = middlewareScope,
                appScope = appScope,
                essentialUsbService = essentialUsbService,
                analyticsManager = analyticsManager,
                essentialCalibrationService = essentialCalibrationService,
                essentialPairingService = essentialPairingService
            )
        )
    },
    enhancers = listOf(
        EssentialSettingsDeviceEnhancer(essentialUsbService),
        EssentialSettingsPairingEnhancer(essentialPairingService)
    )
) {

    // Every branch returns a new state or the current one, without side effects. The exceptions
    // are the request actions, which return whatever `unhandled` gives, because `reduce` makes no
    // state change for them.
    override fun reduce(action: EssentialSettingsAction) = when (action) {
        is EssentialSettingsAction.SetDeviceState -> currentState.withDeviceState(
            receiver = action.receiver,
            leftRemote = action.leftRemote,
            rightRemote = action.rightRemote
        )
        is EssentialSettingsAction.SetTabIndex -> currentState.copy(selectedTabIndex = action.tabIndex)
        is EssentialSettingsAction.SettingsLoadStarted -> currentState.copy(
            isSettingsLoading = true,
            settingsReceiverSerial = action.receiverSerial
        )
        is EssentialSettingsAction.SettingsLoaded -> {
            // Drops a load result that belongs to a receiver other than the one now connected. For
            // example, if a load starts for serial A and receiver B is then plugged in, A's
            // settings are ignored.
            val receiver = currentState.receiver
            // With no receiver the left side is null, so the result is applied only if the
            // action's serial is also null.
            if (receiver?.serialNumber == action.receiverSerial) {
                currentState.withLoadedSettings(action)
            } else {
                currentState
            }
        }
        // Only the loading flag is reset. The previous settings values stay visible.
        EssentialSettingsAction.SettingsLoadFailed -> currentState.copy(
            isSettingsLoading = false
        )
        is EssentialSettingsAction.SelectDvsSignal -> {
            // Picking a signal changes only the selection and pending values. The active signal
            // changes only on `DvsSignalApplied` or a settings load.
            currentState.withSelectedDvsSignal(action.signal, action.customFrequency)
        }
        is EssentialSettingsAction.DvsSignalApplied -> {
            currentState.withAppliedDvsSignal(action.signal, action.customFrequency)
        }
        is EssentialSettingsAction.DvsSignalApplyFailed -> {
            currentState.withFailedDvsSignal(action.signal, action.customFrequency)
        }
        is EssentialSettingsAction.SetCustomFrequencyInput -> currentState.copy(
            customFrequencyInput = action.value
        )
        is EssentialSettingsAction.ApplyCustomFrequency -> {
            // The frequency here comes from the custom input, so CUSTOM becomes pending only at
            // this point and not when it is first selected.
            currentState.withPendingDvsSignal(EssentialDvsSignal.CUSTOM, action.customFrequency)
        }
        is EssentialSettingsAction.SelectVinylSpeed -> currentState.copy(
            pendingVinylSpeed = action.vinylSpeed
        )
        is EssentialSettingsAction.VinylSpeedApplied -> {
            currentState.withAppliedVinylSpeed(action.vinylSpeed)
        }
        is EssentialSettingsAction.VinylSpeedApplyFailed -> {
            currentState.withFailedVinylSpeed(action.vinylSpeed)
        }
        is EssentialSettingsAction.SetShutdownTimeMs -> currentState.copy(
            pendingShutdownTimeMs = action.shutdownTimeMs
        )
        is EssentialSettingsAction.ShutdownTimeApplied -> {
            currentState.withAppliedShutdownTime(action.shutdownTimeMs)
        }
        is EssentialSettingsAction.ShutdownTimeApplyFailed -> {
            currentState.withFailedShutdownTime(action.shutdownTimeMs)
        }
        is EssentialSettingsAction.RequestRenewPairing -> unhandled(action)
        is EssentialSettingsAction.SetPairingRenewing -> {
            currentState.copy(isPairingLoading = action.isRenewing)
        }
        // Calibration goes through `CalibrationStarted`, `CalibrationProgressed` and
        // `CalibrationJudged`, each dispatched separately. `CalibrationFailed` and
        // `ResetCalibration` replace the calibration state whatever stage it was in.
        EssentialSettingsAction.StartCalibration -> unhandled(action)
        is EssentialSettingsAction.CalibrationStarted -> {
            currentState.copy(
                calibrationState = calibrationStarted(action.remotes)
            )
        }
        is EssentialSettingsAction.CalibrationProgressed -> {
            currentState.copy(
                calibrationState = currentState.calibrationState.withProgress(action.progress)
            )
        }
        is EssentialSettingsAction.CalibrationJudged -> {
            currentState.copy(
                calibrationState = currentState.calibrationState.judged(
                    results = action.results,
                    spunOutsideRun = action.spunOutsideRun
                )
            )
        }
        is EssentialSettingsAction.CalibrationFailed -> {
            currentState.copy(
                calibrationState = EssentialCalibrationState.Failed(
                    message = action.message,
                    details = action.details
                )
            )
        }
        EssentialSettingsAction.ResetCalibration -> currentState.copy(
            calibrationState = EssentialCalibrationState.BeforeStarting
        )
        is EssentialSettingsAction.DeviceOperationAction -> currentState.reducedBy(action)
        is EssentialSettingsAction.TabSelection -> {
            // Tab selection actions leave the state unchanged and only log a warning.
            Logger.warn("EssentialSettingsViewModel -> TODO - implement dispatch action $action")
            currentState
        }
    }

    // Device operations are tracked by adding an operation to `runningDeviceOperations` when it
    // starts and removing it when it finishes. Restart and factory-reset requests cause no change
    // here.
    private fun EssentialSettingsState.reducedBy(
        operationAction: EssentialSettingsAction.DeviceOperationAction
    ) = when (operationAction) {
        is EssentialSettingsAction.StartRestart,
        is EssentialSettingsAction.RequestFactoryReset -> {
            unhandled(operationAction)
        }
        is EssentialSettingsAction.DeviceOperationStarted -> copy(
            runningDeviceOperations = runningDeviceOperations + operationAction.operation
        )
        is EssentialSettingsAction.DeviceOperationFinished -> copy(
            runningDeviceOperations = runningDeviceOperations - operationAction.operation
        )
        is EssentialSettingsAction.SetReceiverSettling -> copy(
            isReceiverSettling = operationAction.isSettling
        )
    }

    // Pending values the device has not confirmed yet are kept; confirmed ones are cleared.
    private fun EssentialSettingsState.withLoadedSettings(
        action: EssentialSettingsAction.SettingsLoaded
    ): EssentialSettingsState {
        // For example, if CUSTOM at 33.5 is pending and the device reports 33.3,
        // `pendingDvsMatches` is false. The selection and input then stay on CUSTOM and "33.5",
        // while the active values become the device's 33.3.
        val pendingDvsMatches = pendingDvsMatches(
            signal = action.dvsSignal,
            customFrequency = action.customFrequency
        )
        return copy(
            isSettingsLoading = false,
            settingsReceiverSerial = action.receiverSerial,
            dvsSignal = if (pendingDvsSignal != null && !pendingDvsMatches) {
                pendingDvsSignal
            } else {
                action.dvsSignal
            },
            customFrequencyInput = if (pendingDvsSignal == EssentialDvsSignal.CUSTOM &&
                pendingCustomFrequency != null &&
                !pendingDvsMatches
            ) {
                formatFrequency(pendingCustomFrequency)
            } else {
                formatFrequency(action.customFrequency)
            },
            pendingDvsSignal = pendingDvsSignal?.takeIf { !pendingDvsMatches },
            pendingCustomFrequency = pendingCustomFrequency?.takeIf { !pendingDvsMatches },
            appliedDvsSignal = action.dvsSignal,
            appliedCustomFrequency = action.customFrequency,
            vinylSpeed = action.vinylSpeed,
            pendingVinylSpeed = pendingVinylSpeed.takeIf { it != action.vinylSpeed },
            shutdownTimeMs = action.shutdownTimeMs,
            pendingShutdownTimeMs = pendingShutdownTimeMs.takeIf { it != action.shutdownTimeMs }
        )
    }

    // CUSTOM clears any pending signal instead of queuing one, since its frequency is not known
    // until `ApplyCustomFrequency`.
    private fun EssentialSettingsState.withSelectedDvsSignal(
        signal: EssentialDvsSignal,
        customFrequency: Float
    ) = if (signal == EssentialDvsSignal.CUSTOM) {
        copy(
            dvsSignal = signal,
            pendingDvsSignal = null,
            pendingCustomFrequency = null
        )
    } else {
        // Any other signal becomes pending at once.
        copy(dvsSignal = signal)
            .withPendingDvsSignal(signal, customFrequency)
    }

    // A preset's fixed `frequency` takes priority. The given `customFrequency` is used only when
    // the signal has none, as CUSTOM does.
    private fun EssentialSettingsState.withPendingDvsSignal(
        signal: EssentialDvsSignal,
        customFrequency: Float
    ) = copy(
        pendingDvsSignal = signal,
        pendingCustomFrequency = signal.frequency ?: customFrequency
    )

    // The active values always follow the device. The pending values are cleared only when they
    // match what was applied, so a newer choice made while an older apply was in progress is kept.
    private fun EssentialSettingsState.withAppliedDvsSignal(
        signal: EssentialDvsSignal,
        frequency: Float
    ): EssentialSettingsState {
        val matchesPending = pendingDvsMatches(signal, frequency)
        return copy(
            appliedDvsSignal = signal,
            appliedCustomFrequency = frequency,
            pendingDvsSignal = pendingDvsSignal.takeIf { !matchesPending },
            pendingCustomFrequency = pendingCustomFrequency.takeIf { !matchesPending }
        )
    }

    // A whole number drops its decimal part. For example, 33.0 gives "33" and 33.5 gives "33.5".
    private fun formatFrequency(frequency: Float): String {
        return if (frequency % 1f == 0f) frequency.toInt().toString() else frequency.toString()
    }
}

/*
 * Settles pending device settings in EssentialSettingsState once a write is reported as applied or
 * failed. Each helper clears a pending value only when it equals the reported one, so a late
 * report for an older request leaves a newer pending request in place. Success reports also store
 * the applied value. Failures only drop the pending value, except DVS, which also restores the
 * selected signal.
 */
fun EssentialSettingsState.withAppliedVinylSpeed(vinylSpeed: VinylSpeed): EssentialSettingsState {
    // A mismatch keeps the pending value, so a success for an older speed updates
    // vinylSpeed while the newer request stays pending.
    val pendingMatches = pendingVinylSpeed?.let { it == vinylSpeed } ?: false
    return copy(
        vinylSpeed = vinylSpeed,
        pendingVinylSpeed = pendingVinylSpeed?.takeUnless { pendingMatches },
    )
}

fun EssentialSettingsState.withFailedVinylSpeed(vinylSpeed: VinylSpeed): EssentialSettingsState {
    val pendingMatches = pendingVinylSpeed?.let { it == vinylSpeed } ?: false
    return copy(
        pendingVinylSpeed = pendingVinylSpeed?.takeUnless { pendingMatches },
    )
}

fun EssentialSettingsState.withAppliedShutdownTime(shutdownTimeMs: Int): EssentialSettingsState {
    // Example: pending 3000 and a success for 1500 gives applied 1500 with 3000 still pending; a
    // success for 3000 clears pending.
    val pendingMatches = pendingShutdownTimeMs?.let { it == shutdownTimeMs } ?: false
    return copy(
        shutdownTimeMs = shutdownTimeMs,
        pendingShutdownTimeMs = pendingShutdownTimeMs?.takeUnless { pendingMatches },
    )
}

fun EssentialSettingsState.withFailedShutdownTime(shutdownTimeMs: Int): EssentialSettingsState {
    val pendingMatches = pendingShutdownTimeMs?.let { it == shutdownTimeMs } ?: false
    return copy(
        pendingShutdownTimeMs = pendingShutdownTimeMs?.takeUnless { pendingMatches },
    )
}

/**
 * Reverts the selection to the applied signal when the failure belongs to the pending request.
 */
fun EssentialSettingsState.withFailedDvsSignal(
    signal: EssentialDvsSignal,
    customFrequency: Float,
): EssentialSettingsState {
    if (!pendingDvsMatches(signal, customFrequency)) return this
    return copy(
        dvsSignal = appliedDvsSignal,
        pendingDvsSignal = null,
        pendingCustomFrequency = null,
    )
}

/**
 * The signal and the frequency must both agree, and the frequency is compared with a tolerance
 * rather than exact float equality.
 */
internal fun EssentialSettingsState.pendingDvsMatches(
    signal: EssentialDvsSignal,
    customFrequency: Float,
): Boolean =
    pendingDvsSignal == signal &&
        pendingCustomFrequency.isSameFrequencyAs(customFrequency)

/**
 * A null pending frequency never matches. The difference must be strictly under 0.01, so 50.005
 * matches 50.0 but 50.02 does not.
 */
private fun Float?.isSameFrequencyAs(other: Float): Boolean =
    this?.let { floatValue -> abs(floatValue - other) < 0.01f } ?: false
