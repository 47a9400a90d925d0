/*
 * Replacement for the maker's Essential firmware update support (not rebuilt): the application
 * image format and the update stories that flash it over DFU.
 *
 * Image: any bytes, then at the chip's headerOffset a 40-byte little-endian header:
 *   +0 magic "VXFW", +4 u16 product id 0x01F1, +6 u8 chip (1 = STM32, 2 = NRF52), +7 u8 flags
 *   (bit 0 = beta), +8 u8 major, +9 u8 minor, +10 u16 patch, +12..35 zero,
 *   +36 u32 CRC-32 of the bytes from headerOffset + 40 to the end; the application follows.
 */
package com.veltanix.sdk.product.essential.dfu

import com.veltanix.sdk.product.essential.ESSENTIAL_PRODUCT_ID
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.*
import com.veltanix.sdk.product.essential.protocol.Wire
import com.veltanix.sdk.product.essential.protocol.crc32
import com.veltanix.sdk.product.essential.protocol.le
import com.veltanix.sdk.product.essential.protocol.u32
import com.veltanix.sdk.product.essential.protocol.u32Bytes
import com.veltanix.sdk.product.essential.protocol.u8
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.Story
import kotlinx.coroutines.delay

enum class FirmwareChip(val headerOffset: Int, internal val code: Int) { STM32(0x200, 1), NRF52(0x100, 2) }

class FirmwareImage private constructor(val chip: FirmwareChip, val version: PhaseVersion, internal val bytes: ByteArray) {
    companion object {
        private const val MAX_SIZE = 2 * 1024 * 1024

        /** Finds the chip header, checks size, magic, product id and the CRC stored in the header. */
        fun parse(bytes: ByteArray): Result<FirmwareImage> = runCatching {
            require(bytes.size <= MAX_SIZE) { "Firmware image too large: ${bytes.size} bytes" }
            val chip = FirmwareChip.entries.firstOrNull { chip ->
                val at = chip.headerOffset
                bytes.size >= at + 40 && bytes.copyOfRange(at, at + 4).decodeToString() == "VXFW" && bytes.u8(at + 6) == chip.code
            } ?: throw IllegalArgumentException("No firmware header found")
            val at = chip.headerOffset
            require(le(bytes).getShort(at + 4).toInt() and 0xFFFF == ESSENTIAL_PRODUCT_ID) { "Firmware is for another product" }
            require(crc32(bytes, at + 40, bytes.size - at - 40) == bytes.u32(at + 36)) { "Firmware image CRC mismatch" }
            FirmwareImage(chip, PhaseVersion(bytes.u8(at + 8), bytes.u8(at + 9)), bytes)
        }
    }
}

enum class EssentialUpdateTarget(val label: String, internal val destination: Int, internal val chip: FirmwareChip, internal val prefix: String) {
    RECEIVER_STM("receiver STM", Wire.STM, FirmwareChip.STM32, "stm"),
    RECEIVER_NRF("receiver NRF", Wire.NRF, FirmwareChip.NRF52, "nrf"),
    REMOTE_A("remote A", 6, FirmwareChip.NRF52, "remote-a"),
    REMOTE_B("remote B", 10, FirmwareChip.NRF52, "remote-b"),
}

/** Builds firmware update stories for [receiver]; building checks the images and throws on a bad one. */
class EssentialUpdateHelper(private val receiver: EssentialReceiver) {
    /** Receiver STM, receiver NRF, then the docked remotes not yet on the NRF image's version. */
    fun updateAllStory(stmFirmware: ByteArray?, nrfFirmware: ByteArray?): Story<EssentialReceiver, Unit> {
        val steps = mutableListOf<Operation<EssentialReceiver, *>>()
        stmFirmware?.let { steps += targetSteps(EssentialUpdateTarget.RECEIVER_STM, image(EssentialUpdateTarget.RECEIVER_STM, it)) }
        nrfFirmware?.let { bytes ->
            val nrf = image(EssentialUpdateTarget.RECEIVER_NRF, bytes)
            steps += targetSteps(EssentialUpdateTarget.RECEIVER_NRF, nrf)
            for (target in listOf(EssentialUpdateTarget.REMOTE_A, EssentialUpdateTarget.REMOTE_B)) {
                val docked = runCatching { dockedRemote(target) }.getOrNull() ?: continue
                if (docked.nrfAppKind != 2 || docked.nrfSoftVersion != nrf.version) steps += targetSteps(target, nrf)
            }
        }
        return Story("updateAll", steps + finalCheck())
    }

