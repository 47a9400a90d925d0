/*
 * Turns Phase Essential receiver and remote data into snapshot data. A remote docked on a deck is
 * read into an EssentialRemoteState. The receiver and its left and right remotes are packed into a
 * PhaseEssentialSnapshot inside a SnapshotUpdate.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.essential_actions.getConnectedRemoteInfo
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.serialNumber
import com.veltanix.manager.features.essential_usb.toComposeColor
import com.veltanix.manager.features.essential_usb.defaultEssentialRemotePosition
import com.veltanix.manager.features.phase_snapshot.SnapshotUpdate
import com.veltanix.manager.features.phase_snapshot.readPlugInStep
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.RemoteSettings

private suspend fun readDockedRemoteState(
    receiver: EssentialReceiver,
    deckId: DeckId,
    remoteSettings: RemoteSettings?,
): EssentialRemoteState? {
    // A null from the read step or a missing serial makes the whole result null, so no partly
    // filled remote state is ever built.
    val remote = readPlugInStep { receiver.getConnectedRemoteInfo(deckId) } ?: return null
    val serial = remote.serialNumber() ?: return null
    // The flags mark the remote as USB-connected with battery level 0, and a null remoteSettings
    // yields an empty colors list.
    return EssentialRemoteState(
        serial,
        null,
        deckId,
        defaultEssentialRemotePosition(deckId),
        null,
        false,
        true,
        false,
        true,
        isUsbConnected = true,
        batteryLevel = 0,
        colors = remoteSettings?.colors?.map { it.toComposeColor() }.orEmpty(),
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
