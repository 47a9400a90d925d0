/*
 * Builds the system status tab for a receiver and up to two remotes. It has a status card with one
 * row and a restart button per device, and a factory-reset card with one button per device.
 * statusRows and factoryResetDevices turn the settings state into EssentialStatusDevice values,
 * and the composables read only those values and the state's canStart checks. Every button press
 * goes back out through dispatch as an EssentialSettingsAction. Status rows are nullable slots, so
 * a device that goes away animates out of its row instead of vanishing.
 */
package com.veltanix.manager.features.essential_settings.ui.tabs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.essential_settings.EssentialDeviceOperation
import com.veltanix.manager.features.essential_settings.EssentialDeviceTarget
import com.veltanix.manager.features.essential_settings.EssentialFactoryResetSlot
import com.veltanix.manager.features.essential_settings.factoryResetSlots
import com.veltanix.manager.features.essential_settings.hasStatusRow
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsState
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.isReadyForCommands
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_error_no_receiver_found
import com.veltanix.manager.product.phaseessential.resources.essential_settings_factory_reset_description
import com.veltanix.manager.product.phaseessential.resources.essential_settings_factory_reset_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_system_status_restart_subtitle
import com.veltanix.manager.product.phaseessential.resources.essential_settings_system_status_unknown
import com.veltanix.manager.ui_components.buttons.PhaseDestructiveOutlinedButton
import com.veltanix.manager.ui_components.buttons.PhaseOutlinedButton
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.receiver
import com.veltanix.phase_manager.resources.remote
import com.veltanix.phase_manager.resources.settings_tab_system_status_button_restart
import com.veltanix.phase_manager.resources.settings_tab_system_status_receiver_connected
import com.veltanix.phase_manager.resources.settings_tab_system_status_remote_connected_to
import com.veltanix.phase_manager.resources.settings_tab_system_status_remote_not_connected
import com.veltanix.phase_manager.resources.settings_tab_system_status_remote_on_receiver
import com.veltanix.phase_manager.resources.settings_tab_system_status_remote_out_of_receiver
import com.veltanix.phase_manager.resources.settings_tab_system_status_serial_number
import com.veltanix.phase_manager.resources.settings_tab_system_status_title
import com.veltanix.phase_manager.resources.updates_version
import org.jetbrains.compose.resources.stringResource

/**
 * Fixed content height of a status row on wide layouts, and its minimum height on narrow ones.
 */
private val StatusRowHeight = 54.dp
/**
 * Width threshold: when a row's maximum width is at or above this value, the row keeps the fixed
 * height; below it, the row may grow.
 */
private val StatusRowGrowsBelow = 638.dp

@Composable
fun EssentialSystemStatusTabContent(
    state: EssentialSettingsState,
    dispatch: (EssentialSettingsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once per composition and used both by the status card and by the check that decides
    // whether the reset card is shown.
    val statusRows = statusRows(state)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // A restart button is enabled only when the state's canStart rule accepts a restart for
        // that target, given the device's reachability.
        SystemStatusCard(
            rows = statusRows,
            canRestart = { device ->
                state.canStart(
                    EssentialDeviceOperation.Restart(device.target),
                    device.isReachable
                )
            },
            onRestartClicked = { dispatch(EssentialSettingsAction.StartRestart(it.target)) },
        )

        // The reset card appears only while at least one of the three slots holds a device. With
        // no receiver and no remotes showing, only the status card and its no-receiver message
        // remain.
        if (statusRows.any { it != null }) {
            FactoryResetCard(
                devices = factoryResetDevices(state),
                canReset = { device ->
                    state.canStart(
                        EssentialDeviceOperation.FactoryReset(device.target),
                        device.isResettable
                    )
                },
                onResetClicked = { device, name ->
                    dispatch(
                        EssentialSettingsAction.RequestFactoryReset(
                            device.target,
                            name
                        )
                    )
                },
            )
        }
    }
}

