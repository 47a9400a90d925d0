/*
 * Captures one read of the device's version, bootloader, dock and pairing status.
 */
package com.veltanix.manager.features.essential_update.redux

data class EssentialDeviceSnapshot(
    val version: String?,
    val isInBootloader: Boolean,
    val isDocked: Boolean,
    val isPaired: Boolean,
    val nrfVersion: String? = null,
)
