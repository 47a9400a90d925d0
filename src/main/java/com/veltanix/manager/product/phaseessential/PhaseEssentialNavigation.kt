/*
 * Supplies the composable content for the Essential home and recovery navigation keys; only the
 * home entry is wrapped in the product morph scope, and the recovery entry ignores its key.
 *
 * Plugs Phase Essential into the app's top-level navigation as a ProductNavigation. The back stack
 * of Essential sub-routes passed to the constructor is wrapped in a NestedNavGraph whose handler
 * lambdas convert both ways: a HomeEssentialScreenRouteKey gives its subRoute, and a sub-route is
 * wrapped in a new HomeEssentialScreenRouteKey. registerEntries then adds the home and recovery
 * screens to the top-level entry provider.
 */
package com.veltanix.manager.product.phaseessential

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavBackStack
import com.veltanix.manager.features.app.ui.ProvideProductMorphScope
import com.veltanix.manager.features.app_navigation.EssentialRecoveryScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialSubRouteKey
import com.veltanix.manager.features.app_navigation.NestedNavGraph
import com.veltanix.manager.features.app_navigation.NestedNavGraphHandlerImpl
import com.veltanix.manager.features.app_navigation.ProductNavigation
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.features.essential_home.navigation.HomeEssentialScreenRoute
import com.veltanix.manager.features.essential_recovery.navigation.EssentialRecoveryScreenRoute
import com.veltanix.manager.product.ProductFamily

/** Entry content for the Essential home route, wrapped in the product morph scope. */
internal val homeEssentialEntryContent: @Composable (HomeEssentialScreenRouteKey) -> Unit = { key ->
    ProvideProductMorphScope {
        // PhaseEssential's default home key carries the dashboard key as this sub-route.
        HomeEssentialScreenRoute(key.subRoute)
    }
}

/** Entry content for the Essential recovery route. */
internal val essentialRecoveryEntryContent: @Composable (EssentialRecoveryScreenRouteKey) -> Unit = {
    EssentialRecoveryScreenRoute()
}

/**
 * Phase Essential root navigation: owns Essential's [HomeEssentialSubRouteKey] back stack and
 * the two top-level entries it contributes (Home wrapper, Recovery).
 */
class PhaseEssentialNavigation(
    backStack: NavBackStack<HomeEssentialSubRouteKey>,
) : ProductNavigation {

    override val family: ProductFamily = PhaseEssential

    /**
     * The lambdas use as? casts, so top route keys and nav keys of any other type map to null
     * instead of throwing.
     */
    override val nestedGraph: NestedNavGraph<HomeEssentialSubRouteKey> = NestedNavGraph(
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
        entry<HomeEssentialScreenRouteKey>(clazzContentKey = { it }, content = homeEssentialEntryContent)
        entry<EssentialRecoveryScreenRouteKey>(content = essentialRecoveryEntryContent)
    }
}
