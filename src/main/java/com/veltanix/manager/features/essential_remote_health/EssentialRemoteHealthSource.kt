/*
 * Turns the USB service's receiver and remote state flows into lists of battery readings, radio
 * readings and diagnosable parts, each recomputed whenever either flow emits. A diagnostics read
 * first checks the current receiver snapshot, then runs inside
 * essentialUsbService.betweenPollingPasses. It goes to a receiver path (STM then NRF debug log) or
 * a remote path (stats, then that deck's debug log). Every debug-log read starts from counters in
 * the shared DebugLogCounterStore, and readDiagnostics writes the new counters back only after a
 * read that returned, so the next read continues from there.
 */
package com.veltanix.manager.features.essential_remote_health

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.DiagnosablePart
import com.veltanix.manager.features.analytics.RemoteBatteryReading
import com.veltanix.manager.features.analytics.RemoteDiagnostics
import com.veltanix.manager.features.analytics.RemoteHealthSource
import com.veltanix.manager.features.analytics.RemoteRadioReading
import com.veltanix.manager.features.essential_actions.DebugLogChip
import com.veltanix.manager.features.essential_actions.getDebugLog
import com.veltanix.manager.features.essential_actions.getRemoteStats
import com.veltanix.manager.features.essential_actions.remoteDebugLogChip
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.EssentialRemoteStates
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.firmwareVersionOrNull
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.PhaseEssential
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** How long one poll turn may take. */
internal val POLL_TURN_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)

/** Pause between advanced-zone reads. */
internal val ZONE_READ_GAP = 30.toDuration(DurationUnit.MILLISECONDS)

/** The left and right remotes, skipping empty slots. */
internal fun EssentialRemoteStates.both() = listOfNotNull(left, right)

