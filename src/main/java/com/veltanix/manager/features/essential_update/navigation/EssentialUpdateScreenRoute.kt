/*
 * Fetches the essential-update view model from Koin and hands its state, effects and dispatch to
 * the screen unchanged, so the screen never holds the view model itself.
 */
package com.veltanix.manager.features.essential_update.navigation

import androidx.compose.runtime.Composable
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateViewModel
import com.veltanix.manager.features.essential_update.ui.EssentialUpdateScreen
import org.koin.compose.koinInject

@Composable
fun EssentialUpdateScreenRoute() {
    val viewModel = koinInject<EssentialUpdateViewModel>()

    EssentialUpdateScreen(
        stateFlow = viewModel.state,
        effects = viewModel.effects,
        dispatch = viewModel::dispatch,
    )
}
