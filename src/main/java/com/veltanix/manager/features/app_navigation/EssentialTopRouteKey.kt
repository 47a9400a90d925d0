/*
 * Maps Essential top-level routes to route classes, and recovery, the only one, resolves to
 * FIRMWARE_RECOVERY.
 */
package com.veltanix.manager.features.app_navigation

import com.veltanix.manager.features.app_navigation.routing.RouteClass

sealed interface EssentialTopRouteKey : TopRouteKey {
    override fun routeClass(): RouteClass = when (this) {
        EssentialRecoveryScreenRouteKey -> RouteClass.FIRMWARE_RECOVERY
    }
}
