package com.veltanix.manager.features.essential_usb

/** A remote state paired with whether the remote is in a physical slot. */
internal data class RemoteStateCandidate(
    val state: EssentialRemoteState,
    val isInPhysicalSlot: Boolean,
)
