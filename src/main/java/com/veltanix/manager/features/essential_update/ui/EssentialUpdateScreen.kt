/*
 * Renders the firmware update page for a receiver and its docked remotes from a StateFlow of
 * EssentialUpdateState, and turns every user intent into an EssentialUpdateAction passed to
 * dispatch. An overview part shows the 3D receiver, the LED colors and the install button, and a
 * devices part lists the receiver row followed by one row per docked deck. Both parts build their
 * click handlers from the same receiver snapshot, so they stay consistent within one composition.
 * A SharedFlow of side effects is mapped to success and failure messages. The private layout
 * modifier caps the height only when the width is wide enough for the side-by-side arrangement.
 */
package com.veltanix.manager.features.essential_update.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.veltanix.manager.features.essential_update.redux.EssentialUpdateAction
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateDevice
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateSideEffect
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import com.veltanix.manager.features.essential_update.redux.deviceReinstallAction
import com.veltanix.manager.features.essential_update.redux.deviceRowAction
import com.veltanix.manager.features.essential_update.redux.outdatedDevicesUpdate
import com.veltanix.manager.features.essential_update.redux.rowWaitsForReceiver
import com.veltanix.manager.features.essential_usb.firstVisibleLedColor
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_force_update_upload_file_failed
import com.veltanix.manager.product.phaseessential.resources.update_remote_blocked_by_receiver_tooltip
import com.veltanix.manager.ui_components.layouts.ColumnsOrStack
import com.veltanix.manager.ui_components.phase.receiver.EssentialReceiver2DView
import com.veltanix.manager.ui_components.phase.receiver.EssentialRemote2DView
import com.veltanix.manager.ui_components.phase.receiver.EssentialReceiver3DView
import com.veltanix.manager.ui_components.texts.TitleText
import com.veltanix.manager.ui_components.layouts.VerticalFitOrScroll
import com.veltanix.manager.ui_components.updates.FirmwareUpdateDeviceRow
import com.veltanix.manager.ui_components.updates.FirmwareUpdateDevicesSection
import com.veltanix.manager.ui_components.updates.FirmwareUpdateOverviewSection
import com.veltanix.manager.ui_components.updates.UpdateScreenSideEffects
import com.veltanix.manager.ui_components.updates.firmwareUpdateOverviewMinHeight
import com.veltanix.manager.ui_components.updates.firmwareUpdateStackBelow
import com.veltanix.manager.ui_components.updates.toLocalizedChangelog
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.force_update_upload_file_success
import com.veltanix.phase_manager.resources.home_left_panel_menu_title_updates
import com.veltanix.phase_manager.resources.receiver
import com.veltanix.phase_manager.resources.remote
import com.veltanix.phase_manager.resources.updates_modal_receiver_title
import com.veltanix.phase_manager.resources.updates_modal_remote_title

import java.io.File

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * Entry point of the screen; it reads state only, and every change goes back through dispatch.
 */
