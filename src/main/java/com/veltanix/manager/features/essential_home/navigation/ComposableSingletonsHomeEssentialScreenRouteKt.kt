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
  private val lambda556255912: @Composable (EssentialDashboardScreenRouteKey) -> Unit =
      @Composable { EssentialDashboardScreenRoute() }

  private val lambda321104654: @Composable (EssentialCustomizeScreenRouteKey) -> Unit =
      @Composable { EssentialCustomizeScreenRoute() }

  private val lambda1390696853: @Composable (EssentialSettingsScreenRouteKey) -> Unit =
      @Composable { EssentialSettingsScreenRoute() }

  private val lambda2014200796: @Composable (EssentialUpdateScreenRouteKey) -> Unit =
      @Composable { EssentialUpdateScreenRoute() }

  /**
   * The account sub-screen key maps to the general account screen, not to an essential-specific
   * one.
   */
  private val lambda108856147: @Composable (EssentialMyAccountSubScreenRouteKey) -> Unit =
      @Composable { MyAccountScreenRoute() }

  private val lambda2068040131: @Composable (EssentialMonitoringScreenRouteKey) -> Unit =
      @Composable { MonitoringScreenRoute() }

  /**
   * This is a getter, not a stored copy: each read returns the field above, so identity checks on
   * the lambda stay equal between reads.
   */
  internal val dashboardLambda: @Composable (EssentialDashboardScreenRouteKey) -> Unit
    get() = lambda556255912

  internal val customizeLambda: @Composable (EssentialCustomizeScreenRouteKey) -> Unit
    get() = lambda321104654

  internal val settingsLambda: @Composable (EssentialSettingsScreenRouteKey) -> Unit
    get() = lambda1390696853

  internal val updateLambda: @Composable (EssentialUpdateScreenRouteKey) -> Unit
    get() = lambda2014200796

  internal val myAccountLambda: @Composable (EssentialMyAccountSubScreenRouteKey) -> Unit
    get() = lambda108856147

  internal val monitoringLambda: @Composable (EssentialMonitoringScreenRouteKey) -> Unit
    get() = lambda2068040131
}
