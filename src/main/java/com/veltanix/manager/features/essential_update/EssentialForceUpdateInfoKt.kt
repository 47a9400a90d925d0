/*
 * Rewrites Essential detection messages into shorter display text, trying the more specific
 * wording first.
 */
@file:JvmName("EssentialForceUpdateInfoKt")

package com.veltanix.manager.features.essential_update

// "ByPass Firmware Essential X binary detected FILE" becomes "ByPass Firmware X : FILE", and
// "ByPass Firmware Essential X detected FILE" becomes "ByPass Firmware X detected FILE".
private val ESSENTIAL_BINARY_REGEX = Regex("""^ByPass Firmware Essential (.+) binary detected (.+)$""")
/**
 * Greedy capture splits at the last " detected ", so a type containing that word stays whole.
 */
private val ESSENTIAL_DESCRIPTOR_REGEX = Regex("""^ByPass Firmware Essential (.+) detected (.+)$""")

/** Normalizes the Essential detection wording; other text is returned unchanged. */
internal fun formatForceUpdateInfo(info: String): String {
    // The binary pattern must run first, because the descriptor pattern also matches its text,
    // yielding a type like "X binary".
    ESSENTIAL_BINARY_REGEX.matchEntire(info)?.destructured?.let { (type, file) -> return "ByPass Firmware $type : $file" }
    ESSENTIAL_DESCRIPTOR_REGEX.matchEntire(info)?.destructured?.let { (type, file) -> return "ByPass Firmware $type detected $file" }
    return info
}
