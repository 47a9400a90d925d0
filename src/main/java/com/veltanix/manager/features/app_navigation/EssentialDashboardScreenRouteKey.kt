/*
 * Serializable singleton route key that places the Essential dashboard screen in the DASHBOARD
 * section.
 */
package com.veltanix.manager.features.app_navigation

import kotlinx.serialization.Serializable

@Serializable
data object EssentialDashboardScreenRouteKey : HomeEssentialSubRouteKey {
    override val navigationSection get() = NavigationSection.DASHBOARD
}
