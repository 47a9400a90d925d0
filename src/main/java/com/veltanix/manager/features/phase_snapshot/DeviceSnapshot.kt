/*
 * Snapshots of a connected device that the connection screen shows: each family's source turns
 * its live state into SnapshotUpdates and reads one when a device is plugged in.
 */
package com.veltanix.manager.features.phase_snapshot

import com.veltanix.logger.Logger
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow

interface DeviceSnapshot {
    val serialNumber: String
    val deviceName: String?
}

/** A snapshot; [settled] is false while the device's state is still being read. */
data class SnapshotUpdate(val snapshot: DeviceSnapshot, val settled: Boolean)

interface ProductSnapshotSource {
    val family: ProductFamily

    /** The selected device's snapshot as it changes, null without one. */
    val liveUpdates: Flow<SnapshotUpdate?>

    /** True while the device is briefly away, e.g. rebooting. */
    val isTransientlyDisconnected: Flow<Boolean>

    /** Reads a snapshot of a device just plugged in, or null when it cannot be read. */
    suspend fun readOnPlugIn(entry: PhaseSelectionService.Entry): SnapshotUpdate?
}

/** Runs one read of a plug-in snapshot; a failure is logged and gives null. */
suspend fun <T> readPlugInStep(block: suspend () -> Result<T>): T? =
    block().onFailure { Logger.warn("Plug-in read failed: ${it.message}") }.getOrNull()
