/*
 * Models the two release sources behind one version and changelog, taken from a single primary
 * descriptor or manifest entry.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.sdk.product.os.product.OsDescriptorFile

/** One ByPass Essential firmware release, identifying where its files come from. */
sealed interface EssentialFirmwareRelease {
    /** The version being installed. */
    val version: EssentialFirmwareVersion

    /** The changelog as it arrives. */
    val rawChangelog: String

    /** A phbin release. A component is null when this release doesn't ship for it. */
    data class Phbin(
        val stm: OsDescriptorFile?,
        val nrf: OsDescriptorFile?,
    ) : EssentialFirmwareRelease {
        /**
         * STM is preferred over NRF, so version and notes come from STM when both exist; building
         * with both null throws IllegalArgumentException.
         */
        private val primary: OsDescriptorFile = requireNotNull(stm ?: nrf) { "A phbin release needs a descriptor" }
        override val version = EssentialFirmwareVersion.fromSdkVersion(primary.version)
        override val rawChangelog: String get() = primary.osVersionDescriptor.notes
    }

    /** Every firmware described by a legacy manifest. */
    data class LegacyBinaries(val manifest: EssentialLegacyFirmwareManifest) : EssentialFirmwareRelease {
        /**
         * Both version and changelog come from the receiver's STM entry; the NRF entries play no
         * part.
         */
        override val version = manifest.receiver.stm.version
        override val rawChangelog get() = manifest.receiver.stm.notes
    }
}
