/*
 * Adapts a collector of Booleans so it receives only the isScreenOpen field of each emitted state.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.FlowCollector

internal class MappedScreenOpenCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<EssentialCustomizeState> {
    override suspend fun emit(value: EssentialCustomizeState) {
        collector.emit(value.isScreenOpen)
    }
}
