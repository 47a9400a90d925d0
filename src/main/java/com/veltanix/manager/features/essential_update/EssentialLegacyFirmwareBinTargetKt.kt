/*
 * Identifies and validates legacy .bin images, either by file name or by parsing the bytes,
 * checking size and header CRC, and mapping the parsed chip to a target.
 */
@file:JvmName("EssentialLegacyFirmwareBinTargetKt")

package com.veltanix.manager.features.essential_update

import com.veltanix.sdk.product.essential.dfu.FirmwareChip
import com.veltanix.sdk.product.essential.dfu.FirmwareImage
import com.veltanix.sdk.product.essential.protocol.crc32

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.io.extension
import kotlin.io.readBytes

/**
 * Matches the exact file name case-insensitively, so "STM32_App.BIN" gives STM32, while any other
 * name or extension gives null.
 */
fun File.essentialLegacyFirmwareBinTarget(): EssentialLegacyFirmwareBinTarget? {
    if (extension.lowercase() != "bin") return null
    return when (name.lowercase()) {
        "stm32_app.bin" -> EssentialLegacyFirmwareBinTarget.STM32
        "nrf52_app.bin" -> EssentialLegacyFirmwareBinTarget.NRF52
        else -> null
    }
}

fun File.isEssentialLegacyFirmwareBin(): Boolean = essentialLegacyFirmwareBinTarget() != null

/**
 * Reads an Essential firmware image and verifies the application CRC stored in its header.
 */
fun File.readEssentialFirmwareImage(): FirmwareImage {
    // A file must hold between 1 and 2,097,152 bytes; an empty or larger file fails with
    // IllegalArgumentException before any bytes are read.
    val length = length()
    require(length in 1..2_097_152L) {
        "Not a Phase Essential firmware image: $name"
    }
    val bytes = readBytes()
    val parsed = FirmwareImage.parse(bytes)
    // Parse failures are rethrown with the file name, keeping the parser error as the cause.
    parsed.exceptionOrNull()?.let { error ->
        throw IllegalArgumentException("Not a Phase Essential firmware image: $name", error)
    }
    val image = parsed.getOrThrow()
    require(bytes.hasMatchingApplicationCrc(image.chip)) {
        "Phase Essential firmware image is damaged: $name"
    }
    return image
}

// The CRC stored little-endian at header offset 36 covers everything from header offset 40 to the end.
private fun ByteArray.hasMatchingApplicationCrc(chip: FirmwareChip): Boolean {
    val applicationOffset = chip.headerOffset + 40
    val expected = ByteBuffer.wrap(this, chip.headerOffset + 36, 4)
        .order(ByteOrder.LITTLE_ENDIAN)
        .int.toLong() and 0xFFFFFFFFL
    return crc32(this, applicationOffset, size - applicationOffset) == expected
}

fun FirmwareImage.getBinTarget(): EssentialLegacyFirmwareBinTarget = when (chip) {
    FirmwareChip.STM32 -> EssentialLegacyFirmwareBinTarget.STM32
    FirmwareChip.NRF52 -> EssentialLegacyFirmwareBinTarget.NRF52
}
