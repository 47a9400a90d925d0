/*
 * Dispatches SetDjName so a connected dashboard state carries the current user's DJ name. Names
 * and states are merged with combine, so a change in either triggers a recheck. The collection
 * runs in the scope passed to onCreate, and no other method is involved.
 */
package com.veltanix.manager.features.essential_dashboard.redux

import com.veltanix.manager.features.user.UserService
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Bridges [UserService] into the Essential Dashboard's state. Whenever the
 * current user's DJ name differs from the one in a connected dashboard state,
 * it dispatches a [EssentialDashboardAction.SetDjName].
 */
class EssentialUserEnhancer(
    private val userService: UserService,
) : Enhancer<EssentialDashboardAction, EssentialDashboardState> {

    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialDashboardAction) -> Unit,
        state: StateFlow<EssentialDashboardState>,
    ) {
        // A null current user maps to a null name. distinctUntilChanged drops repeated names
        // before each one is paired with the latest state.
        userService.currentUser
            .map { it?.djName }
            .distinctUntilChanged()
            .combine(state) { name, s -> name to s }
            .onEach { (name, currentState) ->
                if (currentState !is EssentialDashboardState.ConnectedEssentialDashboardState) return@onEach
                // Dispatching only on a mismatch stops the loop from repeating once the state's
                // djName equals the name.
                if (currentState.djName != name) {
                    dispatch(EssentialDashboardAction.SetDjName(name))
                }
            }
            .launchIn(scope)
    }
}
