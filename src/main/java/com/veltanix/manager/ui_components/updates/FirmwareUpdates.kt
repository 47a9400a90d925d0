/*
 * The firmware update screen's parts: an overview with the device picture, the install button and
 * a drop zone for firmware files, the device rows with their versions, the screen's side effects
 * (dialogs and snackbars) and the dialog that asks before a device update.
 */
package com.veltanix.manager.ui_components.updates

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.ui_components.ErrorSnackbar
import com.veltanix.manager.ui_components.SuccessSnackbar
import com.veltanix.manager.ui_components.buttons.PhaseButton
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.manager.ui_components.dialogBox.DialogBoxBuilder
import com.veltanix.manager.ui_components.dialogBox.DialogBoxSideEffect
import com.veltanix.manager.ui_components.dialogBox.DialogBoxStateItem
import com.veltanix.manager.ui_components.layouts.BoxWithConstraints
import com.veltanix.manager.utils.applyHandCursor
import com.veltanix.manager.utils.circularDualGradient
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.apply
import com.veltanix.phase_manager.resources.cancel
import com.veltanix.phase_manager.resources.retry
import com.veltanix.phase_manager.resources.update_modal_progress_description
import com.veltanix.phase_manager.resources.updates_version
import org.jetbrains.compose.resources.stringResource
import kotlinx.coroutines.flow.SharedFlow
import java.io.File
import java.net.URI

/** Below this width the overview and the device list stack. */
val firmwareUpdateStackBelow: Dp = 760.dp

/** Height of the overview when stacked. */
val firmwareUpdateOverviewMinHeight: Dp = 420.dp

/**
 * The overview: [content] (the device picture) over a glow of the LED colours, the staged
 * force-update files, and the install button. Firmware files dropped on it go to
 * [onDroppedFilesForForceUpdate].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FirmwareUpdateOverviewSection(
    hasUpdatesToInstall: Boolean,
    forceUpdateFileInfos: List<String>,
    onUpdateButtonClicked: () -> Unit,
    onDroppedFilesForForceUpdate: (List<File>) -> Unit,
    modifier: Modifier = Modifier,
    ledLeftColor: Color = Color.White,
    ledRightColor: Color = Color.White,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    var dragging by remember { mutableStateOf(false) }
    val dropTarget = remember(onDroppedFilesForForceUpdate) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) { dragging = true }
            override fun onExited(event: DragAndDropEvent) { dragging = false }
            override fun onEnded(event: DragAndDropEvent) { dragging = false }
            override fun onDrop(event: DragAndDropEvent): Boolean {
                val files = (event.dragData() as? DragData.FilesList)?.readFiles()?.map { File(URI(it)) } ?: return false
                onDroppedFilesForForceUpdate(files)
                return true
            }
        }
    }
    Column(
        modifier
            .dragAndDropTarget({ it.dragData() is DragData.FilesList }, dropTarget)
            .border(if (dragging) 2.dp else 0.dp, if (dragging) AppColors.orange else Color.Transparent, RoundedCornerShape(12.dp)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().circularDualGradient(ledLeftColor, ledRightColor, 0.25f), content = content)
        forceUpdateFileInfos.forEach { Text(it, fontSize = 12.sp, color = AppColors.gray) }
        PhaseButton(
            text = if (forceUpdateFileInfos.isNotEmpty()) "Install dropped firmware" else "Update",
            onClick = onUpdateButtonClicked,
            modifier = Modifier.padding(16.dp),
            enabled = hasUpdatesToInstall,
        )
    }
}

/** A card holding the device rows. */
@Composable
fun FirmwareUpdateDevicesSection(content: @Composable ColumnScope.() -> Unit) {
    // Capped so that, beside the overview, the overview keeps the rest of the row.
    PhaseContainer(modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(), content = content)
}

/**
 * A device row: picture, name and serial, and the version. Clicking the version shows the version
 * history; a target version gives the "current → target" text; reinstall is offered when
 * [onReinstallRequested] is set, with [updateBlockedTooltip] when it is blocked.
 */
@Composable
fun FirmwareUpdateDeviceRow(
    icon: @Composable () -> Unit,
    label: String,
    serial: String,
    currentVersion: String,
    targetVersion: String?,
    versionHistoryTitle: String,
    changelogEntries: List<String>,
    onDeviceVersionClicked: ((String, String) -> Unit)?,
    onReinstallRequested: (() -> Unit)?,
    versionHistoryAvailable: Boolean,
    updateBlockedTooltip: String? = null,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 15.sp)
            Text(serial, fontSize = 12.sp, color = AppColors.gray)
        }
        val version = stringResource(Res.string.updates_version, currentVersion) + (targetVersion?.let { " → $it" } ?: "")
        val clickable = versionHistoryAvailable && onDeviceVersionClicked != null
        Text(
            version,
            Modifier.clickable(clickable) { onDeviceVersionClicked?.invoke(versionHistoryTitle, changelogEntries.joinToString("\n") { "• $it" }) }
                .then(if (clickable) Modifier.applyHandCursor() else Modifier),
            fontSize = 13.sp,
            color = if (targetVersion != null) AppColors.orange else AppColors.gray,
        )
        if (onReinstallRequested != null || updateBlockedTooltip != null) {
            PhaseButton(
                text = "Reinstall",
                onClick = { onReinstallRequested?.invoke() },
                enabled = onReinstallRequested != null && updateBlockedTooltip == null,
                disabledTooltip = updateBlockedTooltip,
            )
        }
    }
}

/** A raw changelog as a list of entries: one per non-blank line, without list markers. */
fun String.toLocalizedChangelog(): List<String> =
    lines().map { it.trim().removePrefix("-").removePrefix("*").removePrefix("•").trim() }.filter { it.isNotEmpty() }

@Composable
fun <T> UpdateScreenSideEffects(
    flow: SharedFlow<T>,
    successMessage: suspend (T) -> String?,
    failureMessage: suspend (T) -> String?,
) {
    var dialog by remember { mutableStateOf<DialogBoxStateItem?>(null) }
    var success by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(flow) {
        flow.collect { effect ->
            if (effect is DialogBoxSideEffect) {
                dialog = effect.stateItem
            } else {
                successMessage(effect)?.let { success = it; failure = null }
                failureMessage(effect)?.let { failure = it; success = null }
            }
        }
    }
    dialog?.let { DialogBoxBuilder(it, onDismiss = { dialog = null }) }
    SuccessSnackbar(success != null, success, onDismiss = { success = null })
    ErrorSnackbar(failure != null, failure, onDismiss = { failure = null })
}

/** Asks before installing [version]; a reinstall of the installed version confirms with Retry. */
fun deviceUpdateConfirmationDialog(version: String, reinstall: Boolean, onConfirm: () -> Unit) = DialogBoxStateItem.Default(
    title = Res.string.updates_version,
    titleArgs = arrayOf(version),
    description = Res.string.update_modal_progress_description,
    positiveButtonAction = if (reinstall) Res.string.retry else Res.string.apply,
    negativeButtonAction = Res.string.cancel,
    onPositiveButtonClickAction = onConfirm,
)