@Composable
fun EssentialUpdateScreen(
    stateFlow: StateFlow<EssentialUpdateState>,
    effects: SharedFlow<EssentialUpdateSideEffect>,
    dispatch: (EssentialUpdateAction) -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates pause while the screen is in the background.
    val state by stateFlow.collectAsStateWithLifecycle()
    // With no receiver the function returns here, so neither the layout nor the side-effect
    // collector at the end is composed.
    val receiver = state.receiver ?: return

    VerticalFitOrScroll(
        modifier = Modifier.fillMaxSize()
    ) {
        Column(modifier = Modifier.padding(32.dp)) {
            TitleText(text = Res.string.home_left_panel_menu_title_updates)
            Spacer(Modifier.height(19.dp))
            HorizontalDivider()

            Spacer(Modifier.height(32.dp))

            // Uses the same firmwareUpdateStackBelow threshold as sideBySideMaxHeight, so the
            // 700dp height cap applies exactly when the two sections sit side by side.
            ColumnsOrStack(
                collapseBelow = firmwareUpdateStackBelow,
                modifier = Modifier.sideBySideMaxHeight(),
                spacing = 32.dp,
            ) {
                val overviewModifier = Modifier
                    .weight(1f)
                    .stackedHeight(firmwareUpdateOverviewMinHeight)
                // Keyed on state, so the lambda is rebuilt on every state change and never acts on
                // a stale forceUpdateInfos list.
                val onUpdateButtonClicked: () -> Unit = remember(state, dispatch, receiver) {
                    {
                        // A staged force update takes priority over the regular update of outdated
                        // devices.
                        if (state.forceUpdateInfos.isNotEmpty()) {
                            dispatch(
                                EssentialUpdateAction.StartForceEssentialUpdate
                            )
                        } else {
                            // If outdatedDevicesUpdate returns null, the click does nothing.
                            receiver.outdatedDevicesUpdate()?.let { dispatch(it) }
                        }
                    }
                }
                // Reads the receiver and deck versions when the files are dropped; a missing deck
                // sends null for its version.
                val onDroppedFilesForForceUpdate = remember(dispatch, receiver) {
                    { files: List<File> ->
                        dispatch(
                            EssentialUpdateAction.OnDroppedFilesForForceEssentialUpdate(
                                currentReceiverVersion = receiver.receiverState.version,
                                currentRemoteAVersion = receiver.deckA?.currentVersion?.version,
                                currentRemoteBVersion = receiver.deckB?.currentVersion?.version,
                                droppedFiles = files,
                            )
                        )
                    }
                }
                EssentialUpdateOverviewSection(
                    receiver = receiver,
                    modifier = overviewModifier,
                    state = state,
                    onUpdateButtonClicked = onUpdateButtonClicked,
                    onDroppedFilesForForceUpdate = onDroppedFilesForForceUpdate,
                )

                // Passing the staged flag makes each row's reinstall action skip the version
                // comparison, so reinstall is offered even when versions already match.
                EssentialUpdateDevicesSection(
                    receiver = receiver,
                    isForceUpdateStaged = state.forceUpdateInfos.isNotEmpty(),
                    onDeviceActionClicked = remember(dispatch) {
                        { action: EssentialUpdateAction -> dispatch(action) }
                    },
                )
            }
        }
    }

    // Reached only when a receiver exists, because of the early return above.
    EssentialUpdateScreenSideEffectSnackBarAndDialogBox(effects)
}

/**
 * Derives the button state and the LED colors from the receiver, then fills the overview slot with
 * the 3D receiver.
 */
@Composable
private fun EssentialUpdateOverviewSection(
    receiver: EssentialUpdateState.Receiver,
    state: EssentialUpdateState,
    modifier: Modifier,
    onUpdateButtonClicked: () -> Unit,
    onDroppedFilesForForceUpdate: (List<File>) -> Unit,
) {
    val isForceUpdateStaged = state.forceUpdateInfos.isNotEmpty()
    // The button has work when some device is outdated or a force update is staged, even if no
    // device is outdated.
    val hasUpdatesToInstall = receiver.outdatedDevicesUpdate() != null || isForceUpdateStaged

    // Falls back to white when the deck is absent or no color is returned for it.
    val ledLeftColor = receiver.deckA?.remoteState?.firstVisibleLedColor() ?: Color.White
    val ledRightColor = receiver.deckB?.remoteState?.firstVisibleLedColor() ?: Color.White

    FirmwareUpdateOverviewSection(
        hasUpdatesToInstall = hasUpdatesToInstall,
        forceUpdateFileInfos = state.forceUpdateInfos,
        onUpdateButtonClicked = onUpdateButtonClicked,
        onDroppedFilesForForceUpdate = onDroppedFilesForForceUpdate,
        modifier = modifier,
        ledLeftColor = ledLeftColor,
        ledRightColor = ledRightColor,
    ) {
        // Sized from the smaller side of the incoming constraints, capped at 380dp
        val receiver3dSize = minOf(
            with(LocalDensity.current) {
                // For example, max constraints of 400 by 600 px at density 2 give 200.dp, which
                // times 0.78 is 156.dp, below the 380.dp cap.
                minOf(constraints.maxWidth, constraints.maxHeight).toDp()
            } * 0.78f,
            380.dp,
        )

        // Only the height is set; the view is centred and then moved up by 24dp.
        EssentialReceiver3DView(
            leftRemote = receiver.deckA?.remoteState,
            rightRemote = receiver.deckB?.remoteState,
            modifier = Modifier
                .height(receiver3dSize)
                .align(Alignment.Center)
                .offset(y = (-24).dp),
        )
    }
}

/**
 * Builds the receiver row first, then one row for each docked deck remote in A then B order.
 */
