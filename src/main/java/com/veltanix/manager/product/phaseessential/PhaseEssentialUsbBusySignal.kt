/*
 * Reports whether USB is busy for PhaseEssential monitoring by reading the receiver's
 * transient-disconnect flag from EssentialUsbService.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_monitoring.UsbBusySignal
import com.veltanix.manager.product.ProductFamily

/**
 * Essential receiver transient disconnect state for monitoring USB-busy detection.
 */
class PhaseEssentialUsbBusySignal(
    private val essentialUsbService: EssentialUsbService,
) : UsbBusySignal {
    override val family: ProductFamily
        get() = PhaseEssential

    /**
     * Reads the current value rather than waiting for a change, so the answer reflects the flag
     * only at call time.
     */
    override fun isUsbBusy(): Boolean = essentialUsbService.receiverTransientDisconnectInProgress().value
}
