/*
 * A family's part of the navigation: the top-level entries it registers and the nested graph of
 * its sub-routes.
 */
package com.veltanix.manager.features.app_navigation

import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.veltanix.manager.product.ProductFamily

interface ProductNavigation {
    val family: ProductFamily
    val nestedGraph: NestedNavGraph<*>? get() = null
    fun EntryProviderScope<TopRouteKey>.registerEntries()
}

/** Routes keys that belong to a family's sub back stack. */
class NestedNavGraph<S : NavKey>(private val handler: NestedNavGraphHandlerImpl<S>) {
    /** Shows [key] on the sub back stack when it belongs there; returns the top key that holds it. */
    fun route(key: NavKey): TopRouteKey? = handler.route(key)
}

class NestedNavGraphHandlerImpl<S : NavKey>(
    private val backStack: NavBackStack<S>,
    private val topRouteKeyToRootSubRoute: (TopRouteKey) -> S?,
    private val navKeyToSubRoute: (NavKey) -> S?,
    private val createTopRouteKey: (S) -> TopRouteKey,
) {
    fun route(key: NavKey): TopRouteKey? {
        val sub = navKeyToSubRoute(key) ?: (key as? TopRouteKey)?.let(topRouteKeyToRootSubRoute) ?: return null
        if (backStack.lastOrNull() != sub) {
            backStack.clear()
            backStack.add(sub)
        }
        return key as? TopRouteKey ?: createTopRouteKey(sub)
    }
}
