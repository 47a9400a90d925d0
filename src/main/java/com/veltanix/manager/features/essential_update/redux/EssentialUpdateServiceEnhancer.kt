/*
 * Bridges the update service into the store: when the store is created, a coroutine in the given
 * scope collects the service's state flow for as long as that scope lives, turning new service
 * states into UpdateFromService actions.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.essential_update.EssentialUpdateService
import com.veltanix.manager.utils.Enhancer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class EssentialUpdateServiceEnhancer(
    private val essentialUpdateService: EssentialUpdateService
) : Enhancer<EssentialUpdateAction, EssentialUpdateState> {

    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialUpdateAction) -> Unit,
        state: StateFlow<EssentialUpdateState>
    ) {
        // Forward the service state to the store whenever it differs from the store's state
        scope.launch {
            essentialUpdateService.state.collectLatest { serviceState ->
                if (serviceState != state.value) {
                    dispatch(EssentialUpdateAction.UpdateFromService(serviceState))
                }
            }
        }
    }
}
