/*
 * Connects the essential settings screen to its view model. State flows from the view model into
 * the screen, and user events flow back through dispatch. One-off side effects arrive on a
 * separate shared flow, and a private composable turns them into a dialog or one of two snackbars,
 * holding that UI state itself. Each effect clears the other snackbar message, so at most one
 * snackbar shows at a time.
 */
package com.veltanix.manager.features.essential_settings.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsSideEffect
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsViewModel
import com.veltanix.manager.features.essential_settings.ui.EssentialSettingsScreen
import com.veltanix.manager.ui_components.ErrorSnackbar
import com.veltanix.manager.ui_components.SuccessSnackbar
import com.veltanix.manager.ui_components.dialogBox.DialogBoxBuilder
import com.veltanix.manager.ui_components.dialogBox.DialogBoxSideEffect
import com.veltanix.manager.ui_components.dialogBox.DialogBoxStateItem
import kotlinx.coroutines.flow.Flow
import org.jetbrains.compose.resources.getString
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun EssentialSettingsScreenRoute() {
    val viewModel: EssentialSettingsViewModel = koinViewModel()
    // Collection pauses while the lifecycle is below started, so state is not gathered for a
    // hidden screen.
    val state by
        viewModel.state.collectAsStateWithLifecycle()
    // Keying the remembered method reference on the view model gives the screen the same callback
    // across recompositions instead of a new function object each time.
    val onEvent = remember(viewModel) { viewModel::dispatch }

    EssentialSettingsScreen(
        state = state,
        dispatch = onEvent,
    )

    EssentialSettingsSideEffectSnackBarAndDialogBox(
        effects = viewModel.effects,
    )
}

@Composable
private fun EssentialSettingsSideEffectSnackBarAndDialogBox(
    effects: Flow<EssentialSettingsSideEffect>
) {
    var successMessage by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var dialogBoxState by remember { mutableStateOf<DialogBoxStateItem?>(null) }

    LaunchedEffect(effects) {
        effects.collect { sideEffect ->
            when (sideEffect) {
                is DialogBoxSideEffect -> {
                    errorMessage = null
                    successMessage = null
                    dialogBoxState =
                        sideEffect
                            .stateItem
                }
                is EssentialSettingsSideEffect.ShowSuccess -> {
                    errorMessage = null
                    // getString is a suspend call, so it can run here only because collect
                    // executes inside the effect's coroutine.
                    successMessage = getString(sideEffect.message)
                }
                is EssentialSettingsSideEffect.ShowError -> {
                    successMessage = null
                    errorMessage = getString(sideEffect.message)
                }
            }
        }
    }
    dialogBoxState?.let { state ->
        DialogBoxBuilder(
            state = state,
            onDismiss = { dialogBoxState = null },
        )
    }
    // Visibility comes from the message being non-null, so clearing it on dismiss also hides the
    // snackbar.
    SuccessSnackbar(
        isVisible = successMessage != null,
        message = successMessage,
        onDismiss = { successMessage = null },
    )
    ErrorSnackbar(
        isVisible = errorMessage != null,
        message = errorMessage,
        onDismiss = { errorMessage = null },
    )
}
