/*
 * Questions about firmware descriptor (.phbin) files shared by the product families.
 */
package com.veltanix.manager.features.firmware_descriptors

import com.veltanix.sdk.product.os.product.OsDescriptorFile

/** Whether this descriptor is for the USB product id [productId] (hex, e.g. "01f1"). */
fun OsDescriptorFile.hasProductId(productId: String): Boolean =
    productId.lowercase() in osVersionDescriptor.productIds
