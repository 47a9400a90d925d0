/*
 * Registers the PhaseEssential family with the product plugin system, matching devices by USB
 * product id and supplying the shared and JVM Koin modules.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.ProductPlugin
import com.veltanix.manager.product.ProductUsbIds
import org.koin.core.module.Module

object PhaseEssentialPlugin : ProductPlugin {
    override val family: ProductFamily
        get() = PhaseEssential
    /**
     * Only one id is matched, and 0x01F1 fits in a Short, so toShort keeps its value.
     */
    override val usbIds: ProductUsbIds = ProductUsbIds(setOf(0x01F1.toShort()))

    override fun koinModules(): List<Module> = listOf(
        phaseEssentialModule,
        phaseEssentialPlatformModule,
    )
}
