/*
 * Mirrors the pairing service's renewal status into the essential settings store; collection runs
 * in the scope passed to onCreate and stops when that scope is cancelled.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_pairing.EssentialPairingService
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Dispatches [EssentialSettingsAction.SetPairingRenewing] whenever
 * [EssentialPairingService.isRenewing] emits.
 */
class EssentialSettingsPairingEnhancer(
    private val essentialPairingService: EssentialPairingService,
) : Enhancer<EssentialSettingsAction, EssentialSettingsState> {

    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialSettingsAction) -> Unit,
        state: StateFlow<EssentialSettingsState>,
    ) {
        // launchIn starts collection in a new coroutine and returns at once, so onCreate never
        // blocks on the flow.
        essentialPairingService.isRenewing
            .onEach { renewing ->
                dispatch(EssentialSettingsAction.SetPairingRenewing(renewing))
            }
            .launchIn(scope)
    }
}
