/*
 * Replacement for the maker's Essential receiver SDK class (not rebuilt): one receiver on USB with
 * its identity and mount state, raw config-zone access (bulkModule) and the operation factories
 * the app runs through executeOperation/executeStory. It talks to whatever device the engine lists:
 * in this program the simulated receiver (sim/SimulatedReceiver.kt).
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.UsbProductImpl
import com.veltanix.sdk.product.UsbProductInfos
import com.veltanix.sdk.product.essential.parsers.*
import com.veltanix.sdk.product.essential.protocol.Wire
import com.veltanix.sdk.product.essential.protocol.f32Bytes
import com.veltanix.sdk.product.essential.protocol.u32Bytes
import com.veltanix.sdk.product.operations.BaseOperation
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.usb.core.OpenedUsbDevice
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbEngine
import java.io.IOException
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

enum class DeckId { A, B }

/** USB product id of the receiver, in application and bootloader mode alike. */
internal const val ESSENTIAL_PRODUCT_ID = 0x01F1

/** A request the device answered with an error status. */
internal class DeviceErrorException(val status: Int, message: String) : IOException(message)

class EssentialReceiver internal constructor(private val engine: UsbEngine, device: UsbDevice) : UsbProductImpl() {
    private val ports = device.portNumbers()
    private val mounted = MutableStateFlow<UsbDevice?>(null)
    private val opened = MutableStateFlow<OpenedUsbDevice?>(null)

    /** Serial of the first application-mode enumeration, kept while the receiver shows up as a bootloader. */
    @Volatile
    var lockedSerialNumber: String? = null
        private set

    val bulkModule = BulkModule(this)

    init {
        attach(device)
    }

    internal fun sitsOn(device: UsbDevice) = device.portNumbers() == ports

    @Synchronized
    internal fun attach(device: UsbDevice) {
        if (mounted.value === device) return
        opened.value?.isClosed = true
        if (!device.isDfu && lockedSerialNumber == null) lockedSerialNumber = device.serialNumber
        opened.value = OpenedUsbDevice(device)
        mounted.value = device
        lastDevice = device
    }

    @Synchronized
    internal fun detach() {
        opened.value?.isClosed = true
        opened.value = null
        mounted.value = null
    }

    private var lastDevice: UsbDevice? = null

    private fun device(): UsbDevice = mounted.value ?: throw IOException("Essential receiver is not mounted")

    /** USB descriptor data, kept from the last enumeration while the receiver re-enumerates; throws before any. */
    fun infos(): UsbProductInfos = (mounted.value ?: lastDevice ?: device()).let { UsbProductInfos(it.serialNumber, it.productName, it.bcdDevice) }

    /** True while the receiver enumerates in DFU (bootloader) mode; throws when it is not mounted. */
    val isDfu: Boolean
        get() = device().isDfu

    fun mountedDevice(): StateFlow<UsbDevice?> = mounted

    fun openDevice(): StateFlow<OpenedUsbDevice?> = opened

    /** Emits whether the receiver is currently recognised on USB. */
    fun startDeviceRecognition(): Flow<Boolean> = mounted.map { it != null }.distinctUntilChanged()

    override fun hidReports(): Flow<ByteArray> = flow {
        while (currentCoroutineContext().isActive) {
            mounted.value?.link?.transfer(byteArrayOf(Wire.HID.toByte()))
                ?.takeIf { it[0].toInt() == Wire.OK }?.let { emit(it.copyOfRange(1, it.size)) }
            delay(HID_INTERVAL_MS)
        }
    }

    /** Sends [request] and returns the answer packet; blocks, and sleeps [timeoutMs] per unanswered try. */
    internal fun transferBlocking(request: ByteArray, timeoutMs: Long, retry: Int): ByteArray {
        repeat(retry + 1) {
            val device = device()
            if (opened.value?.isClosed != false) throw IOException("Essential receiver is not open")
            val answer = device.link.transfer(request)
            if (answer != null) {
                val status = answer[0].toInt()
                if (status != Wire.OK) throw DeviceErrorException(status, "Essential receiver: ${Wire.describe(status)}")
                return answer
            }
            Thread.sleep(timeoutMs)
        }
        throw TimeoutException("Essential receiver did not answer within $timeoutMs ms")
    }

    internal suspend fun transfer(request: ByteArray, timeoutMs: Long = 1000, retry: Int = 0): ByteArray =
        runInterruptible(Dispatchers.IO) { transferBlocking(request, timeoutMs, retry) }

