/*
 * Serializable singleton route key that places the Essential account sub-screen in the MY_ACCOUNT
 * section.
 */
package com.veltanix.manager.features.app_navigation

import kotlinx.serialization.Serializable

@Serializable
data object EssentialMyAccountSubScreenRouteKey : HomeEssentialSubRouteKey {
    override val navigationSection get() = NavigationSection.MY_ACCOUNT
}
