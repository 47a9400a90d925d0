/*
 * Bundles optional STM and NRF firmware descriptors and binaries.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.sdk.product.os.product.OsDescriptorFile
import java.io.File

data class EssentialForcedFirmware(
    val stmDescriptor: OsDescriptorFile?,
    val nrfDescriptor: OsDescriptorFile?,
    val stmBinFile: File?,
    val nrfBinFile: File?,
) {
    /**
     * Either a descriptor or a binary alone counts as included.
     */
    val includesStm: Boolean
        get() = stmDescriptor != null || stmBinFile != null

    val includesNrf: Boolean
        get() = nrfDescriptor != null || nrfBinFile != null
}
