/*
 * Moves the app between screens: top-level keys go on the window's back stack, and a family's
 * sub-route keys go on that family's sub back stack under its home key.
 */
package com.veltanix.manager.features.app_navigation

import androidx.navigation3.runtime.NavBackStack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Navigator(
    val topBackStack: NavBackStack<TopRouteKey>,
    private val navigations: () -> List<ProductNavigation>,
) {
    private val currentKey = MutableStateFlow<DomainNavKey>(topBackStack.last())

    /** The key shown now: the sub-route when a family's home shows one, else the top key. */
    val routeKeyFlow: StateFlow<DomainNavKey> = currentKey.asStateFlow()

    init {
        // The start key's sub-route goes on its family's sub back stack at once, so a home screen
        // never finds that stack empty and navigates on its own over a screen shown meanwhile.
        navigations().forEach { it.nestedGraph?.route(topBackStack.last()) }
    }

    fun goTo(key: DomainNavKey, clearBackStack: Boolean = false) {
        val top = navigations().firstNotNullOfOrNull { it.nestedGraph?.route(key) } ?: key as? TopRouteKey
            ?: error("No route for $key")
        if (clearBackStack) topBackStack.clear()
        val shown = topBackStack.lastOrNull()
        // A sub-route of the shown home keeps the home entry; only its sub back stack changes.
        if (shown == null || (shown != top && !(key !is TopRouteKey && shown::class == top::class))) topBackStack.add(top)
        currentKey.value = key
    }

    fun back() {
        if (topBackStack.size > 1) topBackStack.removeAt(topBackStack.lastIndex)
        currentKey.value = topBackStack.last()
    }
}
