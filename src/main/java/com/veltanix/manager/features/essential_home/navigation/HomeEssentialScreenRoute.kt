/*
 * Shows the home essential area. A view model supplies state and a dispatch function to
 * HomeEssentialScreen, and a nested NavDisplay fills the screen's content slot from a named sub
 * back stack injected by Koin. If that stack is empty on first composition, the navigator goes to
 * the start sub-route, which is the dashboard key by default.
 */
package com.veltanix.manager.features.essential_home.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.veltanix.manager.features.app_navigation.EssentialCustomizeScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialDashboardScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialMonitoringScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialMyAccountSubScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialSettingsScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialUpdateScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialSubRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_home.redux.HomeEssentialViewModel
import com.veltanix.manager.features.essential_home.ui.HomeEssentialScreen
import com.veltanix.manager.ui_components.navigation.subRouteCrossFade
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.qualifier.named

@Composable
fun HomeEssentialScreenRoute(
    startSubRoute: HomeEssentialSubRouteKey = EssentialDashboardScreenRouteKey,
) {
    val viewModel: HomeEssentialViewModel = koinViewModel()
    val navigator: Navigator = koinInject()
    // The qualifier string must match the name used in the Koin definition of this back stack.
    val homeEssentialSubBackStack: NavBackStack<HomeEssentialSubRouteKey> =
        koinInject(named("home_essential_sub_back_stack"))

    // Open the start sub-route only when nothing is on the sub back stack yet.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time this composable enters
        // composition, and a changed startSubRoute argument does not start it again.
        if (homeEssentialSubBackStack.isEmpty()) {
            navigator.goTo(startSubRoute)
        }
    }

    HomeEssentialScreen(
        viewModel.state,
        navigator.routeKeyFlow,
        viewModel::dispatch
    ) {
        // The effect runs after composition, so the stack can still be empty on the first frame,
        // and the content slot then stays blank.
        if (homeEssentialSubBackStack.isNotEmpty()) {
            // The empty onBack ignores back events, and the decorator gives each entry its own
            // saveable state.
            NavDisplay(
                backStack = homeEssentialSubBackStack,
                onBack = { },
                entryDecorators = listOf(
                    rememberSaveableStateHolderNavEntryDecorator(),
                ),
                transitionSpec = { subRouteCrossFade() },
                entryProvider = entryProvider(
                    fallback = { throw IllegalStateException("Unknown screen $it") },
                ) {
                    // Only these six keys are registered, so any other key on the stack reaches
                    // the fallback and throws IllegalStateException.
                    entry<EssentialDashboardScreenRouteKey>(content = ComposableSingletonsHomeEssentialScreenRouteKt.dashboardLambda)
                    entry<EssentialCustomizeScreenRouteKey>(content = ComposableSingletonsHomeEssentialScreenRouteKt.customizeLambda)
                    entry<EssentialSettingsScreenRouteKey>(content = ComposableSingletonsHomeEssentialScreenRouteKt.settingsLambda)
                    entry<EssentialUpdateScreenRouteKey>(content = ComposableSingletonsHomeEssentialScreenRouteKt.updateLambda)
                    entry<EssentialMyAccountSubScreenRouteKey>(content = ComposableSingletonsHomeEssentialScreenRouteKt.myAccountLambda)
                    entry<EssentialMonitoringScreenRouteKey>(content = ComposableSingletonsHomeEssentialScreenRouteKt.monitoringLambda)
                }
            )
        }
    }
}
