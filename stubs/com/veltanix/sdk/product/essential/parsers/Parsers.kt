/*
 * Replacement for the maker's Essential register parsers (not rebuilt): the values read from the
 * receiver, each parsed from the bytes of its register zone (layouts in protocol/Protocol.kt),
 * with the matching encoders used for writes and by the simulated receiver.
 */
package com.veltanix.sdk.product.essential.parsers

import com.veltanix.sdk.product.essential.protocol.f32Bytes
import com.veltanix.sdk.product.essential.protocol.le
import com.veltanix.sdk.product.essential.protocol.u32
import com.veltanix.sdk.product.essential.protocol.u32Bytes
import com.veltanix.sdk.product.essential.protocol.u8

data class Color(val r: Int, val g: Int, val b: Int)

data class PhaseVersion(val major: Int, val minor: Int) {
    fun description(): String = "$major.$minor"
}

/** GetStatus reply of one MCU; [appKind] 1 = bootloader, 2 = application. */
data class GeneralStatus(val appKind: Int, val softVersion: PhaseVersion?, val mwmSerial: String?)

enum class BatteryState { UNKNOWN, IN_USE, CHARGING, CHARGED }

data class RemoteBattery(val level: Int, val state: BatteryState)

/** A remote slot of the receiver; an empty slot has a null serial. App kinds: 1 = bootloader, 2 = application. */
data class RemoteInfoDescriptor(
    val mwmSerial: String?,
    val nrfAppKind: Int,
    val samAppKind: Int,
    val nrfSoftVersion: PhaseVersion?,
    val battery: RemoteBattery?,
    val perf: Int,
    val nodeRssi: Int,
)

data class BatteryInfo(val levelA: Int, val stateA: BatteryState, val levelB: Int, val stateB: BatteryState)

/** LED colours and auto shutdown time (ms) of one remote. */
data class RemoteSettings(val colors: List<Color>, val shutdownTime: Int)

/** The receiver's back LED colour, null when none is set. */
data class UsbInfo(val ledColor: Color?)

enum class UsbCmd(internal val code: Int) { SET_LED_COLOR(1) }

data class UserStorage(val phaseName: String?, val signalType: Int?)

enum class VinylSpeed { RPM_33, RPM_45, RPM_78 }

enum class NoisemapKind { NONE, SERATO_INTERNAL_LIMITED }

data class TimecodeRegisters(
    val baseFrequencyA: Float,
    val baseVinylSpeed: VinylSpeed,
    val minSpeedThreshold: Float,
    val noisemap: NoisemapKind,
)

data class RemoteRadioData(val found: Boolean, val performance: Int, val rssi: Int)

data class RemoteCalibrationOffset(val offsetRunning: Boolean, val offset: Float)

/** Motion of a remote: device time (ms), angle (rad), speed (rad/s), acceleration (rad/s²). */
data class RemoteData(val time: Long, val angle: Double, val speed: Double, val acceleration: Double)

data class RadioCounters(val ack: Long, val rx: Long, val crc: Long, val timeout: Long)

data class RemoteRadioStats(
    val dropSize5: Long,
    val dropSize10: Long,
    val dropSize30: Long,
    val dropSize50Others: Long,
    val recovery: Long,
    val counters: Pair<RadioCounters, RadioCounters>,
)

/** Lifetime statistics of a remote; durations in seconds, angle in turns. */
data class RemoteStats(
    val nbSessions: Long,
    val totalUseDuration: Long,
    val totalAngle: Float,
    val nbCharges: Long,
    val nbFullCharges: Long,
    val overMaxSpeed: Long,
    val nbShutdownOnNoMove: Long,
    val nbShutdownOnLostRadio: Long,
    val nbShutdownOnReceiverConnection: Long,
    val crashSam: Long,
    val crashFault: Long,
    val crashAssert: Long,
    val crashWatchdog: Long,
    val radio: RemoteRadioStats,
)

enum class CalibrationStatus { IDLE, ONGOING, DONE, FAIL, RESTARTED }

enum class CalibrationFailReason { NONE, ANGLE_JUMP, NO_MOVE, LOW_PITCH, HIGH_PITCH, NO_REMOTE_PAIRED, REMOTE_IN_RECEIVER, INV }

/** Legacy calibration register: one status for both decks, fail reasons of A and B. */
data class CalibrationData(val status: CalibrationStatus, val failReasons: Pair<CalibrationFailReason, CalibrationFailReason>)

enum class ScaleCalibrationState { IDLE, RUNNING, END, FAIL_NO_MOVE, FAIL_TOO_SLOW, FAIL_TOO_FAST, FAIL_NOT_CONST, FAIL_NO_REMOTE, FAIL }

