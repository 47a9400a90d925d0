/*
 * The app's navigation keys: every destination is a DomainNavKey; top-level keys stand on the
 * window's back stack, and family keys belong to one product family.
 */
package com.veltanix.manager.features.app_navigation

import androidx.navigation3.runtime.NavKey
import com.veltanix.manager.features.app_navigation.routing.RouteClass
import com.veltanix.manager.product.ProductFamily
import kotlinx.serialization.Serializable

interface DomainNavKey : NavKey

interface TopRouteKey : DomainNavKey {
    val family: ProductFamily? get() = null
    fun routeClass(): RouteClass = RouteClass.APP
}

interface FamilyRouteKey : DomainNavKey {
    val family: ProductFamily
    fun routeClass(): RouteClass
}

interface FamilyRecoveryRouteKey : TopRouteKey

/** The sections of the left panel. */
enum class NavigationSection { DASHBOARD, CUSTOMIZE, SETTINGS, UPDATES, MONITORING, MY_ACCOUNT }

interface NavigationSectionOwner {
    val navigationSection: NavigationSection
}

/** The screen that lists the connected devices; [canGoBack] when a device was already shown. */
@Serializable
data class ConnectionProductScreenRouteKey(val canGoBack: Boolean = false) : TopRouteKey
