/*
 * Parsed debug log: counters, session identifier, entries and a hex register string.
 */
package com.veltanix.manager.features.essential_actions

data class DebugLog(
    val overallLogCount: Long,
    val logCountSinceLastErase: Long,
    val sessionId: Long,
    val entries: List<DebugLogEntry>,
    val registerHex: String,
)
