/*
 * Top-level route key for the essential home screen; it wraps a sub-route, defaulting to the
 * dashboard, which decides the navigation section.
 */
package com.veltanix.manager.features.app_navigation

import com.veltanix.manager.features.app_navigation.routing.RouteClass
import com.veltanix.manager.product.ProductFamily
import kotlinx.serialization.Serializable

@Serializable
data class HomeEssentialScreenRouteKey(
    val subRoute: HomeEssentialSubRouteKey = EssentialDashboardScreenRouteKey,
) : EssentialShellRouteKey,
    NavigationSectionOwner,
    TopRouteKey {

    override val navigationSection: NavigationSection
        get() = subRoute.navigationSection

    /**
     * Several supertypes supply defaults, so the EssentialShellRouteKey ones are chosen
     * explicitly.
     */
    override fun routeClass(): RouteClass = super<EssentialShellRouteKey>.routeClass()

    override val family: ProductFamily
        get() = super<EssentialShellRouteKey>.family
}
