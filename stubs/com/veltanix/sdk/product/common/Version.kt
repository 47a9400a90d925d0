/*
 * Replacement for the maker's common version type (not rebuilt): a firmware version as written
 * in OS descriptor files, ordered by major, minor, patch, release after beta.
 */
package com.veltanix.sdk.product.common

data class Version(val major: Int, val minor: Int, val patch: Int = 0, val beta: Boolean = false) : Comparable<Version> {
    override fun compareTo(other: Version): Int =
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }, { !it.beta })

    override fun toString() = "$major.$minor.$patch" + if (beta) "-beta" else ""

    companion object {
        /** Parses "1.5", "1.5.2" or "1.5.2-beta". */
        internal fun parse(text: String): Version {
            val parts = text.trim().removeSuffix("-beta").split('.').map { it.toInt() }
            require(parts.size in 2..3) { "Not a version: $text" }
            return Version(parts[0], parts[1], parts.getOrElse(2) { 0 }, text.trim().endsWith("-beta"))
        }
    }
}
