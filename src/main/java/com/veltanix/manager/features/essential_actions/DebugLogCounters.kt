package com.veltanix.manager.features.essential_actions

/**
 * The log counters: the overall count and the count of entries accumulated since the last erase.
 */
data class DebugLogCounters(
    val overallLogCount: Long,
    val logCountSinceLastErase: Long,
) {
    /**
     * Whether this read holds log entries `lastSeen` has not seen — the counters differ from
     * `lastSeen` and there is something to fetch.
     */
    fun holdsNewEntries(lastSeen: DebugLogCounters?): Boolean =
        logCountSinceLastErase > 0L && this != lastSeen
}
