/*
 * Converts Essential receiver and remote states into analytics records, returning null whenever a
 * required value is missing or unusable. Firmware versions count only outside DFU or bootloader
 * mode, and remote connection types come from the shared presence mapping.
 */
@file:JvmName("PhaseEssentialAnalyticsInventoryKt")

package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.analytics.ConnectionType
import com.veltanix.manager.features.analytics.DetectedRemote
import com.veltanix.manager.features.analytics.DeviceActionFamily
import com.veltanix.manager.features.analytics.DeviceType
import com.veltanix.manager.features.analytics.PartFirmware
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.firmwareVersionOrNull

fun EssentialReceiverState.toPartFirmware(): PartFirmware? {
    val version = firmwareVersionOrNull ?: return null
    // A receiver in DFU mode, or one with a blank version, yields no part at all.
    val safeVersion = version.takeIf { !isInDfu && it.isNotBlank() } ?: return null
    // The radio version is optional: bootloader mode or a blank value drops only this extra.
    val nrfVersion = nrfVersion?.takeIf {
        !isNrfInBootloader && it.isNotBlank()
    }
    return PartFirmware(
        serialNumber = serialNumber,
        partType = DeviceType.RECEIVER,
        connection = ConnectionType.USB,
        version = safeVersion,
        extra = buildMap {
            if (nrfVersion != null) put("radio_firmware_version", nrfVersion)
        },
        fromUsbDescriptor = isVersionFromUsbDescriptor,
    )
}

fun EssentialRemoteState.toPartFirmware(): PartFirmware? {
    val remoteSerial = serialNumber.takeIf { !it.isNullOrBlank() } ?: return null
    // A remote in bootloader mode, or one with no version, yields no part.
    val safeVersion = version.takeIf { !isInBootloader && !it.isNullOrBlank() } ?: return null
    // For example, a docked remote that is still in the missing-remote grace period gets null
    // here, and so no part.
    val connection = essentialRemoteConnectionType(isDocked, isDetectedByReceiver, isMissingRemoteGrace)
        ?: return null
    return PartFirmware(remoteSerial, DeviceType.REMOTE, connection, safeVersion)
}

internal fun EssentialRemoteState?.toDetectedRemote(): DetectedRemote? {
    val remote = this ?: return null
    // Only a null serial is rejected here; firmware state is not consulted.
    val remoteSerial = remote.serialNumber ?: return null
    val connection = essentialRemoteConnectionType(
        remote.isDocked,
        remote.isDetectedByReceiver,
        remote.isMissingRemoteGrace,
    ) ?: return null
    return DetectedRemote(remoteSerial, connection)
}

/** Device-action family tag for PhaseEssential. */
internal val PHASE_ESSENTIAL_DEVICE_ACTIONS = DeviceActionFamily("phase_ess_action")
