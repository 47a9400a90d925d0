/*
 * Serializable singleton top-level route key for Essential firmware recovery, which names
 * PhaseEssential as the family it repairs.
 */
package com.veltanix.manager.features.app_navigation

import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.PhaseEssential
import kotlinx.serialization.Serializable

@Serializable
data object EssentialRecoveryScreenRouteKey : FamilyRecoveryRouteKey, EssentialTopRouteKey {
    val repairedFamily: ProductFamily
        get() = PhaseEssential
}
