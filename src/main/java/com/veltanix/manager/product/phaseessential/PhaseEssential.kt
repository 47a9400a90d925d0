/*
 * Defines the Essential product family: its identity values, the navigation keys for home,
 * recovery and firmware update, and its two illustration drawables, all supplied through
 * ProductFamily's overridable members.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.app_navigation.EssentialDashboardScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialRecoveryScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialUpdateScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialScreenRouteKey
import com.veltanix.manager.product.FamilyRoutes
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_high_def
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_low_def

import org.jetbrains.compose.resources.DrawableResource

object PhaseEssential : ProductFamily(
    prefix = "PHASE_ESS",
    fixedId = "e9b1f4c1-fc3e-4ffa-9c13-7a6fa85cf760",
    displayName = "Phase Essential",
    maxLines = 32,
) {

    /**
     * This is a getter, so each read builds a fresh FamilyRoutes; home opens on the dashboard
     * sub-route, which the home entry content passes on to its screen.
     */
    override val routes: FamilyRoutes
        get() = FamilyRoutes(
            home = HomeEssentialScreenRouteKey(EssentialDashboardScreenRouteKey),
            recovery = EssentialRecoveryScreenRouteKey,
            firmwareUpdate = EssentialUpdateScreenRouteKey,
        )

    override val highDefIllustrationResource: DrawableResource
        get() = PhaseEssentialRes.drawable.illu_phase_essential_high_def

    override val lowDefIllustrationResource: DrawableResource
        get() = PhaseEssentialRes.drawable.illu_phase_essential_low_def

    /**
     * Suppressing the deprecation warning allows this deprecated member to be overridden with true
     * without a compiler warning.
     */
    @Suppress("DEPRECATION")
    override val legacyAppMayClaim: Boolean = true
}
