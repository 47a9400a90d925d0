/*
 * Feeds a downstream nullable-color collector from customize states, with one emission for every
 * state, even when the pending color is unchanged or null.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.FlowCollector

// Maps each state to its pending USB LED color, which may be null.
private class PendingUsbLedColorCollector(
    private val collector: FlowCollector<Color?>,
) : FlowCollector<EssentialCustomizeState> {
    override suspend fun emit(value: EssentialCustomizeState) {
        collector.emit(value.pendingUsbLedColor)
    }
}
