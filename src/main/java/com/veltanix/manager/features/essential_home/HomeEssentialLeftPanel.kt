/*
 * Defines the fixed left-panel menu for the essential home area: one showcase entry for
 * monitoring, four work entries, an account entry and two outbound help addresses. Each entry
 * pairs a navigation section with the route key the panel goes to when that entry is chosen.
 */
package com.veltanix.manager.features.essential_home

import com.veltanix.manager.features.app_navigation.EssentialCustomizeScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialDashboardScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialMonitoringScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialMyAccountSubScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialSettingsScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialUpdateScreenRouteKey
import com.veltanix.manager.features.app_navigation.NavigationSection
import com.veltanix.manager.ui_components.nav_left_panel.LeftPanelMenuDefinition
import com.veltanix.manager.ui_components.nav_left_panel.accountItem
import com.veltanix.manager.ui_components.nav_left_panel.menuItem

import kotlinx.collections.immutable.persistentListOf

/**
 * Built once when the file loads and shared by every reader, with each persistent list keeping its
 * entries in the order written. The updates entry leaves requiresAdminDevice unset, so it takes
 * whatever default menuItem declares, while every other entry sets it to false explicitly.
 */
val homeEssentialLeftPanel: LeftPanelMenuDefinition = LeftPanelMenuDefinition(
    showcaseItems = persistentListOf(
        menuItem(
            section = NavigationSection.MONITORING,
            baseDestinationRouteKey = EssentialMonitoringScreenRouteKey,
            requiresAdminDevice = false
        )
    ),
    workItems = persistentListOf(
        menuItem(
            section = NavigationSection.DASHBOARD,
            baseDestinationRouteKey = EssentialDashboardScreenRouteKey,
            requiresAdminDevice = false
        ),
        menuItem(
            section = NavigationSection.CUSTOMIZE,
            baseDestinationRouteKey = EssentialCustomizeScreenRouteKey,
            requiresAdminDevice = false
        ),
        menuItem(
            section = NavigationSection.SETTINGS,
            baseDestinationRouteKey = EssentialSettingsScreenRouteKey,
            requiresAdminDevice = false
        ),
        menuItem(
            section = NavigationSection.UPDATES,
            baseDestinationRouteKey = EssentialUpdateScreenRouteKey
        )
    ),
    accountItem = accountItem(baseDestinationRouteKey = EssentialMyAccountSubScreenRouteKey),
    youtubeVideosUrl = "https://www.youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID",
    supportUrl = "https://support.vendor.example/support/home?utm_medium=referral&utm_source=desktopapp&utm_campaign=leftnavpanelhome"
)