    internal suspend fun read(dest: Int, zone: Int, word: Int, bytes: Int, timeoutMs: Long = 1000, retry: Int = 0) =
        transfer(Wire.read(dest, zone, word, bytes), timeoutMs, retry).let { it.copyOfRange(1, it.size) }

    internal suspend fun write(dest: Int, zone: Int, word: Int, data: ByteArray) {
        transfer(Wire.write(dest, zone, word, data))
    }

    internal suspend fun command(dest: Int, code: Int, args: ByteArray = ByteArray(0), timeoutMs: Long = 1000) {
        transfer(Wire.command(dest, code, args), timeoutMs)
    }

    /** Waits until the engine lists a device on this receiver's ports that [accept]s, and mounts it. */
    internal suspend fun awaitDevice(timeout: Duration = 15.seconds, accept: (UsbDevice) -> Boolean) {
        withTimeout(timeout) {
            engine.devices.map { list -> list.firstOrNull { sitsOn(it) && accept(it) } }.filterNotNull().first()
        }.let(::attach)
    }

    internal fun <T> op(
        name: String,
        weight: Int = 1,
        retries: Int = 0,
        block: suspend EssentialReceiver.(OperationsContext) -> T,
    ): Operation<EssentialReceiver, T> =
        BaseOperation(ContextKey(name), retries, weight) { receiver, context -> Result.success(receiver.block(context)) }

    private fun settingsWord(deck: DeckId) = if (deck == DeckId.A) 0 else 8

    fun fetchGeneralStatusOperation(timeout: Long, retry: Int) =
        op("fetchGeneralStatus") { parseGeneralStatus(read(Wire.STM, Wire.Z_STATUS, 0, 20, timeout, retry)) }

    fun fetchNrfGeneralStatusOperation(timeout: Long, retry: Int) =
        op("fetchNrfGeneralStatus") { parseGeneralStatus(read(Wire.NRF, Wire.Z_STATUS, 0, 20, timeout, retry)) }

    fun fetchUserStorageOperation() = op("fetchUserStorage") { parseUserStorage(read(Wire.STM, Wire.Z_USER, 0, 36)) }

    fun updateUserStorageOperation(storage: UserStorage) =
        op("updateUserStorage") { write(Wire.STM, Wire.Z_USER, 0, storage.encode()) }

    fun fetchBatteryInfoOperation() = op("fetchBatteryInfo") { parseBatteryInfo(read(Wire.STM, Wire.Z_BATTERY, 3, 16)) }

    /** Settings of deck A and deck B. */
    fun fetchRemoteSettingsOperation() = op("fetchRemoteSettings") {
        read(Wire.STM, Wire.Z_SETTINGS, 0, 52).let { parseRemoteSettings(it, 0) to parseRemoteSettings(it, 32) }
    }

    fun fetchTimecodeInfoOperation() = op("fetchTimecodeInfo") { parseTimecodeRegisters(read(Wire.STM, Wire.Z_TIMECODE, 0, 16)) }

    fun updateTimecodeBaseFrequencyOperation(frequency: Float) =
        op("updateTimecodeBaseFrequency") { write(Wire.STM, Wire.Z_TIMECODE, 0, f32Bytes(frequency)) }

    fun updateTimecodeVinylSpeedOperation(speed: VinylSpeed) =
        op("updateTimecodeVinylSpeed") { write(Wire.STM, Wire.Z_TIMECODE, 1, u32Bytes(speed.ordinal.toLong())) }

    fun updateTimecodeMinSpeedThresholdOperation(speed: Float) =
        op("updateTimecodeMinSpeedThreshold") { write(Wire.STM, Wire.Z_TIMECODE, 2, f32Bytes(speed)) }

    fun updateNoisemapOperation(kind: NoisemapKind) =
        op("updateNoisemap") { write(Wire.STM, Wire.Z_TIMECODE, 3, u32Bytes(kind.ordinal.toLong())) }

    fun updateRemoteShutdownTimeOperation(shutdownTime: Int, deckId: DeckId) = op("updateRemoteShutdownTime") {
        write(Wire.STM, Wire.Z_SETTINGS, settingsWord(deckId), u32Bytes(shutdownTime.toLong()))
    }

    fun updateRemoteColorOperation(colors: List<Color>, deckId: DeckId) = op("updateRemoteColor") {
        require(colors.isNotEmpty()) { "No colour to write" }
        write(Wire.STM, Wire.Z_SETTINGS, settingsWord(deckId) + 1, encodeColors(colors))
    }

    /** Makes the written registers survive a reboot. */
    fun saveRegistersOperation() = op("saveRegisters") { command(Wire.STM, Wire.SAVE_REGISTERS) }

