/*
 * Requests a scheduler save each time a false dragging flag arrives.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.FlowCollector

internal class SaveOnReleaseCollector(
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest
    >
) : FlowCollector<Boolean> {
    override suspend fun emit(isDragging: Boolean) {
        // A true value does nothing; repeated false values each call requestSave unless
        // deduplicated upstream.
        if (!isDragging) {
            scheduler.requestSave()
        }
    }
}