/** Per-deck calibration register: current state and last result of A and B. */
data class CalibrationDataF6(
    val status: Pair<ScaleCalibrationState, ScaleCalibrationState>,
    val lastSuccessStatus: Pair<ScaleCalibrationState, ScaleCalibrationState>,
)

/** Calibration record of one deck; [time] in seconds since epoch. */
data class CalibrationInfo(val pairingId: Long, val averageSpeedRadS: Float, val relativePitchComp: Float, val time: Long)

// --- parsing (zone bytes -> values) ----------------------------------------------------------

private fun ByteArray.text(from: Int, length: Int): String? =
    copyOfRange(from, from + length).takeWhile { it != 0.toByte() }.toByteArray().decodeToString().ifEmpty { null }

private fun textBytes(value: String?, length: Int): ByteArray = (value ?: "").encodeToByteArray().copyOf(length)

private fun ByteArray.color(i: Int) = Color(u8(i), u8(i + 1), u8(i + 2))

private fun Color.bytes() = byteArrayOf(r.toByte(), g.toByte(), b.toByte(), 0)

private fun ByteArray.version(i: Int) = PhaseVersion(u8(i), u8(i + 1))

private inline fun <reified E : Enum<E>> ByteArray.enumAt(i: Int): E = enumValues<E>().getOrElse(u8(i)) { enumValues<E>()[0] }

/** Battery zone word 3: [level A, state A, level B, state B] (16 bytes read). */
fun parseBatteryInfo(bytes: ByteArray): BatteryInfo {
    require(bytes.size >= 4) { "Battery info too short: ${bytes.size} bytes" }
    return BatteryInfo(bytes.u8(0), bytes.enumAt(1), bytes.u8(2), bytes.enumAt(3))
}

/** 16 bytes: u32 time, f32 angle, f32 speed, f32 acceleration. */
fun parseRemoteDataV5(bytes: ByteArray): RemoteData {
    require(bytes.size >= 16) { "Remote data too short: ${bytes.size} bytes" }
    val b = le(bytes)
    return RemoteData(bytes.u32(0), b.getFloat(4).toDouble(), b.getFloat(8).toDouble(), b.getFloat(12).toDouble())
}

/** 2 bytes: [found (bit 7) | performance (bits 0-6), rssi (signed dBm)]. */
fun parseRemoteRadioDataV6(bytes: ByteArray): RemoteRadioData {
    require(bytes.size >= 2) { "Radio data too short: ${bytes.size} bytes" }
    return RemoteRadioData(bytes.u8(0) and 0x80 != 0, bytes.u8(0) and 0x7F, bytes[1].toInt())
}

/** 200 bytes of u32 words: 13 counters (angle as f32), radio drops, recovery, two counter sets. */
fun parseRemoteStats(bytes: ByteArray): RemoteStats {
    require(bytes.size >= 200) { "Remote stats too short: ${bytes.size} bytes" }
    val w = { i: Int -> bytes.u32(i * 4) }
    val counters = { i: Int -> RadioCounters(w(i), w(i + 1), w(i + 2), w(i + 3)) }
    return RemoteStats(
        w(0), w(1), le(bytes).getFloat(8), w(3), w(4), w(5), w(6), w(7), w(8), w(9), w(10), w(11), w(12),
        RemoteRadioStats(w(13), w(14), w(15), w(16), w(17), counters(18) to counters(22)),
    )
}

internal fun parseGeneralStatus(bytes: ByteArray) =
    GeneralStatus(bytes.u8(0), bytes.version(1).takeUnless { it.major == 0 && it.minor == 0 }, bytes.text(4, 16))

internal fun parseUserStorage(bytes: ByteArray) = UserStorage(bytes.text(4, 32), bytes.u8(0).takeUnless { it == 0xFF })

internal fun parseTimecodeRegisters(bytes: ByteArray) =
    TimecodeRegisters(le(bytes).getFloat(0), bytes.enumAt(4), le(bytes).getFloat(8), bytes.enumAt(12))

internal fun parseUsbInfo(bytes: ByteArray) = UsbInfo(bytes.color(0).takeIf { bytes.u8(3) != 0 })

internal fun parseRemoteInfo(bytes: ByteArray) = RemoteInfoDescriptor(
    mwmSerial = bytes.text(0, 16),
    nrfAppKind = bytes.u8(16),
    samAppKind = bytes.u8(17),
    nrfSoftVersion = bytes.version(18),
    battery = if (bytes.u8(20) == 0xFF) null else RemoteBattery(bytes.u8(20), bytes.enumAt(21)),
    perf = bytes.u8(22),
    nodeRssi = bytes[23].toInt(),
)

internal fun parseRemoteSettings(bytes: ByteArray, at: Int) =
    RemoteSettings(List(4) { bytes.color(at + 4 + it * 4) }, bytes.u32(at).toInt())

