/*
 * Holds the settings screen's immutable state: the receiver and remote snapshots, the DVS signal,
 * vinyl speed and shutdown time kept as edited, applied and pending values, plus calibration and
 * the set of running device operations. Derived properties combine these flags. canStart judges a
 * new operation against the same running set, settling flag and busy flag, so every check reads
 * one consistent snapshot.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_settings.EssentialDeviceOperation
import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.manager.features.essential_settings.canStartDeviceOperation
import com.veltanix.manager.features.essential_settings.defaultEssentialShutdownOption
import com.veltanix.manager.features.essential_settings.isReceiverFree
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.utils.State
import com.veltanix.sdk.product.essential.parsers.VinylSpeed

/**
 * The pending fields are nullable and kept apart from their applied counterparts;
 * isReceiverSettling is private, so outside code sees it only through isReceiverAvailable and
 * canStart.
 */
data class EssentialSettingsState(
    val selectedTabIndex: Int = 0,
    val receiver: EssentialReceiverState? = null,
    val leftRemote: EssentialRemoteState? = null,
    val rightRemote: EssentialRemoteState? = null,
    private val isSettingsLoading: Boolean = false,
    private val settingsReceiverSerial: String? = null,
    val dvsSignal: EssentialDvsSignal = EssentialDvsSignal.SERATO,
    val customFrequencyInput: String = "1000",
    val appliedDvsSignal: EssentialDvsSignal = EssentialDvsSignal.SERATO,
    val appliedCustomFrequency: Float = 1000f,
    val pendingDvsSignal: EssentialDvsSignal? = null,
    val pendingCustomFrequency: Float? = null,
    val vinylSpeed: VinylSpeed = VinylSpeed.RPM_33,
    val pendingVinylSpeed: VinylSpeed? = null,
    val shutdownTimeMs: Int = defaultEssentialShutdownOption.valueMs,
    val pendingShutdownTimeMs: Int? = null,
    val isPairingLoading: Boolean = false,
    val calibrationState: EssentialCalibrationState = EssentialCalibrationState.BeforeStarting,
    val runningDeviceOperations: Set<EssentialDeviceOperation> = emptySet(),
    private val isReceiverSettling: Boolean = false,
) : State {
    /**
     * Parses the raw text field each time it is read, so "440.5" gives 440.5f and "12a" gives
     * null.
     */
    val customFrequency get() = customFrequencyInput.toFloatOrNull()

    // A missing receiver counts as disconnected.
    val isReceiverAvailable: Boolean
        get() = isReceiverFree(
            receiver?.isConnected ?: false,
            runningDeviceOperations,
            isReceiverSettling,
        )

    /**
     * Finished or BeforeStarting calibration does not count as busy; only pairing or an InProgress
     * run does.
     */
    val isReceiverBusy: Boolean
        get() = isPairingLoading || calibrationState is EssentialCalibrationState.InProgress

    /**
     * isReachable comes from the caller and is never stored in this state, so every call must pass
     * the current value.
     */
    fun canStart(operation: EssentialDeviceOperation, isReachable: Boolean): Boolean {
        return canStartDeviceOperation(
            operation,
            isReachable,
            runningDeviceOperations,
            isReceiverSettling,
            isReceiverBusy,
        )
    }
}
