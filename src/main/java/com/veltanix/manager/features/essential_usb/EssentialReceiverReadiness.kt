/*
 * Decides whether a receiver answers status requests from its descriptor version word, and runs a
 * one-shot readiness check that yields its failure or null.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.features.phase_device_readiness.DeviceNotRespondingException
import com.veltanix.manager.features.phase_device_readiness.DeviceReadinessCheck
import com.veltanix.manager.features.phase_device_readiness.failureOrNull
import com.veltanix.sdk.product.essential.EssentialReceiver

/**
 * True when bit 15 of the descriptor's version word is clear and its low six bits
 * are at least 5.
 */
fun essentialDescriptorAnswersStatus(descriptorVersion: Short): Boolean {
    // Masking turns a negative Short into an unsigned word: -32763 becomes 0x8005, which has bit
    // 15 set and gives false.
    val word = descriptorVersion.toInt() and 0xFFFF
    // For example, 0x0005 gives true and 0x0044 gives false, because its low six bits are only 4.
    return word and 0x8000 == 0 && (word and 0x3F) >= 5
}

/** Reads the descriptor version; any failure counts as not answering. */
fun EssentialReceiver.answersStatusByDescriptor(): Boolean =
    runCatching { essentialDescriptorAnswersStatus(infos().version) }.getOrDefault(false)

/**
 * Runs one readiness check with an [EssentialReadinessProbe] and returns its failure,
 * or `null` when there is none.
 */
suspend fun EssentialUsbService.silentReceiverFailureOrNull(): DeviceNotRespondingException? =
    failureOrNull(
        readiness = DeviceReadinessCheck().confirm(EssentialReadinessProbe(this)),
    )
