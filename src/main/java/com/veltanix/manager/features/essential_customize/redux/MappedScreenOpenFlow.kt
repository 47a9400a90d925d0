/*
 * Exposes a state flow as a cold Boolean flow: each collect subscribes to the source anew and
 * forwards only isScreenOpen.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedScreenOpenFlow(
    private val source: Flow<EssentialCustomizeState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(MappedScreenOpenCollector(collector))
    }
}
