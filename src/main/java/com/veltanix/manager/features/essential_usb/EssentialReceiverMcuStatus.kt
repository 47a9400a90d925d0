/*
 * Decides from the STM and nRF status replies, plus two descriptor hints, whether each MCU is in
 * its bootloader or running its application. The STM counts as in its bootloader when any of three
 * signals says so, but the nRF only through its own reply. The reachability and nRF version
 * properties build on that STM result.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.parsers.GeneralStatus

/**
 * Decoded GetStatus replies of the receiver's STM and nRF MCUs, together with the
 * descriptor's bootloader hints. An `appKind` of 1 marks a bootloader, 2 an application.
 */
data class EssentialReceiverMcuStatus(
    private val descriptorIsDfu: Boolean,
    private val hasBootloaderVersionFlag: Boolean,
    val stm: GeneralStatus?,
    private val nrf: GeneralStatus?,
) {
    /**
     * Any one signal is enough: with descriptorIsDfu true and stm null this is true, so
     * isUnreachable stays false.
     */
    val isStmInBootloader: Boolean
        get() = descriptorIsDfu || hasBootloaderVersionFlag || stm?.appKind == 1
    /**
     * A missing nRF reply counts as not in the bootloader.
     */
    val isNrfInBootloader: Boolean get() = nrf?.appKind == 1
    val isInBootloader: Boolean get() = isStmInBootloader || isNrfInBootloader

    /** The STM answered and is not in its bootloader. */
    val canReadNrf: Boolean get() = stm != null && !isStmInBootloader

    /** The STM gave no status and nothing marks it as being in its bootloader. */
    val isUnreachable: Boolean get() = stm == null && !isStmInBootloader

    /** The nRF application's version, or `null` when it is not known. */
    val nrfApplicationVersion: String? get() = nrf?.takeIf { it.appKind == 2 }?.softVersion.knownDescription()

    /** The nRF reading, or [lastKnown] only when no nRF status was read. */
    fun nrfVersionOr(lastKnown: String?): String? = nrfApplicationVersion ?: lastKnown.takeIf { nrf == null }

    /** Both MCUs are confirmed to be running their application. */
    val isConfirmedRunning: Boolean
        get() = !isInBootloader &&
            stm?.appKind == 2 &&
            nrf?.appKind == 2
}
