/*
 * Declares the force-update approval state: the approval result, dropped files for each MCU and
 * descriptors for each device type.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.sdk.product.os.product.OsDescriptorFile
import java.io.File

/** Owns the connected device's force-update approval lifecycle. */
interface EssentialForceUpdateService {
    val forceUpdateInfo: EssentialForceUpdateResultApproval

    val stmUpdateBinFile: File?

    val nrfUpdateBinFile: File?

    fun submitFilesDroppedToApproval(files: List<File>): Result<EssentialForceUpdateResultApproval>

    val receiverUpdateDescriptor: OsDescriptorFile?

    val remoteUpdateDescriptor: OsDescriptorFile?

    fun clear()

    enum class DeviceType { RECEIVER, REMOTE }
}
