/*
 * Turns a flow of single colors into USB LED requests: each emitted color is wrapped in a
 * one-element list and handed to the enhancer along with the scheduler.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.FlowCollector

private class UsbLedColorCollector(
    private val enhancer: EssentialCustomizeApplyColorsOnDeviceEnhancer,
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest,
    >,
) : FlowCollector<Color> {
    override suspend fun emit(value: Color) {
        enhancer.request(
            scheduler,
            EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget.UsbLed,
            listOf(value),
        )
    }
}
