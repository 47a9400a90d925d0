/*
 * Builds the essential recovery screen: it gets the view model and the critical operation guard
 * from Koin, and passes the view model's state, action dispatch and the guard's app restart into
 * the screen.
 */
package com.veltanix.manager.features.essential_recovery.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltanix.manager.features.app_exit.CriticalOperationGuard
import com.veltanix.manager.features.app_exit.restartApp
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryViewModel
import com.veltanix.manager.features.essential_recovery.ui.EssentialRecoveryScreen
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

@Composable
fun EssentialRecoveryScreenRoute() {
    val viewModel = koinViewModel<EssentialRecoveryViewModel>()
    val criticalOperationGuard = koinInject<CriticalOperationGuard>()
    // The state is collected with lifecycle awareness, so collection pauses while the lifecycle is
    // below STARTED and each new state recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()

    EssentialRecoveryScreen(
        state = state,
        dispatch = viewModel::dispatch,
        onRestartApp = criticalOperationGuard::restartApp,
    )
}
