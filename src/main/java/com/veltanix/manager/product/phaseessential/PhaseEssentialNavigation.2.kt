/*
 * Plugs Phase Essential into the app's top-level navigation as a ProductNavigation. The back stack
 * of Essential sub-routes passed to the constructor is wrapped in a NestedNavGraph whose handler
 * lambdas convert both ways: a HomeEssentialScreenRouteKey gives its subRoute, and a sub-route is
 * wrapped in a new HomeEssentialScreenRouteKey. registerEntries then adds the home and recovery
 * screens to the top-level entry provider.
 */
package com.veltanix.manager.product.phaseessential

import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavBackStack
import com.veltanix.manager.features.app_navigation.EssentialRecoveryScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialSubRouteKey
import com.veltanix.manager.features.app_navigation.NestedNavGraph
import com.veltanix.manager.features.app_navigation.NestedNavGraphHandlerImpl
import com.veltanix.manager.features.app_navigation.ProductNavigation
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.product.ProductFamily

/**
 * Phase Essential root navigation: owns Essential's [HomeEssentialSubRouteKey] back stack and
 * the two top-level entries it contributes (Home wrapper, Recovery).
 */
class PhaseEssentialNavigation(
    backStack: NavBackStack<HomeEssentialSubRouteKey>,
) : ProductNavigation {

    /**
     * The same PhaseEssential family is passed to EssentialMainScreen below, so the screen and
     * this navigation agree on the product.
     */
    override val family: ProductFamily = PhaseEssential

    /**
     * The lambdas use as? casts, so top route keys and nav keys of any other type map to null
     * instead of throwing.
     */
    val nestedGraph: NestedNavGraph<HomeEssentialSubRouteKey> = NestedNavGraph(
        NestedNavGraphHandlerImpl(
            backStack = backStack,
            topRouteKeyToRootSubRoute = { topRoute ->
                (topRoute as? HomeEssentialScreenRouteKey)?.subRoute
            },
            navKeyToSubRoute = { it as? HomeEssentialSubRouteKey },
            createTopRouteKey = { HomeEssentialScreenRouteKey(subRoute = it) },
        ),
    )

    /**
     * Declared as an extension on the top-level scope, so it can only run inside an entry-provider
     * block, and it registers just these two key types.
     */
    override fun EntryProviderScope<TopRouteKey>.registerEntries() {
        // The home entry is keyed by the route key itself so sub-route changes keep one entry.
        entry<HomeEssentialScreenRouteKey>(clazzContentKey = { it }) { EssentialMainScreen(family = PhaseEssential) }
        entry<EssentialRecoveryScreenRouteKey> { EssentialAppRecoveryScreen() }
    }
}
