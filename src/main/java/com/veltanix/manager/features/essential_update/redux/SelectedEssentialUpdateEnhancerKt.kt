/*
 * Helpers for the enhancer: the settle delay, LED-free snapshot comparison, and mapping of USB
 * state and a release into EssentialUpdateState.Receiver. toReceiverUsb gives a component the
 * release version as its target only when the matching targets flag is set. It also builds each
 * component's current version, linking the release and its changelog only when that version parses
 * equal to the release version.
 */
@file:JvmName("SelectedEssentialUpdateEnhancerKt")

package com.veltanix.manager.features.essential_update.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_update.EssentialFirmwareRelease
import com.veltanix.manager.features.essential_update.EssentialFirmwareVersion
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.statusFirmwareVersionOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Snapshots arriving less than 250 ms apart collapse into the last one.
 */
internal val UPDATE_STATE_SETTLE_DELAY = 250.toDuration(DurationUnit.MILLISECONDS)

/**
 * Puts fixed placeholders in the LED fields, so two snapshots that differ only in LED colors
 * compare equal.
 */
internal fun UsbSnapshot.withoutLedColors(): UsbSnapshot =
  copy(
    receiver = receiver?.copy(backLedColor = Color.Unspecified),
    left = left?.copy(ledColors = emptyList()),
    right = right?.copy(ledColors = emptyList()),
  )

internal fun toReceiverUsb(
  receiver: EssentialReceiverState,
  left: EssentialRemoteState?,
  right: EssentialRemoteState?,
  release: EssentialFirmwareRelease?,
  targets: EssentialUpdateTargets,
): EssentialUpdateState.Receiver {
  // Computed once and shared by all three components.
  val releaseVersion = release?.toStateVersion()
  return EssentialUpdateState.Receiver(
    receiverState = receiver,
    currentVersion = currentVersionFor(receiver.statusFirmwareVersionOrNull, release),
    targetVersion = releaseVersion?.takeIf { targets.receiver },
    deckA = left.toPairedRemote(
      release = release,
      targetVersion = releaseVersion?.takeIf { targets.leftRemote },
    ),
    deckB = right.toPairedRemote(
      release = release,
      targetVersion = releaseVersion?.takeIf { targets.rightRemote },
    ),
  )
}

private fun EssentialRemoteState?.toPairedRemote(
  release: EssentialFirmwareRelease?,
  targetVersion: EssentialUpdateState.Version?,
): EssentialUpdateState.PairedRemote? {
  if (this == null) return null
  // A remote with a null or blank serial number gives a null deck, so the enhancer reports its API
  // version as null.
  if (serialNumber.isNullOrBlank()) return null
  return EssentialUpdateState.PairedRemote(
    remoteState = this,
    currentVersion = currentVersionFor(version, release),
    targetVersion = targetVersion,
  )
}

private fun currentVersionFor(
  currentVersionName: String?,
  release: EssentialFirmwareRelease?,
): EssentialUpdateState.Version {
  // For example, if the current version "1.2" parses equal to the release version, the release and
  // its changelog are attached. A null or unparseable version gets no release and an empty
  // changelog.
  val parsed = EssentialFirmwareVersion.parse(currentVersionName)
  val matching = release?.takeIf { parsed != null && it.version == parsed }
  return EssentialUpdateState.Version(
    version = currentVersionName ?: "0.0",
    rawChangelog = matching?.rawChangelog.orEmpty(),
    release = matching,
  )
}

private fun EssentialFirmwareRelease.toStateVersion(): EssentialUpdateState.Version =
  EssentialUpdateState.Version(
    version = version.display(),
    rawChangelog = rawChangelog,
    release = this,
  )
