/*
 * Where a product family's devices come from: the SDK registry that lists the family's mounted
 * products, and how one product becomes an entry of the phase selection.
 */
package com.veltanix.manager.product

import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.sdk.product.UsbProduct
import com.veltanix.sdk.product.UsbProductRegistry

interface ProductDeviceSource<T : UsbProduct> {
    val family: ProductFamily
    val registry: UsbProductRegistry<T>

    suspend fun toEntry(product: T): PhaseSelectionService.Entry
}
