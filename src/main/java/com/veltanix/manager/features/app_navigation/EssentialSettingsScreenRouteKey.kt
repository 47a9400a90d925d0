/*
 * Serializable singleton route key that places the Essential settings screen in the SETTINGS
 * section.
 */
package com.veltanix.manager.features.app_navigation

import kotlinx.serialization.Serializable

@Serializable
data object EssentialSettingsScreenRouteKey : HomeEssentialSubRouteKey {
    override val navigationSection get() = NavigationSection.SETTINGS
}
