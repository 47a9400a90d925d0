/*
 * Supplies Phase Essential snapshots in two ways: a continuous stream built from the USB service's
 * receiver, left-remote and right-remote state flows, and a one-off read when a receiver entry is
 * plugged in. The stream is recomputed by essentialSnapshotUpdate whenever any of the three flows
 * emits. The plug-in read queries the receiver directly and builds a PhaseEssentialSnapshot
 * itself.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.essential_actions.getEssentialDeviceName
import com.veltanix.manager.features.essential_actions.getRemoteSettings
import com.veltanix.manager.features.essential_actions.getUsbInfo
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.toComposeColor
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.phase_snapshot.ProductSnapshotSource
import com.veltanix.manager.features.phase_snapshot.SnapshotUpdate
import com.veltanix.manager.features.phase_snapshot.readPlugInStep
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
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
    override val liveUpdates: Flow<SnapshotUpdate> =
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
            chromeColor = usbInfo?.ledColor.toComposeColor(),
            left =
                readDockedRemoteState(
                    receiver,
                    DeckId.A,
                    remotes?.first,
                ),
            right =
                readDockedRemoteState(
                    receiver,
                    DeckId.B,
                    remotes?.second,
                ),
        )
        return SnapshotUpdate(snapshot, settled = true)
    }
}
