/*
 * Stand-in for androidx.navigation3's runtime (not served by Maven Central): the back stack of
 * navigation keys, an observable list whose last element is the screen shown.
 */
package androidx.navigation3.runtime

import androidx.compose.runtime.mutableStateListOf

/** Marker for the keys that can stand on a [NavBackStack]. */
interface NavKey

class NavBackStack<T : NavKey>(vararg elements: T) : MutableList<T> by mutableStateListOf(*elements)
