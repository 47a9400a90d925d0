/*
 * Calls resetSettings with destination and returns its Result directly, which leaves
 * failure handling to the caller.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_actions.resetSettings
import com.veltanix.sdk.product.essential.EssentialReceiver

internal suspend fun factoryReset(receiver: EssentialReceiver, destination: Int): Result<Unit> =
    receiver.resetSettings(destination)
