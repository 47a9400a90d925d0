/*
 * Picks the newest essential firmware release and loads its STM and NRF images into a bundle. It
 * chooses among the OS descriptors that pass isEssentialDescriptor and a legacy JSON manifest.
 * loadBundle takes a release value, such as the one latestRelease returns. The manifest is read
 * through readResourceBytes at most once per instance, under a mutex, and the outcome is shared by
 * all later calls.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.logger.Logger
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.sdk.product.os.product.OsDescriptorFile
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EssentialFirmwareCatalogImpl(
    osDescriptorFiles: List<OsDescriptorFile>,
    private val manifestPath: String = "files/essentialFirmware/manifest.json",
    private val readResourceBytes: suspend (String) -> ByteArray = { PhaseEssentialRes.readBytes(it) },
) : EssentialFirmwareCatalog {
    private val essentialDescriptors = osDescriptorFiles.filter(OsDescriptorFile::isEssentialDescriptor)
    private val manifestMutex = Mutex()
    // Null means no load has been tried yet; afterwards it holds either the decoded manifest or
    // the failure.
    private var manifestLoad: Result<EssentialLegacyFirmwareManifest>? = null

    override suspend fun latestRelease(): EssentialFirmwareRelease? =
        selectEssentialRelease(essentialDescriptors, legacyManifest())

    override suspend fun loadBundle(
        release: EssentialFirmwareRelease,
        includeStm: Boolean,
        includeNrf: Boolean,
    ): EssentialFirmwareBundle = withContext(Dispatchers.IO) {
        // The STM image comes out null when includeStm is false or the release has no STM entry,
        // and the NRF image follows the same rule.
        when (release) {
            is EssentialFirmwareRelease.Phbin ->
                EssentialFirmwareBundle(
                    stm = if (includeStm) release.stm?.essentialFirmwareBytes() else null,
                    nrf = if (includeNrf) release.nrf?.essentialFirmwareBytes() else null,
                )

            is EssentialFirmwareRelease.LegacyBinaries ->
                EssentialFirmwareBundle(
                    stm = if (includeStm) {
                        release.manifest.receiver.stm?.let { readResourceBytes(it.resourcePath) }
                    } else {
                        null
                    },
                    nrf = if (includeNrf) {
                        release.manifest.receiver.nrf?.let { readResourceBytes(it.resourcePath) }
                    } else {
                        null
                    },
                )
        }
    }

    // Loads the legacy manifest once; the result (including a failure) is cached.
    private suspend fun legacyManifest(): EssentialLegacyFirmwareManifest? {
        return manifestMutex.withLock {
            // The check and the assignment both run inside the lock, so two callers arriving at
            // once trigger only one read of manifestPath.
            manifestLoad ?: runCatching {
                val content = withContext(Dispatchers.IO) { readResourceBytes(manifestPath) }
                decodeEssentialLegacyFirmwareManifest(String(content, StandardCharsets.UTF_8))
            }.onFailure { throwable ->
                Logger.warn("Essential legacy firmware manifest unavailable at $manifestPath: $throwable")
            }.also { manifestLoad = it }
        }.getOrNull()
    }
}
