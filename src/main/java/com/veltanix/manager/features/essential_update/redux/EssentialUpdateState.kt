/*
 * Holds the essential update feature's state: an optional receiver with two optional paired
 * remotes, an update status, and a list of force-update info strings. Each device pairs its
 * current version with an optional target version. withUpdateAvailable moves the status to
 * UpdateAvailable.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.essential_update.EssentialFirmwareRelease
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.utils.State

data class EssentialUpdateState(
    val receiver: Receiver?,
    val status: UpdateStatus,
    val forceUpdateInfos : List<String>,
) : State {
    sealed interface UpdateStatus {
        data object Idle : UpdateStatus

        data class UpdateAvailable(
            val versionName: String,
            val dismissed: Boolean,
        ) : UpdateStatus
    }

    data class Receiver(
        val receiverState: EssentialReceiverState,
        val currentVersion: Version,
        val targetVersion: Version?,
        val deckA: PairedRemote?,
        val deckB: PairedRemote?,
    )

    data class PairedRemote(
        val remoteState: EssentialRemoteState,
        val currentVersion: Version,
        val targetVersion: Version?,
    )

    data class Version(
        val version: String,
        val rawChangelog: String,
        val release: EssentialFirmwareRelease?,
    )
}

// Keeps the dismissed flag only when the same version was already marked available.
fun EssentialUpdateState.withUpdateAvailable(versionName: String, forceUpdateInfos : List<String>): EssentialUpdateState {
    // Example: with status UpdateAvailable("2.1", dismissed = true), versionName "2.1" keeps true.
    // With "2.2", or when the status is Idle, the takeIf or the cast gives null and dismissed
    // becomes false.
    val dismissed = (status as? EssentialUpdateState.UpdateStatus.UpdateAvailable)
        ?.takeIf { it.versionName == versionName }
        ?.dismissed
        ?: false
    // copy leaves receiver unchanged and replaces forceUpdateInfos as a whole rather than merging
    // it.
    return copy(
        status = EssentialUpdateState.UpdateStatus.UpdateAvailable(versionName = versionName, dismissed = dismissed),
        forceUpdateInfos = forceUpdateInfos
    )
}
