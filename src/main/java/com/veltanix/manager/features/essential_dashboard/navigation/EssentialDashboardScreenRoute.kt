/*
 * Builds the dashboard route by resolving three view models through Koin and handing their states
 * and dispatch functions to EssentialDashboardScreen, so the screen reads state and sends actions
 * without resolving dependencies itself.
 */
package com.veltanix.manager.features.essential_dashboard.navigation

import androidx.compose.runtime.Composable
import com.veltanix.manager.features.app_update.redux.AppUpdateViewModel
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardViewModel
import com.veltanix.manager.features.essential_dashboard.ui.EssentialDashboardScreen
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateViewModel
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

@Composable
fun EssentialDashboardScreenRoute() {
    val viewModel = koinViewModel<EssentialDashboardViewModel>()
    // Resolved straight from the Koin container with koinInject, not bound to a
    // ViewModelStoreOwner like the dashboard model above.
    val appUpdateViewModel: AppUpdateViewModel = koinInject()
    val essentialUpdateViewModel: EssentialUpdateViewModel = koinInject()

    // Arguments are positional: three states, then the three dispatchers in the same order, so
    // reordering either group mismatches the screen's parameters.
    EssentialDashboardScreen(
        viewModel.state,
        appUpdateViewModel.state,
        essentialUpdateViewModel.state,
        viewModel::dispatch,
        appUpdateViewModel::dispatch,
        essentialUpdateViewModel::dispatch
    )
}
