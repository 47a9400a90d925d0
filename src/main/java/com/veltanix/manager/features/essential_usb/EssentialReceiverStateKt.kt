/*
 * Reads a receiver state to decide command readiness and which firmware version to display.
 */
@file:JvmName("EssentialReceiverStateKt")

package com.veltanix.manager.features.essential_usb

fun EssentialReceiverState.isReadyForCommands(): Boolean = isConnected && !isInDfu && !hasUsbReadError

val EssentialReceiverState.firmwareVersionOrNull: String?
    get() = version.takeUnless { hasUsbReadError && !isInDfu }

/**
 * Outside DFU, a version taken from the USB descriptor is hidden as well.
 */
val EssentialReceiverState.statusFirmwareVersionOrNull: String?
    get() = firmwareVersionOrNull.takeUnless { isVersionFromUsbDescriptor && !isInDfu }
