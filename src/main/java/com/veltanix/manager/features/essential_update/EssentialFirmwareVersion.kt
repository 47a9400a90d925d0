/*
 * Holds an Essential version reduced to major, minor and beta, built from free text or an SDK
 * version.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.sdk.product.common.Version
import java.util.Locale

/**
 * A ByPass Essential firmware version, normalized to `(major, minor, beta)`.
 *
 * The patch number is ignored, and comparison looks at major and minor only.
 */
data class EssentialFirmwareVersion(
    private val major: Int,
    private val minor: Int,
    val isBeta: Boolean,
) : Comparable<EssentialFirmwareVersion> {

    /**
     * The beta flag is left out, so 1.5 and 1.5 beta compare as equal even though the data class
     * equals tells them apart.
     */
    override fun compareTo(other: EssentialFirmwareVersion): Int =
        compareValuesBy(this, other, EssentialFirmwareVersion::major, EssentialFirmwareVersion::minor)

    /** Display form without the patch number, e.g. `1.5` or `1.5 beta`. */
    fun display(): String = if (isBeta) "$major.$minor beta" else "$major.$minor"

    companion object {
        /** Major, optional minor, an ignored patch, and a trailing beta marker, whether glued or separated. */
        private val VERSION_PATTERN = Regex("""(\d+)(?:\.(\d+))?(?:\.\d+)?((?:[ .\-]?beta)?)""")

        /** Parses a version out of [raw], or null if it carries none. Never throws. */
        fun parse(raw: String?): EssentialFirmwareVersion? {
            // Trimming, lowercasing and dropping a leading "v" run first: " V1.5.2-Beta " becomes
            // "1.5.2-beta", which gives major 1, minor 5 and beta "-beta".
            val trimmed = raw?.trim()?.lowercase()?.removePrefix("v") ?: return null
            // The whole string must match, so text around the version, such as "1.5 rc", returns
            // null.
            val match = VERSION_PATTERN.matchEntire(trimmed) ?: return null
            val (major, minor, beta) = match.destructured
            return EssentialFirmwareVersion(
                major = major.toIntOrNull() ?: return null,
                minor = minor.toIntOrNull() ?: 0,
                isBeta = beta.isNotEmpty(),
            )
        }

        /**
         * Major, minor and the beta flag are copied straight across; any patch number is dropped.
         */
        fun fromSdkVersion(version: Version): EssentialFirmwareVersion =
            EssentialFirmwareVersion(version.major, version.minor, version.beta)
    }
}