    fun updateTargetStory(target: EssentialUpdateTarget, firmware: ByteArray): Story<EssentialReceiver, Unit> =
        Story("update-${target.prefix}", targetSteps(target, image(target, firmware)) + finalCheck())

    /** The remote docked in the slot of [target], or null; a blocking read. */
    private fun dockedRemote(target: EssentialUpdateTarget) =
        parseRemoteInfo(receiver.bulkModule.readConfigPacket(Wire.STM, Wire.Z_REMOTES, slotWord(target), 32, 1000, 0).getOrThrow().copyOfRange(1, 33))
            .takeIf { it.mwmSerial != null }

    private fun slotWord(target: EssentialUpdateTarget) = if (target == EssentialUpdateTarget.REMOTE_A) 0 else 8

    private fun image(target: EssentialUpdateTarget, bytes: ByteArray): FirmwareImage {
        val image = FirmwareImage.parse(bytes).getOrThrow()
        require(image.chip == target.chip) { "${image.chip} image given for ${target.label}" }
        return image
    }

    private fun targetSteps(target: EssentialUpdateTarget, image: FirmwareImage): List<Operation<EssentialReceiver, *>> {
        val dest = target.destination
        val remoteInfo: suspend EssentialReceiver.() -> RemoteInfoDescriptor = { parseRemoteInfo(read(Wire.STM, Wire.Z_REMOTES, slotWord(target), 32)) }
        return listOf(
            receiver.op("${target.prefix}-enter-bootloader") {
                when (target) {
                    EssentialUpdateTarget.RECEIVER_STM -> if (!isDfu) {
                        command(dest, Wire.ENTER_BOOTLOADER)
                        awaitDevice { it.isDfu }
                    }
                    EssentialUpdateTarget.RECEIVER_NRF -> if (parseGeneralStatus(read(dest, Wire.Z_STATUS, 0, 20)).appKind != 1) {
                        command(dest, Wire.ENTER_BOOTLOADER)
                        awaitDevice { it.bcdDevice.toInt() and 0x8000 != 0 }
                    }
                    else -> {
                        val info = remoteInfo()
                        check(info.mwmSerial != null) { "${target.label} is not in the receiver" }
                        if (info.nrfAppKind != 1) command(dest, Wire.ENTER_BOOTLOADER)
                    }
                }
            },
            receiver.op("dfu-$dest", weight = 10) { context ->
                val bytes = image.bytes
                val chunk = ((bytes.size / 100 + 3) / 4 * 4).coerceAtLeast(1024)
                command(dest, Wire.DFU_BEGIN, u32Bytes(bytes.size.toLong()))
                for ((index, from) in (bytes.indices step chunk).withIndex()) {
                    write(dest, Wire.Z_DFU, index, bytes.copyOfRange(from, minOf(bytes.size, from + chunk)))
                    context.reportProgress((from + chunk).toFloat() / bytes.size)
                }
                command(dest, Wire.DFU_END, timeoutMs = 5000)
            },
            receiver.op("${target.prefix}-exit-bootloader") { command(dest, Wire.EXIT_BOOTLOADER) },
            receiver.op(if (target == EssentialUpdateTarget.RECEIVER_NRF) "nrf-app-wait" else "${target.prefix}-wait-application", retries = 2) {
                when (target) {
                    EssentialUpdateTarget.RECEIVER_STM -> awaitDevice { !it.isDfu }
                    EssentialUpdateTarget.RECEIVER_NRF -> awaitDevice { it.bcdDevice.toInt() and 0x8000 == 0 }
                    else -> {
                        repeat(WAIT_POLLS) {
                            if (remoteInfo().nrfAppKind == 2) return@op
                            delay(WAIT_POLL_MS)
                        }
                        error("${target.label} did not restart its application")
                    }
                }
                check(parseGeneralStatus(read(dest, Wire.Z_STATUS, 0, 20, retry = 3)).appKind == 2) {
                    "${target.label} did not restart its application"
                }
            },
        )
    }

    private fun finalCheck() = receiver.op("final-check") {
        check(!isDfu && parseGeneralStatus(read(Wire.STM, Wire.Z_STATUS, 0, 20, retry = 3)).appKind == 2) {
            "The receiver did not return to its application"
        }
    }

    private companion object {
        const val WAIT_POLLS = 40
        const val WAIT_POLL_MS = 250L
    }
}
