/*
 * Turns remote and receiver state snapshots into analytics readings and flat string property maps
 * for events. The can-report and can-read gates check the connection, the DFU or bootloader mode,
 * USB read errors and the firmware major version before a device is queried. An unknown or
 * unparsable firmware version gives 0 and fails every version gate. The battery and radio builders
 * return null to drop a remote rather than report partial data. The event builders join the shared
 * docked-remote attribution map with payload maps using `+`, where the right-hand map wins on a
 * duplicate key.
 */
package com.veltanix.manager.features.essential_remote_health

import com.veltanix.manager.features.analytics.ConnectionType
import com.veltanix.manager.features.analytics.DeviceType
import com.veltanix.manager.features.analytics.RemoteBatteryReading
import com.veltanix.manager.features.analytics.RemoteRadioReading
import com.veltanix.manager.features.analytics.analyticsName
import com.veltanix.manager.features.essential_actions.DebugLog
import com.veltanix.manager.features.essential_actions.DebugLogChip
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.firmwareVersionOrNull
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.product.phaseessential.essentialRemoteConnectionType
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.RadioCounters
import com.veltanix.sdk.product.essential.parsers.RemoteStats
import kotlin.math.roundToInt

/**
 * Builds a remote's battery reading, or null when the remote must not be
 * reported: in bootloader, without a serial number or battery level, or when
 * no connection type can be determined. A blank firmware version is left
 * unknown.
 */
fun EssentialRemoteState.toBatteryReading(unitSerial: String): RemoteBatteryReading? {
    // The bootloader check comes first, so a remote in bootloader is never reported even when its
    // serial and battery fields are filled.
    if (isInBootloader) return null
    // A blank serial is treated the same as a missing one.
    val serial = serialNumber?.takeIf { it.isNotBlank() } ?: return null
    val level = batteryLevel ?: return null
    // The connection type comes from the docking, detection and grace flags; when the helper
    // cannot classify them it gives null and the whole reading is dropped.
    val connectionType = essentialRemoteConnectionType(
        isDocked = isDocked,
        isDetectedByReceiver = isDetectedByReceiver,
        isMissingRemoteGrace = isMissingRemoteGrace,
    ) ?: return null
    // The battery level is scaled as a fraction to a whole percent with round-half-up: 0.874
    // becomes 87.4 and then 87, and 0.875 becomes 87.5 and then 88.
    return RemoteBatteryReading(
        serialNumber = serial,
        unitSerialNumber = unitSerial,
        connectionType = connectionType,
        batteryLevelPct = (level * 100).roundToInt(),
        isCharging = isCharging,
        firmwareVersion = version?.takeIf { it.isNotBlank() },
    )
}

/**
 * Whether this receiver can report its radio state: connected, not in DFU,
 * readable, and on firmware 6 or later. An unknown firmware counts as too old.
 */
fun EssentialReceiverState.canReportRadio(): Boolean =
    isConnected && !isInDfu && !hasUsbReadError && firmwareMajor(firmwareVersionOrNull) >= 6

/**
 * Builds a remote's radio reading, or null without a serial number.
 *
 * The radio link is only kept while the remote is on the receiver's radio
 * (not docked, detected, not in grace and not in bootloader); otherwise it is
 * left out.
 */
fun EssentialRemoteState.toRadioReading(unitSerial: String): RemoteRadioReading? {
    // Unlike the battery reading, only a missing or blank serial suppresses this reading;
    // bootloader and grace states still produce one.
    val serial = serialNumber?.takeIf { it.isNotBlank() } ?: return null
    // The link is trusted only while the remote talks over radio. A docked remote gives overRadio
    // false, so connectionOk is null whatever radioLink holds. An undocked, detected remote
    // outside grace and bootloader passes radioLink through.
    val overRadio = !isDocked && isDetectedByReceiver && !isMissingRemoteGrace && !isInBootloader
    // isDocked is reported as is, so a null connectionOk can be told apart as docked or as off the
    // radio.
    return RemoteRadioReading(
        serialNumber = serial,
        unitSerialNumber = unitSerial,
        isDocked = isDocked,
        connectionOk = if (overRadio) radioLink else null,
        firmwareVersion = version?.takeIf { it.isNotBlank() },
    )
}

/**
 * Whether this receiver's diagnostics can be read: connected, not in DFU,
 * readable, and on firmware 5 or later.
 */
fun EssentialReceiverState.canReadDiagnostics(): Boolean =
    isConnected && !isInDfu && !hasUsbReadError && firmwareMajor(firmwareVersionOrNull) >= 5

/**
 * Whether [this][EssentialRemoteState] can have its stats read: docked and
 * paired in its own slot's deck, not in grace or bootloader, with a serial
 * number and firmware 5 or later.
 */
fun EssentialRemoteState.canReadStats(): Boolean =
    isDocked && isPaired && !isMissingRemoteGrace && !isInBootloader &&
        !serialNumber.isNullOrBlank() && firmwareMajor(version) >= 5 &&
        deck == position.slotDeck()

