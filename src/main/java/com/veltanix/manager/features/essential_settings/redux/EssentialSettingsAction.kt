/*
 * Defines the closed set of immutable actions that drive the essential settings screen's store,
 * each implementing Action. They cover tab navigation, device state snapshots, the settings load,
 * per-setting requests paired with applied or failed outcomes, pairing renewal, per-deck speed
 * calibration, and device operations. Because the interface is sealed, a `when` over it can be
 * exhaustive, so a new subtype must be handled wherever such a match exists.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration
import com.veltanix.manager.features.essential_calibration.EssentialDeckProgress
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability
import com.veltanix.manager.features.essential_settings.EssentialDeviceOperation
import com.veltanix.manager.features.essential_settings.EssentialDeviceTarget
import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.utils.Action
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.VinylSpeed
import org.jetbrains.compose.resources.StringResource

sealed interface EssentialSettingsAction : Action {
    data class TabSelection(val tabName: String) : EssentialSettingsAction

    data class SetTabIndex(val tabIndex: Int) : EssentialSettingsAction

    /**
     * Any of the three device states may be null, so one action can report a receiver or either
     * remote as absent.
     */
    data class SetDeviceState(
        val receiver: EssentialReceiverState?,
        val leftRemote: EssentialRemoteState?,
        val rightRemote: EssentialRemoteState?,
        val afterTransientDisconnect: Boolean
    ) : EssentialSettingsAction

    data class SettingsLoadStarted(val receiverSerial: String) : EssentialSettingsAction
    /**
     * Both load actions carry the receiver serial, so a loaded result can be compared with the
     * serial whose load started.
     */
    data class SettingsLoaded(
        val receiverSerial: String,
        val dvsSignal: EssentialDvsSignal,
        val customFrequency: Float,
        val vinylSpeed: VinylSpeed,
        val shutdownTimeMs: Int
    ) : EssentialSettingsAction

    /**
     * Carries no payload, so the failure does not identify which receiver's load failed.
     */
    data object SettingsLoadFailed : EssentialSettingsAction
    /**
     * The signal and custom frequency always travel together, as they do in the applied and failed
     * outcomes.
     */
    data class SelectDvsSignal(val signal: EssentialDvsSignal, val customFrequency: Float) : EssentialSettingsAction
    data class DvsSignalApplied(val signal: EssentialDvsSignal, val customFrequency: Float) : EssentialSettingsAction
    data class DvsSignalApplyFailed(val signal: EssentialDvsSignal, val customFrequency: Float) : EssentialSettingsAction
    /**
     * Holds the raw text before parsing; ApplyCustomFrequency carries the already-parsed Float.
     */
    data class SetCustomFrequencyInput(val value: String) : EssentialSettingsAction
    data class ApplyCustomFrequency(val customFrequency: Float) : EssentialSettingsAction
    data class SelectVinylSpeed(val vinylSpeed: VinylSpeed) : EssentialSettingsAction
    data class VinylSpeedApplied(val vinylSpeed: VinylSpeed) : EssentialSettingsAction
    data class VinylSpeedApplyFailed(val vinylSpeed: VinylSpeed) : EssentialSettingsAction
    /**
     * The time is in milliseconds as an Int, matching the loaded shutdownTimeMs.
     */
    data class SetShutdownTimeMs(val shutdownTimeMs: Int) : EssentialSettingsAction
    data class ShutdownTimeApplied(val shutdownTimeMs: Int) : EssentialSettingsAction
    data class ShutdownTimeApplyFailed(val shutdownTimeMs: Int) : EssentialSettingsAction
    data object RequestRenewPairing : EssentialSettingsAction
    data class SetPairingRenewing(val isRenewing: Boolean) : EssentialSettingsAction

    // Speed calibration actions, keyed by deck.
    data object StartCalibration : EssentialSettingsAction
    data class CalibrationStarted(val remotes: Map<DeckId, EssentialCalibrationAvailability>) : EssentialSettingsAction
    data class CalibrationProgressed(val progress: Map<DeckId, EssentialDeckProgress>) : EssentialSettingsAction

    /**
     * A deck's result may be null, and decks spun outside the calibration run are reported
     * separately in spunOutsideRun.
     */
    data class CalibrationJudged(
        val results: Map<DeckId, EssentialDeckCalibration?>,
        val spunOutsideRun: Set<DeckId>
    ) : EssentialSettingsAction

    /**
     * The message and details are string resources rather than literal text.
     */
    data class CalibrationFailed(val message: StringResource, val details: List<StringResource>) : EssentialSettingsAction
    data object ResetCalibration : EssentialSettingsAction

    /**
     * Subtypes here are still EssentialSettingsAction, so a match can handle device operations as
     * one group.
     */
    sealed interface DeviceOperationAction : EssentialSettingsAction

    data class StartRestart(val target: EssentialDeviceTarget) : DeviceOperationAction

    data class RequestFactoryReset(
        val target: EssentialDeviceTarget,
        val deviceName: String
    ) : DeviceOperationAction

    data class DeviceOperationStarted(val operation: EssentialDeviceOperation) : DeviceOperationAction
    data class DeviceOperationFinished(val operation: EssentialDeviceOperation) : DeviceOperationAction
    data class SetReceiverSettling(val isSettling: Boolean) : DeviceOperationAction
}
