/*
 * Ties every Essential shell route to the PhaseEssential family and maps each one to a route
 * class.
 */
package com.veltanix.manager.features.app_navigation

import com.veltanix.manager.features.app_navigation.routing.RouteClass
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.PhaseEssential

sealed interface EssentialShellRouteKey : FamilyRouteKey {
    override val family: ProductFamily
        get() = PhaseEssential

    /**
     * With no else branch this when must stay exhaustive, so a new subtype won't compile until it
     * is mapped here.
     */
    override fun routeClass(): RouteClass = when (this) {
        is HomeEssentialScreenRouteKey,
        EssentialDashboardScreenRouteKey,
        EssentialCustomizeScreenRouteKey,
        EssentialSettingsScreenRouteKey,
        EssentialMonitoringScreenRouteKey,
        EssentialMyAccountSubScreenRouteKey -> RouteClass.FAMILY_HOME

        EssentialUpdateScreenRouteKey -> RouteClass.FIRMWARE_UPDATE
    }
}
