/*
 * Turns a stream of customize states into a nullable-Color flow that runs only when collected.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ApplyColorsColorFlow(
    private val source: Flow<EssentialCustomizeState>,
) : Flow<Color?> {
    override suspend fun collect(collector: FlowCollector<Color?>) {
        // Each downstream collect starts a fresh collection of source, with collector wrapped in
        // ColorMapCollector.
        source.collect(ColorMapCollector(collector))
    }
}
