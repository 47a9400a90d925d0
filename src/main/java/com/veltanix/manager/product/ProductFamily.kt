/*
 * A family of products the app manages: its identity, its navigation routes and its
 * illustrations. Each family is one object, so families compare by identity.
 */
package com.veltanix.manager.product

import org.jetbrains.compose.resources.DrawableResource

abstract class ProductFamily(
    val prefix: String,
    val fixedId: String,
    val displayName: String,
    val maxLines: Int,
) {
    /** Stable, unique name; the Koin qualifier of the family's contributions. */
    val name: String get() = prefix

    open val routes: FamilyRoutes? get() = null
    open val highDefIllustrationResource: DrawableResource? get() = null
    open val lowDefIllustrationResource: DrawableResource? get() = null

    @Deprecated("Only families the former app managed may be claimed by it")
    open val legacyAppMayClaim: Boolean = false

    override fun toString(): String = name

    companion object {
        /** A device of no known family. */
        val UNKNOWN: ProductFamily = object : ProductFamily("UNKNOWN", "", "Unknown", 0) {}
    }
}
