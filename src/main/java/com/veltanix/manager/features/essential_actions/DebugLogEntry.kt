package com.veltanix.manager.features.essential_actions

/** One debug log entry: its type, identifier and data words. */
data class DebugLogEntry(
    val type: Int,
    val identifier: Int,
    val words: List<Long>,
)
