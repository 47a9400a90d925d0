/*
 * Renders the dashboard screen by collecting the dashboard state flow and choosing content by its
 * subtype. The idle state renders nothing. The connected state hands its snapshot, all three
 * dispatchers and the app-update and essential-update flows to the connected content. Those two
 * flows are passed on still uncollected, so only the dashboard flow triggers recomposition here.
 */
package com.veltanix.manager.features.essential_dashboard.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.veltanix.manager.features.app_update.redux.AppUpdateAction
import com.veltanix.manager.features.app_update.redux.AppUpdateState
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardAction
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState.ConnectedEssentialDashboardState
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState.IdleEssentialDashboardState
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateAction
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import kotlinx.coroutines.flow.StateFlow

/**
 * The caller owns the flows and dispatch lambdas. This composable only reads the dashboard flow
 * and forwards everything else unchanged.
 */
@Composable
fun EssentialDashboardScreen(
    essentialDashboardStateFlow: StateFlow<EssentialDashboardState>,
    appUpdateStateFlow: StateFlow<AppUpdateState>,
    essentialUpdateStateFlow: StateFlow<EssentialUpdateState>,
    dashboardDispatch: (EssentialDashboardAction) -> Unit,
    appUpdateDispatch: (AppUpdateAction) -> Unit,
    essentialUpdateDispatch: (EssentialUpdateAction) -> Unit,
) {
    // collectAsState starts from the flow's current value and recomposes this function each time
    // the flow emits.
    val state = essentialDashboardStateFlow.collectAsState()
    // Reading state.value once into dashboardState gives both branches the same snapshot and
    // smart-casts it to the matched subtype.
    when (val dashboardState = state.value) {
        // Nothing is rendered while idle.
        is IdleEssentialDashboardState -> {}

        is ConnectedEssentialDashboardState -> ConnectedEssentialDashboardScreenContent(
            essentialDashboardState = dashboardState,
            dashboardDispatch = dashboardDispatch,
            appUpdateStateFlow = appUpdateStateFlow,
            essentialUpdateStateFlow = essentialUpdateStateFlow,
            appUpdateDispatch = appUpdateDispatch,
            essentialUpdateDispatch = essentialUpdateDispatch,
        )
    }
}
