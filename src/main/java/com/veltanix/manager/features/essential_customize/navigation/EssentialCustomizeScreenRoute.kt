/*
 * Connects the customize screen to its Koin-provided view model. State is collected with lifecycle
 * awareness and passed to the screen, and every UI action goes back through dispatch. The view
 * model is also told when the screen opens and closes.
 */
package com.veltanix.manager.features.essential_customize.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltanix.manager.features.essential_customize.redux.EssentialCustomizeAction
import com.veltanix.manager.features.essential_customize.redux.EssentialCustomizeViewModel
import com.veltanix.manager.features.essential_customize.ui.EssentialCustomizeScreen
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun EssentialCustomizeScreenRoute() {
    val model: EssentialCustomizeViewModel = koinViewModel()
    val state by model.state.collectAsStateWithLifecycle()

    // Keyed on the model, so a new view model instance disposes the old effect, which sends false
    // to the old model, and then sends true to the new one.
    DisposableEffect(model) {
        model.dispatch(EssentialCustomizeAction.SetScreenOpen(true))
        onDispose {
            model.dispatch(EssentialCustomizeAction.SetScreenOpen(false))
        }
    }

    EssentialCustomizeScreen(
        state = state,
        onAction = model::dispatch
    )
}
