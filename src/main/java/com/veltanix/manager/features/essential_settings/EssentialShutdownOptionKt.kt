/*
 * Fixed shutdown choices, a ten-minute default, and snapping an arbitrary millisecond value to the
 * nearest choice.
 */
package com.veltanix.manager.features.essential_settings

import kotlin.math.abs

val essentialShutdownOptions = listOf(
    EssentialShutdownOption(minutes = 1),
    EssentialShutdownOption(minutes = 5),
    EssentialShutdownOption(minutes = 10),
    EssentialShutdownOption(minutes = 25),
    EssentialShutdownOption(minutes = 60),
    EssentialShutdownOption(minutes = 120)
)

val defaultEssentialShutdownOption = essentialShutdownOptions.first { it.minutes == 10 }

fun Int.nearestShutdownOption(): EssentialShutdownOption {
    // On a tie minBy keeps the earlier entry: 180000 is 120000 from both 1 and 5 minutes, so 1
    // minute wins.
    return essentialShutdownOptions.minBy { abs(it.valueMs - this) }
}
