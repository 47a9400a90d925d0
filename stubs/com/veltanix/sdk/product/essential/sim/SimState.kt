/*
 * Stand-in for the receiver hardware (not rebuilt): the state of the simulated receiver and its two
 * remotes, which SimulatedReceiver serves over the wire protocol. Public so that tests can inspect
 * and change it (under SimulatedReceiver's lock).
 */
package com.veltanix.sdk.product.essential.sim

import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.*
import com.veltanix.sdk.product.essential.protocol.le

/** Starting firmware version of every chip (receiver STM and NRF, both remotes). */
val SIM_START_VERSION = PhaseVersion(5, 5)

/** Registers that a write changes at once and a reboot restores from their saved copy. */
data class SimRegisters(
    val timecode: TimecodeRegisters,
    val settingsA: RemoteSettings,
    val settingsB: RemoteSettings,
    val usbLed: Color?,
) {
    companion object {
        val DEFAULTS = SimRegisters(
            TimecodeRegisters(1000f, VinylSpeed.RPM_33, 0.0035f, NoisemapKind.SERATO_INTERNAL_LIMITED),
            RemoteSettings(List(4) { Color(0, 120, 255) }, 600_000),
            RemoteSettings(List(4) { Color(255, 60, 0) }, 600_000),
            Color(255, 255, 255),
        )
    }
}

/** A chip's debug log, served from zone word 3 in the layout the app's parseDebugLog reads. */
class SimLog(private val source: Int) {
    var overallCount = 0L
    var session = 1L
    val entries = ArrayDeque<Pair<Int, List<Long>>>()

    fun add(type: Int, vararg values: Long) {
        overallCount++
        entries.addLast(type to values.toList())
        while (entries.sumOf { 4 + it.second.size * 4 } > 300) entries.removeFirst()
    }

    fun erase() = entries.clear()

    fun render(): ByteArray {
        val b = le(328).putInt(overallCount.toInt()).putInt(entries.size).putInt(session.toInt()).position(28)
        entries.forEach { (type, values) ->
            b.put(source.toByte()).put(values.size.toByte()).put(type.toByte()).put(0)
            values.forEach { b.putInt(it.toInt()) }
        }
        return b.array()
    }
}

class SimRemote(val deck: DeckId, val serial: String) {
    var present = true
    var docked = false
    var paired = true
    var version = SIM_START_VERSION
    var inBootloader = false
    var appValid = true
    var battery = if (deck == DeckId.A) 82 else 76
    var pairingId = if (deck == DeckId.A) 0x5A11L else 0x5B22L
    var calibration = CalibrationInfo(pairingId, 3.49f, 0f, 1_700_000_000L)
    var calibrating = false
    var rebootUntil = 0L

    /** nbSessions .. crashWatchdog, radio drops (4), recovery, two radio counter sets (4 each). */
    val stats = longArrayOf(42, 151_200, 0, 17, 12, 3, 9, 2, 14, 0, 1, 0, 0, 120, 41, 9, 2, 5, 1_000_000, 998_500, 310, 1_200, 500_000, 499_100, 90, 700)
    var totalTurns = 58_000f
    val log = SimLog(if (deck == DeckId.A) 3 else 4)

    fun rebooting(now: Long) = now < rebootUntil
}

/**
 * The receiver. Flags (property `essential.sim`, comma-separated): none, silent, bootloader,
 * stuck-bootloader, flash-fail, calibration-fail, remotes=lifted|docked|absent|unpaired.
 */
class SimState(val flags: Set<String>) {
    var plugged = "none" !in flags
    var silent = "silent" in flags
    var flashFail = "flash-fail" in flags
    var calibrationFail = "calibration-fail" in flags
    var stmAppValid = "stuck-bootloader" !in flags
    var stmBootloader = "bootloader" in flags || !stmAppValid
    var nrfAppValid = true
    var nrfBootloader = false
    var nrfRebootUntil = 0L
    val serial = "VXR2400123"
    val productName = "Essential Receiver"
    var stmVersion = SIM_START_VERSION
    var nrfVersion = SIM_START_VERSION
    var userStorage = UserStorage(null, 0)
    var saved = SimRegisters.DEFAULTS
    var live = saved
    var calibration = CalibrationData(CalibrationStatus.IDLE, CalibrationFailReason.NONE to CalibrationFailReason.NONE)
    var calibrationF6 = CalibrationDataF6(ScaleCalibrationState.IDLE to ScaleCalibrationState.IDLE, ScaleCalibrationState.IDLE to ScaleCalibrationState.IDLE)
    val stmLog = SimLog(1)
    val nrfLog = SimLog(2)
    val remotes = listOf(SimRemote(DeckId.A, "VXA2400451"), SimRemote(DeckId.B, "VXB2400452"))

    init {
        val mode = flags.firstOrNull { it.startsWith("remotes=") }?.substringAfter('=') ?: "lifted"
        remotes.forEach {
            it.present = mode != "absent"
            it.docked = mode == "docked"
            it.paired = mode == "docked" || mode == "lifted"
        }
        stmLog.add(1, stmVersion.major.toLong(), stmVersion.minor.toLong())
        nrfLog.add(1, nrfVersion.major.toLong(), nrfVersion.minor.toLong())
    }

    fun remote(deck: DeckId) = remotes[deck.ordinal]
}