// Essential's remote-health source: battery and radio readings of the receiver's remotes,
// and diagnostics reads of the receiver and its remotes over the USB service.
class EssentialRemoteHealthSource(
    private val essentialUsbService: EssentialUsbService,
    private val logCounters: DebugLogCounterStore,
) : RemoteHealthSource {
    override val family: ProductFamily get() = PhaseEssential

    /**
     * With no receiver this emits an empty list; otherwise it emits every remote from
     * remoteStates.both() that yields a reading, tagged with the receiver's serial.
     */
    override fun batteryReadings(): Flow<List<RemoteBatteryReading>> =
        combine(
            essentialUsbService.receiverState(),
            essentialUsbService.remoteStates(),
        ) { receiver, remoteStates ->
            val receiverSerial = receiver?.serialNumber ?: return@combine emptyList()
            remoteStates
                .both()
                .mapNotNull { remote -> remote.toBatteryReading(receiverSerial) }
        }

    /**
     * Same shape as batteryReadings, but a receiver that is connected yet cannot report radio
     * gives an empty list, just as no receiver does.
     */
    override fun radioReadings(): Flow<List<RemoteRadioReading>> =
        combine(
            essentialUsbService.receiverState(),
            essentialUsbService.remoteStates(),
        ) { receiver, remoteStates ->
            val receiverState = receiver?.takeIf { it.canReportRadio() } ?: return@combine emptyList()
            remoteStates
                .both()
                .mapNotNull { remote -> remote.toRadioReading(unitSerial = receiverState.serialNumber) }
        }

    // Only while the receiver can read diagnostics; remotes only while their stats can be read.
    override fun diagnosableParts(): Flow<List<DiagnosablePart>> =
        combine(
            essentialUsbService.receiverState(),
            essentialUsbService.remoteStates(),
        ) { receiver, remoteStates ->
            val receiverState = receiver?.takeIf { it.canReadDiagnostics() } ?: return@combine emptyList()
            // Remotes without a serial number are dropped, since a part is keyed by serial; for
            // receiver R with remotes A and B the result is R/R, A/R, B/R as serial/unit serial.
            val remotes =
                remoteStates.both()
                    .filter { it.canReadStats() }
                    .mapNotNull { remote -> remote.serialNumber?.let { DiagnosablePart(it, receiverState.serialNumber) } }
            // The receiver itself comes first, as its own unit.
            listOf(DiagnosablePart(receiverState.serialNumber, receiverState.serialNumber)) + remotes
        }

    // Null when nothing was read: the part's receiver is gone or can't read diagnostics,
    // no poll turn came within POLL_TURN_TIMEOUT (or the poll stopped), or the read failed.
    // Debug-log counters are recorded only for reads that returned.
    override suspend fun readDiagnostics(part: DiagnosablePart): List<RemoteDiagnostics>? {
        // This reads the current snapshot instead of collecting the flow; a part whose unitSerial
        // no longer matches the connected receiver returns null without any USB traffic.
        val receiver =
            essentialUsbService.receiverState().value
                ?.takeIf { it.serialNumber == part.unitSerial && it.canReadDiagnostics() }
                ?: return null
        val readings =
            essentialUsbService.betweenPollingPasses(POLL_TURN_TIMEOUT) {
                // The remote path resolves the remote again inside this same turn, so a remote
                // that left after selection fails here.
                if (part.isUnit) readReceiver(receiver) else readRemote(receiver, part)
            } ?: run {
                Logger.info("Essential receiver ${receiver.serialNumber} diagnostics read dropped: no poll turn in time, or poll stopped")
                return null
            }
        // When isRead is false, this returns before any counters are recorded, so the stored
        // counters stay unchanged and the next read starts from the same point.
        if (!readings.isRead) {
            return null
        }
        // Counters are recorded per chip-log key; after a receiver read whose NRF read failed,
        // only the STM counters advance.
        for (chipLog in readings.logs) {
            logCounters.record(chipLog.key, chipLog.read.counters)
        }
        // This can be an empty list even after a successful read, when no chip log carried a
        // parsed log.
        return readings.events
    }

    /**
     * One receiver diagnostics turn: the STM debug log, then the NRF debug log after
     * [ZONE_READ_GAP]. The NRF read is skipped while the NRF is in its bootloader.
     * Fails as a whole only when the STM read fails; a failed NRF read is just left out.
     */
    internal suspend fun readReceiver(receiver: EssentialReceiverState): PartReadings {
        // A failed STM read stops here, before the gap and before the NRF read.
        val stm = readDebugLog(receiver, DebugLogChip.RECEIVER_STM) ?: return PartReadings.FAILED
        val nrf =
            if (receiver.isNrfInBootloader) {
                null
            } else {
                // The gap is skipped together with the NRF read while the NRF is in its
                // bootloader.
                delay(ZONE_READ_GAP)
                readDebugLog(receiver, DebugLogChip.RECEIVER_NRF)
            }
        // logs keeps every chip read that returned, even one without a parsed log, so its counters
        // still get recorded; only reads with a non-null log become events.
        val logs = listOfNotNull(stm, nrf)
        val events =
            logs.mapNotNull { chipLog ->
                val log = chipLog.read.log ?: return@mapNotNull null
                RemoteDiagnostics(
                    fingerprint = "phase_ess_receiver_debug_logs",
                    eventProperties =
                        log.toReceiverEventProperties(
                            serial = receiver.serialNumber,
                            chip = chipLog.chip,
                            firmwareVersion = receiver.firmwareVersionOrNull,
                            radioFirmwareVersion = receiver.nrfVersion,
                        ),
                )
            }
        return PartReadings(events = events, logs = logs)
    }

    /**
     * Only a failed stats read fails the whole read; the debug-log chip comes from
     * remoteDebugLogChip for the remote's deck.
     */
    internal suspend fun readRemote(
        receiver: EssentialReceiverState,
        part: DiagnosablePart,
    ): PartReadings {
        // Re-resolve the part against the current remote states: a remote that left
        // since it was selected, or can't read stats now, fails the read.
        val remote =
            essentialUsbService.remoteStates().value
                .both()
                .firstOrNull { it.serialNumber == part.serial && it.canReadStats() }
                ?: return PartReadings.FAILED
        val stats =
            receiver.executor.getRemoteStats(remote.deck).getOrElse {
                Logger.info("Essential remote ${part.serial} stats read failed: ${it.message}")
                return PartReadings.FAILED
            }
        // ZONE_READ_GAP between the stats read and the debug-log read.
        delay(ZONE_READ_GAP)
        // The counter key uses the remote's serial, so each remote keeps its counters apart from
        // the receiver's.
        val chipLog =
            readChipLog(receiver, part.serial, remote.deck.remoteDebugLogChip()).getOrElse {
                // A failed debug-log read still leaves the stats event.
                Logger.info("Essential remote ${part.serial} debug log read failed: ${it.message}")
                null
            }
        // The stats event is always present and the debug-log event is added only when a chip log
        // came back with a parsed log, so this holds one or two events.
        val events =
            listOfNotNull(
                RemoteDiagnostics(
                    fingerprint = "phase_ess_remote_stats",
                    eventProperties = stats.toEventProperties(part.serial, part.unitSerial, remote.version),
                ),
                chipLog?.let { log ->
                    log.read.log?.let { parsed ->
                        RemoteDiagnostics(
                            fingerprint = "phase_ess_remote_debug_logs",
                            eventProperties = parsed.toEventProperties(part.serial, part.unitSerial, remote.version),
                        )
                    }
                },
            )
        // The chip log is kept even without a parsed log, so readDiagnostics still records its
        // counters.
        return PartReadings(events = events, logs = listOfNotNull(chipLog))
    }

    /**
     * One debug-log read of [chip], starting from the counters last recorded for
     * this device and chip. Shared by the unit and remote paths.
     */
    private suspend fun readChipLog(
        receiver: EssentialReceiverState,
        deviceSerial: String,
        chip: DebugLogChip,
    ): Result<ChipLog> {
        // Because the key combines device serial and chip, the receiver's STM and NRF logs and
        // each remote's log track their counters separately.
        val key = debugLogCounterKey(deviceSerial, chip)
        val last = logCounters.lastSeen(key)
        // A failure passes through unchanged; on success the result is wrapped with its key and
        // chip so the caller can record counters.
        return receiver.executor.getDebugLog(chip, last).map { ChipLog(key, chip, it) }
    }

    private suspend fun readDebugLog(
        receiver: EssentialReceiverState,
        chip: DebugLogChip,
    ): ChipLog? {
        // Receiver reads key their counters by the receiver's own serial.
        return readChipLog(receiver, receiver.serialNumber, chip)
            .getOrElse {
                // The failure is logged and turned into null, which readReceiver treats as fatal
                // for the STM read but as a plain omission for the NRF read.
                Logger.info("Essential receiver ${receiver.serialNumber} ${chip.name} debug log read failed: ${it.message}")
                null
            }
    }
}
