/*
 * Fixed chips, each pairing a log destination with a zone; the three NRF chips share zone 8 and
 * differ only by destination.
 */
package com.veltanix.manager.features.essential_actions

/**
 * The debug-log chips, each with its log `destination` and `zoneId`.
 */
enum class DebugLogChip(val destination: Int, val zoneId: Int) {
    RECEIVER_STM(destination = 2, zoneId = 13),
    RECEIVER_NRF(destination = 3, zoneId = 8),
    REMOTE_A_NRF(destination = 6, zoneId = 8),
    REMOTE_B_NRF(destination = 10, zoneId = 8),
}
