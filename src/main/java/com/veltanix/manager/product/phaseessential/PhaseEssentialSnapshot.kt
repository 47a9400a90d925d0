/*
 * Holds one state reading of a PhaseEssential device: its serial number, optional name, back LED
 * colour and the state of each remote, either of which may be null.
 */
package com.veltanix.manager.product.phaseessential

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.phase_snapshot.DeviceSnapshot

data class PhaseEssentialSnapshot(
    override val serialNumber: String,
    override val deviceName: String?,
    val backLedColor: Color,
    val leftRemote: EssentialRemoteState?,
    val rightRemote: EssentialRemoteState?,
) : DeviceSnapshot
