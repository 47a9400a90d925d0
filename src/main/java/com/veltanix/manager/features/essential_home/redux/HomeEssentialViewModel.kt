/*
 * Keeps the essential home screen's state and reduces its actions. The initial state is taken once
 * at construction from the user and update services. Navigation runs through a middleware built
 * with the navigator, and an enhancer built with the phase selection service wraps the store.
 */
package com.veltanix.manager.features.essential_home.redux

import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_update.EssentialUpdateService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.user.UserService
import com.veltanix.manager.features.user.hasAdvancedRole
import com.veltanix.manager.ui_components.nav_left_panel.leftPanelUserInfoState
import com.veltanix.manager.utils.ReduxViewModel

/**
 * isUserAdvanced is a snapshot: a null current user gives false, and no action updates it
 * afterwards.
 */
class HomeEssentialViewModel(
    phaseSelectionService: PhaseSelectionService,
    navigator: Navigator,
    userService: UserService,
    essentialUpdateService: EssentialUpdateService,
) : ReduxViewModel<HomeEssentialState, HomeEssentialAction, Any>(
    initialState = HomeEssentialState(
        isUserAdvanced = userService.currentUser.value?.hasAdvancedRole() ?: false,
        userInfo = userService.leftPanelUserInfoState(),
        essentialUpdateState = essentialUpdateService.state,
    ),
    middlewaresProvider = { listOf(HomeEssentialMiddleware(navigator)) },
    enhancers = listOf(HomeEssentialSelectedPhaseEnhancer(phaseSelectionService)),
) {
    // Only SetHasConnectedProduct changes state; the navigation and device-switch actions return
    // the current state as is.
    override fun reduce(action: HomeEssentialAction): HomeEssentialState = when (action) {
        is HomeEssentialAction.SetHasConnectedProduct -> currentState.copy(hasConnectedProduct = action.hasConnectedProduct)
        is HomeEssentialAction.NavigateToSubScreen -> currentState
        HomeEssentialAction.SwitchDevice -> currentState
    }
}
