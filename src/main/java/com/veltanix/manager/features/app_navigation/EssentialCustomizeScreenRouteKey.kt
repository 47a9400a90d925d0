/*
 * Serializable singleton route key that places the Essential customize screen in the CUSTOMIZE
 * section.
 */
package com.veltanix.manager.features.app_navigation

import kotlinx.serialization.Serializable

@Serializable
data object EssentialCustomizeScreenRouteKey : HomeEssentialSubRouteKey {
    override val navigationSection get() = NavigationSection.CUSTOMIZE
}
