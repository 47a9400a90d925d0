/*
 * Groups one remote slot's position and default deck with nullable remote info, battery state and
 * battery level.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.BatteryState
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor

internal data class ConnectedRemoteSlot(
    val position: EssentialRemotePosition,
    val defaultDeckId: DeckId,
    val remoteInfo: RemoteInfoDescriptor?,
    val batteryState: BatteryState?,
    val batteryLevel: Float?,
)
