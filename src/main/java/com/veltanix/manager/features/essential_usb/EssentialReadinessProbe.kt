/*
 * Reports Essential readiness through the USB service, and only while a receiver executor has a
 * mounted device. isExpectedToAnswer decides synchronously: the receiver must not be in DFU, and
 * answersStatusByDescriptor must accept it. answers instead waits for a running MCU status and
 * accepts any STM section in it.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.features.phase_device_readiness.DeviceReadinessProbe
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.sdk.product.essential.EssentialReceiver

import kotlin.time.Duration

/**
 * Essential implementation of the shared [DeviceReadinessProbe], backed by the USB
 * [EssentialUsbService].
 */
class EssentialReadinessProbe(private val essentialUsbService: EssentialUsbService) : DeviceReadinessProbe {
    override val family: ProductFamily
        get() = PhaseEssential

    override fun isExpectedToAnswer(): Boolean {
        val executor = mountedReceiverOrNull() ?: return false
        // A receiver whose boot mode cannot be read is treated as being in DFU.
        val isDfu = runCatching { executor.isDfu }.getOrDefault(true)
        // Both checks must pass, so a receiver in DFU is never expected to answer.
        return !isDfu && executor.answersStatusByDescriptor()
    }

    override suspend fun answers(): Boolean {
        val executor = mountedReceiverOrNull() ?: return false
        val status = essentialUsbService.awaitRunningMcuStatus(executor, Duration.ZERO)
        // Any STM section in the status counts as an answer.
        return status.stm != null
    }

    /**
     * The current receiver executor, only while it has a mounted device.
     */
    private fun mountedReceiverOrNull(): EssentialReceiver? {
        // Without a receiver slot or a mounted device, both checks return false.
        val slot = essentialUsbService.receiverState().value ?: return null
        return slot.executor?.takeIf { it.mountedDevice().value != null }
    }
}
