/*
 * Accepts batches of dropped firmware files, validates each one by its extension, and keeps the
 * valid ones in two maps that persist across calls until clear. Descriptor files (.phbin) are
 * keyed by device type and version, so several versions per device can coexist. A .bin image is
 * keyed by its chip target, so a later image replaces an earlier one. The getters read these maps,
 * and forceUpdateInfo summarises everything stored so far, not just the latest batch.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.os.product.OsDescriptorFile

import java.io.File

import kotlin.io.extension

class EssentialForceUpdateServiceImpl : EssentialForceUpdateService{
    private data class DroppedBinary(
        val file: File,
        val version: String,
    )

    private val updateDescriptorsInfoAvailable = mutableMapOf<Pair<EssentialForceUpdateService.DeviceType,String>, OsDescriptorFile>()
    private val updateBinFilesAvailable = mutableMapOf<EssentialLegacyFirmwareBinTarget, DroppedBinary>()

    /**
     * Results go into local maps first and are merged into the shared maps only after every file
     * is checked, so shared state only gains entries from files that validated. Per-file failures
     * are kept rather than thrown, and any other exception becomes a failure Result through
     * runCatching.
     */
    override fun submitFilesDroppedToApproval(files: List<File>): Result<EssentialForceUpdateResultApproval> =
        runCatching {
            val descriptorFilesAvailable = mutableMapOf<Pair<EssentialForceUpdateService.DeviceType, String>, OsDescriptorFile>()
            val legacyBinFilesAvailable = mutableMapOf<EssentialLegacyFirmwareBinTarget, DroppedBinary>()
            val fileValidationErrors = mutableListOf<Throwable>()

            for (file in files) {
                try {
                    // Files with any other extension are skipped without recording an error.
                    when (file.extension.lowercase()) {
                        "phbin" -> {
                            val updateDescriptor = OsDescriptorFile(file.toPath())
                            if (updateDescriptor.isEssentialDescriptor()) {
                                val deviceType = when (updateDescriptor.essentialFirmwareTarget()) {
                                    EssentialFirmwareTarget.STM -> EssentialForceUpdateService.DeviceType.RECEIVER
                                    EssentialFirmwareTarget.NRF -> EssentialForceUpdateService.DeviceType.REMOTE
                                }
                                // A second file with the same device type and version replaces the
                                // first within this batch.
                                descriptorFilesAvailable[deviceType to updateDescriptor.version.toString()] = updateDescriptor
                            } else {
                                throw IllegalArgumentException("Dropped firmware is not for Phase Essential: ${file.name}")
                            }
                        }

                        "bin" -> {
                            val binImage = file.readEssentialFirmwareImage()
                            // The target comes from the chip in the image header, not from the
                            // file name.
                            legacyBinFilesAvailable[binImage.getBinTarget()] = DroppedBinary(file, binImage.version.description())
                        }
                    }
                } catch (exception: Exception) {
                    fileValidationErrors += exception
                }
            }

            descriptorFilesAvailable.forEach { descriptor ->
                updateDescriptorsInfoAvailable[descriptor.key] = descriptor.value
            }
            legacyBinFilesAvailable.forEach { binary ->
                updateBinFilesAvailable[binary.key] = binary.value
            }

            /**
             * This is computed from the shared maps after the merge, so it also includes files
             * from earlier submissions.
             */
            val forceUpdateInfo = this.forceUpdateInfo
            /**
             * Only this batch counts here: if it yielded nothing valid, the call fails even when
             * earlier files are still stored. The failure reports the first per-file error, such
             * as a damaged CRC, or a generic message if every file had an unrecognised extension.
             */
            if (descriptorFilesAvailable.isEmpty() && legacyBinFilesAvailable.isEmpty()) {
                Logger.warn("No valid Essential .phbin or .bin firmware found in dropped files.")
                throw fileValidationErrors.firstOrNull()
                    ?: Exception("No valid Essential .phbin or .bin firmware found")
            }

            forceUpdateInfo
        }

    /**
     * Returns null when no receiver descriptor is stored; otherwise it returns the one whose
     * version compares highest.
     */
    override val receiverUpdateDescriptor get() =
        updateDescriptorsInfoAvailable
            .filterKeys { it.first == EssentialForceUpdateService.DeviceType.RECEIVER }
            .values
            .maxByOrNull { it.version }

    override val remoteUpdateDescriptor get() =
        updateDescriptorsInfoAvailable
            .filterKeys { it.first == EssentialForceUpdateService.DeviceType.REMOTE }
            .values
            .maxByOrNull { it.version }
    override val stmUpdateBinFile: File? get() = updateBinFilesAvailable[EssentialLegacyFirmwareBinTarget.STM32]?.file

    override val nrfUpdateBinFile: File? get() = updateBinFilesAvailable[EssentialLegacyFirmwareBinTarget.NRF52]?.file

    override val forceUpdateInfo: EssentialForceUpdateResultApproval get() {
        val hasForceUpdateInfo = updateDescriptorsInfoAvailable.isNotEmpty() || updateBinFilesAvailable.isNotEmpty()
        if (!hasForceUpdateInfo) {
            return EssentialForceUpdateResultApproval.NONE
        }

        val updateInfo = updateDescriptorsInfoAvailable.map { (key, _) ->
            val (deviceType, version) = key
            val deviceName = when (deviceType) {
                EssentialForceUpdateService.DeviceType.RECEIVER -> "receiver"
                EssentialForceUpdateService.DeviceType.REMOTE -> "remote"
            }
            "ByPass Firmware Essential $deviceName detected v$version"
        }

        val legacyUpdateInfo = updateBinFilesAvailable.map { (target, binary) ->
            val deviceName = when (target) {
                EssentialLegacyFirmwareBinTarget.STM32 -> "receiver STM32"
                EssentialLegacyFirmwareBinTarget.NRF52 -> "receiver/remotes NRF52"
            }
            "ByPass Firmware Essential $deviceName binary detected ${binary.file.name}"
        }

        // Descriptors take priority, and their highest version becomes the display version. Bin
        // versions count only when there are no descriptors: two bins that both report 1.2 give
        // 1.2, while 1.2 and 1.3 give "legacy binaries".
        val displayVersion = updateDescriptorsInfoAvailable.values
            .maxOfOrNull { it.version }
            ?.toString()
            ?: updateBinFilesAvailable.values.map { it.version }.distinct().let { versions ->
                when (versions.size) {
                    0 -> null
                    1 -> versions.single()
                    else -> "legacy binaries"
                }
            }

        // Reasons are sorted before formatting, so descriptor lines and bin lines interleave
        // alphabetically rather than being grouped by source.
        return EssentialForceUpdateResultApproval(
            forceUpdatePossible = hasForceUpdateInfo,
            targetUpdateVersion = displayVersion,
            forceUpdateInfos = (updateInfo + legacyUpdateInfo).sorted().map(::formatForceUpdateInfo)
        )
    }

    /**
     * Empties both maps, so later getters return null and forceUpdateInfo returns NONE until
     * new files are submitted.
     */
    override fun clear() {
        updateDescriptorsInfoAvailable.clear()
        updateBinFilesAvailable.clear()
    }

}
