/*
 * Feeds drag start and end transitions from state to the scheduler through DraggingCollector.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

// Dragging: tiny Boolean slice. Distinct so only the transitions wake the collector.
internal class ApplyColorsDraggingCollector(
    private val state: StateFlow<EssentialCustomizeState>,
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest
    >
) {
    suspend operator fun invoke() {
        DraggingFlow(state)
            .distinctUntilChanged()
            .collect(DraggingCollector(scheduler))
    }
}
