/*
 * Sets the receiver's timecode vinyl speed from a SelectVinylSpeed action and then saves the
 * registers; getOrThrow makes a failed speed update throw before any save happens.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_actions.saveRegisters
import com.veltanix.manager.features.essential_actions.updateTimecodeVinylSpeed
import com.veltanix.sdk.product.essential.EssentialReceiver

internal suspend fun applyVinylSpeedResult(
    receiver: EssentialReceiver,
    action: EssentialSettingsAction.SelectVinylSpeed,
) {
    receiver.updateTimecodeVinylSpeed(action.vinylSpeed).getOrThrow()
    receiver.saveRegisters().getOrThrow()
}
