/*
 * Decodes, via kotlinx.serialization, a manifest naming one firmware entry each for the receiver's
 * stm and nrf and the remote's nrf; each entry derives its version and resource path on every
 * read.
 */
package com.veltanix.manager.features.essential_update

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class EssentialLegacyFirmwareManifest(
    val receiver: Receiver,
    val remote: Remote,
) {
    @Serializable
    data class Receiver(
        val stm: Entry,
        val nrf: Entry,
    )

    @Serializable
    data class Remote(
        val nrf: Entry,
    )

    /**
     * Only major and the static-file-name key are required; minor defaults to 0, beta to false.
     */
    @Serializable
    data class Entry(
        private val major: Int,
        private val minor: Int = 0,
        private val beta: Boolean = false,
        @SerialName("static-file-name")
        val fileName: String,
        val notes: String = "",
    ) {
        val version: EssentialFirmwareVersion
            get() = EssentialFirmwareVersion(major, minor, beta)

        /**
         * For example, fileName "a.bin" gives "files/essentialFirmware/a.bin".
         */
        val resourcePath: String
            get() = "files/essentialFirmware/$fileName"
    }
}