/** The deck id (A=left / B=right) a remote in this position occupies. */
fun EssentialRemotePosition.slotDeck(): DeckId = when (this) {
    // This when is an expression with no else branch, so the compiler requires every position to
    // be mapped. canReadStats compares this deck with the remote's own: a remote in the left slot
    // that reports deck B cannot have its stats read.
    EssentialRemotePosition.LEFT -> DeckId.A
    EssentialRemotePosition.RIGHT -> DeckId.B
}

/** The leading number of a dotted version, or 0 when missing or not a number. */
fun firmwareMajor(version: String?): Int =
    version?.substringBefore('.')?.trim()?.toIntOrNull() ?: 0

/** The event associations shared by every docked-remote event. */
private fun dockedRemote(serial: String, unitSerial: String, firmwareVersion: String?) =
    mapOf(
        "device_serial_number" to serial,
        "device_type" to DeviceType.REMOTE.value,
        "product_type" to PhaseEssential.analyticsName(),
        "unit_serial_number" to unitSerial,
        "connection_type" to ConnectionType.DOCKED.analyticsName(),
        "firmware_version" to firmwareVersion,
    )

/** The debug log's own properties: log counters, JSON entry log, and register dump. */
private fun DebugLog.properties(): Map<String, String> = mapOf(
    "overall_log_count" to overallLogCount.toString(),
    "log_count_since_last_erase" to logCountSinceLastErase.toString(),
    "session_id" to sessionId.toString(),
    "logs" to entries.joinToString(prefix = "[", postfix = "]", separator = ",") { entry ->
        """{"type":${entry.type},"identifier":${entry.identifier},"data":[${entry.words.joinToString(",")}]}"""
    },
    "register_hex" to registerHex,
)

/** The remote debug log event properties, attributed to the docked remote. */
fun DebugLog.toEventProperties(
    serial: String,
    unitSerial: String,
    firmwareVersion: String?,
): Map<String, String?> = dockedRemote(serial, unitSerial, firmwareVersion) + properties()

/**
 * The receiver debug log event properties. Attributed to the receiver over
 * USB, with the [chip] the log came from (`stm` or `nrf`).
 */
fun DebugLog.toReceiverEventProperties(
    serial: String,
    chip: DebugLogChip,
    firmwareVersion: String?,
    radioFirmwareVersion: String?,
): Map<String, String?> = mapOf(
    "device_serial_number" to serial,
    "device_type" to DeviceType.RECEIVER.value,
    "product_type" to PhaseEssential.analyticsName(),
    "unit_serial_number" to serial,
    "connection_type" to ConnectionType.USB.analyticsName(),
    "firmware_version" to firmwareVersion,
    "radio_firmware_version" to radioFirmwareVersion,
    "chip" to if (chip == DebugLogChip.RECEIVER_STM) "stm" else "nrf",
) + properties()

/** The remote stats event properties, attributed to the docked remote. */
fun RemoteStats.toEventProperties(
    serial: String,
    unitSerial: String,
    firmwareVersion: String?,
): Map<String, String?> {
    // counters holds two RadioCounters sets, reached through first and second. They are flattened
    // at the end under the radio_counter_1 and radio_counter_2 prefixes.
    val counters = radio.counters
    // The docked-remote attribution map comes first and the stats keys are appended after it.
    // Every numeric stat is stringified with toString, so the map holds only text, apart from a
    // possibly null firmware version.
    return dockedRemote(serial, unitSerial, firmwareVersion) + mapOf(
        "nb_sessions" to nbSessions.toString(),
        "total_use_duration" to totalUseDuration.toString(),
        "total_angle" to totalAngle.toString(),
        "nb_charges" to nbCharges.toString(),
        "nb_full_charges" to nbFullCharges.toString(),
        "over_max_speed" to overMaxSpeed.toString(),
        "nb_shutdown_on_no_move" to nbShutdownOnNoMove.toString(),
        "nb_shutdown_on_lost_radio" to nbShutdownOnLostRadio.toString(),
        "nb_shutdown_on_receiver_connection" to nbShutdownOnReceiverConnection.toString(),
        "crash_sam" to crashSam.toString(),
        "crash_fault" to crashFault.toString(),
        "crash_assert" to crashAssert.toString(),
        "crash_watchdog" to crashWatchdog.toString(),
        "radio_drop_5ms" to radio.dropSize5.toString(),
        "radio_drop_10ms" to radio.dropSize10.toString(),
        "radio_drop_30ms" to radio.dropSize30.toString(),
        "radio_drop_50ms_plus" to radio.dropSize50Others.toString(),
        "radio_recovery" to radio.recovery.toString(),
    ) + counters.first.eventProperties("radio_counter_1") +
        counters.second.eventProperties("radio_counter_2")
}

/**
 * Each counter set becomes four keys under the given prefix. For example, "radio_counter_1" yields
 * radio_counter_1_ack, radio_counter_1_rx, radio_counter_1_crc and radio_counter_1_timeout.
 */
private fun RadioCounters.eventProperties(prefix: String) = mapOf(
    "${prefix}_ack" to ack.toString(),
    "${prefix}_rx" to rx.toString(),
    "${prefix}_crc" to crc.toString(),
    "${prefix}_timeout" to timeout.toString(),
)
