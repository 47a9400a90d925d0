/*
 * Holds one snapshot of a receiver's connection, firmware and LED status, together with the
 * EssentialReceiver used to command it.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.sdk.product.essential.EssentialReceiver

/**
 * As a data class, equality and copy cover every field, including the executor and the LED color.
 */
data class EssentialReceiverState(
    val serialNumber: String,
    val name: String?,
    val version: String?,
    val isVersionFromUsbDescriptor: Boolean,
    val isConnected: Boolean,
    val isInDfu: Boolean,
    val isNrfInBootloader: Boolean,
    val nrfVersion: String?,
    val executor: EssentialReceiver,
    val backLedColor: Color,
    val hasUsbReadError: Boolean,
)
