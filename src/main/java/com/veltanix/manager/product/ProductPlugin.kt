/*
 * What a product family plugs into the app: its family, the USB product ids it claims, its
 * background workers, related software and Koin modules.
 */
package com.veltanix.manager.product

import com.veltanix.manager.features.app_navigation.DomainNavKey
import com.veltanix.manager.features.app_navigation.TopRouteKey
import org.koin.core.module.Module

interface ProductPlugin {
    val family: ProductFamily
    val usbIds: ProductUsbIds
    val workers: List<ProductWorker> get() = emptyList()
    val relatedSoftware: List<ProductFamily> get() = emptyList()
    fun koinModules(): List<Module>
}

/** USB product ids of the devices a plugin claims. */
data class ProductUsbIds(val productIds: Set<Short>)

/** Background work a plugin runs while the app is up. */
fun interface ProductWorker {
    suspend fun run()
}

/** A family's routes: its home, its recovery screen and its firmware update screen. */
data class FamilyRoutes(
    val home: TopRouteKey,
    val recovery: TopRouteKey,
    val firmwareUpdate: DomainNavKey,
)
