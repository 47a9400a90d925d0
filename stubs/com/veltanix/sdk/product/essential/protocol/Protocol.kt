/*
 * Replacement for the maker's Essential wire protocol (not rebuilt): the CRC-32 of firmware images
 * and the packet layout spoken between EssentialReceiver and the (simulated) receiver.
 * Request: [kind, destination, zone or command, ...]; answer: [status, payload...].
 * Destinations: 2 receiver STM, 3 receiver NRF, 6 remote A, 10 remote B. Offsets are 4-byte words.
 */
package com.veltanix.sdk.product.essential.protocol

import com.veltanix.sdk.product.essential.DeckId
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** Standard CRC-32 (IEEE 802.3) of [length] bytes of [data] from [offset], as an unsigned value. */
fun crc32(data: ByteArray, offset: Int, length: Int): Long = CRC32().apply { update(data, offset, length) }.value

internal object Wire {
    const val READ = 1
    const val WRITE = 2
    const val COMMAND = 3
    const val HID = 4

    const val OK = 0
    const val REFUSED = 1
    const val UNREACHABLE = 2
    const val FAILED = 3

    const val STM = 2
    const val NRF = 3

    const val Z_STATUS = 1 // [appKind, major, minor, 0] + serial (16 bytes)
    const val Z_USER = 2 // [signalType or 0xFF, 0, 0, 0] + name (32 bytes)
    const val Z_TIMECODE = 3 // f32 base frequency, u32 vinyl speed, f32 min speed, u32 noisemap
    const val Z_USB = 4 // [r, g, b, set]
    const val Z_LIVE = 5 // per deck (A at word 9, B at word 15): motion (4 words), radio (1 word)
    const val Z_REMOTES = 6 // 4 descriptors of 8 words: connected A, connected B, paired A, paired B
    const val Z_REMOTE = 7 // on a remote: lifetime stats at words 37..86
    const val Z_DEBUG_NRF = 8 // debug log from word 3
    const val Z_CALIB = 9 // status (2 words), infos A/B (4 words each), offsets A/B (2 words each)
    const val Z_SETTINGS = 10 // remote settings, A at word 0, B at word 8 (5 words each)
    const val Z_BATTERY = 11 // battery at word 3
    const val Z_DEBUG_STM = 13
    const val Z_DFU = 0x7F // firmware chunks, offset = chunk index

    const val RESET = 1
    const val RESET_REGISTERS = 2
    const val SAVE_REGISTERS = 3
    const val EXIT_BOOTLOADER = 4
    const val ENTER_BOOTLOADER = 5
    const val AUTO_PAIR = 6
    const val START_CALIBRATION = 7
    const val USB_COMMAND = 8
    const val DFU_BEGIN = 9
    const val DFU_END = 10

    fun destination(deck: DeckId) = if (deck == DeckId.A) 6 else 10

    fun read(dest: Int, zone: Int, word: Int, bytes: Int) =
        byteArrayOf(READ.toByte(), dest.toByte(), zone.toByte(), word.toByte(), (word shr 8).toByte(), bytes.toByte(), (bytes shr 8).toByte())

    fun write(dest: Int, zone: Int, word: Int, data: ByteArray) =
        byteArrayOf(WRITE.toByte(), dest.toByte(), zone.toByte(), word.toByte(), (word shr 8).toByte()) + data

    fun command(dest: Int, code: Int, args: ByteArray = ByteArray(0)) =
        byteArrayOf(COMMAND.toByte(), dest.toByte(), code.toByte()) + args

    fun describe(status: Int) = when (status) {
        REFUSED -> "request not available in this mode"
        UNREACHABLE -> "destination not reachable"
        else -> "operation failed"
    }
}

internal fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

internal fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

internal fun ByteArray.u8(i: Int) = this[i].toInt() and 0xFF

internal fun ByteArray.u32(i: Int) = le(this).getInt(i).toLong() and 0xFFFFFFFFL

internal fun u32Bytes(value: Long): ByteArray = le(4).putInt(value.toInt()).array()

internal fun f32Bytes(value: Float): ByteArray = le(4).putFloat(value).array()