internal fun parseCalibrationData(bytes: ByteArray) = CalibrationData(bytes.enumAt(0), bytes.enumAt<CalibrationFailReason>(1) to bytes.enumAt(2))

internal fun parseCalibrationDataF6(bytes: ByteArray) =
    CalibrationDataF6(bytes.enumAt<ScaleCalibrationState>(4) to bytes.enumAt(5), bytes.enumAt<ScaleCalibrationState>(6) to bytes.enumAt(7))

internal fun parseCalibrationInfos(bytes: ByteArray) = List(2) {
    val at = it * 16
    CalibrationInfo(bytes.u32(at), le(bytes).getFloat(at + 4), le(bytes).getFloat(at + 8), bytes.u32(at + 12))
}

internal fun parseCalibrationOffset(bytes: ByteArray) = RemoteCalibrationOffset(bytes.u8(0) != 0, le(bytes).getFloat(4))

// --- encoding (values -> zone bytes) ---------------------------------------------------------

internal fun BatteryInfo.encode() = byteArrayOf(levelA.toByte(), stateA.ordinal.toByte(), levelB.toByte(), stateB.ordinal.toByte()).copyOf(16)

internal fun RemoteData.encode(): ByteArray =
    le(16).putInt(time.toInt()).putFloat(angle.toFloat()).putFloat(speed.toFloat()).putFloat(acceleration.toFloat()).array()

internal fun RemoteRadioData.encode() = byteArrayOf(((if (found) 0x80 else 0) or performance.coerceIn(0, 0x7F)).toByte(), rssi.toByte())

internal fun RemoteStats.encode(): ByteArray {
    val r = radio
    val words = listOf(
        nbSessions, totalUseDuration, totalAngle.toRawBits().toLong(), nbCharges, nbFullCharges, overMaxSpeed,
        nbShutdownOnNoMove, nbShutdownOnLostRadio, nbShutdownOnReceiverConnection, crashSam, crashFault, crashAssert,
        crashWatchdog, r.dropSize5, r.dropSize10, r.dropSize30, r.dropSize50Others, r.recovery,
    ) + listOf(r.counters.first, r.counters.second).flatMap { listOf(it.ack, it.rx, it.crc, it.timeout) }
    return words.fold(ByteArray(0)) { acc, w -> acc + u32Bytes(w) }.copyOf(200)
}

internal fun GeneralStatus.encode(): ByteArray =
    byteArrayOf(appKind.toByte(), (softVersion?.major ?: 0).toByte(), (softVersion?.minor ?: 0).toByte(), 0) + textBytes(mwmSerial, 16)

internal fun UserStorage.encode(): ByteArray = byteArrayOf((signalType ?: 0xFF).toByte(), 0, 0, 0) + textBytes(phaseName, 32)

internal fun TimecodeRegisters.encode(): ByteArray =
    le(16).putFloat(baseFrequencyA).putInt(baseVinylSpeed.ordinal).putFloat(minSpeedThreshold).putInt(noisemap.ordinal).array()

internal fun UsbInfo.encode() = ledColor?.bytes()?.also { it[3] = 1 } ?: ByteArray(4)

internal fun RemoteInfoDescriptor.encode(): ByteArray = textBytes(mwmSerial, 16) + byteArrayOf(
    nrfAppKind.toByte(), samAppKind.toByte(), (nrfSoftVersion?.major ?: 0).toByte(), (nrfSoftVersion?.minor ?: 0).toByte(),
    (battery?.level ?: 0xFF).toByte(), (battery?.state?.ordinal ?: 0).toByte(), perf.toByte(), nodeRssi.toByte(),
).copyOf(16)

internal fun encodeColors(colors: List<Color>): ByteArray =
    List(4) { colors.getOrElse(it) { colors.last() } }.fold(ByteArray(0)) { acc, c -> acc + c.bytes() }

internal fun RemoteSettings.encode(): ByteArray = u32Bytes(shutdownTime.toLong()) + encodeColors(colors)

internal fun encodeCalibration(data: CalibrationData, f6: CalibrationDataF6) = byteArrayOf(
    data.status.ordinal.toByte(), data.failReasons.first.ordinal.toByte(), data.failReasons.second.ordinal.toByte(), 0,
    f6.status.first.ordinal.toByte(), f6.status.second.ordinal.toByte(),
    f6.lastSuccessStatus.first.ordinal.toByte(), f6.lastSuccessStatus.second.ordinal.toByte(),
)

internal fun CalibrationInfo.encode(): ByteArray =
    le(16).putInt(pairingId.toInt()).putFloat(averageSpeedRadS).putFloat(relativePitchComp).putInt(time.toInt()).array()

internal fun RemoteCalibrationOffset.encode() = byteArrayOf(if (offsetRunning) 1 else 0, 0, 0, 0) + f32Bytes(offset)
