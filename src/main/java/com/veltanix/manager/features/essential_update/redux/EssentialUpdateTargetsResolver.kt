/*
 * Decides which Essential devices need a firmware update to a given release version.
 * resolveEssentialUpdateTargets works from device snapshots, and each snapshot is checked by
 * comparing its protocol version and then its nRF version with the target. slotReadNeedsUpdate and
 * remotesNeedingRelease do the same from raw remote slot reads, skipping failed reads and empty
 * slots. The toUpdateSnapshot converters build those snapshots from the USB receiver and remote
 * states.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.essential_update.EssentialFirmwareRelease
import com.veltanix.manager.features.essential_update.EssentialFirmwareVersion
import com.veltanix.manager.features.essential_update.needsEssentialUpdate
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.isInBootloader
import com.veltanix.manager.features.essential_usb.knownDescription
import com.veltanix.manager.features.essential_usb.serialNumber
import com.veltanix.manager.features.essential_usb.statusFirmwareVersionOrNull
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor

/**
 * Resolves which Essential devices need an update to [release]. Remotes are only targeted while
 * docked; a paired remote that is not docked is reported separately.
 */
fun resolveEssentialUpdateTargets(
    receiver: EssentialDeviceSnapshot,
    leftRemote: EssentialDeviceSnapshot?,
    rightRemote: EssentialDeviceSnapshot?,
    release: EssentialFirmwareRelease?,
    fakeAvailable: Boolean = false
): EssentialUpdateTargets {
    // Without a release nothing is targeted, and fakeAvailable has no effect either.
    val target = release?.version ?: return EssentialUpdateTargets.NONE

    // fakeAvailable only forces the receiver. A remote counts only when it is present and docked,
    // so a null remote yields false. hasUndockedPairedRemote is true if either present remote is
    // paired but not docked.
    return EssentialUpdateTargets(
        receiver = fakeAvailable || receiver.needsUpdateTo(target),
        leftRemote = leftRemote?.isDocked == true && leftRemote.needsUpdateTo(target),
        rightRemote = rightRemote?.isDocked == true && rightRemote.needsUpdateTo(target),
        hasUndockedPairedRemote = listOfNotNull(leftRemote, rightRemote)
            .any { it.isPaired && !it.isDocked }
    )
}

/**
 * Bootloader state relaxes only the protocol check, through isInBootloader. The nRF
 * check always passes false.
 */
private fun EssentialDeviceSnapshot.needsUpdateTo(target: EssentialFirmwareVersion): Boolean {
    val protocolVersion = EssentialFirmwareVersion.parse(version)
    val needsProtocol = needsEssentialUpdate(
        protocolVersion, target = target,
        isInBootloader = isInBootloader
    )

    // The nRF version is only checked when the protocol version is up to date
    return needsProtocol || needsEssentialUpdate(
        EssentialFirmwareVersion.parse(nrfVersion), target = target,
        isInBootloader = false
    )
}

/**
 * A slot with no serial number is treated as empty and never needs an update. Otherwise only the
 * nRF soft version is compared, after passing it through knownDescription.
 */
fun slotReadNeedsUpdate(
    slotRead: RemoteInfoDescriptor,
    target: EssentialFirmwareVersion
): Boolean {
    // An empty slot returns false here, before any version is parsed.
    if (!slotRead.holdsRemote) return false

    val nrfVersion = slotRead.nrfSoftVersion.knownDescription()
    val parsedNrfVersion = EssentialFirmwareVersion.parse(nrfVersion)

    return needsEssentialUpdate(
        parsedNrfVersion, target = target,
        isInBootloader = slotRead.isInBootloader()
    )
}

/**
 * A failed Result is dropped silently, so a read error looks the same as a remote that needs
 * nothing. The output keeps the order REMOTE_A then REMOTE_B.
 */
fun remotesNeedingRelease(
    slotA: Result<RemoteInfoDescriptor>,
    slotB: Result<RemoteInfoDescriptor>,
    target: EssentialFirmwareVersion
): List<EssentialUpdateDevice> = listOf(
    EssentialUpdateDevice.REMOTE_A to slotA,
    EssentialUpdateDevice.REMOTE_B to slotB
).mapNotNull { (device, result) ->
    val slotRead = result.getOrNull() ?: return@mapNotNull null
    if (slotReadNeedsUpdate(slotRead, target)) device else null
}

/**
 * A slot counts as occupied exactly when serialNumber() is non-null.
 */
val RemoteInfoDescriptor.holdsRemote: Boolean
    get() = serialNumber() != null

/**
 * The receiver is always marked docked and paired, so resolveEssentialUpdateTargets never skips it
 * for docking. Its version may be null when the status firmware version is unavailable, and the
 * bootloader flag comes from isInDfu.
 */
fun EssentialReceiverState.toUpdateSnapshot() = EssentialDeviceSnapshot(
    version = statusFirmwareVersionOrNull,
    isInBootloader = isInDfu,
    isDocked = true,
    isPaired = true,
    nrfVersion = nrfVersion
)

/**
 * Unlike the receiver, a remote snapshot passes no nrfVersion argument.
 */
fun EssentialRemoteState.toUpdateSnapshot() = EssentialDeviceSnapshot(
    version = version,
    isInBootloader = isInBootloader,
    isDocked = isDocked,
    isPaired = isPaired
)
