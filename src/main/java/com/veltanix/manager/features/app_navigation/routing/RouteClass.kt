/*
 * What kind of screen a route leads to.
 */
package com.veltanix.manager.features.app_navigation.routing

enum class RouteClass { APP, FAMILY_HOME, FIRMWARE_UPDATE, FIRMWARE_RECOVERY }
