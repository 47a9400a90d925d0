package com.veltanix.manager.features.essential_update

/** The contents of a [EssentialFirmwareRelease]. */
class EssentialFirmwareBundle(
    /** The STM binary, or null if the release doesn't ship one. */
    val stm: ByteArray?,

    /** The NRF binary, or null if the release doesn't ship one. */
    val nrf: ByteArray?,
) {
    /** True when the release carries no flashable files at all. */
    val isEmpty: Boolean
        get() = stm == null && nrf == null
}
