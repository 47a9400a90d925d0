/*
 * Watches the screen-open flag of the state flow and passes each change to a ScheduleLedCollector
 * built on the shared LED write scheduler.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class OnCreateStateCollector(
    private val state: StateFlow<EssentialCustomizeState>,
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest,
        >,
) {
    /**
     * distinctUntilChanged drops repeats, so the scheduler collector sees only real open/closed
     * transitions. The first value always passes through, and repeated updates with the same flag
     * are ignored.
     */
    suspend fun collectScreenOpen() {
        MappedScreenOpenFlow(state)
            .distinctUntilChanged()
            .collect(ScheduleLedCollector(scheduler))
    }
}
