/*
 * Passes state changes through the color flow, drops repeats and nulls, and hands each remaining
 * color to ColorsCollector.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

// Colors: the color slice of the state, distinct and non-null, handed to the LED collector.
internal class ApplyColorsColorCollector(
    private val state: StateFlow<EssentialCustomizeState>,
    private val enhancer: EssentialCustomizeApplyColorsOnDeviceEnhancer,
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest
    >
) {
    suspend operator fun invoke() {
        ApplyColorsColorFlow(state)
            .distinctUntilChanged()
            .filterNotNull()
            .collect(ColorsCollector(enhancer, scheduler))
    }
}
