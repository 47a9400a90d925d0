/*
 * Forwards each received dragging flag straight to the scheduler's setDragging, with no filtering,
 * so repeated values reach the scheduler unless deduplicated upstream.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.FlowCollector

internal class DraggingCollector(
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest
    >
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        scheduler.setDragging(value)
    }
}
