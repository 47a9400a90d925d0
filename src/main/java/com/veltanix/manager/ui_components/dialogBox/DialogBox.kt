/*
 * Dialogs driven by side effects: a feature emits a DialogBoxSideEffect carrying a state item,
 * and DialogBoxBuilder shows it. Default asks for confirmation, Information shows text, and
 * Loading follows an operation (running, succeeded or failed).
 */
package com.veltanix.manager.ui_components.dialogBox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.utils.openLinkInBrowser
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.close
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * A side effect that opens a dialog needs to carry only its state item; DialogBoxBuilder reads
 * nothing else from it.
 */
interface DialogBoxSideEffect {
    /**
     * The item that DialogBoxBuilder renders.
     */
    val stateItem: DialogBoxStateItem
}

/**
 * The phase of an operation. It selects a loading dialog's icon, whether its progress bar appears,
 * and which buttons it offers.
 */
sealed interface DialogBoxLoadingType {
    /** Running; a null [progress] is indeterminate. */
    data class Loading(val progress: Float? = null) : DialogBoxLoadingType
    /**
     * Shows a green check icon and no progress bar.
     */
    data object Success : DialogBoxLoadingType
    /**
     * Shows a warning icon, and offers a "Get help" button when the dialog has a URL.
     */
    data object Error : DialogBoxLoadingType
}

/**
 * The three dialog kinds. The interface is sealed, so the `when` in DialogBoxBuilder must handle
 * each one.
 */
sealed interface DialogBoxStateItem {
    /** Confirmation: the positive button runs [onPositiveButtonClickAction], then closes. */
    class Default(
        val title: StringResource,
        val description: StringResource,
        val positiveButtonAction: StringResource,
        val negativeButtonAction: StringResource? = null,
        val titleArgs: Array<out Any> = emptyArray(),
        val descriptionArgs: Array<out Any> = emptyArray(),
        val onPositiveButtonClickAction: () -> Unit = {},
    ) : DialogBoxStateItem

    /**
     * Takes plain strings rather than resources. The description scrolls once it is taller than
     * 400 dp.
     */
    data class Information(val title: String, val description: String) : DialogBoxStateItem

    /**
     * An operation's dialog. [isLocked] and [isKeepDialogBoxOpeningUntilDone] (while loading) stop
     * the user from closing it; [autodismiss] closes it after a few seconds.
     */
    data class Loading(
        val title: StringResource,
        val loadingType: DialogBoxLoadingType,
        val description: StringResource? = null,
        val subInformation: StringResource? = null,
        val currentActionInProcess: StringResource? = null,
        val actionUrl: String? = null,
        val onUrlClick: String? = null,
        val isClosable: Boolean = false,
        val isLocked: Boolean = false,
        val autodismiss: Boolean = false,
        val isKeepDialogBoxOpeningUntilDone: Boolean = false,
    ) : DialogBoxStateItem
}

/**
 * Every way of closing each dialog goes through onDismiss. In Default, the confirm button calls
 * onDismiss before onPositiveButtonClickAction, and the optional negative button only dismisses.
 */
@Composable
fun DialogBoxBuilder(state: DialogBoxStateItem, onDismiss: () -> Unit) {
    // An exhaustive `when` over the sealed type, so adding a dialog kind requires a new branch
    // here.
    when (state) {
        is DialogBoxStateItem.Default -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(state.title, *state.titleArgs)) },
            text = { Text(stringResource(state.description, *state.descriptionArgs)) },
            confirmButton = {
                TextButton(onClick = {
                    onDismiss()
                    state.onPositiveButtonClickAction()
                }) { Text(stringResource(state.positiveButtonAction)) }
            },
            dismissButton = state.negativeButtonAction?.let { { TextButton(onDismiss) { Text(stringResource(it)) } } },
        )
        is DialogBoxStateItem.Information -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(state.title) },
            text = { Text(state.description, Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onDismiss) { Text(stringResource(Res.string.close)) } },
        )
        is DialogBoxStateItem.Loading -> LoadingDialog(state, onDismiss)
    }
}

/**
 * A single dialog follows an operation through all three phases; its icon, progress bar and
 * buttons are chosen from the current loading type.
 */
@Composable
private fun LoadingDialog(state: DialogBoxStateItem.Loading, onDismiss: () -> Unit) {
    // Held in a local val so the `when` and `is` checks below can smart-cast it.
    val type = state.loadingType
    // Closing is blocked when the dialog is locked, or while it is still loading with keep-open
    // set. For example, with keep-open set and not locked, closing is blocked during Loading and
    // allowed once the type becomes Success or Error.
    val canClose = !state.isLocked && !(state.isKeepDialogBoxOpeningUntilDone && type is DialogBoxLoadingType.Loading)
    // Keyed on the state, so a new Loading item restarts the 3-second timer. The timer calls
    // onDismiss directly, whatever canClose says.
    if (state.autodismiss) LaunchedEffect(state) {
        delay(3_000)
        onDismiss()
    }
    // actionUrl takes precedence over onUrlClick when both are set.
    val url = state.actionUrl ?: state.onUrlClick
    // A click outside the dialog or a back press is honoured only when canClose is true.
    AlertDialog(
        onDismissRequest = { if (canClose) onDismiss() },
        icon = when (type) {
            // The icon lambdas are wrapped in parentheses so each `when` branch yields a
            // composable lambda, or null while loading.
            DialogBoxLoadingType.Success -> ({ Icon(Icons.Default.CheckCircle, null, tint = AppColors.green) })
            DialogBoxLoadingType.Error -> ({ Icon(Icons.Default.Warning, null, tint = AppColors.red) })
            is DialogBoxLoadingType.Loading -> null
        },
        title = { Text(stringResource(state.title)) },
        text = {
            Column {
                // The optional texts appear in a fixed order: description, grey sub-information,
                // then the grey current action.
                state.description?.let { Text(stringResource(it)) }
                state.subInformation?.let { Text(stringResource(it), color = AppColors.gray) }
                state.currentActionInProcess?.let { Text(stringResource(it), color = AppColors.gray) }
                // The progress bar is shown only while the operation is running.
                if (type is DialogBoxLoadingType.Loading) {
                    val progress = type.progress
                    // A null progress gives an indeterminate bar. Otherwise the value is clamped,
                    // e.g. 1.3 is shown as 1.
                    if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else LinearProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            if (state.isClosable || (canClose && type !is DialogBoxLoadingType.Loading)) {
                // Appears when isClosable is set, even if the dialog is locked, or when closing is
                // allowed and the operation has finished. Outside clicks still obey canClose.
                TextButton(onDismiss) { Text(stringResource(Res.string.close)) }
            }
        },
        dismissButton = if (url != null && type == DialogBoxLoadingType.Error) ({ TextButton({ openLinkInBrowser(url) }) { Text("Get help") } }) else null,
    )
}
