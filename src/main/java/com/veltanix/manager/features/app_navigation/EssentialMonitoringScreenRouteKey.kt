/*
 * Serializable singleton route key that places the Essential monitoring screen in the MONITORING
 * section.
 */
package com.veltanix.manager.features.app_navigation

import kotlinx.serialization.Serializable

@Serializable
data object EssentialMonitoringScreenRouteKey : HomeEssentialSubRouteKey {
    override val navigationSection get() = NavigationSection.MONITORING
}
