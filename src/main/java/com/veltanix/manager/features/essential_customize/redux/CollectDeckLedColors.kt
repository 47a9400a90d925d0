/*
 * Watches the customize state for one deck's pending remote colors and sends each new non-null
 * list to the enhancer as a Remote LED request through the shared scheduler.
 */
package com.veltanix.manager.features.essential_customize.redux

import com.veltanix.sdk.product.essential.DeckId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

private suspend fun CoroutineScope.collectDeckLedColors(
    state: StateFlow<EssentialCustomizeState>,
    deckId: DeckId,
    enhancer: EssentialCustomizeApplyColorsOnDeviceEnhancer,
    scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest,
    >,
) {
    state
        .map { it.pendingRemoteColors[deckId] }
        .distinctUntilChanged()
        .filterNotNull()
        .collect { colors ->
            enhancer.request(
                scheduler,
                EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget.Remote(deckId),
                colors,
            )
        }
}
