/*
 * Draws the essential home layout: a navigation panel on the left and the given content beside it.
 * It collects the view model's state, the current route, the update status and the user info. From
 * these it builds a fresh panel state on each recomposition and turns panel clicks into actions
 * passed to dispatch.
 */
package com.veltanix.manager.features.essential_home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.veltanix.manager.features.app_navigation.DomainNavKey
import com.veltanix.manager.features.essential_home.homeEssentialLeftPanel
import com.veltanix.manager.features.essential_home.redux.HomeEssentialAction
import com.veltanix.manager.features.essential_home.redux.HomeEssentialState
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import com.veltanix.manager.ui_components.nav_left_panel.LeftPanelState
import com.veltanix.manager.ui_components.nav_left_panel.MenuItemData
import com.veltanix.manager.ui_components.nav_left_panel.NavLeftPanelView
import com.veltanix.manager.ui_components.nav_left_panel.currentMenuItemTypeFor
import com.veltanix.manager.ui_components.nav_left_panel.rememberDefaultLeftPanelUserInfo

import kotlinx.coroutines.flow.StateFlow

@Composable
fun HomeEssentialScreen(
    stateFlow: StateFlow<HomeEssentialState>,
    currentRouteFlow: StateFlow<DomainNavKey>,
    dispatch: (HomeEssentialAction) -> Unit,
    content: @Composable () -> Unit,
) {
    val state = stateFlow.collectAsStateWithLifecycle()
    val currentRoute = currentRouteFlow.collectAsStateWithLifecycle()
    // The update status is a flow nested inside the state, so it has to be collected separately
    // below.
    val updateStateFlow = state.value.essentialUpdateState

    val updateState = updateStateFlow.collectAsStateWithLifecycle()

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Until the user info flow emits, the remembered default info fills the panel.
        val userInfo = state.value.userInfo.collectAsStateWithLifecycle(initialValue = rememberDefaultLeftPanelUserInfo())

        // Rebuilt on every recomposition. The selected item is looked up from the current route,
        // and the update badge is set only when the status is UpdateAvailable.
        val leftPanelState = LeftPanelState(
            menuItems = homeEssentialLeftPanel,
            userInfo = userInfo.value.displayName,
            userProfilePictureUrl = userInfo.value.userProfilePictureUrl,
            selectedItem = currentMenuItemTypeFor(homeEssentialLeftPanel, currentRoute.value),
            isUpdateAvailable = updateState.value.status is EssentialUpdateState.UpdateStatus.UpdateAvailable,
            hasConnectedProduct = state.value.hasConnectedProduct,
        )

        val isUserAdvanced = state.value.isUserAdvanced
        // Keyed on dispatch so the click handlers keep the same identity across recompositions
        // unless dispatch itself changes.
        val onMenuItemClick = remember(dispatch) {
            { item: MenuItemData -> dispatch(HomeEssentialAction.NavigateToSubScreen(item)) }
        }
        val onSwitchDevice = remember(dispatch) { { dispatch(HomeEssentialAction.SwitchDevice) } }

        NavLeftPanelView(
            leftPanelState,
            isUserAdvanced,
            onMenuItemClick,
            onSwitchDevice,
        )

        // Takes the space left beside the panel, with the content pinned to the top start.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
