/*
 * Tolerance check that fromFrequency uses to match a frequency to a preset signal.
 */
package com.veltanix.manager.features.essential_settings

import kotlin.math.abs

/**
 * Check if two floats are less than 0.01 apart
 */
internal fun Float.isNear(other: Float): Boolean {
    return abs(this - other) < 0.01f
}
