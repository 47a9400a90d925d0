/*
 * Stand-in for the receiver hardware and its USB connection (not rebuilt): the simulated bus that
 * UsbEngine lists, holding at most one receiver (product id 0x01F1, ports 1-2-1). It answers the
 * packets of protocol/Protocol.kt from a SimState: reads render the register zones, writes change
 * them until a reboot unless saved, and commands reboot, reset, pair, calibrate, switch to and from
 * the bootloader and flash firmware. The starting state comes from the system property
 * `essential.sim` (flags in SimState); tests call reset(flags) and read or change `state`.
 */
package com.veltanix.sdk.product.essential.sim

import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.ESSENTIAL_PRODUCT_ID
import com.veltanix.sdk.product.essential.dfu.FirmwareChip
import com.veltanix.sdk.product.essential.dfu.FirmwareImage
import com.veltanix.sdk.product.essential.parsers.*
import com.veltanix.sdk.product.essential.protocol.Wire
import com.veltanix.sdk.product.essential.protocol.f32Bytes
import com.veltanix.sdk.product.essential.protocol.u32
import com.veltanix.sdk.product.essential.protocol.u8
import com.veltanix.sdk.usb.core.UsbDevice
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SimulatedReceiver {
    private val OK = byteArrayOf(Wire.OK.toByte())
    private val PORTS = listOf<UShort>(1u, 2u, 1u)
    private val BOOTLOADER_VERSION = PhaseVersion(1, 0)
    private val devices = MutableStateFlow<List<UsbDevice>>(emptyList())
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "essential-sim").apply { isDaemon = true } }
    private val bootTime = System.currentTimeMillis()
    private var generation = 0
    private var enumeration = 0
    private var radioSequence = 0
    private var dfu: Pair<Int, ByteArrayOutputStream>? = null

    /** The simulated USB bus: the enumerated receiver, or nothing. */
    val bus: StateFlow<List<UsbDevice>> = devices

    @Volatile
    lateinit var state: SimState
        private set

    init {
        reset()
    }

    /** Starts over from [flags] (see SimState), as if a new receiver were plugged in. */
    @Synchronized
    fun reset(flags: String = System.getProperty("essential.sim").orEmpty()) {
        generation++
        dfu = null
        state = SimState(flags.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet())
        enumerate()
    }

    /** Plugs the receiver in or out. */
    @Synchronized
    fun plug(plugged: Boolean) {
        state.plugged = plugged
        enumerate()
    }

    /** A USB port reset: the receiver drops off the bus and enumerates again. */
    @Synchronized
    fun resetPort(device: UsbDevice) {
        if (device in devices.value) reenumerate(PORT_RESET_MS)
    }

    private fun enumerate() {
        enumeration++
        val s = state
        if (!s.plugged) {
            devices.value = emptyList()
            return
        }
        val epoch = enumeration
        val version = (s.stmVersion.major shl 8) or s.stmVersion.minor or (if (s.nrfBootloader) 0x8000 else 0)
        devices.value = listOf(
            UsbDevice(
                vendorId = 0x00F1,
                productId = ESSENTIAL_PRODUCT_ID,
                serialNumber = if (s.stmBootloader) "00f1-01f1-1-2-1" else s.serial,
                productName = if (s.stmBootloader) "Essential Bootloader" else s.productName,
                bcdDevice = version.toShort(),
                isDfu = s.stmBootloader,
                ports = PORTS,
            ) { request -> answer(epoch, request) },
        )
    }

    /** Drops the device from the bus, runs [change] after [delayMs] and enumerates it again. */
    private fun reenumerate(delayMs: Long, change: SimState.() -> Unit = {}) {
        devices.value = emptyList()
        enumeration++
        later(delayMs) {
            state.change()
            enumerate()
        }
    }

    private fun later(delayMs: Long, block: () -> Unit) {
        val gen = generation
        timer.schedule({ synchronized(this) { if (gen == generation) block() } }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun rebootReceiver() = reenumerate(REBOOT_MS) {
        live = saved
        stmBootloader = !stmAppValid
        nrfBootloader = !nrfAppValid
        calibration = CalibrationData(CalibrationStatus.IDLE, CalibrationFailReason.NONE to CalibrationFailReason.NONE)
        remotes.forEach { it.calibrating = false }
        stmLog.session++
        stmLog.add(1, stmVersion.major.toLong(), stmVersion.minor.toLong())
        nrfLog.session++
        nrfLog.add(1, nrfVersion.major.toLong(), nrfVersion.minor.toLong())
    }

    private class Refused(val status: Int) : Exception()

    private fun refuse(status: Int = Wire.REFUSED): Nothing = throw Refused(status)

    private fun answer(epoch: Int, request: ByteArray): ByteArray? {
        var pause = 0L
        val answer = synchronized(this) {
            if (epoch != enumeration || state.silent) return null
            if (request.u8(0) == Wire.HID) {
                return OK + f32Bytes(motion(DeckId.A).speed.toFloat()) + f32Bytes(motion(DeckId.B).speed.toFloat())
            }
            try {
                val dest = request.u8(1)
                val word = if (request.size >= 5) request.u8(3) or (request.u8(4) shl 8) else 0
                reach(dest)
                when (request.u8(0)) {
                    Wire.READ -> {
                        val zone = zone(dest, request.u8(2))
                        val from = word * 4
                        val to = from + (request.u8(5) or (request.u8(6) shl 8))
                        byteArrayOf(Wire.OK.toByte()) + zone.copyOf(maxOf(zone.size, to)).copyOfRange(from, to)
                    }
                    Wire.WRITE -> {
                        if (request.u8(2) == Wire.Z_DFU) pause = DFU_CHUNK_MS
                        write(dest, request.u8(2), word, request.copyOfRange(5, request.size))
                        OK
                    }
                    Wire.COMMAND -> {
                        if (request.u8(2) == Wire.AUTO_PAIR) pause = PAIR_MS
                        command(dest, request.u8(2), request.copyOfRange(3, request.size))
                    }
                    else -> refuse()
                }
            } catch (e: Refused) {
                byteArrayOf(e.status.toByte())
            }
        }
        if (pause > 0) Thread.sleep(pause)
        return answer
    }

    private fun now() = System.currentTimeMillis()

    private fun remoteOf(dest: Int) = state.remote(if (dest == 6) DeckId.A else DeckId.B)

    private fun SimRemote.onRadio() =
        present && paired && !docked && !rebooting(now()) && !inBootloader && !state.nrfBootloader && now() >= state.nrfRebootUntil

    private fun reach(dest: Int) {
        val s = state
        when (dest) {
            Wire.STM -> Unit
            Wire.NRF -> if (s.stmBootloader) refuse()
            6, 10 -> {
                if (s.stmBootloader || s.nrfBootloader) refuse()
                val r = remoteOf(dest)
                if (!(r.present && r.docked) && !r.onRadio()) refuse(Wire.UNREACHABLE)
            }
            else -> refuse()
        }
    }

    private fun zone(dest: Int, zone: Int): ByteArray {
        val s = state
        if (dest == Wire.STM && s.stmBootloader && zone != Wire.Z_STATUS) refuse()
        return when (dest to zone) {
            Wire.STM to Wire.Z_STATUS ->
                GeneralStatus(if (s.stmBootloader) 1 else 2, if (s.stmBootloader) BOOTLOADER_VERSION else s.stmVersion, s.serial).encode()
            Wire.NRF to Wire.Z_STATUS ->
                GeneralStatus(if (s.nrfBootloader) 1 else 2, if (s.nrfBootloader) BOOTLOADER_VERSION else s.nrfVersion, s.serial).encode()
            Wire.STM to Wire.Z_USER -> s.userStorage.encode()
            Wire.STM to Wire.Z_TIMECODE -> s.live.timecode.encode()
            Wire.STM to Wire.Z_USB -> UsbInfo(s.live.usbLed).encode()
            Wire.STM to Wire.Z_LIVE -> {
                radioSequence++
                DeckId.entries.fold(ByteArray(36)) { acc, deck ->
                    acc + motion(deck).encode() + byteArrayOf(radioSequence.toByte(), (radioSequence shr 8).toByte()) + radio(deck).encode() + ByteArray(4)
                }
            }
            Wire.STM to Wire.Z_REMOTES -> (s.remotes.map { descriptor(it, true) } + s.remotes.map { descriptor(it, false) })
                .fold(ByteArray(0)) { acc, d -> acc + d.encode() }
            Wire.STM to Wire.Z_CALIB -> encodeCalibration(s.calibration, s.calibrationF6) +
                s.remotes.fold(ByteArray(0)) { acc, r -> acc + r.calibration.encode() } +
                s.remotes.fold(ByteArray(0)) { acc, r -> acc + RemoteCalibrationOffset(r.calibrating, r.calibration.relativePitchComp).encode() }
            Wire.STM to Wire.Z_SETTINGS -> settingsZone()
            Wire.STM to Wire.Z_BATTERY -> ByteArray(12) + battery()
            Wire.STM to Wire.Z_DEBUG_STM -> ByteArray(12) + s.stmLog.render()
            Wire.NRF to Wire.Z_DEBUG_NRF -> ByteArray(12) + s.nrfLog.render()
            6 to Wire.Z_DEBUG_NRF, 10 to Wire.Z_DEBUG_NRF -> ByteArray(12) + remoteOf(dest).log.render()
            6 to Wire.Z_REMOTE, 10 to Wire.Z_REMOTE -> ByteArray(148) + stats(remoteOf(dest)).encode()
            else -> refuse()
        }
    }

    private fun settingsZone() = state.live.settingsA.encode().copyOf(32) + state.live.settingsB.encode()

    private fun ByteArray.patched(word: Int, data: ByteArray) = copyOf(maxOf(size, word * 4 + data.size)).also { data.copyInto(it, word * 4) }

    private fun write(dest: Int, zone: Int, word: Int, data: ByteArray) {
        val s = state
        when {
            zone == Wire.Z_DFU -> dfu?.takeIf { it.first == dest }?.second?.write(data) ?: refuse()
            dest != Wire.STM || s.stmBootloader -> refuse()
            zone == Wire.Z_USER -> s.userStorage = parseUserStorage(s.userStorage.encode().patched(word, data))
            zone == Wire.Z_TIMECODE -> s.live = s.live.copy(timecode = parseTimecodeRegisters(s.live.timecode.encode().patched(word, data)))
            zone == Wire.Z_SETTINGS -> settingsZone().patched(word, data).let {
                s.live = s.live.copy(settingsA = parseRemoteSettings(it, 0), settingsB = parseRemoteSettings(it, 32))
            }
            else -> refuse()
        }
    }

    private fun command(dest: Int, code: Int, args: ByteArray): ByteArray? {
        val s = state
        val remote = if (dest == 6 || dest == 10) remoteOf(dest) else null
        when (code) {
            Wire.RESET -> when {
                dest == Wire.STM -> return rebootReceiver().let { null } // the receiver reboots before answering
                dest == Wire.NRF -> {
                    s.nrfRebootUntil = now() + REBOOT_MS
                    s.nrfLog.add(2)
                }
                remote != null -> {
                    remote.rebootUntil = now() + REBOOT_MS
                    remote.log.add(2)
                }
            }
            Wire.RESET_REGISTERS -> when {
                dest == Wire.STM -> {
                    s.saved = SimRegisters.DEFAULTS
                    s.userStorage = UserStorage(null, 0)
                    later(200) { rebootReceiver() }
                }
                dest == Wire.NRF -> {
                    s.saved = s.saved.copy(settingsA = SimRegisters.DEFAULTS.settingsA, settingsB = SimRegisters.DEFAULTS.settingsB)
                    s.live = s.live.copy(settingsA = s.saved.settingsA, settingsB = s.saved.settingsB)
                }
                remote != null -> {
                    remote.calibration = remote.calibration.copy(relativePitchComp = 0f)
                    remote.log.erase()
                    remote.rebootUntil = now() + REBOOT_MS
                }
            }
            Wire.SAVE_REGISTERS -> s.saved = s.live
            Wire.ENTER_BOOTLOADER -> when {
                dest == Wire.STM -> reenumerate(MODE_SWITCH_MS) { stmBootloader = true; stmLog.add(6) }
                dest == Wire.NRF -> reenumerate(MODE_SWITCH_MS) { nrfBootloader = true; nrfLog.add(6) }
                remote != null && remote.docked -> remote.inBootloader = true
                else -> refuse(Wire.UNREACHABLE)
            }
            Wire.EXIT_BOOTLOADER -> when {
                dest == Wire.STM && s.stmBootloader -> if (s.stmAppValid) reenumerate(MODE_SWITCH_MS) { stmBootloader = false } else refuse(Wire.FAILED)
                dest == Wire.NRF && s.nrfBootloader -> if (s.nrfAppValid) reenumerate(MODE_SWITCH_MS) { nrfBootloader = false } else refuse(Wire.FAILED)
                remote != null && remote.inBootloader -> if (remote.appValid) remote.inBootloader = false else refuse(Wire.FAILED)
            }
            Wire.AUTO_PAIR -> {
                val found = s.remotes.filter { it.present && !it.rebooting(now()) }
                if (s.nrfBootloader || found.isEmpty()) refuse(Wire.FAILED)
                found.forEach {
                    it.paired = true
                    it.pairingId = Random.nextLong(1, 0xFFFFFF)
                    it.calibration = it.calibration.copy(pairingId = it.pairingId)
                }
                s.nrfLog.add(3, found.size.toLong())
            }
            Wire.START_CALIBRATION -> startCalibration()
            Wire.USB_COMMAND -> if (args.u8(0) == 1) s.live = s.live.copy(usbLed = Color(args.u8(1), args.u8(2), args.u8(3))) else refuse()
            Wire.DFU_BEGIN -> {
                val inBootloader = when (dest) {
                    Wire.STM -> s.stmBootloader
                    Wire.NRF -> s.nrfBootloader
                    else -> remote?.inBootloader == true
                }
                if (!inBootloader) refuse()
                dfu = dest to ByteArrayOutputStream(args.u32(0).toInt())
            }
            Wire.DFU_END -> finishFlash(dest, remote)
            else -> refuse()
        }
        return OK
    }

    private fun finishFlash(dest: Int, remote: SimRemote?) {
        val s = state
        val bytes = dfu?.takeIf { it.first == dest }?.second?.toByteArray() ?: refuse()
        dfu = null
        val image = FirmwareImage.parse(bytes).getOrNull()
        val chip = if (dest == Wire.STM) FirmwareChip.STM32 else FirmwareChip.NRF52
        val ok = image != null && image.chip == chip && !s.flashFail
        val log = remote?.log ?: if (dest == Wire.STM) s.stmLog else s.nrfLog
        log.add(if (ok) 5 else 9, (image?.version?.major ?: 0).toLong(), (image?.version?.minor ?: 0).toLong())
        // The bootloader checks an image before it replaces the app, so a refused one keeps the installed app.
        if (!ok) refuse(Wire.FAILED)
        when (dest) {
            Wire.STM -> s.stmAppValid = ok
            Wire.NRF -> s.nrfAppValid = ok
            else -> remote?.appValid = ok
        }
        val version = image!!.version
        when (dest) {
            Wire.STM -> s.stmVersion = version
            Wire.NRF -> s.nrfVersion = version
            else -> remote?.version = version
        }
    }

    private fun startCalibration() {
        val s = state
        val reasons = s.remotes.map {
            when {
                !it.paired -> CalibrationFailReason.NO_REMOTE_PAIRED
                it.docked -> CalibrationFailReason.REMOTE_IN_RECEIVER
                s.calibrationFail || !it.onRadio() -> CalibrationFailReason.NO_MOVE
                else -> CalibrationFailReason.NONE
            }
        }
        val spinning = reasons.map { it == CalibrationFailReason.NONE || it == CalibrationFailReason.NO_MOVE }
        s.remotes.forEachIndexed { i, r -> r.calibrating = spinning[i] }
        val running = spinning.map { if (it) ScaleCalibrationState.RUNNING else ScaleCalibrationState.IDLE }
        s.calibration = CalibrationData(CalibrationStatus.ONGOING, CalibrationFailReason.NONE to CalibrationFailReason.NONE)
        s.calibrationF6 = s.calibrationF6.copy(status = running[0] to running[1])
        later(CALIBRATION_MS) {
            val last = reasons.mapIndexed { i, reason ->
                val r = s.remotes[i]
                r.calibrating = false
                when (reason) {
                    CalibrationFailReason.NONE -> ScaleCalibrationState.END.also {
                        val pitch = (if (i == 0) 0.12f else -0.07f) + Random.nextInt(-20, 20) / 1000f
                        r.calibration = r.calibration.copy(relativePitchComp = pitch, time = now() / 1000, averageSpeedRadS = 3.4f + Random.nextFloat() / 10)
                    }
                    CalibrationFailReason.NO_MOVE -> ScaleCalibrationState.FAIL_NO_MOVE
                    CalibrationFailReason.NO_REMOTE_PAIRED -> ScaleCalibrationState.FAIL_NO_REMOTE
                    else -> ScaleCalibrationState.FAIL
                }
            }
            s.calibration = CalibrationData(
                if (reasons.all { it == CalibrationFailReason.NONE }) CalibrationStatus.DONE else CalibrationStatus.FAIL,
                reasons[0] to reasons[1],
            )
            s.calibrationF6 = CalibrationDataF6(ScaleCalibrationState.IDLE to ScaleCalibrationState.IDLE, last[0] to last[1])
            s.stmLog.add(4, last[0].ordinal.toLong(), last[1].ordinal.toLong())
        }
    }

    private fun motion(deck: DeckId): RemoteData {
        val r = state.remote(deck)
        val t = (now() - bootTime) / 1000.0
        if (!r.onRadio()) return RemoteData(0, 0.0, 0.0, 0.0)
        val phase = t * 0.8 + deck.ordinal * 1.3
        val angle = (-RPM33 / 0.8 * cos(phase)).mod(2 * PI)
        return RemoteData(now() - bootTime, angle, RPM33 * sin(phase), RPM33 * 0.8 * cos(phase))
    }

    private fun radio(deck: DeckId): RemoteRadioData {
        val r = state.remote(deck)
        return if (r.onRadio()) RemoteRadioData(true, 90 + Random.nextInt(8), -52 + Random.nextInt(6)) else RemoteRadioData(false, 0, 0)
    }

    private fun batteryOf(r: SimRemote): RemoteBattery? = when {
        !r.present || !(r.docked || r.onRadio()) -> null
        r.docked -> RemoteBattery(r.battery, if (r.battery >= 100) BatteryState.CHARGED else BatteryState.CHARGING)
        else -> RemoteBattery(r.battery, BatteryState.IN_USE)
    }

    private fun battery(): ByteArray {
        val (a, b) = state.remotes.map { batteryOf(it) ?: RemoteBattery(0, BatteryState.UNKNOWN) }
        return BatteryInfo(a.level, a.state, b.level, b.state).encode()
    }

    private fun descriptor(r: SimRemote, connected: Boolean): RemoteInfoDescriptor {
        val shown = if (connected) r.present && r.docked else r.paired
        if (!shown || state.nrfBootloader) return RemoteInfoDescriptor(null, 0, 0, null, null, 0, 0)
        val radio = radio(r.deck)
        return RemoteInfoDescriptor(r.serial, if (r.inBootloader) 1 else 2, 2, r.version, batteryOf(r), radio.performance, radio.rssi)
    }

    private fun stats(r: SimRemote): RemoteStats {
        val v = r.stats
        val used = if (r.onRadio()) (now() - bootTime) / 1000 else 0
        return RemoteStats(
            v[0], v[1] + used, r.totalTurns + used * 0.55f, v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12],
            RemoteRadioStats(v[13], v[14], v[15], v[16], v[17], RadioCounters(v[18], v[19], v[20], v[21]) to RadioCounters(v[22], v[23], v[24], v[25])),
        )
    }

    private const val RPM33 = 33.333 * 2 * PI / 60
    private const val REBOOT_MS = 1500L
    private const val PORT_RESET_MS = 500L
    private const val MODE_SWITCH_MS = 1000L
    private const val PAIR_MS = 800L
    private const val CALIBRATION_MS = 1500L
    private const val DFU_CHUNK_MS = 20L
}
