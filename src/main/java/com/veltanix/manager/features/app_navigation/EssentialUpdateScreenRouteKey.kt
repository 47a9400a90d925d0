/*
 * Serializable singleton route key that places the Essential update screen in the UPDATES section.
 */
package com.veltanix.manager.features.app_navigation

import kotlinx.serialization.Serializable

@Serializable
data object EssentialUpdateScreenRouteKey : HomeEssentialSubRouteKey {
    override val navigationSection get() = NavigationSection.UPDATES
}
