package com.veltanix.manager.features.essential_actions

/**
 * One log read's outcome: the counters every read carries, and the parsed log, or `null` when there
 * is none.
 */
data class DebugLogRead(
    val counters: DebugLogCounters,
    val log: DebugLog?,
)