@Composable
private fun EssentialUpdateDevicesSection(
    receiver: EssentialUpdateState.Receiver,
    isForceUpdateStaged: Boolean,
    onDeviceActionClicked: (EssentialUpdateAction) -> Unit,
) {
    FirmwareUpdateDevicesSection {
        // The receiver is never blocked, and only the receiver passes an nrfVersion.
        val receiverUpdate = deviceReinstallAction(
            device = EssentialUpdateDevice.RECEIVER,
            currentVersion = receiver.currentVersion,
            targetVersion = receiver.targetVersion,
            waitsForReceiver = false,
            isForceUpdateStaged = isForceUpdateStaged,
            receiverRadioVersion = receiver.receiverState.nrfVersion,
        )
        // Null when deviceReinstallAction yields no action, so the row then gets no reinstall
        // callback.
        val onReceiverReinstall = receiverUpdate?.let { action ->
            remember(onDeviceActionClicked, action) {
                { onDeviceActionClicked(action) }
            }
        }
        // The row supplies the modal title and description; when deviceRowAction returns null the
        // click is ignored.
        val onReceiverDeviceVersionClicked: (String, String) -> Unit = remember(receiver, onDeviceActionClicked) {
            { modalTitle: String, modalDescription: String ->
                deviceRowAction(
                    device = EssentialUpdateDevice.RECEIVER,
                    targetVersion = receiver.targetVersion,
                    modalTitle = modalTitle,
                    modalDescription = modalDescription,
                )?.let { action ->
                    onDeviceActionClicked(action)
                }
            }
        }
        Receiver(
            receiver = receiver,
            onReinstallRequested = onReceiverReinstall,
            onDeviceVersionClicked = onReceiverDeviceVersionClicked,
        )

        // Absent decks are dropped by listOfNotNull, and decks that are not docked are filtered
        // out, so an undocked remote gets no row.
        listOfNotNull(
            receiver.deckA?.let { EssentialUpdateDevice.REMOTE_A to it },
            receiver.deckB?.let { EssentialUpdateDevice.REMOTE_B to it },
        )
            .filter { (_, remote) -> remote.remoteState.isDocked }
            .forEach { (device, remote) ->
                key(device) {
                    // key(device) ties each row's remembered lambdas to its deck instead of its
                    // position, so when deck A undocks, deck B's row keeps its own state. The same
                    // flag both blocks the reinstall action and chooses the tooltip.
                    val rowWaitsForReceiver = receiver.rowWaitsForReceiver(device)
                    // Each remote row is preceded by a divider, which separates it from the
                    // receiver row or the remote above.
                    HorizontalDivider()
                    val updateBlockedTooltip = receiverFirstTooltip(rowWaitsForReceiver)
                    val remoteUpdate = deviceReinstallAction(
                        device = device,
                        currentVersion = remote.currentVersion,
                        targetVersion = remote.targetVersion,
                        waitsForReceiver = rowWaitsForReceiver,
                        isForceUpdateStaged = isForceUpdateStaged,
                    )
                    val onRemoteReinstall = remoteUpdate?.let { action ->
                        remember(onDeviceActionClicked, action) {
                            { onDeviceActionClicked(action) }
                        }
                    }
                    // Keyed on remote, so targetVersion is read from the current deck data rather
                    // than from the first composition.
                    val onRemoteDeviceVersionClicked: (String, String) -> Unit = remember(device, remote, onDeviceActionClicked) {
                        { modalTitle: String, modalDescription: String ->
                            deviceRowAction(
                                device = device,
                                targetVersion = remote.targetVersion,
                                modalTitle = modalTitle,
                                modalDescription = modalDescription,
                            )?.let { action ->
                                onDeviceActionClicked(action)
                            }
                        }
                    }
                    Remote(
                        remote = remote,
                        updateBlockedTooltip = updateBlockedTooltip,
                        onReinstallRequested = onRemoteReinstall,
                        onDeviceVersionClicked = onRemoteDeviceVersionClicked,
                    )
                }
            }
    }
}

/**
 * A composable only because stringResource must run in composition; it returns null when the
 * remote is not blocked.
 */
@Composable
private fun receiverFirstTooltip(waitsForReceiver: Boolean): String? =
    if (waitsForReceiver)
        stringResource(PhaseEssentialRes.string.update_remote_blocked_by_receiver_tooltip)
    else
        null

/**
 * The version-history title and changelog use the target version when there is one, and the
 * current version otherwise.
 */
@Composable
private fun Receiver(
    receiver: EssentialUpdateState.Receiver,
    onReinstallRequested: (() -> Unit)?,
    onDeviceVersionClicked: ((String, String) -> Unit)?,
) {
    FirmwareUpdateDeviceRow(
        icon = { EssentialReceiver2DView(null, null, Modifier.size(width = 52.dp, height = 76.dp)) },
        label = stringResource(Res.string.receiver),
        serial = receiver.receiverState.serialNumber,
        currentVersion = receiver.currentVersion.version,
        targetVersion = receiver.targetVersion?.version,
        versionHistoryTitle = stringResource(
            Res.string.updates_modal_receiver_title,
            receiver.targetVersion?.version ?: receiver.currentVersion.version,
        ),
        changelogEntries = (receiver.targetVersion?.rawChangelog
            ?: receiver.currentVersion.rawChangelog).toLocalizedChangelog(),
        onDeviceVersionClicked = onDeviceVersionClicked,
        onReinstallRequested = onReinstallRequested,
        versionHistoryAvailable = versionHistoryAvailable(
            currentVersion = receiver.currentVersion,
            targetVersion = receiver.targetVersion,
        ),
    )
}

