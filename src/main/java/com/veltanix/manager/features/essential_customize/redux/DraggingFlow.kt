/*
 * Maps each customize state to whether any deck is being dragged, emitting one Boolean per state,
 * repeats included.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DraggingFlow(
    private val source: Flow<EssentialCustomizeState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { state ->
            collector.emit(state.draggingDecks.isNotEmpty())
        }
    }
}
