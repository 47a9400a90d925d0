/*
 * Turns firmware sources into one Essential release and reads binaries for flashing. Descriptors
 * are sorted into STM or NRF by file name, and the newest of each becomes a phbin release. The
 * decoded legacy manifest is only the fallback when no descriptor is present. A chosen
 * descriptor's bytes are then read in one chunk.
 */
@file:JvmName("EssentialFirmwareCatalogKt")

package com.veltanix.manager.features.essential_update

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.os.product.OsDescriptorFile
import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped so that extra manifest fields do not make decoding fail.
 */
private val manifestJson = Json { ignoreUnknownKeys = true }

/** Whether this descriptor's binary is for the STM or the NRF, judged from its file name. */
internal fun OsDescriptorFile.essentialFirmwareTarget(): EssentialFirmwareTarget {
    val name = filePath.fileName.toString().lowercase()
    // The name is lowercased first, so "Remote_App.phbin" is NRF and "receiver_main.phbin" falls
    // through to STM; any name without either word counts as STM.
    return if (name.contains("remote") || name.contains("nrf")) EssentialFirmwareTarget.NRF
    else EssentialFirmwareTarget.STM
}

/**
 * The single release to apply, preferring phbin descriptors over the legacy manifest when both are
 * present. A phbin release with only one component still wins.
 */
internal fun selectEssentialRelease(
    essentialDescriptors: List<OsDescriptorFile>,
    legacyManifest: EssentialLegacyFirmwareManifest?,
): EssentialFirmwareRelease? {
    // A target with no descriptors has no map entry, so its component stays null; with several,
    // maxByOrNull keeps the highest version.
    val byTarget = essentialDescriptors.groupBy { it.essentialFirmwareTarget() }
    val stm = byTarget[EssentialFirmwareTarget.STM]?.maxByOrNull { it.version }
    val nrf = byTarget[EssentialFirmwareTarget.NRF]?.maxByOrNull { it.version }
    return if (stm != null || nrf != null) {
        EssentialFirmwareRelease.Phbin(stm = stm, nrf = nrf)
    } else {
        legacyManifest?.let(EssentialFirmwareRelease::LegacyBinaries)
    }
}

/** Decodes a legacy firmware manifest. */
internal fun decodeEssentialLegacyFirmwareManifest(content: String): EssentialLegacyFirmwareManifest {
    // Malformed content makes decodeFromString throw; nothing is caught here.
    val manifest = manifestJson.decodeFromString<EssentialLegacyFirmwareManifest>(content)
    // The receiver's NRF entry is the one used; warn if the remote lists a different file.
    if (manifest.remote.nrf.fileName != manifest.receiver.nrf.fileName) {
        Logger.warn("Essential manifest lists distinct NRF files for receiver and remotes; the receiver one is used")
    }
    return manifest
}

/** The file's data, read as a single chunk of up to Int.MAX_VALUE bytes. */
internal fun OsDescriptorFile.essentialFirmwareBytes(): ByteArray {
    // Only the first chunk is read, so a single Int.MAX_VALUE-sized request is what lets it hold
    // the whole file; no chunk yields an empty array.
    val iterator = binaryFile.getChunkIterator(Int.MAX_VALUE)
    if (!iterator.hasNext()) return ByteArray(0)
    val first = iterator.next().data
    // The buffer's remaining bytes are copied into a new array of exactly that size.
    return ByteArray(first.remaining()).also(first::get)
}
