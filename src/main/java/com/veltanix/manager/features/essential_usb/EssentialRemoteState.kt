/*
 * Holds one remote's identity, battery, dock, calibration and pairing status, link quality and LED
 * colors.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.analytics.RadioLink
import com.veltanix.sdk.product.essential.DeckId

/**
 * Defaults let callers omit grace, bootloader and radio link, which start false or null.
 */
data class EssentialRemoteState(
    val serialNumber: String?,
    val version: String?,
    val deck: DeckId,
    val position: EssentialRemotePosition,
    val batteryLevel: Float?,
    val isCharging: Boolean,
    val isDocked: Boolean,
    val isCalibrating: Boolean,
    val isDetectedByReceiver: Boolean,
    val isMissingRemoteGrace: Boolean = false,
    val isPaired: Boolean,
    val qos: Int,
    val ledColors: List<Color>,
    val isInBootloader: Boolean = false,
    val radioLink: RadioLink? = null,
)
