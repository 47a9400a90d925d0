/*
 * Builds the dotted monitoring ids shared by the source catalog, which declares fields, and by the
 * runner and motion publisher, which publish values under the same ids. For example,
 * essentialStats("B", "charges") gives "essential.stats.B.charges".
 */
package com.veltanix.manager.features.essential_monitoring

/** Monitoring field ids for the Essential polled streams. */
object EssentialMonitoringFields {
    /**
     * Order matters: index 0 is paired with the first element of each two-deck poll result.
     */
    val DECKS = listOf("A", "B")

    fun essentialMotion(deck: String, field: String) = "essential.motion.$deck.$field"

    fun essentialRadio(deck: String, field: String) = "essential.radio.$deck.$field"

    fun essentialBattery(deck: String, field: String) = "essential.battery.$deck.$field"

    fun essentialStats(deck: String, field: String) = "essential.stats.$deck.$field"

    // RemoteStats count-up counters, published every 5 s.
    val ESSENTIAL_STATS_COUNTERS = listOf(
        "sessions", "useDuration", "charges", "fullCharges", "overMaxSpeed",
        "shutdownNoMove", "shutdownLostRadio", "shutdownReceiverConnection",
        "crashSam", "crashFault", "crashAssert", "crashWatchdog",
        "dropSize5", "dropSize10", "dropSize30", "dropSize50Others", "recovery",
        "link0Ack", "link0Rx", "link0Crc", "link0Timeout",
        "link1Ack", "link1Rx", "link1Crc", "link1Timeout",
    )
}