/**
 * The label adds the deck name only when the remote is paired, and a missing serial number is
 * shown as "Unknown".
 */
@Composable
private fun Remote(
    remote: EssentialUpdateState.PairedRemote,
    updateBlockedTooltip: String?,
    onReinstallRequested: (() -> Unit)?,
    onDeviceVersionClicked: ((String, String) -> Unit)?,
) {
    FirmwareUpdateDeviceRow(
        icon = {
            EssentialRemote2DView(
                remote = remote.remoteState,
                modifier = Modifier.size(28.dp, 76.dp)
            )
        },
        label = if (remote.remoteState.isPaired)
            stringResource(Res.string.remote) + " " + remote.remoteState.deck.name
        else
            stringResource(Res.string.remote),
        serial = remote.remoteState.serialNumber ?: "Unknown",
        currentVersion = remote.currentVersion.version,
        targetVersion = remote.targetVersion?.version,
        versionHistoryTitle = stringResource(
            Res.string.updates_modal_remote_title,
            remote.targetVersion?.version ?: remote.currentVersion.version,
        ),
        changelogEntries = (remote.targetVersion?.rawChangelog
            ?: remote.currentVersion.rawChangelog).toLocalizedChangelog(),
        onDeviceVersionClicked = onDeviceVersionClicked,
        onReinstallRequested = onReinstallRequested,
        updateBlockedTooltip = updateBlockedTooltip,
        versionHistoryAvailable = versionHistoryAvailable(
            currentVersion = remote.currentVersion,
            targetVersion = remote.targetVersion,
        ),
    )
}

/**
 * getString suspends, so both mappers run in a coroutine inside UpdateScreenSideEffects. remember
 * with no keys creates each mapper once, and any effect that is not a dropped-file result maps to
 * null.
 */
@Composable
private fun EssentialUpdateScreenSideEffectSnackBarAndDialogBox(flow: SharedFlow<EssentialUpdateSideEffect>) = UpdateScreenSideEffects(
    flow = flow,
    successMessage = remember {
        { effect ->
            when (effect) {
                is EssentialUpdateSideEffect.OnForceEssentialUpdateDroppedFileSuccess -> getString(
                    Res.string.force_update_upload_file_success
                )
                else -> null
            }
        }
    },
    failureMessage = remember {
        { effect ->
            when (effect) {
                is EssentialUpdateSideEffect.OnForceEssentialUpdateDroppedFileFailed -> getString(
                    PhaseEssentialRes.string.essential_force_update_upload_file_failed
                )
                else -> null
            }
        }
    }
)

/**
 * Caps the height at 700dp when the width allows the side-by-side layout; the stacked layout
 * keeps the incoming max height.
 */
private fun Modifier.sideBySideMaxHeight(): Modifier = layout { measurable, constraints ->
    val isSideBySideLayout = constraints.maxWidth >= firmwareUpdateStackBelow.roundToPx()
    // On a 1x density screen with a maxHeight of 900 px in side-by-side mode, the effective
    // maximum becomes 700 px.
    val maxHeightPx = 700.dp.roundToPx()
    // In the stacked layout the incoming maximum, which may be unbounded, is kept so the content
    // can scroll.
    val effectiveMaxHeight = when {
        // coerceAtMost never raises the height, so a parent maximum of 500 px stays 500 px.
        isSideBySideLayout -> constraints.maxHeight.coerceAtMost(maxHeightPx)
        else -> constraints.maxHeight
    }
    // minHeight is clamped too, because Constraints requires minHeight not to exceed maxHeight; an
    // incoming min of 800 with a max of 700 would otherwise throw.
    val placeable = measurable.measure(
        constraints.copy(
            minHeight = constraints.minHeight.coerceAtMost(effectiveMaxHeight),
            maxHeight = effectiveMaxHeight,
        )
    )
    // The modifier reports the child's own size and places it at the origin, so only the measuring
    // constraints change.
    layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

/**
 * Version history can be shown when a target version exists or the current version carries release
 * data.
 */
private fun versionHistoryAvailable(
    currentVersion: EssentialUpdateState.Version,
    targetVersion: EssentialUpdateState.Version?,
): Boolean = targetVersion != null || currentVersion.release != null
