/*
 * Defines the sealed set of Action values for the essential update flow. Because the hierarchy is
 * sealed, a when over EssentialUpdateAction can cover every case without an else branch. Events
 * without a payload are data objects, and the rest are data classes with value equality.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.essential_update.EssentialFirmwareRelease
import com.veltanix.manager.utils.Action
import java.io.File

sealed class EssentialUpdateAction : Action {
    /**
     * Carries a whole EssentialUpdateState rather than a partial change.
     */
    data class UpdateFromService(
        val newState: EssentialUpdateState,
    ) : EssentialUpdateAction()

    data class SetReceiver(
        val receiver: EssentialUpdateState.Receiver,
    ) : EssentialUpdateAction()

    data object SetNoEssentialUpdateAvailable : EssentialUpdateAction()
    data object EssentialUpdateSuccess : EssentialUpdateAction()

    data class EssentialUpdateFailed(
        val error: String,
    ) : EssentialUpdateAction()

    /**
     * The three current versions are nullable, so an unknown or absent device version can be
     * expressed, while targetVersion is always required.
     */
    data class SetEssentialUpdateAvailable(
        val currentReceiverVersion: String?,
        val currentRemoteAVersion: String?,
        val currentRemoteBVersion: String?,
        val targetVersion: String,
        val forceUpdateInfos: List<String>,
    ) : EssentialUpdateAction()

    data class UpdateForceEssentialUpdateInfo(
        val updateInfos: List<String>,
    ) : EssentialUpdateAction()

    /**
     * Uses the same nullable version triple as SetEssentialUpdateAvailable, paired with the
     * dropped files instead of a target version.
     */
    data class OnDroppedFilesForForceEssentialUpdate(
        val currentReceiverVersion: String?,
        val currentRemoteAVersion: String?,
        val currentRemoteBVersion: String?,
        val droppedFiles: List<File>,
    ) : EssentialUpdateAction()

    data object StartForceEssentialUpdate : EssentialUpdateAction()

    data object SetEssentialUpdateDismissed : EssentialUpdateAction()

    data class StartEssentialUpdate(
        val firmware: EssentialForcedFirmware,
        val expectRemoteA: Boolean,
        val expectRemoteB: Boolean,
    ) : EssentialUpdateAction()

    /**
     * isReinstall defaults to false, so callers leave it out for an ordinary update.
     */
    data class StartEssentialDeviceUpdate(
        val release: EssentialFirmwareRelease,
        val devices: List<EssentialUpdateDevice>,
        val isReinstall: Boolean = false,
    ) : EssentialUpdateAction()

    /**
     * Wraps a complete StartEssentialDeviceUpdate, so the request holds exactly that action's
     * release, devices and reinstall flag.
     */
    data class RequestEssentialDeviceUpdate(
        val update: StartEssentialDeviceUpdate,
    ) : EssentialUpdateAction()

    data class RequestShowVersionHistory(
        val title: String,
        val description: String,
    ) : EssentialUpdateAction()
}
