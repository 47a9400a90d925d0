/*
 * Applies a chosen DVS signal and base frequency to the receiver through four updates and a final
 * save. Each step is unwrapped with getOrThrow, so the first failure throws and skips the later
 * steps.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_actions.updateNoisemap
import com.veltanix.manager.features.essential_actions.updateTimecodeBaseFrequency
import com.veltanix.manager.features.essential_actions.updateTimecodeMinSpeedThreshold
import com.veltanix.manager.features.essential_actions.updateUserStorage
import com.veltanix.manager.features.essential_actions.saveRegisters
import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.sdk.product.essential.EssentialReceiver

internal suspend fun applyDvsSignalResult(
    receiver: EssentialReceiver,
    frequency: Float,
    signal: EssentialDvsSignal,
) {
    // The lambda copies the current user storage and replaces only its signalType field.
    receiver.updateUserStorage { copy(signalType = signal.storageValue) }.getOrThrow()
    receiver.updateTimecodeBaseFrequency(frequency).getOrThrow()
    receiver.updateNoisemap(signal.noisemapKind).getOrThrow()
    receiver.updateTimecodeMinSpeedThreshold(signal.minSpeedThreshold).getOrThrow()
    // The save runs only after all four updates have succeeded.
    receiver.saveRegisters().getOrThrow()
}
