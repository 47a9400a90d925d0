/*
 * Maps each device to the firmware writes and progress phases it needs, and builds the update
 * screen's per-row actions from target and current versions. firmwareTargets and updatePhases
 * split the work alike: the receiver takes two steps (STM32, then NRF52), each remote one.
 * deviceRowAction and the receiver-level outdatedDevicesUpdate both funnel into the map-based
 * outdatedDevicesUpdate, which picks a single release and an ordered device list. Remotes are held
 * back while the receiver has a pending target version.
 */
@file:JvmName("EssentialUpdateDeviceKt")

package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.essential_update.EssentialFirmwareBundle
import com.veltanix.manager.features.essential_update.EssentialFirmwareVersion
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget

/**
 * Whether flashing this device rewrites the STM32: only the receiver does.
 */
val EssentialUpdateDevice.flashesStm: Boolean
  get() = this == EssentialUpdateDevice.RECEIVER

/**
 * The (target, image) writes that flash this device: the receiver takes the STM32 image and then
 * the NRF52 image, each remote takes the NRF52 image. Throws when the bundle lacks a needed image.
 */
fun EssentialUpdateDevice.firmwareTargets(
  bundle: EssentialFirmwareBundle,
): List<Pair<EssentialUpdateTarget, ByteArray>> {
  // Looked up before the branch because every device needs the NRF52 image; error throws
  // IllegalStateException with this message.
  val nrf = bundle.nrf ?: error("The release carries no NRF52 firmware")
  return when (this) {
    EssentialUpdateDevice.RECEIVER -> {
      val stm = bundle.stm ?: error("The release carries no STM32 firmware")
      // The STM32 write comes first, in the same order as the ReceiverStm and ReceiverNrf phases
      // below.
      listOf(
        EssentialUpdateTarget.RECEIVER_STM to stm,
        EssentialUpdateTarget.RECEIVER_NRF to nrf,
      )
    }
    EssentialUpdateDevice.REMOTE_A -> listOf(EssentialUpdateTarget.REMOTE_A to nrf)
    EssentialUpdateDevice.REMOTE_B -> listOf(EssentialUpdateTarget.REMOTE_B to nrf)
  }
}

/**
 * The update phases that flashing this device goes through: the receiver has one per image,
 * each remote has one.
 */
val EssentialUpdateDevice.updatePhases: List<EssentialUpdatePhase>
  get() = when (this) {
    EssentialUpdateDevice.RECEIVER -> listOf(
      EssentialUpdatePhase.ReceiverStm,
      EssentialUpdatePhase.ReceiverNrf,
    )
    EssentialUpdateDevice.REMOTE_A -> listOf(EssentialUpdatePhase.RemoteA)
    EssentialUpdateDevice.REMOTE_B -> listOf(EssentialUpdatePhase.RemoteB)
  }

/**
 * One device row's tap action: the version history when there is no target version, otherwise a
 * request to update the device. Null when no release backs the target version.
 */
fun deviceRowAction(
  device: EssentialUpdateDevice,
  targetVersion: EssentialUpdateState.Version?,
  modalTitle: String,
  modalDescription: String,
): EssentialUpdateAction? {
  // No target version means the device is current, so tapping it shows the history instead.
  if (targetVersion == null) {
    return EssentialUpdateAction.RequestShowVersionHistory(modalTitle, modalDescription)
  }
  // A one-entry map reuses the shared selection; a target version with no release yields null, so
  // the row has no action.
  val update = outdatedDevicesUpdate(mapOf(device to targetVersion)) ?: return null
  return EssentialUpdateAction.RequestEssentialDeviceUpdate(update)
}

/**
 * A request to re-flash the device's current version, or null when that isn't offered: when the
 * device has a target version, waits for the receiver, a forced update is staged, or the current
 * version has no release. For the receiver the version read from its radio must also match the
 * current release.
 */
fun deviceReinstallAction(
  device: EssentialUpdateDevice,
  currentVersion: EssentialUpdateState.Version,
  targetVersion: EssentialUpdateState.Version?,
  waitsForReceiver: Boolean,
  isForceUpdateStaged: Boolean,
  receiverRadioVersion: String? = null,
): EssentialUpdateAction.RequestEssentialDeviceUpdate? {
  // Any blocker returns null before the release is consulted, so a missing release never matters
  // for those rows.
  if (targetVersion != null || waitsForReceiver || isForceUpdateStaged) return null
  val release = currentVersion.release ?: return null
  // Only the receiver is checked against its radio version; for remotes receiverRadioVersion is
  // ignored.
  if (device == EssentialUpdateDevice.RECEIVER &&
    EssentialFirmwareVersion.parse(receiverRadioVersion) != release.version
  ) return null
  // isReinstall = true is what lets the already installed release be flashed again.
  return EssentialUpdateAction.RequestEssentialDeviceUpdate(
    EssentialUpdateAction.StartEssentialDeviceUpdate(release, listOf(device), isReinstall = true),
  )
}

/**
 * The update of every device that has a target version. Null when none has one backed by a release.
 */
fun EssentialUpdateState.Receiver.outdatedDevicesUpdate(): EssentialUpdateAction.StartEssentialDeviceUpdate? =
  outdatedDevicesUpdate(
    mapOf(
      EssentialUpdateDevice.RECEIVER to targetVersion,
      EssentialUpdateDevice.REMOTE_A to deckA?.targetVersion,
      EssentialUpdateDevice.REMOTE_B to deckB?.targetVersion,
    ),
  )

/**
 * Builds one start action for all devices that have a target version. Example: receiver null,
 * remote A at a version without release, remote B at a version with release r2 gives devices
 * [REMOTE_A, REMOTE_B] with release r2; remote A stays listed even though its own version had no
 * release.
 */
fun outdatedDevicesUpdate(
  targetVersions: Map<EssentialUpdateDevice, EssentialUpdateState.Version?>,
): EssentialUpdateAction.StartEssentialDeviceUpdate? {
  // Devices in entry order: receiver, remote A, remote B.
  val devices = EssentialUpdateDevice.entries.filter { targetVersions[it] != null }
  // The release comes from the first device, in entry order, whose target has one; when none has a
  // release the whole update is null even if versions exist.
  val release = devices.firstNotNullOfOrNull { targetVersions[it]?.release } ?: return null
  return EssentialUpdateAction.StartEssentialDeviceUpdate(release, devices)
}

/**
 * Whether this row waits for the receiver: true for a remote while the receiver has a target version.
 */
fun EssentialUpdateState.Receiver.rowWaitsForReceiver(device: EssentialUpdateDevice): Boolean =
  device.waitsForReceiver(
    receiverNeedsUpdate = targetVersion != null,
  )

/** Whether this device waits for the receiver: any device but the receiver, while the receiver needs an update. */
fun EssentialUpdateDevice.waitsForReceiver(receiverNeedsUpdate: Boolean): Boolean =
  this != EssentialUpdateDevice.RECEIVER && receiverNeedsUpdate
