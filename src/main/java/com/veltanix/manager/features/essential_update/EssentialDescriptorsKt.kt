@file:JvmName("EssentialDescriptorsKt")

package com.veltanix.manager.features.essential_update

import com.veltanix.manager.features.firmware_descriptors.hasProductId
import com.veltanix.sdk.product.os.product.OsDescriptorFile

/** True for ByPass Essential firmware descriptors, identified by their product id. */
internal fun OsDescriptorFile.isEssentialDescriptor(): Boolean = hasProductId("01f1")
