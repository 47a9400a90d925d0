/*
 * Sealed set of routes shown inside the essential home screen.
 */
package com.veltanix.manager.features.app_navigation

sealed interface HomeEssentialSubRouteKey : EssentialShellRouteKey, NavigationSectionOwner
