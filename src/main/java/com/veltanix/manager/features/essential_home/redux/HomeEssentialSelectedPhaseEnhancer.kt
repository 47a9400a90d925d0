/*
 * Keeps the home state's connected-product flag in step with the selected product entry by
 * watching the selection service and dispatching an action each time the flag changes.
 */
package com.veltanix.manager.features.essential_home.redux

import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

class HomeEssentialSelectedPhaseEnhancer(
    private val phaseSelectionService: PhaseSelectionService,
) : Enhancer<HomeEssentialAction, HomeEssentialState> {

  override fun onCreate(scope: CoroutineScope, dispatch: (HomeEssentialAction) -> Unit, state: StateFlow<HomeEssentialState>) {
    // A null entry maps to false; distinctUntilChanged drops repeats, so moving between two
    // PhaseEssential entries dispatches nothing. Collection runs until scope is cancelled.
    phaseSelectionService.selectedEntry.map { entry ->
      entry?.productType == PhaseEssential
    }.distinctUntilChanged().onEach { hasConnectedProduct ->
      dispatch(HomeEssentialAction.SetHasConnectedProduct(hasConnectedProduct))
    }.launchIn(scope)
  }
}