    fun fetchUsbInfoOperation() = op("fetchUsbInfo") { parseUsbInfo(read(Wire.STM, Wire.Z_USB, 0, 4)) }

    fun sendUsbCommandOperation(cmd: UsbCmd, arg: Color) = op("sendUsbCommand") {
        command(Wire.STM, Wire.USB_COMMAND, byteArrayOf(cmd.code.toByte(), arg.r.toByte(), arg.g.toByte(), arg.b.toByte()))
    }

    /** The remote sitting in the receiver's slot of [deckId] (empty serial when none). */
    fun fetchConnectedRemoteInfoOperation(deckId: DeckId) =
        op("fetchConnectedRemoteInfo") { parseRemoteInfo(read(Wire.STM, Wire.Z_REMOTES, deckId.ordinal * 8, 32)) }

    /** The remote paired on [deckId] (empty serial when none). */
    fun fetchPairedRemoteInfoOperation(deckId: DeckId) =
        op("fetchPairedRemoteInfo") { parseRemoteInfo(read(Wire.STM, Wire.Z_REMOTES, 16 + deckId.ordinal * 8, 32)) }

    /** Pairs the remotes the receiver can see; fails when there is none. */
    fun autoPairingOperation() = op("autoPairing") { command(Wire.STM, Wire.AUTO_PAIR, timeoutMs = 5000) }

    fun fetchRemoteCalibrationOffsetOperation(deckId: DeckId) = op("fetchRemoteCalibrationOffset") {
        parseCalibrationOffset(read(Wire.STM, Wire.Z_CALIB, 10 + deckId.ordinal * 2, 8))
    }

    fun fetchRemoteRadioDataOperation(deckId: DeckId) = op("fetchRemoteRadioData") {
        read(Wire.STM, Wire.Z_LIVE, 13 + deckId.ordinal * 6, 4).let { parseRemoteRadioDataV6(it.copyOfRange(2, 4)) }
    }

    fun startCalibrationOperation() = op("startCalibration") { command(Wire.STM, Wire.START_CALIBRATION) }

    fun fetchCalibrationStatusOperation() = op("fetchCalibrationStatus") { parseCalibrationData(read(Wire.STM, Wire.Z_CALIB, 0, 8)) }

    fun fetchCalibrationStatusF6Operation() =
        op("fetchCalibrationStatusF6") { parseCalibrationDataF6(read(Wire.STM, Wire.Z_CALIB, 0, 8)) }

    /** Calibration records of deck A and deck B. */
    fun fetchCalibrationInfosOperation() = op("fetchCalibrationInfos") { parseCalibrationInfos(read(Wire.STM, Wire.Z_CALIB, 2, 32)) }

    fun exitBootloaderOperation(destination: Int) = op("exitBootloader") { command(destination, Wire.EXIT_BOOTLOADER) }

    /** Reboots [destination]; a rebooting receiver may not answer. */
    fun resetDeviceOperation(destination: Int) = op("resetDevice") { command(destination, Wire.RESET) }

    /** Restores the factory registers of [destination], then reboots it. */
    fun resetRegistersOperation(destination: Int) = op("resetRegisters") { command(destination, Wire.RESET_REGISTERS) }
}

/** Raw config-zone access. Offsets are words (4 bytes), sizes are bytes. */
class BulkModule internal constructor(private val receiver: EssentialReceiver) {
    /** Reads a zone; blocking. The packet holds a status byte before the payload. */
    fun readConfigPacket(destination: Int, zoneId: Int, wordOffset: Int, byteCount: Int, timeoutMs: Long, retry: Int): Result<ByteArray> =
        runCatching { receiver.transferBlocking(Wire.read(destination, zoneId, wordOffset, byteCount), timeoutMs, retry) }

    fun extractPayload(packet: ByteArray): ByteArray = packet.copyOfRange(1, packet.size)

    /** An operation running [block] on the opened receiver. */
    fun <T> withOpenedDeviceOperation(
        name: String,
        block: suspend (EssentialReceiver, OperationsContext) -> Result<T>,
    ): Operation<EssentialReceiver, T> = BaseOperation(ContextKey(name)) { receiver, context ->
        check(receiver.openDevice().value?.isClosed == false) { "Essential receiver is not open" }
        block(receiver, context)
    }

    @JvmName("withOpenedDeviceOperationNoArgs")
    fun <T> withOpenedDeviceOperation(name: String, block: suspend () -> Result<T>): Operation<EssentialReceiver, T> =
        withOpenedDeviceOperation(name) { _, _ -> block() }
}

private const val HID_INTERVAL_MS = 10L
