/*
 * Holds one slot's advanced-zone read results. The defaults give an empty successful read, while
 * FAILED marks a read that never happened, so "read, nothing found" stays distinct from "not
 * read".
 */
package com.veltanix.manager.features.essential_remote_health

import com.veltanix.manager.features.analytics.RemoteDiagnostics

/**
 * One slot's advanced-zone reads: the diagnostics [events], the chip [logs],
 * and [isRead], whether the zone was read at all.
 */
internal class PartReadings(
    val events: List<RemoteDiagnostics> = emptyList(),
    val logs: List<ChipLog> = emptyList(),
    val isRead: Boolean = true,
) {
    companion object {
        /** A read that did not happen. */
        val FAILED = PartReadings(isRead = false)
    }
}
