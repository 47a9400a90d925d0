/*
 * Supplies Phase Essential snapshots in two ways: a continuous stream built from the USB service's
 * receiver, left-remote and right-remote state flows, and a one-off read when a receiver entry is
 * plugged in. The stream is recomputed by essentialSnapshotUpdate whenever any of the three flows
 * emits. The plug-in read queries the receiver directly and builds a PhaseEssentialSnapshot
 * itself.
 *
 * Turns Phase Essential receiver and remote data into snapshot data. A remote docked on a deck is
 * read into an EssentialRemoteState. The receiver and its left and right remotes are packed into a
 * PhaseEssentialSnapshot inside a SnapshotUpdate.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.essential_actions.getConnectedRemoteInfo
import com.veltanix.manager.features.essential_actions.getEssentialDeviceName
import com.veltanix.manager.features.essential_actions.getRemoteSettings
import com.veltanix.manager.features.essential_actions.getUsbInfo
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.defaultEssentialRemotePosition
import com.veltanix.manager.features.essential_usb.serialNumber
import com.veltanix.manager.features.essential_usb.toComposeColor
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.phase_snapshot.ProductSnapshotSource
import com.veltanix.manager.features.phase_snapshot.SnapshotUpdate
import com.veltanix.manager.features.phase_snapshot.readPlugInStep
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Phase Essential [ProductSnapshotSource]: combines the receiver state and both
 * remote states of [EssentialUsbService] into [PhaseEssentialSnapshot] updates.
 */
class PhaseEssentialSnapshotSource(
    essentialUsbService: EssentialUsbService,
) : ProductSnapshotSource {
    override val family: ProductFamily = PhaseEssential

    /**
     * combine emits nothing until each of the three flows has emitted once; after that, any single
     * emission re-runs essentialSnapshotUpdate with the latest value of all three.
     */
    override val liveUpdates: Flow<SnapshotUpdate?> =
        combine(
            essentialUsbService.receiverState(),
            essentialUsbService.remoteLeftState(),
            essentialUsbService.remoteRightState(),
            ::essentialSnapshotUpdate,
        )

    // Mirrors the receiver's transient-disconnect flag from the USB service.
    override val isTransientlyDisconnected: Flow<Boolean> = essentialUsbService.receiverTransientDisconnectInProgress()

    override suspend fun readOnPlugIn(entry: PhaseSelectionService.Entry): SnapshotUpdate? {
        // The safe cast returns null for entries whose underlying product is not an
        // EssentialReceiver, so other families are skipped here.
        val receiver = entry.underlyingProduct as? EssentialReceiver ?: return null
        // Nothing to read while unmounted or in DFU.
        if (receiver.mountedDevice().value == null || receiver.isDfu) return null
        // Each read runs as its own plug-in step; the remote settings pair supplies
        // the docked remotes (first = deck A, second = deck B).
        val deviceName = readPlugInStep { receiver.getEssentialDeviceName() }
        val usbInfo = readPlugInStep { receiver.getUsbInfo() }
        val remotes = readPlugInStep { receiver.getRemoteSettings() }
        // A device name alone is not enough: if both the USB info and remote settings reads came
        // back null, no snapshot is produced, even when the name was read.
        if (usbInfo == null && remotes == null) return null
        // A name read from the device wins; otherwise the entry's name is used, and a blank entry
        // name becomes null. Deck A fills left and deck B fills right.
        val snapshot = PhaseEssentialSnapshot(
            serialNumber = entry.serialNumber,
            deviceName = deviceName ?: entry.deviceName.takeIf { it.isNotBlank() },
            backLedColor = usbInfo?.ledColor.toComposeColor(),
            leftRemote =
                readDockedRemoteState(
                    receiver,
                    DeckId.A,
                    remotes?.first,
                ),
            rightRemote =
                readDockedRemoteState(
                    receiver,
                    DeckId.B,
                    remotes?.second,
                ),
        )
        return SnapshotUpdate(snapshot, settled = true)
    }
}

private suspend fun readDockedRemoteState(
    receiver: EssentialReceiver,
    deckId: DeckId,
    remoteSettings: RemoteSettings?,
): EssentialRemoteState? {
    // A null from the read step or a missing serial makes the whole result null, so no partly
    // filled remote state is ever built.
    val remote = readPlugInStep { receiver.getConnectedRemoteInfo(deckId) } ?: return null
    val serial = remote.serialNumber() ?: return null
    // The flags mark the remote as docked and paired with battery level 0, and a null remoteSettings
    // yields an empty colors list.
    return EssentialRemoteState(
        serial,
        null,
        deckId,
        deckId.defaultEssentialRemotePosition(),
        0f,
        false,
        true,
        false,
        true,
        isPaired = true,
        qos = 0,
        ledColors = remoteSettings?.colors?.map { it.toComposeColor() }.orEmpty(),
    )
}

fun essentialSnapshotUpdate(
    receiver: EssentialReceiverState?,
    left: EssentialRemoteState?,
    right: EssentialRemoteState?,
): SnapshotUpdate? {
    // A null receiver or a blank serial such as "  " produces no update at all.
    val serialNumber = receiver?.serialNumber?.takeIf { it.isNotBlank() } ?: return null

    // The flag is true only when the receiver reports no USB read error.
    return SnapshotUpdate(
        PhaseEssentialSnapshot(
            serialNumber,
            receiver.name,
            receiver.backLedColor,
            left,
            right,
        ),
        !receiver.hasUsbReadError,
    )
}
