/*
 * Routes Essential firmware files opened from outside the app into the force-update flow. onCreate
 * collects the resolver's pending intents in the store's scope. For each Essential product-file
 * intent it consumes the intent, takes its files, and dispatches them with the receiver and deck
 * versions read from the store state at that moment.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.app_navigation.routing.ExternalIntentResolver
import com.veltanix.manager.features.app_navigation.routing.ProductFileIntent
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Consumes pending Essential firmware files from the external intent resolver and dispatches them
 * to the Essential force update flow, together with the current receiver and remote versions.
 */
internal class PendingEssentialFirmwareFileEnhancer(
    private val externalIntentResolver: ExternalIntentResolver
) : Enhancer<EssentialUpdateAction, EssentialUpdateState> {

    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialUpdateAction) -> Unit,
        state: StateFlow<EssentialUpdateState>
    ) {
        externalIntentResolver.pending
            .onEach { intent ->
                if ((intent as? ProductFileIntent)?.family != PhaseEssential) return@onEach
                // The intent is consumed by family, and a null result means there is nothing to
                // handle.
                val fileIntent = externalIntentResolver.consume(PhaseEssential) ?: return@onEach
                // The intent has already been consumed at this point, so an intent without files
                // is dropped for good.
                val files = fileIntent.files ?: return@onEach

                // The versions come from the state at the moment the intent arrives. With no
                // receiver, all three are null, and deckA and deckB supply the left and right
                // remote versions.
                val currentState = state.value
                dispatch(
                    EssentialUpdateAction.OnDroppedFilesForForceEssentialUpdate(
                        currentReceiverVersion = currentState.receiver?.currentVersion?.version,
                        currentRemoteAVersion = currentState.receiver?.deckA?.currentVersion?.version,
                        currentRemoteBVersion = currentState.receiver?.deckB?.currentVersion?.version,
                        droppedFiles = files
                    )
                )
            }
            .launchIn(scope)
    }
}