@Composable
private fun SystemStatusCard(
    rows: List<EssentialStatusDevice?>,
    canRestart: (EssentialStatusDevice) -> Boolean,
    onRestartClicked: (EssentialStatusDevice) -> Unit,
) {
    PhaseContainer(
        title = Res.string.settings_tab_system_status_title,
        subtitle = PhaseEssentialRes.string.essential_settings_system_status_restart_subtitle,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // rows always has three entries, so this message shows when the receiver is absent and
        // neither remote has a status row. The loop below still runs, so rows that were just
        // emptied animate out beneath the message.
        if (rows.all { it == null }) {
            Text(
                modifier = Modifier.fillMaxSize(),
                text = stringResource(PhaseEssentialRes.string.essential_settings_error_no_receiver_found),
                textAlign = TextAlign.Start,
                color = AppColors.gray,
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
        }
        // Every slot gets its own AnimatedDeviceRow even when it is null. This keeps each device
        // at a stable position in the list, so a leaving device can animate out.
        rows.forEach { device ->
            AnimatedDeviceRow(device) { visibleDevice ->
                DeviceRow(visibleDevice) {
                    PhaseOutlinedButton(
                        modifier = Modifier.height(30.dp),
                        label = stringResource(Res.string.settings_tab_system_status_button_restart),
                        enabled = canRestart(visibleDevice),
                        disabledTooltip = stringResource(visibleDevice.unreachableTooltip)
                            .takeUnless { visibleDevice.isReachable },
                        onClick = { onRestartClicked(visibleDevice) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.AnimatedDeviceRow(
    device: EssentialStatusDevice?,
    content: @Composable (EssentialStatusDevice) -> Unit,
) {
    // Keeps the last shown device so the row can still render while it animates out.
    val lastDevice = remember { Ref<EssentialStatusDevice>() }
    // When the slot empties, the last device shown in it is used instead. For example, if a remote
    // is present and then becomes null, visibleDevice is still that remote while visibility turns
    // false, so the row fades out with its old data.
    val visibleDevice = device ?: lastDevice.value
    // Writing to a Ref does not trigger recomposition. It only stores the device for the next time
    // the slot is null.
    lastDevice.value = visibleDevice

    // Visibility follows the incoming value, not visibleDevice, so an emptied slot starts its exit
    // animation at once.
    AnimatedVisibility(visible = device != null) {
        Column {
            // visibleDevice is null only if this slot has never held a device, and then nothing is
            // drawn.
            visibleDevice?.let { content(it) }
        }
    }
}

@Composable
private fun FactoryResetCard(
    devices: List<EssentialStatusDevice>,
    canReset: (EssentialStatusDevice) -> Boolean,
    onResetClicked: (EssentialStatusDevice, String) -> Unit,
) {
    PhaseContainer(
        title = PhaseEssentialRes.string.essential_settings_factory_reset_title,
        subtitle = PhaseEssentialRes.string.essential_settings_factory_reset_description,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button takes weight 1f, so all buttons share the row width equally, whether
            // there are two or three.
            devices.forEach { device ->
                val deviceName = deviceName(device)
                PhaseDestructiveOutlinedButton(
                    modifier = Modifier
                        .weight(1f)
                        .height(30.dp),
                    label = deviceName.uppercase(),
                    enabled = canReset(device),
                    disabledTooltip = stringResource(device.unresettableTooltip)
                        .takeUnless { device.isResettable },
                    color = Color.Gray,
                    onClick = { onResetClicked(device, deviceName) },
                )
            }
        }
    }
}

// Fixed row height on wide layouts; below the width threshold the row may grow to fit its content.
private fun Modifier.statusRowHeight(): Modifier = layout { measurable, constraints ->
    val compactHeight = StatusRowHeight.roundToPx()
    // Both sides are compared in pixels. For example, at 700dp the row is exactly 54dp tall. At
    // 400dp, if the wrapped text needs 72dp, the row becomes 72dp.
    val targetHeight = if (constraints.maxWidth >= StatusRowGrowsBelow.roundToPx()) {
        compactHeight
    } else {
        // maxOf keeps the row at least as tall as the compact height, even when its content needs
        // less.
        maxOf(compactHeight, measurable.minIntrinsicHeight(constraints.maxWidth))
    }
    // Setting minHeight and maxHeight to the same value forces exactly the target height, while
    // the width constraints stay unchanged.
    val placeable = measurable.measure(
        constraints.copy(
            minHeight = targetHeight,
            maxHeight = targetHeight,
        )
    )
    // The modifier reports the child's measured size and places it at the origin, so it adds no
    // offset of its own.
    layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

@Composable
private fun DeviceRow(
    device: EssentialStatusDevice,
    action: @Composable () -> Unit,
) {
    // A divider above each row separates it from the card header or from the previous row.
    HorizontalDivider()

    // Padding comes before statusRowHeight in the chain, so the 20dp top and bottom padding is
    // added outside the target height. A wide row therefore takes 94dp in total.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp)
            .statusRowHeight(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        /*TYPE*/
        Text(
            modifier = Modifier.weight(0.9f),
            text = stringResource(device.typeTitle).uppercase(),
            fontSize = 13.sp,
        )

        // Column weights are 0.9 for the type and 1.2 for each of the status, info and action
        // columns, so the type column is the narrowest.
        VerticalDivider()
        /*STATUS*/
        DeviceStatusColumn(device)
        VerticalDivider()
        /*VERSION & SERIAL NUMBER*/
        DeviceInfoColumn(
            device.serial,
            device.version ?: "0.0.0"
        )
        VerticalDivider()
        /*ACTION*/
        Box(
            modifier = Modifier.weight(1.2f),
            contentAlignment = Alignment.Center,
        ) {
            // The action slot is centered inside its weighted box, whatever the caller puts in it.
            action()
        }
    }
}

@Composable
private fun RowScope.DeviceStatusColumn(device: EssentialStatusDevice) {
    Column(
        modifier = Modifier
            .padding(start = 20.dp)
            .weight(1.2f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = connectionLabel(device),
            fontSize = 13.sp,
            lineHeight = 18.2.sp
        )
        // Only remotes get a second line, which says whether the remote sits on the receiver.
        if (device is EssentialStatusDevice.Remote) {
            val position = stringResource(
                if (device.isDocked) {
                    Res.string.settings_tab_system_status_remote_on_receiver
                } else {
                    Res.string.settings_tab_system_status_remote_out_of_receiver
                }
            )
            Text(
                text = position,
                color = AppColors.grayLight,
                fontSize = 13.sp,
                lineHeight = 18.2.sp
            )
        }
    }
}

@Composable
private fun RowScope.DeviceInfoColumn(serial: String, version: String) {
    Column(
        modifier = Modifier
            .padding(start = 20.dp)
            .weight(1.2f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A blank serial, such as the empty string given to a slot with no remote, is replaced
        // with the localized unknown text.
        val serialText = serial.ifBlank { stringResource(PhaseEssentialRes.string.essential_settings_system_status_unknown) }
        // SelectionContainer lets the user select and copy the serial number line.
        SelectionContainer {
            Text(
                text = stringResource(Res.string.settings_tab_system_status_serial_number, serialText),
                fontSize = 13.sp,
                lineHeight = 18.2.sp
            )
        }
        Text(
            text = stringResource(Res.string.updates_version, version),
            color = AppColors.grayLight,
            fontSize = 13.sp,
            lineHeight = 18.2.sp
        )
    }
}

/**
 * Always returns three entries in the fixed order receiver, left remote, right remote. An entry is
 * null where that device should not show, which lets AnimatedDeviceRow keep one slot per position.
 */
private fun statusRows(
    state: EssentialSettingsState,
): List<EssentialStatusDevice?> {
    val receiver = state.receiver
    // A missing receiver counts as disconnected, which makes every remote unreachable.
    val isReceiverConnected = receiver?.isConnected ?: false
    return listOf(
        receiver?.toStatusDevice(),
        *listOf(state.leftRemote, state.rightRemote)
            .map { remote ->
                if (remote == null || !remote.hasStatusRow()) {
                    null
                } else {
                    remote.toStatusDevice(isReceiverConnected)
                }
            }
            .toTypedArray(),
    )
}

/**
 * Orders the buttons left remote, receiver, right remote. The indexing below requires
 * factoryResetSlots to return at least two slots. Remote entries are never null, so listOfNotNull
 * can drop only a missing receiver.
 */
private fun factoryResetDevices(
    state: EssentialSettingsState,
): List<EssentialStatusDevice> {
    val receiver = state.receiver
    val isReceiverConnected = receiver?.isConnected ?: false
    val remoteDevices = factoryResetSlots(state.leftRemote, state.rightRemote)
        .map { slot -> slot.toStatusDevice(isReceiverConnected) }
    return listOfNotNull(
        remoteDevices[0],
        receiver?.toStatusDevice(),
        remoteDevices[1],
    )
}

/**
 * Resettability comes from isReadyForCommands, separately from the plain connected flag that the
 * status label and reachability show.
 */
private fun EssentialReceiverState.toStatusDevice(): EssentialStatusDevice.Receiver {
    return EssentialStatusDevice.Receiver(
        serial = serialNumber,
        version = version,
        isConnected = isConnected,
        isReadyForCommands = isReadyForCommands(),
    )
}

/**
 * A slot without a remote becomes a placeholder with an empty serial, a null version and every
 * flag false. It is therefore never reachable, and its status label reads as not connected.
 */
private fun EssentialFactoryResetSlot.toStatusDevice(
    isReceiverConnected: Boolean,
): EssentialStatusDevice.Remote {
    return remote?.toStatusDevice(isReceiverConnected)
        ?: EssentialStatusDevice.Remote(
            deckId = deck,
            target = EssentialDeviceTarget.Remote(position),
            serial = "",
            version = null,
            isDetectedByReceiver = false,
            isDocked = false,
            isPaired = false,
            isReachable = false,
        )
}

private fun EssentialRemoteState.toStatusDevice(
    isReceiverConnected: Boolean,
): EssentialStatusDevice.Remote {
    // A remote is reachable only when the receiver is connected and the remote is docked. For
    // example, a docked remote on a disconnected receiver gives false.
    return EssentialStatusDevice.Remote(
        deckId = deck,
        target = EssentialDeviceTarget.Remote(position),
        serial = serialNumber.orEmpty(),
        version = version,
        isDetectedByReceiver = isDetectedByReceiver,
        isDocked = isDocked,
        isPaired = isPaired,
        isReachable = isReceiverConnected && isDocked,
    )
}

@Composable
private fun deviceName(device: EssentialStatusDevice): String {
    return when (device) {
        is EssentialStatusDevice.Receiver -> stringResource(Res.string.receiver)
        is EssentialStatusDevice.Remote -> "${stringResource(Res.string.remote)} ${device.deckId.name}"
    }
}

@Composable
private fun connectionLabel(device: EssentialStatusDevice): String {
    return when (device) {
        is EssentialStatusDevice.Receiver -> if (device.isConnected) {
            stringResource(Res.string.settings_tab_system_status_receiver_connected)
        } else {
            // A disconnected receiver uses the same not-connected text as remotes.
            stringResource(Res.string.settings_tab_system_status_remote_not_connected)
        }

        is EssentialStatusDevice.Remote -> {
            // A remote must be both paired and detected by the receiver to show as connected. A
            // paired remote the receiver does not detect reads as not connected.
            if (device.isPaired && device.isDetectedByReceiver) {
                stringResource(
                    Res.string.settings_tab_system_status_remote_connected_to,
                    device.deckId.name,
                )
            } else {
                stringResource(Res.string.settings_tab_system_status_remote_not_connected)
            }
        }
    }
}
