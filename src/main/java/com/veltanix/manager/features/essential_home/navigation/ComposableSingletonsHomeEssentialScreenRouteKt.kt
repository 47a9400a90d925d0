/*
 * Holds one composable content lambda per essential-home route key, and each lambda draws its
 * screen while ignoring the key value passed in. The lambdas are created once when the object
 * initialises and are kept in private fields. The internal properties hand back that same stored
 * instance on every read, so whoever registers them as route content gets one unchanging reference
 * across recompositions instead of a fresh lambda each time.
 */
package com.veltanix.manager.features.essential_home.navigation

import androidx.compose.runtime.Composable

import com.veltanix.manager.features.app_navigation.EssentialCustomizeScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialDashboardScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialMonitoringScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialMyAccountSubScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialSettingsScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialUpdateScreenRouteKey
import com.veltanix.manager.features.essential_customize.navigation.EssentialCustomizeScreenRoute
import com.veltanix.manager.features.essential_dashboard.navigation.EssentialDashboardScreenRoute
import com.veltanix.manager.features.essential_settings.navigation.EssentialSettingsScreenRoute
import com.veltanix.manager.features.essential_update.navigation.EssentialUpdateScreenRoute
import com.veltanix.manager.features.phase_monitoring.navigation.MonitoringScreenRoute
import com.veltanix.manager.features.user_my_account.navigation.MyAccountScreenRoute

internal object ComposableSingletonsHomeEssentialScreenRouteKt {
  /**
   * The key argument is never read, so every dashboard key value renders the same screen with no
   * parameters.
   */
  private val dashboardContent: @Composable (EssentialDashboardScreenRouteKey) -> Unit =
      @Composable { EssentialDashboardScreenRoute() }

  private val customizeContent: @Composable (EssentialCustomizeScreenRouteKey) -> Unit =
      @Composable { EssentialCustomizeScreenRoute() }

  private val settingsContent: @Composable (EssentialSettingsScreenRouteKey) -> Unit =
      @Composable { EssentialSettingsScreenRoute() }

  private val updateContent: @Composable (EssentialUpdateScreenRouteKey) -> Unit =
      @Composable { EssentialUpdateScreenRoute() }

  /**
   * The account sub-screen key maps to the general account screen, not to an essential-specific
   * one.
   */
  private val myAccountContent: @Composable (EssentialMyAccountSubScreenRouteKey) -> Unit =
      @Composable { MyAccountScreenRoute() }

  private val monitoringContent: @Composable (EssentialMonitoringScreenRouteKey) -> Unit =
      @Composable { MonitoringScreenRoute() }

  /**
   * This is a getter, not a stored copy: each read returns the field above, so identity checks on
   * the lambda stay equal between reads.
   */
  internal val dashboardLambda: @Composable (EssentialDashboardScreenRouteKey) -> Unit
    get() = dashboardContent

  internal val customizeLambda: @Composable (EssentialCustomizeScreenRouteKey) -> Unit
    get() = customizeContent

  internal val settingsLambda: @Composable (EssentialSettingsScreenRouteKey) -> Unit
    get() = settingsContent

  internal val updateLambda: @Composable (EssentialUpdateScreenRouteKey) -> Unit
    get() = updateContent

  internal val myAccountLambda: @Composable (EssentialMyAccountSubScreenRouteKey) -> Unit
    get() = myAccountContent

  internal val monitoringLambda: @Composable (EssentialMonitoringScreenRouteKey) -> Unit
    get() = monitoringContent
}
