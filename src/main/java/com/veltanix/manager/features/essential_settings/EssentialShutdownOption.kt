/*
 * A shutdown delay in minutes with its millisecond equivalent, e.g. 10 gives 600000.
 */
package com.veltanix.manager.features.essential_settings

data class EssentialShutdownOption(
    val minutes: Int
) {
    val valueMs: Int = minutes * 60 * 1000
}
