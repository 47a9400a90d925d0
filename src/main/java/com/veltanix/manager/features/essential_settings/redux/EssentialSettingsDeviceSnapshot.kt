/*
 * Holds one combined reading of the receiver, both remotes and the disconnect flag; equality
 * decides whether it is passed on or dropped as a repeat.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState

data class EssentialSettingsDeviceSnapshot(
    val receiver: EssentialReceiverState?,
    val leftRemote: EssentialRemoteState?,
    val rightRemote: EssentialRemoteState?,
    val receiverTransientDisconnectInProgress: Boolean,
)
